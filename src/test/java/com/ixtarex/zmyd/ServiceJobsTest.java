/*
 * Exercises the service side of the app under Robolectric by clicking through real screens, then
 * checking both the rendered views and the rows the ShopServer tables hold. Each test signs a
 * member in, builds its orders through the confirm screen (order, paidOrder) and moves from screen
 * to screen with start. start takes the intent the current screen started, so the next screen
 * receives the extras the app itself wrote. Data loads asynchronously, so every check on loaded
 * content goes through TestShop.waitUntil instead of reading views right after setup. Toasts and
 * dialogs are read as the latest one shown, so each result is checked before the next action can
 * replace it.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.stubserver.ShopServer;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderServiceActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderServicesActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderYuYueActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsServiceActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServiceUpgradeActivity;
import com.ixtarex.zmyd.ui.activity.ShenQingSHActivity;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying a service, service orders, bookings, rating, upgrade and after-sales, run through the
 * app's screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Every test signs in with a mobile number of its own and finds orders per user (last,
     * server.user), so rows that other tests add to these tables do not change what a test finds.
     */
    private final ShopServer server = TestShop.server();

    /** MyApplication keeps its preferences in a static, so the last test's session would leak in. */
    @Before
    public void freshSession() {
        MyApplication.getAppPreferences().edit().clear().commit();
    }

    @After
    public void unpaid() {
        // Alipay tests switch PayTask to report success, and resetting it after every test stops a
        // later Alipay flow from completing without asking for that.
        PayTask.setPaidForTest(false);
    }

    @Test
    public void buyServiceFromItsDetailsAndPayByAlipay() throws Exception {
        // The path is details, then the spec popup, then the confirm screen, then Alipay, and the
        // paid result is read on the order details screen.
        TestShop.login("13800070001");
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent().putExtra("id", 6)).setup().get();
        // btn_buy stays disabled until the details have loaded, so clicking it earlier would do
        // nothing.
        TestShop.waitUntil(() -> details.findViewById(R.id.btn_buy).isEnabled());
        details.findViewById(R.id.btn_buy).performClick();
        // The spec choice is a PopupWindow, not a dialog, so it is reached through the application
        // shadow rather than ShadowDialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_ok).performClick();
        ConFirmOrderServiceActivity confirm = start(details, ConFirmOrderServiceActivity.class);
        TestShop.waitUntil(() -> text(confirm, R.id.service_name).equals("肩颈舒缓按摩"));
        ((EditText) confirm.findViewById(R.id.name)).setText("张三");
        confirm.findViewById(R.id.zhifubao_layout).performClick();
        // Success is switched on only after Alipay is chosen and just before submitting, so the
        // payment step is what lets the confirm screen finish.
        PayTask.setPaidForTest(true);
        confirm.findViewById(R.id.btn_ok).performClick();
        TestShop.waitUntil(confirm::isFinishing);
        JsonObject order = last("13800070001");
        assertEquals("alipay", order.get("pay_code").getAsString());
        assertEquals("张三", order.get("consignee").getAsString());
        // The order becomes paid only once the server is notified with its serial, as a payment
        // callback would do, so the details screen opened next can show it as paid and offer
        // booking.
        server.notifyPaid(order.get("os_sn").getAsString(), "alipay");
        OrderDetailsServiceActivity shown = start(confirm, OrderDetailsServiceActivity.class);
        TestShop.waitUntil(() -> text(shown, R.id.order_sn).equals("订单编号：" + order.get("os_sn").getAsString()));
        // 158.0 is service 6's price as this screen prints it, with one decimal; the same amount
        // is later taken from the wallet and offered as the refund.
        assertEquals("¥ 158.0", text(shown, R.id.price));
        assertEquals("已支付", text(shown, R.id.tv_need_pay));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_yuyue).getVisibility());
    }

    @Test
    public void serviceOrdersAreListedByStatusAndOpenTheirDetails() throws Exception {
        TestShop.login("13800070002");
        // One unpaid and one paid order of service 6 should land in tab 0 and tab 1, and the wait
        // needs both because each tab's fragment loads its own list.
        JsonObject unpaid = order(6);
        JsonObject paid = paidOrder(6);
        MyOrderServicesActivity list = Robolectric.setupActivity(MyOrderServicesActivity.class);
        TestShop.waitUntil(() -> rows(list, 0).size() == 1 && rows(list, 1).size() == 1);
        assertEquals("订单编号：" + unpaid.get("os_sn").getAsString(), text(rows(list, 0).get(0), R.id.os_sn));
        assertEquals("订单编号：" + paid.get("os_sn").getAsString(), text(rows(list, 1).get(0), R.id.os_sn));
        // Only the paid row shows the awaiting-booking block.
        assertEquals(View.VISIBLE, rows(list, 1).get(0).findViewById(R.id.awaitbespeak_layout).getVisibility());
        // Clicking a row opens details for that order, where the amount due is printed with two
        // decimals (158.00), unlike the one decimal on the paid screen.
        rows(list, 0).get(0).findViewById(R.id.layout).performClick();
        OrderDetailsServiceActivity details = start(list, OrderDetailsServiceActivity.class);
        TestShop.waitUntil(() -> text(details, R.id.order_sn).endsWith(unpaid.get("os_sn").getAsString()));
        assertEquals("肩颈舒缓按摩", text(details, R.id.name));
        assertEquals(View.VISIBLE, details.findViewById(R.id.awaitpay_layout).getVisibility());
        assertEquals("¥ 158.00", text(details, R.id.and_pay));
    }

    @Test
    public void payAServiceOrderFromTheListWithTheBalance() throws Exception {
        // payer gives this member 1000 in the wallet and the pay password, both of which balance
        // payment needs.
        payer("13800070003");
        JsonObject unpaid = order(6);
        MyOrderServicesActivity list = Robolectric.setupActivity(MyOrderServicesActivity.class);
        TestShop.waitUntil(() -> rows(list, 0).size() == 1);
        rows(list, 0).get(0).findViewById(R.id.order_pay).performClick();
        // Choosing balance in the pay popup opens a password dialog, and the test presses no
        // button after typing the six digits, so filling the field is what submits.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.yue_pay).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pet_pwd)).setText("123456");
        TestShop.waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.table("service_orders").stream().filter(o -> o.get("os_id").equals(unpaid.get("os_id"))
                && o.get("status").getAsInt() == 1 && o.get("pay_code").getAsString().equals("balance")).count());
        // 1000 − 158 = 842, so exactly one order's price left the wallet.
        assertEquals(842.0, server.user("13800070003").get("user_money").getAsDouble(), 0.001);
        // After paying, the list screen starts the details screen, which must then show the order
        // as paid.
        OrderDetailsServiceActivity details = start(list, OrderDetailsServiceActivity.class);
        TestShop.waitUntil(() -> text(details, R.id.tv_need_pay).equals("已支付"));
    }

    @Test
    public void cancelAnUnpaidServiceOrderFromItsDetails() throws Exception {
        TestShop.login("13800070004");
        JsonObject unpaid = order(6);
        OrderDetailsServiceActivity details = details(unpaid);
        // Cancelling asks for confirmation in a prompt, and the screen closes only after the
        // server accepts.
        details.findViewById(R.id.order_cancel).performClick();
        confirm("确定");
        TestShop.waitUntil(details::isFinishing);
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        // The member's newest order now carries status 4, and a freshly loaded details screen
        // shows the cancelled marker.
        assertEquals(4, last("13800070004").get("status").getAsInt());
        OrderDetailsServiceActivity again = details(unpaid);
        assertEquals(View.VISIBLE, again.findViewById(R.id.order_canceled).getVisibility());
    }

    @Test
    public void bookATimeAndATechnicianForAPaidService() throws Exception {
        TestShop.login("13800070005");
        OrderDetailsServiceActivity details = details(paidOrder(6));
        // pickTime returns the text the screen should show; for example, tomorrow at 10:30 becomes
        // tomorrow's date followed by "10:30".
        String time = pickTime(details, 1, 10, 30);
        assertEquals(time, text(details, R.id.switch_time));
        pickTechnician(details, "芳芳老师");
        details.findViewById(R.id.btn_yuyue).performClick();
        confirm("确定");
        // yuyue_details turns visible once the booking has been saved, which is the signal to read
        // the results.
        TestShop.waitUntil(() -> details.findViewById(R.id.yuyue_details).getVisibility() == View.VISIBLE);
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        // The booking appears as the first row of the screen's list and as the newest bookings
        // row. That row holds technician id 2 for the chosen name, and the order's status moves to
        // 2.
        View booking = row((ListView) details.findViewById(R.id.list), 0);
        assertEquals(time, text(booking, R.id.book_time));
        assertEquals("芳芳老师", text(booking, R.id.artificer_name));
        assertEquals("预约中", text(booking, R.id.status));
        JsonObject booked = server.table("bookings").get(server.table("bookings").size() - 1);
        assertEquals(time, booked.get("book_time").getAsString());
        assertEquals(2, booked.get("artificer_id").getAsInt());
        assertEquals(2, last("13800070005").get("status").getAsInt());
    }

    @Test
    public void myAppointmentsListBookingsInProgressAndFinished() throws Exception {
        TestShop.login("13800070006");
        JsonObject order = paidOrder(6);
        // book returns the booking id so that server.finishBooking can later mark that exact
        // booking done.
        int bookId = book(order, "娜娜老师");
        MyOrderYuYueActivity yuyue = Robolectric.setupActivity(MyOrderYuYueActivity.class);
        TestShop.waitUntil(() -> rows(yuyue, 0).size() == 1);
        View row = rows(yuyue, 0).get(0);
        assertEquals(order.get("os_sn").getAsString(), text(row, R.id.os_sn));
        // Bookings are child views inside the row's book container, not rows of a ListView.
        assertEquals("娜娜老师", text(((ViewGroup) row.findViewById(R.id.book)).getChildAt(0), R.id.artificer_name));
        assertEquals("预约中", text(((ViewGroup) row.findViewById(R.id.book)).getChildAt(0), R.id.status));
        row.findViewById(R.id.layout).performClick();
        // Only the target of the started intent is checked here; the details screen itself is
        // never built.
        assertEquals(OrderDetailsServiceActivity.class.getName(),
                shadowOf(yuyue).getNextStartedActivity().getComponent().getClassName());
        server.finishBooking(bookId);
        // A new list screen is set up so both tabs fetch again after the booking is finished on
        // the server; the row then moves from tab 0 to tab 1 and offers a rating.
        MyOrderYuYueActivity later = Robolectric.setupActivity(MyOrderYuYueActivity.class);
        TestShop.waitUntil(() -> rows(later, 1).size() == 1);
        assertEquals(0, rows(later, 0).size());
        assertEquals("已完成服务", text(((ViewGroup) rows(later, 1).get(0).findViewById(R.id.book)).getChildAt(0), R.id.status));
        assertEquals(View.VISIBLE, rows(later, 1).get(0).findViewById(R.id.order_evalutaion).getVisibility());
    }

    @Test
    public void rateAFinishedServiceFromTheOrderDetails() throws Exception {
        TestShop.login("13800070007");
        JsonObject order = paidOrder(6);
        server.finishBooking(book(order, "娜娜老师"));
        OrderDetailsServiceActivity details = details(order);
        ListView books = (ListView) details.findViewById(R.id.list);
        // Each booking row has its own rating button, which opens a dialog with a RatingBar.
        row(books, 0).findViewById(R.id.btn_pingfen).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.evaluationRatingBar)).setRating(4);
        rating.findViewById(R.id.submit).performClick();
        // The four stars are sent only after the prompt is confirmed.
        confirm("确定");
        TestShop.waitUntil(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(last("13800070007").get("has_evalutaion").getAsBoolean());
        // A reloaded screen must show the stored four stars on the booking and the finished marker
        // on the order.
        OrderDetailsServiceActivity again = details(order);
        View booking = row((ListView) again.findViewById(R.id.list), 0);
        assertEquals(View.VISIBLE, booking.findViewById(R.id.evalutaion_layout).getVisibility());
        assertEquals(4f, ((RatingBar) booking.findViewById(R.id.evaluationRatingBar)).getRating(), 0.01);
        assertEquals(View.VISIBLE, again.findViewById(R.id.order_finished).getVisibility());
    }

    @Test
    public void rateFinishedServicesInTheMainScreenPopup() throws Exception {
        TestShop.login("13800070008");
        JsonObject order = paidOrder(6);
        server.finishBooking(book(order, "娜娜老师"));
        // MainActivity shows the rating popup by itself when a finished service is still unrated,
        // so dialogWith waits for a showing dialog that holds the services list.
        Robolectric.setupActivity(MainActivity.class);
        Dialog popup = dialogWith(R.id.servicesContent);
        ViewGroup rows = popup.findViewById(R.id.servicesContent);
        assertEquals("服务技师：娜娜老师", text(rows.getChildAt(0), R.id.detail));
        // Submitting before any star is set is refused with a toast and no prompt, so the later
        // confirm belongs to the second submit.
        popup.findViewById(R.id.submit).performClick();
        assertEquals("请先评分", ShadowToast.getTextOfLatestToast());
        ((RatingBar) rows.getChildAt(0).findViewById(R.id.evaluationRatingBar)).setRating(5);
        popup.findViewById(R.id.submit).performClick();
        confirm("确定");
        TestShop.waitUntil(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject booked = server.table("bookings").get(server.table("bookings").size() - 1);
        assertEquals(5, booked.get("evalutaion").getAsInt());
        assertTrue(last("13800070008").get("has_evalutaion").getAsBoolean());
    }

    @Test
    public void rateAFinishedServiceFromTheFinishedOrdersTab() throws Exception {
        TestShop.login("13800070009");
        JsonObject order = paidOrder(6);
        server.finishBooking(book(order, "娜娜老师"));
        MyOrderServicesActivity list = Robolectric.setupActivity(MyOrderServicesActivity.class);
        // Tab 3 is where the finished order is listed, and its rate button opens the same popup as
        // the main screen.
        TestShop.waitUntil(() -> rows(list, 3).size() == 1);
        rows(list, 3).get(0).findViewById(R.id.order_evalutaion).performClick();
        Dialog popup = dialogWith(R.id.servicesContent);
        ViewGroup rows = popup.findViewById(R.id.servicesContent);
        // give_up on the row lets the submit go through without any stars, yet the order is still
        // flagged as rated.
        rows.getChildAt(0).findViewById(R.id.give_up).performClick();
        popup.findViewById(R.id.submit).performClick();
        confirm("确定");
        TestShop.waitUntil(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(last("13800070009").get("has_evalutaion").getAsBoolean());
        // rows renders row views again from the adapter, so the rated marker reflects the data the
        // tab holds after rating.
        assertEquals(View.VISIBLE, rows(list, 3).get(0).findViewById(R.id.order_evalutaioned).getVisibility());
    }

    @Test
    public void upgradeAServiceToABiggerOnePayingTheDifference() throws Exception {
        payer("13800070010");
        // The old order is for service 1, which order places with spec item "51".
        JsonObject old = paidOrder(1);
        // The upgrade screen is told which paid order is being upgraded, along with its store and
        // service.
        ServiceUpgradeActivity upgrades = Robolectric.buildActivity(ServiceUpgradeActivity.class, new Intent()
                .putExtra("from_os_id", old.get("os_id").getAsInt()).putExtra("store_id", 1)
                .putExtra("service_id", 1)).setup().get();
        // The list sits inside a PullToRefreshListView, and since the count includes header and
        // footer views, the wait ends only once at least one real offer has loaded.
        ListView services = ((PullToRefreshListView) upgrades.findViewById(R.id.list)).getRefreshableView();
        TestShop.waitUntil(() -> services.getCount() > services.getHeaderViewsCount() + services.getFooterViewsCount());
        View offer = row(services, 0);
        assertEquals("美白焕肤疗程(5次)", text(offer, R.id.home_service_name));
        offer.findViewById(R.id.home_service_layout).performClick();
        ServiceDetailsActivity details = start(upgrades, ServiceDetailsActivity.class);
        TestShop.waitUntil(() -> details.findViewById(R.id.btn_buy).isEnabled());
        details.findViewById(R.id.btn_buy).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_ok).performClick();
        ConFirmOrderServiceActivity confirm = start(details, ConFirmOrderServiceActivity.class);
        TestShop.waitUntil(() -> text(confirm, R.id.service_name).equals("美白焕肤疗程(5次)"));
        // The confirm screen shows 582.0 for this upgrade.
        assertEquals("¥ 582.0", text(confirm, R.id.price));
        ((EditText) confirm.findViewById(R.id.name)).setText("张三");
        // Paying from the wallet opens the password dialog, and typing the password submits, as in
        // the list payment test.
        confirm.findViewById(R.id.yue_layout).performClick();
        confirm.findViewById(R.id.btn_ok).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pet_pwd)).setText("123456");
        TestShop.waitUntil(confirm::isFinishing);
        // The new order is for service 2, has status 1, and points back to the old order through
        // upgrade_from_os_id, while the old order is left with status 3.
        JsonObject upgraded = last("13800070010");
        assertEquals(2, upgraded.get("service_id").getAsInt());
        assertEquals(1, upgraded.get("status").getAsInt());
        assertEquals(old.get("os_id").getAsInt(), upgraded.get("upgrade_from_os_id").getAsInt());
        assertEquals(3, server.table("service_orders").stream().filter(o -> o.get("os_id").equals(old.get("os_id")))
                .findFirst().get().get("status").getAsInt());
        OrderDetailsServiceActivity shown = start(confirm, OrderDetailsServiceActivity.class);
        // tv_service becomes visible once the upgraded order has loaded, and then the count of
        // services it allows (5) can be read.
        TestShop.waitUntil(() -> shown.findViewById(R.id.tv_service).getVisibility() == View.VISIBLE);
        assertEquals("可服务次数：5次", text(shown, R.id.num));
    }

    @Test
    public void applyForAfterSalesOnAServiceOrder() throws Exception {
        TestShop.login("13800070011");
        JsonObject order = paidOrder(6);
        OrderDetailsServiceActivity details = details(order);
        // A paid order offers after-sales under this label, and the apply screen fills in the
        // refund amount as the 158.0 that was paid.
        assertEquals("申请售后", text(details, R.id.tv_shouhou));
        details.findViewById(R.id.tv_shouhou).performClick();
        ShenQingSHActivity apply = start(details, ShenQingSHActivity.class);
        TestShop.waitUntil(() -> text(apply, R.id.refund_money).equals("¥ 158.0"));
        // Submitting with no type chosen is refused with a toast, and the screen stays open.
        apply.findViewById(R.id.btn_commit).performClick();
        assertEquals("请选择售后类型", ShadowToast.getTextOfLatestToast());
        apply.findViewById(R.id.refund_type).performClick();
        // chooseInDialog(0) picks the first entry in each chooser, and the chosen type's label is
        // written back to refund_type.
        chooseInDialog(0);
        assertEquals("未服务", text(apply, R.id.refund_type));
        apply.findViewById(R.id.refund_reason).performClick();
        chooseInDialog(0);
        ((EditText) apply.findViewById(R.id.note)).setText("临时有事去不了");
        apply.findViewById(R.id.btn_commit).performClick();
        TestShop.waitUntil(apply::isFinishing);
        assertEquals("退款申请已提交", ShadowToast.getTextOfLatestToast());
        // The newest refunds row is tied to this order for the full 158.0, and a reloaded details
        // screen shows the button relabelled.
        JsonObject back = server.table("refunds").get(server.table("refunds").size() - 1);
        assertEquals(order.get("os_id").getAsInt(), back.get("os_id").getAsInt());
        assertEquals(158.0, back.get("back_fee").getAsDouble(), 0.001);
        assertEquals("申请中", text(details(order), R.id.tv_shouhou));
    }

    @Test
    public void aBookingNeedsAValidTimeAndATechnician() throws Exception {
        TestShop.login("13800070012");
        OrderDetailsServiceActivity details = details(paidOrder(6));
        // This is the label before any valid pick, used to prove that rejected picks leave it
        // unchanged.
        String unchosen = text(details, R.id.switch_time);
        // Booking with no time chosen is refused before the technician is checked.
        details.findViewById(R.id.btn_yuyue).performClick();
        assertEquals("请选择预约的时间", ShadowToast.getTextOfLatestToast());
        // Each triple is {days from today, hour, minute}, and the screen rejects all four,
        // including a day in the past.
        int[][] wrong = {{1, 8, 0}, {1, 22, 0}, {1, 9, 45}, {-1, 10, 0}};
        for (int[] time : wrong) {
            // Clearing toasts first means a toast left by the previous pick cannot satisfy the
            // next assertion.
            ShadowToast.reset();
            pickTime(details, time[0], time[1], time[2]);
            assertEquals("请选择正确的时间", ShadowToast.getTextOfLatestToast());
            assertEquals(unchosen, text(details, R.id.switch_time));
        }
        // Two days ahead at 21:30 is accepted and shown.
        assertEquals(pickTime(details, 2, 21, 30), text(details, R.id.switch_time));
        details.findViewById(R.id.btn_yuyue).performClick();
        assertEquals("请选择预约的技师", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server, so this member has no bookings row.
        int uid = server.user("13800070012").get("id").getAsInt();
        assertTrue(server.table("bookings").stream().noneMatch(b -> b.get("user_id").getAsInt() == uid));
    }

    @Test
    public void aServiceCannotBeBookedMoreTimesThanBought() throws Exception {
        TestShop.login("13800070013");
        JsonObject order = paidOrder(6);
        // This screen is loaded while the order can still be booked. book then books and finishes
        // the order's service through a separate details screen, so the screen held here goes
        // stale.
        OrderDetailsServiceActivity stale = details(order);
        server.finishBooking(book(order, "娜娜老师"));
        pickTime(stale, 1, 11, 0);
        pickTechnician(stale, "娜娜老师");
        // The stale screen still lets the user submit, but the server refuses, and the order keeps
        // exactly one booking.
        stale.findViewById(R.id.btn_yuyue).performClick();
        confirm("确定");
        TestShop.waitUntil(() -> "当前订单不能预约".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.table("bookings").stream().filter(b -> b.get("os_id").equals(order.get("os_id"))).count());
        // A freshly loaded screen hides both booking controls and shows the finished marker.
        OrderDetailsServiceActivity again = details(order);
        assertEquals(View.GONE, again.findViewById(R.id.btn_yuyue).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.switch_yuyue).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.order_finished).getVisibility());
    }

    @Test
    public void anEmptyServiceOrderListIsAnsweredAsNoMoreData() throws Exception {
        TestShop.login("13800070014");
        JsonObject unpaid = order(6);
        MyOrderServicesActivity list = Robolectric.setupActivity(MyOrderServicesActivity.class);
        TestShop.waitUntil(() -> rows(list, 0).size() == 1);
        // Once the server records payment, the order no longer belongs in the unpaid tab.
        server.notifyPaid(unpaid.get("os_sn").getAsString(), "wxpay");
        // Pulling down makes tab 0 fetch again; the tab empties, and the toast is checked to be
        // something other than that text.
        pullDown(fragments(list).get(0).getView().findViewById(R.id.list));
        TestShop.waitUntil(() -> rows(list, 0).isEmpty());
        assertFalse("没有数据了".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- steps

    /** Signs in a member who has a pay password (123456) and 1000 yuan in the wallet. */
    private void payer(String mobile) throws Exception {
        // The login password and the pay password are both 123456, and the wallet starts at 1000.
        server.addUser(mobile, "123456");
        server.setUserField(mobile, "pay_pwd", "123456");
        server.setUserField(mobile, "user_money", 1000);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // The wait needs both the login screen closing and SessionCache holding the session, so
        // that screens built later see a signed-in member.
        TestShop.waitUntil(() -> login.isFinishing() && SessionCache.isLoggedIn());
    }

    /** Places an order on the confirm screen without choosing a pay method: it stays unpaid. */
    private JsonObject order(int serviceId) throws Exception {
        // Service 1 is ordered with spec item "51", and every other service with an empty spec
        // item.
        ConFirmOrderServiceActivity confirm = Robolectric.buildActivity(ConFirmOrderServiceActivity.class, new Intent()
                .putExtra("service_id", serviceId).putExtra("spec_item", serviceId == 1 ? "51" : "")).setup().get();
        // A non-empty service name shows the service has loaded, and submitting before that could
        // fail.
        TestShop.waitUntil(() -> text(confirm, R.id.service_name).length() > 0);
        ((EditText) confirm.findViewById(R.id.name)).setText("李四");
        // No pay method is chosen, so submitting only places the order, and the screen shows the
        // toast asserted below.
        confirm.findViewById(R.id.btn_ok).performClick();
        TestShop.waitUntil(confirm::isFinishing);
        assertEquals("下单成功，请继续完成支付", ShadowToast.getTextOfLatestToast());
        // lastOrder takes the intent the confirm screen started, so callers cannot use start on
        // that screen afterwards.
        return lastOrder(confirm);
    }

    /** An order whose payment the provider has confirmed. */
    private JsonObject paidOrder(int serviceId) throws Exception {
        JsonObject order = order(serviceId);
        // Payment is recorded by notifying the server directly, with no pay screen involved.
        server.notifyPaid(order.get("os_sn").getAsString(), "alipay");
        return order;
    }

    private JsonObject lastOrder(Activity confirm) {
        // A missing order_id gives -1, which matches no order, so findFirst().get() throws and the
        // test fails.
        int osId = shadowOf(confirm).getNextStartedActivity().getIntExtra("order_id", -1);
        return server.table("service_orders").stream().filter(o -> o.get("os_id").getAsInt() == osId).findFirst().get();
    }

    private JsonObject last(String mobile) {
        // The member's final row in service_orders is taken as the newest, which treats table
        // order as creation order.
        int uid = server.user(mobile).get("id").getAsInt();
        List<JsonObject> orders = server.table("service_orders");
        orders.removeIf(o -> o.get("user_id").getAsInt() != uid);
        return orders.get(orders.size() - 1);
    }

    private OrderDetailsServiceActivity details(JsonObject order) throws Exception {
        // The wait checks that order_sn ends with this order's serial, proving the screen loaded
        // this order and not a blank or earlier one.
        OrderDetailsServiceActivity details = Robolectric.buildActivity(OrderDetailsServiceActivity.class, new Intent()
                .putExtra("order_id", order.get("os_id").getAsInt()).putExtra("type", "servicelist")).setup().get();
        TestShop.waitUntil(() -> text(details, R.id.order_sn).endsWith(order.get("os_sn").getAsString()));
        return details;
    }

    /** Books tomorrow 10:00 on the order's details screen; returns the booking id. */
    private int book(JsonObject order, String technician) throws Exception {
        // The booking is made on a separate details screen, so a screen the caller already holds
        // keeps its old data.
        OrderDetailsServiceActivity details = details(order);
        pickTime(details, 1, 10, 0);
        pickTechnician(details, technician);
        details.findViewById(R.id.btn_yuyue).performClick();
        confirm("确定");
        TestShop.waitUntil(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> bookings = server.table("bookings");
        // The newest bookings row is taken to be the one just made.
        return bookings.get(bookings.size() - 1).get("id").getAsInt();
    }

    /** Chooses a day (days from today) in the date dialog, then the time in the time dialog. */
    private static String pickTime(OrderDetailsServiceActivity details, int days, int hour, int minute) {
        // The click schedules the date DialogFragment, and idling the main looper commits it so
        // findFragmentByTag("1") can return it.
        details.findViewById(R.id.switch_time).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) details.getSupportFragmentManager().findFragmentByTag("1");
        Calendar day = Calendar.getInstance();
        // Calendar rolls over months and years, and a negative days value gives a past date.
        day.add(Calendar.DAY_OF_MONTH, days);
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing done on the date dialog opens the time dialog, which is found under tag "2"
        // after another idle.
        date.getDialog().findViewById(R.id.done).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment time = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("2");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.time_picker)).setTime(hour, minute);
        time.getDialog().findViewById(R.id.done_button).performClick();
        // This idle lets the screen accept the time or show its toast before the caller reads
        // either.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // %tm and %td zero-pad the month and day, and %02d pads the hour and minute, so (2, 21,
        // 30) gives the date two days ahead followed by "21:30".
        return String.format("%1$tY-%1$tm-%1$td %2$02d:%3$02d", day, hour, minute);
    }

    private static void pickTechnician(OrderDetailsServiceActivity details, String name) {
        details.findViewById(R.id.switch_teacher).performClick();
        // The technician chooser is the latest dialog, and its rows hold each technician's name.
        ListView technicians = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < technicians.getCount(); i++) {
            // Each row is rendered afresh through the adapter to read its name, and every match is
            // clicked; if none matches, the final assert fails.
            if (text(technicians.getAdapter().getView(i, null, technicians), R.id.name).equals(name)) {
                technicians.performItemClick(null, i, i);
            }
        }
        assertEquals(name, text(details, R.id.switch_teacher));
    }

    private static void chooseInDialog(int position) {
        // The item is picked by position in the latest dialog's list, so it depends on the order
        // in which the chooser lists its entries.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(null, position, position);
    }

    /** The latest shown dialog holding this view, once it is there. */
    private static Dialog dialogWith(int id) throws Exception {
        // The test first waits until some showing dialog holds the view, then copies the shadow's
        // list before filtering so Robolectric's own list is left as it is, and returns the last
        // match.
        TestShop.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(id) != null));
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        shown.removeIf(d -> !d.isShowing() || d.findViewById(id) == null);
        return shown.get(shown.size() - 1);
    }

    /** Presses a button of the latest prompt (CommonDialog). */
    private static void confirm(String button) {
        // The button is found by its label anywhere in the prompt's decor view.
        TestShop.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    /** The pull-down gesture that refreshes a list. */
    private static void pullDown(View list) {
        // After a down at y=10, 59 moves in 10 px steps drag the finger to y=600 and lift it
        // there, a 590 px pull; each event's time equals its y, so time keeps rising.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 20; y <= 600; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    private static List<Fragment> fragments(FragmentActivity pager) {
        // Only fragments with a view holding a list count, and a tab number is a position in the
        // order the fragment manager returns them.
        List<Fragment> pages = new ArrayList<>(pager.getSupportFragmentManager().getFragments());
        pages.removeIf(f -> f.getView() == null || f.getView().findViewById(R.id.list) == null);
        return pages;
    }

    /** The rows a tab of a list screen shows. */
    private static List<View> rows(FragmentActivity pager, int tab) {
        List<Fragment> pages = fragments(pager);
        List<View> rows = new ArrayList<>();
        // A tab whose fragment is not created yet gives no rows instead of throwing, so waitUntil
        // can keep polling.
        if (pages.size() <= tab) {
            return rows;
        }
        ListView list = ((PullToRefreshListView) pages.get(tab).getView().findViewById(R.id.list)).getRefreshableView();
        // Header and footer views are left out, so only data rows are built.
        for (int i = 0; i < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            rows.add(row(list, i));
        }
        return rows;
    }

    private static View row(ListView list, int position) {
        // Positions count data rows only, so the header count is added before asking the adapter.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Activity from, Class<T> screen) {
        // This takes the next started intent off the shadow's queue and checks its target, then
        // builds that screen from the same intent so it gets the app's own extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
