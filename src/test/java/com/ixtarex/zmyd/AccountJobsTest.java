/*
 * Robolectric tests that drive each account task through the real screens. Each test types into
 * the actual views, clicks buttons, and uses TestShop.waitUntil to wait for a visible result
 * before it asserts. It then checks both what the screen shows and what TestShop.server() recorded
 * for that user. The shared helpers at the bottom read dialogs, toasts and started intents through
 * Robolectric shadows, and AccountRulesTest imports them. Each test uses its own phone number, so
 * users added to the server by one test do not meet another test's data.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.ChangeLoginPasswordActivity;
import com.ixtarex.zmyd.ui.activity.ChangeUserNickNameOrEmailActivity;
import com.ixtarex.zmyd.ui.activity.FindPassWordActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.RegisterActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.activity.UserInfoManagerActivity;
import com.ixtarex.zmyd.ui.activity.UserSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each run through the app's own screens against the stand-in shop server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * TestShop.server() is called before any screen is built in the test.
     */
    @Before
    public void startServer() {
        TestShop.server();
        // MyApplication keeps its preferences in a static field; let each test's application start logged out.
        ReflectionHelpers.setStaticField(MyApplication.class, "preferences", null);
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        String mobile = "13800004001";
        RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
        type(screen, R.id.et_register_phone, mobile);
        final TextView codeButton = screen.findViewById(R.id.btn_register_verification_code);
        codeButton.performClick();
        // The SMS code is read only after the button shows the 90-second countdown, which comes
        // after the send request.
        TestShop.waitUntil(() -> "90秒后重新获取".equals(codeButton.getText().toString()));
        type(screen, R.id.et_register_verification_code, TestShop.server().lastSmsCode(mobile));
        type(screen, R.id.et_register_password, "abc123");
        type(screen, R.id.et_register_repassword, "abc123");
        screen.findViewById(R.id.btn_register).performClick();
        // Confirming this alert is what leads to LoginActivity being started, as the next
        // assertion checks.
        clickOk(waitForAlert("注册成功，请登录"));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Reading the stored password shows that the registration reached the server, not only
        // that the alert appeared.
        assertEquals("abc123", TestShop.server().user(mobile).get("password").getAsString());
    }

    @Test
    public void logInOpensMainWithProfile() throws Exception {
        String mobile = "13800004002";
        TestShop.server().addUser(mobile, "123456");
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        type(screen, R.id.phone, mobile);
        type(screen, R.id.password, "123456");
        screen.findViewById(R.id.login).performClick();
        // waitForNext polls because MainActivity may be started after the click has already
        // returned.
        Intent next = waitForNext(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(mobile, SessionCache.getUserInfo().username);
        // A non-empty sid shows that the session was stored along with the profile.
        assertFalse(SessionCache.getUserSid().sid.isEmpty());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String mobile = "13800004003";
        TestShop.server().addUser(mobile, "123456");
        FindPassWordActivity screen = Robolectric.setupActivity(FindPassWordActivity.class);
        type(screen, R.id.et_find_phone, mobile);
        final TextView codeButton = screen.findViewById(R.id.btn_find_verification_code);
        codeButton.performClick();
        // Here the test waits for the code button to become disabled rather than for its label to
        // change.
        TestShop.waitUntil(() -> !codeButton.isEnabled());
        type(screen, R.id.et_find_verification_code, TestShop.server().lastSmsCode(mobile));
        type(screen, R.id.et_find_password, "654321");
        type(screen, R.id.et_find_repassword, "654321");
        screen.findViewById(R.id.btn_find).performClick();
        clickOk(waitForAlert("密码重置成功，请使用新密码登录"));
        assertTrue(screen.isFinishing());
        assertEquals("654321", TestShop.server().user(mobile).get("password").getAsString());
    }

    @Test
    public void logOutFromProfile() throws Exception {
        TestShop.login("13800004004");
        UserInfoManagerActivity profile = openProfile("13800004004");
        profile.findViewById(R.id.btn_logout).performClick();
        // Logging out needs a confirmation; dialogButton finds the button by its text on the last
        // dialog shown.
        dialogButton("确定").performClick();
        Intent next = waitForNext(profile);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionCache.isLoggedIn());
    }

    @Test
    public void editNicknameEmailSexAndBirthday() throws Exception {
        String mobile = "13800004005";
        TestShop.login(mobile);
        final UserInfoManagerActivity profile = openProfile(mobile);
        editText(profile, R.id.user_nickname_layout, "小美");
        // Each edit is awaited until the profile row shows the new text, which happens only after
        // editText hands the editor's result back.
        TestShop.waitUntil(() -> text(profile, R.id.user_nickname).equals("小美"));
        editText(profile, R.id.user_email_layout, "xiaomei@example.com");
        TestShop.waitUntil(() -> text(profile, R.id.user_email).equals("xiaomei@example.com"));

        profile.findViewById(R.id.sex_layout).performClick();
        ListView sexes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Item 2 in the list shows as 女 and is stored as sex 2, as the last assertion checks.
        shadowOf(sexes).performItemClick(2);
        TestShop.waitUntil(() -> text(profile, R.id.sex).equals("女"));

        profile.findViewById(R.id.age_layout).performClick();
        // The date picker is shown as a fragment; running the pending transactions makes it
        // findable by its tag straight away.
        profile.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("datepicker");
        // The month is zero-based here: 4 means May, which is why the server stores 1990-05-20.
        picker.onDayOfMonthSelected(1990, 4, 20);
        picker.getDialog().findViewById(R.id.done).performClick();
        TestShop.waitUntil(() -> !text(profile, R.id.age).isEmpty());
        // Only the last change's toast is checked, because each new toast becomes the latest.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1990-05-20", TestShop.server().user(mobile).get("birthday").getAsString());
        assertEquals(2, TestShop.server().user(mobile).get("sex").getAsInt());
    }

    @Test
    public void changeLoginPassword() throws Exception {
        String mobile = "13800004006";
        TestShop.login(mobile);
        UserInfoManagerActivity profile = openProfile(mobile);
        profile.findViewById(R.id.password_layout).performClick();
        // The password screen is built from the exact intent the profile row started, so it gets
        // any extras the profile put in it.
        final ChangeLoginPasswordActivity screen = Robolectric.buildActivity(ChangeLoginPasswordActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(screen, R.id.user_password, "123456");
        type(screen, R.id.user_new_password, "654321");
        type(screen, R.id.user_new_password_again, "654321");
        screen.findViewById(R.id.btn_change_password).performClick();
        dialogButton("确定").performClick();
        TestShop.waitUntil(screen::isFinishing);
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        // A successful change also finishes the profile and clears the session, so the user has to
        // log in again.
        assertTrue(profile.isFinishing());
        assertFalse(SessionCache.isLoggedIn());
        assertEquals("654321", TestShop.server().user(mobile).get("password").getAsString());
    }

    @Test
    public void setThenChangePayPassword() throws Exception {
        String mobile = "13800004007";
        TestShop.login(mobile);
        UserInfoManagerActivity profile = openProfile(mobile);
        // The title extra on the started intent tells the two modes apart: 设置支付密码 before a pay
        // password exists, 修改支付密码 afterward.
        SetPayPassWordActivity set = openPayPassword(profile, "设置支付密码");
        submitPayPassword(set, "112233");
        assertEquals("支付密码设置成功", ShadowToast.getTextOfLatestToast());
        // The cached user info must show the new flag as well as the server.
        assertTrue(SessionCache.getUserInfo().set_paypwd);

        SetPayPassWordActivity change = openPayPassword(profile, "修改支付密码");
        submitPayPassword(change, "445566");
        assertEquals("支付密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("445566", TestShop.server().user(mobile).get("pay_pwd").getAsString());
    }

    @Test
    public void versionCheckOnSettings() throws Exception {
        UserSettingActivity screen = Robolectric.setupActivity(UserSettingActivity.class);
        assertEquals("当前版本：1.0", text(screen, R.id.version));
        assertEquals("当前已是最新版本", clickForToast(screen.findViewById(R.id.check_version)));

        String apk = TestShop.server().baseUrl() + "download/zmyd.apk";
        // Raising the server's version to 2 makes the check offer an update; the finally block
        // sets it back to 1 so later tests find no update.
        TestShop.server().setConfig("app_version", Map.of("version", "2", "download_url", apk, "force_update", "0"));
        try {
            screen.findViewById(R.id.check_version).performClick();
            clickOk(waitForAlert("有新版本可以下载，是否立即更新？"));
            // Accepting the update opens the download URL with ACTION_VIEW.
            Intent download = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(apk, download.getDataString());
        } finally {
            TestShop.server().setConfig("app_version", Map.of("version", "1", "download_url", apk, "force_update", "0"));
        }
    }

    // ---- steps shared by the jobs above ----

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the text shown by any TextView, including buttons and EditTexts.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Intent waitForNext(final Activity screen) throws Exception {
        // The one-element array lets the lambda hand back the intent it found;
        // getNextStartedActivity removes the intent it returns, so the one seen by the check has
        // to be kept.
        final Intent[] next = new Intent[1];
        TestShop.waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    static AlertDialog waitForAlert(String message) throws Exception {
        // The wait ends once any AlertDialog is showing; the message is asserted afterward.
        TestShop.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Taps the positive button of an AlertDialog (its click arrives through the main looper). */
    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as starting an activity, before the caller
        // makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks, waits for the next toast and returns its text. */
    static String clickForToast(View view) throws Exception {
        // Comparing counts instead of texts means the same message shown twice in a row still
        // counts as a new toast.
        final int before = ShadowToast.shownToastCount();
        view.performClick();
        TestShop.waitUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The button with this text on the dialog shown last (CommonDialog). */
    static View dialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search starts at the dialog window's decor view, so it reaches every view the dialog
        // shows.
        View button = find(dialog.getWindow().getDecorView(), label);
        if (button == null)
            throw new AssertionError("no " + label + " on the latest dialog");
        return button;
    }

    /**
     * Depth-first search in child order; returns the first TextView, buttons included, whose text
     * matches exactly, or null if none does.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the profile screen as the Me tab does and waits until it shows the member's phone. */
    static UserInfoManagerActivity openProfile(final String mobile) throws Exception {
        final UserInfoManagerActivity profile = Robolectric.setupActivity(UserInfoManagerActivity.class);
        // Tests touch the profile only after its phone row matches the logged-in number.
        TestShop.waitUntil(() -> text(profile, R.id.phone).equals(mobile));
        // Clears any intents started while opening, so a test's next getNextStartedActivity
        // returns the one its own click starts.
        shadowOf(profile).clearNextStartedActivities();
        return profile;
    }

    /** Opens the nickname/email editor from a profile row, saves the text and hands the result back. */
    private static void editText(UserInfoManagerActivity profile, int row, String value) throws Exception {
        profile.findViewById(row).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        final ChangeUserNickNameOrEmailActivity editor = Robolectric.buildActivity(ChangeUserNickNameOrEmailActivity.class, intent).setup().get();
        type(editor, R.id.strEditText, value);
        editor.findViewById(R.id.btn_save).performClick();
        TestShop.waitUntil(editor::isFinishing);
        // The editor must finish with RESULT_EDIT; that code is passed back to the profile for the
        // same intent with no data, which is what the callers' waits on the row text depend on.
        assertEquals(ChangeUserNickNameOrEmailActivity.RESULT_EDIT, shadowOf(editor).getResultCode());
        shadowOf(profile).receiveResult(intent, shadowOf(editor).getResultCode(), null);
    }

    private static SetPayPassWordActivity openPayPassword(UserInfoManagerActivity profile, String title) throws Exception {
        profile.findViewById(R.id.pay_password_layout).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(title, intent.getStringExtra("title"));
        final SetPayPassWordActivity screen = Robolectric.buildActivity(SetPayPassWordActivity.class, intent).setup().get();
        // Waits, reading the screen's private problems field by reflection, until the question
        // list is loaded, because submitPayPassword opens that list.
        TestShop.waitUntil(() -> ReflectionHelpers.getField(screen, "problems") != null);
        return screen;
    }

    /** Picks the first security question, answers it and confirms the new pay password. */
    private static void submitPayPassword(final SetPayPassWordActivity screen, String password) throws Exception {
        screen.findViewById(R.id.pay_problem).performClick();
        // Item 0 is the first security question, whose text the next line checks.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        assertEquals("您母亲的名字是？", text(screen, R.id.pay_problem));
        type(screen, R.id.pay_password, password);
        type(screen, R.id.pay_password_again, password);
        type(screen, R.id.pay_answer, "王芳");
        screen.findViewById(R.id.btn_set_password).performClick();
        // Submitting opens a confirmation dialog; the change is sent only after it is confirmed,
        // and the screen then finishes.
        dialogButton("确定").performClick();
        TestShop.waitUntil(screen::isFinishing);
    }
}
