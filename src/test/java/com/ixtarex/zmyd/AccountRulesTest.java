/*
 * Robolectric tests that drive each account screen (login, register, password reset, login and pay
 * password change, profile editing and the level bar) against the TestShop fake server. Each test
 * types into fields with the AccountJobsTest helpers, taps a button and compares the toast that
 * clickForToast returns, one mistake at a time. The last assertions check that nothing went
 * through: no screen started, no session, no new user, and the stored password, pay password or
 * birthday left as it was.
 */
package com.ixtarex.zmyd;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.ChangeLoginPasswordActivity;
import com.ixtarex.zmyd.ui.activity.ChangeUserNickNameOrEmailActivity;
import com.ixtarex.zmyd.ui.activity.FindPassWordActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.RegisterActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.activity.UserInfoManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static com.ixtarex.zmyd.AccountJobsTest.clickForToast;
import static com.ixtarex.zmyd.AccountJobsTest.dialogButton;
import static com.ixtarex.zmyd.AccountJobsTest.openProfile;
import static com.ixtarex.zmyd.AccountJobsTest.text;
import static com.ixtarex.zmyd.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the account jobs rest on: the message each screen shows for a harmless mistake.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Runs before every test; the static preferences field lives as long as the JVM, so nulling it
     * drops any instance an earlier test left on MyApplication.
     */
    @Before
    public void startServer() {
        // Called only for its effect; the returned server is not used here.
        TestShop.server();
        ReflectionHelpers.setStaticField(MyApplication.class, "preferences", null);
    }

    @Test
    public void loginRejectsEmptyOrBadPhoneAndWrongPassword() throws Exception {
        // The account must exist so that the later wrong password gets the password message rather
        // than the unknown-user one.
        TestShop.server().addUser("13800004101", "123456");
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        View login = screen.findViewById(R.id.login);
        // The checks come in a fixed order: empty phone, then format, then empty password, then
        // the server's verdicts; each step fixes only the field the previous toast named.
        assertEquals("请输入手机号码", clickForToast(login));
        // Eleven digits, the same length as a valid number, but starting with 2, so it still gets
        // the format message.
        type(screen, R.id.phone, "23800004101");
        assertEquals("请输入正确的手机号码", clickForToast(login));
        type(screen, R.id.phone, "13800004101");
        assertEquals("请输入密码", clickForToast(login));
        type(screen, R.id.password, "654321");
        assertEquals("密码错误", clickForToast(login));
        // The password field still holds 654321; only the number changes, to one the server does
        // not know.
        type(screen, R.id.phone, "13800004199");
        assertEquals("该用户不存在", clickForToast(login));
        // After five rejected taps, no screen was opened and no session was stored.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(SessionCache.isLoggedIn());
    }

    @Test
    public void registerRejectsBadPhoneDifferentPasswordsAndWrongOrOldCode() throws Exception {
        String mobile = "13800004102";
        // A second, already registered number, so the send-code step can be shown refusing it.
        TestShop.server().addUser("13800004103", "123456");
        RegisterActivity first = Robolectric.setupActivity(RegisterActivity.class);
        final View sendCode = first.findViewById(R.id.btn_register_verification_code);
        assertEquals("请输入手机号码", clickForToast(sendCode));
        // Seven digits, too short to pass the format check.
        type(first, R.id.et_register_phone, "1380000");
        assertEquals("手机号码有误，请检查", clickForToast(sendCode));
        type(first, R.id.et_register_phone, "13800004103");
        assertEquals("该手机号已注册", clickForToast(sendCode));
        type(first, R.id.et_register_phone, mobile);
        sendCode.performClick();
        // The button is disabled once the send succeeds; waiting for that makes sure the server
        // holds a code before lastSmsCode reads it.
        TestShop.waitUntil(() -> !sendCode.isEnabled());
        String oldCode = TestShop.server().lastSmsCode(mobile);

        // The button waits 90 s; a user who comes back to the screen asks for a new code.
        RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
        type(screen, R.id.et_register_phone, mobile);
        final View sendAgain = screen.findViewById(R.id.btn_register_verification_code);
        // This second request replaces the code read above, which is what makes oldCode stale.
        sendAgain.performClick();
        TestShop.waitUntil(() -> !sendAgain.isEnabled());
        View register = screen.findViewById(R.id.btn_register);
        type(screen, R.id.et_register_password, "abc123");
        type(screen, R.id.et_register_verification_code, oldCode);
        type(screen, R.id.et_register_repassword, "abc124");
        // Both codes are filled, so this shows the password match is checked before the code is.
        assertEquals("两次输入密码不一致,请重新输入", clickForToast(register));
        type(screen, R.id.et_register_repassword, "abc123");
        // With matching passwords the stale code is what is refused now, with its own message
        // apart from a plain wrong code.
        assertEquals("验证码已失效，请重新获取", clickForToast(register));
        type(screen, R.id.et_register_verification_code, "1234");
        assertEquals("验证码错误", clickForToast(register));
        // None of the attempts created the account.
        assertNull(TestShop.server().user(mobile));
    }

    @Test
    public void resetRejectsEmptyPhoneShortPasswordAndWrongCode() throws Exception {
        String mobile = "13800004104";
        TestShop.server().addUser(mobile, "123456");
        FindPassWordActivity screen = Robolectric.setupActivity(FindPassWordActivity.class);
        View submit = screen.findViewById(R.id.btn_find);
        final View sendCode = screen.findViewById(R.id.btn_find_verification_code);
        // Submitting with an empty phone is refused before any code is asked for.
        assertEquals("请输入手机号码", clickForToast(submit));
        type(screen, R.id.et_find_phone, "13800004198");
        // The reset flow checks the opposite of registration: the number must already be
        // registered.
        assertEquals("该手机号未注册", clickForToast(sendCode));
        type(screen, R.id.et_find_phone, mobile);
        sendCode.performClick();
        TestShop.waitUntil(() -> !sendCode.isEnabled());
        type(screen, R.id.et_find_password, "12345");
        // Five characters gets the length message.
        assertEquals("密码长度不符合要求", clickForToast(submit));
        type(screen, R.id.et_find_password, "654321");
        type(screen, R.id.et_find_verification_code, "1234");
        type(screen, R.id.et_find_repassword, "654321");
        // Every field is filled and valid except the code, which the server rejects.
        assertEquals("验证码错误", clickForToast(submit));
        // The stored password is still the one set by addUser.
        assertEquals("123456", TestShop.server().user(mobile).get("password").getAsString());
    }

    @Test
    public void changePasswordRejectsDifferentPasswordsAndWrongOldPassword() throws Exception {
        String mobile = "13800004105";
        TestShop.login(mobile);
        UserInfoManagerActivity profile = openProfile(mobile);
        profile.findViewById(R.id.password_layout).performClick();
        // The password screen is built from the intent the profile row started, so it gets the
        // same extras a real tap would pass.
        ChangeLoginPasswordActivity screen = Robolectric.buildActivity(ChangeLoginPasswordActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        View change = screen.findViewById(R.id.btn_change_password);
        assertEquals("请输入原密码", clickForToast(change));
        type(screen, R.id.user_password, "000000");
        type(screen, R.id.user_new_password, "654321");
        type(screen, R.id.user_new_password_again, "654320");
        assertEquals("两次密码不一致,请重新输入", clickForToast(change));
        type(screen, R.id.user_new_password_again, "654321");
        // With matching new passwords the tap opens a confirmation dialog; the old password is
        // only checked by the server after 确定 is pressed.
        change.performClick();
        assertEquals("原密码错误", clickForToast(dialogButton("确定")));
        // A rejected old password leaves the screen open for another try.
        assertFalse(screen.isFinishing());
        assertEquals("123456", TestShop.server().user(mobile).get("password").getAsString());
    }

    @Test
    public void payPasswordNeedsMatchingPasswordsAQuestionAndTheRightAnswerToChange() throws Exception {
        String mobile = "13800004106";
        TestShop.login(mobile);
        // The stored pay password, question and answer that the change must be checked against.
        TestShop.server().setUserField(mobile, "pay_pwd", "112233");
        TestShop.server().setUserField(mobile, "pay_question", "1");
        TestShop.server().setUserField(mobile, "pay_answer", "王芳");
        UserInfoManagerActivity profile = openProfile(mobile);
        profile.findViewById(R.id.pay_password_layout).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals("修改支付密码", intent.getStringExtra("title"));
        final SetPayPassWordActivity screen = Robolectric.buildActivity(SetPayPassWordActivity.class, intent).setup().get();
        // The security questions arrive asynchronously into the problems field; the picker and the
        // question check depend on it being filled.
        TestShop.waitUntil(() -> ReflectionHelpers.getField(screen, "problems") != null);
        View submit = screen.findViewById(R.id.btn_set_password);
        type(screen, R.id.pay_password, "445566");
        type(screen, R.id.pay_password_again, "445567");
        assertEquals("两次密码不一致，请重新输入", clickForToast(submit));
        type(screen, R.id.pay_password_again, "445566");
        assertEquals("请选择密保问题", clickForToast(submit));
        screen.findViewById(R.id.pay_problem).performClick();
        // Picks the first question in the dialog's list, so the form is complete and only the
        // server can object.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        assertEquals("请输入密保答案", clickForToast(submit));
        type(screen, R.id.pay_answer, "李娜");
        submit.performClick();
        // The answer 李娜 does not match the stored 王芳, so the server refuses after the confirmation
        // dialog.
        assertEquals("密保问题或答案错误", clickForToast(dialogButton("确定")));
        assertEquals("112233", TestShop.server().user(mobile).get("pay_pwd").getAsString());
    }

    @Test
    public void profileRejectsLongNicknameBadEmailAndFutureBirthday() throws Exception {
        String mobile = "13800004107";
        TestShop.login(mobile);
        UserInfoManagerActivity profile = openProfile(mobile);
        // Ten characters plus six makes sixteen, one over the fifteen allowed.
        assertEquals("请输入不超过15个字符的昵称", saveInEditor(profile, R.id.user_nickname_layout, "一二三四五六七八九十一二三四五六"));
        assertEquals("请输入昵称", saveInEditor(profile, R.id.user_nickname_layout, ""));
        // An address with nothing after the @ gets the email message.
        assertEquals("请输入正确的邮箱", saveInEditor(profile, R.id.user_email_layout, "xiaomei@"));

        profile.findViewById(R.id.age_layout).performClick();
        // The picker is added by a fragment transaction; running pending ones makes it findable by
        // its tag.
        profile.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("datepicker");
        // January 1 of next year (month index 0), a date that is always in the future.
        picker.onDayOfMonthSelected(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("请选择正确的时间", clickForToast(picker.getDialog().findViewById(R.id.done)));
        // The refused date leaves both the age field and the server's birthday empty.
        assertEquals("", text(profile, R.id.age));
        assertEquals("", TestShop.server().user(mobile).get("birthday").getAsString());
    }

    @Test
    public void levelBarPlacesTheScoreWithinTheFirstLevel() throws Exception {
        String mobile = "13800004108";
        TestShop.login(mobile);
        TestShop.server().setUserField(mobile, "score", 500);
        UserInfoManagerActivity profile = openProfile(mobile);
        // Five levels give 25 per gap; 500 of the 1000 that the second level needs is half of it.
        assertEquals(12, ((ProgressBar) profile.findViewById(R.id.user_experience)).getProgress());
    }

    /** Opens the nickname/email editor from a profile row, types the text, taps save and returns the toast. */
    private static String saveInEditor(UserInfoManagerActivity profile, int row, String value) throws Exception {
        // Each call opens a fresh editor from the row's started intent, so the three checks do not
        // share field contents.
        profile.findViewById(row).performClick();
        ChangeUserNickNameOrEmailActivity editor = Robolectric.buildActivity(ChangeUserNickNameOrEmailActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(editor, R.id.strEditText, value);
        String toast = clickForToast(editor.findViewById(R.id.btn_save));
        // A refused value must keep the editor open.
        assertFalse(editor.isFinishing());
        return toast;
    }
}
