/*
 * Tests of wallet recharge, balance refunds, points, gift redemption, reward cash-out, bank cards
 * and coupons. Each works through the app's screens by clicks and typed text, then checks the rows
 * the server stored. A click records a started intent; next() asserts that intent's target class
 * and builds the activity from it. It also keeps the activity's controller in SCREENS so back()
 * can resume it later. Popups and dialogs are found through the window roots in
 * WindowManagerGlobal. All waiting polls TestShop.waitUntil on shown text or the latest toast.
 * Each test logs in under its own mobile number, so mine() only ever sees that test's rows.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.AddBankCardActivity;
import com.ixtarex.zmyd.ui.activity.ApplyForRefundActivity;
import com.ixtarex.zmyd.ui.activity.ApplyForRefundHistoryActivity;
import com.ixtarex.zmyd.ui.activity.ApplyexchangeActivity;
import com.ixtarex.zmyd.ui.activity.BalanceActivity;
import com.ixtarex.zmyd.ui.activity.BankCardActivity;
import com.ixtarex.zmyd.ui.activity.ConfirmOrderIntegralGood;
import com.ixtarex.zmyd.ui.activity.CouponDetailsActivity;
import com.ixtarex.zmyd.ui.activity.CouponsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.IntegralActivity;
import com.ixtarex.zmyd.ui.activity.IntegralGoodDetailsActivity;
import com.ixtarex.zmyd.ui.activity.IntegralMingXiActivity;
import com.ixtarex.zmyd.ui.activity.IntegralOrderActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.OrderDeatilsIntegraGoodActivity;
import com.ixtarex.zmyd.ui.activity.PayIntegralActivity;
import com.ixtarex.zmyd.ui.activity.RedBaoDetailsActivity;
import com.ixtarex.zmyd.ui.activity.TXreCordActivity;
import com.ixtarex.zmyd.ui.activity.TaoBaoTianDiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wallet, points, bank cards and coupons, run through the app's screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Taken once when the class loads, so every test shares one server and its tables.
     */
    private static final ShopServer SHOP = TestShop.server();

    @Test
    public void rechargeStaysUnpaidUntilTheProviderConfirmsIt() throws Exception {
        // me() returns only after the Me tab shows the server's balance, so the profile has
        // loaded.
        MainActivity main = me("13800081001");
        BalanceActivity balance = open(main, R.id.user_money_have, BalanceActivity.class);
        waitShows(balance, R.id.id_money_have, "¥ 0.0");
        EditText amount = balance.findViewById(R.id.id_amount);
        // With the field still empty, the button reacts with a toast rather than being disabled.
        balance.findViewById(R.id.btn_recharge).performClick();
        assertEquals("请先输入金额", ShadowToast.getTextOfLatestToast());
        amount.setText("5");
        amount.setText("");
        // Once text has been typed and then cleared, the field's watcher disables the button.
        assertFalse(balance.findViewById(R.id.btn_recharge).isEnabled());
        amount.setText("50.456");
        // The field cuts the amount to two decimals rather than rounding: 50.456 becomes 50.45,
        // not 50.46.
        assertEquals("50.45", amount.getText().toString());
        balance.findViewById(R.id.btn_recharge).performClick();
        waitWindow(R.id.zhifubao_pay);
        // A recharge offers only Alipay. The balance option shown for coupon purchases is absent
        // here.
        assertNull(window(R.id.yue_pay));
        // The static field is cleared so the wait below passes only after this click has handed an
        // order to PayTask.
        PayTask.lastOrderInfo = null;
        window(R.id.zhifubao_pay).performClick();
        TestShop.waitUntil(() -> PayTask.lastOrderInfo != null);
        JsonObject pay = mine("pays", "13800081001").get(0);
        // Starting the payment creates an unpaid pay row and leaves the stored balance untouched.
        assertFalse(pay.get("paid").getAsBoolean());
        assertEquals(0, SHOP.user("13800081001").get("user_money").getAsDouble(), 0);

        // The server marks the payment paid as the provider's notice would, and only then credits
        // the balance.
        SHOP.notifyPaid(pay.get("sn").getAsString(), "alipay");
        // The balance screen opened earlier still shows the old figure, so the profile is reloaded
        // and the screen opened again.
        tapMe(main, "13800081001");
        balance = open(main, R.id.user_money_have, BalanceActivity.class);
        waitShows(balance, R.id.id_money_have, "¥ 50.45");
        balance.findViewById(R.id.history).performClick();
        assertTrue(shown(balance.findViewById(R.id.list)).contains("50.45"));
    }

    @Test
    public void balanceRefundIsAppliedForAndListed() throws Exception {
        MainActivity main = me("13800081002", "user_money", 300);
        BalanceActivity balance = open(main, R.id.user_money_have, BalanceActivity.class);
        // The header button asks for confirmation first; only after "确定" does the refund form
        // start.
        balance.headRightButton.performClick();
        tap("确定");
        ApplyForRefundActivity apply = next(balance, ApplyForRefundActivity.class);
        assertEquals("¥ 300.0", text(apply, R.id.havemoney));
        type(apply, R.id.applyname, "张三");
        type(apply, R.id.applyiphone, "13800081002");
        type(apply, R.id.reason, "不再使用");
        type(apply, R.id.refund_fee, "100");
        // For a refund of 100, the form shows a fee of 1.0 as soon as the amount is typed.
        assertEquals("1.0", text(apply, R.id.shouxufei));
        type(apply, R.id.code_name, "张三");
        type(apply, R.id.bank_name, "工商银行");
        type(apply, R.id.code_number, "6222020200112233445");
        type(apply, R.id.idcard, "440101199001011234");
        apply.findViewById(R.id.btn_ok).performClick();
        waitToast("提现申请已提交");
        // 300 − 100 = 200: the amount leaves the balance when the application is submitted, before
        // any review.
        assertEquals(200, SHOP.user("13800081002").get("user_money").getAsDouble(), 0);
        tap("好的");
        ApplyForRefundHistoryActivity history = next(apply, ApplyForRefundHistoryActivity.class);
        waitShows(history, R.id.list, "¥ 100.0");
        assertTrue(shown(history.findViewById(R.id.list)).contains("银行卡开户行：工商银行"));
        // The new application is listed with the unreviewed status.
        assertTrue(shown(history.findViewById(R.id.list)).contains("未审核"));
    }

    @Test
    public void pointsAndTheirRecordsShowWhatPurchasesEarned() throws Exception {
        String member = "13800081004", me = "13800081003";
        TestShop.login(member);
        String memberOrder = placeOrder(member, 0);
        MainActivity main = next(TestShop.login(me), MainActivity.class);
        // The referrer is set after the member's order exists but before it is paid, so the
        // payment below credits a rebate to this account.
        SHOP.setUserField(member, "referrer", SHOP.user(me).get("id").getAsInt());
        SHOP.notifyPaid(memberOrder, "alipay");
        SHOP.notifyPaid(placeOrder(me, 0), "alipay");
        tapMe(main, me);
        // Paying this account's own 59-yuan order earns 59 consumption points.
        assertEquals("59", text(main, R.id.user_integral_num));

        IntegralActivity points = open(main, R.id.user_integral, IntegralActivity.class);
        waitShows(points, R.id.list, "美容仪");
        assertEquals("59", text(points, R.id.xiaofei_haveing));
        assertEquals("0", text(points, R.id.xiaofei_used));
        // collect() wraps each label in brackets, so one contains check can verify all four range
        // buttons and their order.
        assertTrue(shown(points.findViewById(R.id.linear_ranges)).contains("[全部][0-500][500-2000][2000以上]"));
        tap("500-2000");
        // The unfiltered list's item disappearing shows that the filtered reload has replaced the
        // rows.
        TestShop.waitUntil(() -> !shown(points.findViewById(R.id.list)).contains("美容仪"));
        assertTrue(shown(points.findViewById(R.id.list)).contains("[旅行装护肤套装][800分]"));
        PayIntegralActivity log = open(points, R.id.xiaofei_mingxi_layout, PayIntegralActivity.class);
        waitShows(log, R.id.list, "消费获得");

        points.findViewById(R.id.jiangli).performClick();
        // The reward view shows 2.95, which is 5% of the member's 59-yuan order.
        waitShows(points, R.id.haveing, "2.95");
        assertEquals("2.95", text(points, R.id.alled));
        assertEquals("0.00", text(points, R.id.dikoued));
        IntegralMingXiActivity rebates = open(points, R.id.mingxi_layout, IntegralMingXiActivity.class);
        waitShows(rebates, R.id.rebates_fee, "2.95分");
        assertTrue(shown(rebates.findViewById(R.id.list)).contains("一级会员" + member + "消费返利2.95"));
        rebates.findViewById(R.id.erji).performClick();
        // The second level shows 0.0 because no one was referred by the member.
        waitShows(rebates, R.id.rebates_fee, "0.0分");
        assertEquals("二级会员累计奖励积分：", text(rebates, R.id.integral_type));
        // open() asserts that the record screen starts; its contents are not checked.
        open(points, R.id.jilu, TXreCordActivity.class);
    }

    @Test
    public void giftIsRedeemedForPointsAndReceived() throws Exception {
        String me = "13800081005";
        MainActivity main = me(me, "pay_score", 1000);
        // The confirm screen needs a delivery address. It is added through the app's request, so
        // it exists before that screen loads.
        addAddress(me);
        IntegralActivity points = open(main, R.id.user_integral, IntegralActivity.class);
        waitShows(points, R.id.list, "精美化妆包");
        row(points.findViewById(R.id.list), "精美化妆包").findViewById(R.id.layout).performClick();
        IntegralGoodDetailsActivity gift = next(points, IntegralGoodDetailsActivity.class);
        waitShows(gift, R.id.integral_good_number, "礼品编号：1");
        gift.findViewById(R.id.dowm).performClick();
        // At quantity 1, the minus button refuses to go lower and shows a toast.
        assertEquals("数量不能低于1", ShadowToast.getTextOfLatestToast());
        gift.findViewById(R.id.up).performClick();
        // Quantity 2 at 300 points each (see the order row below) gives 600.
        assertEquals("600分", text(gift, R.id.integral_good_needjf));
        ConfirmOrderIntegralGood confirm = open(gift, R.id.btn_commit, ConfirmOrderIntegralGood.class);
        waitShows(confirm, R.id.username, "收货人：张三");
        assertEquals("共2件礼品", text(confirm, R.id.integral_good_num));
        confirm.findViewById(R.id.btn_ok).performClick();
        assertNotNull(shownText("平台将扣取您600分的消费积分\n是否确定兑换?"));
        tap("是");
        waitToast("兑换成功");
        // 1000 − 600 = 400 points remain once the exchange succeeds.
        assertEquals(400, SHOP.user(me).get("pay_score").getAsInt());

        IntegralOrderActivity orders = next(confirm, IntegralOrderActivity.class);
        waitShows(orders, R.id.list, "精美化妆包");
        assertTrue(shown(orders.findViewById(R.id.list)).contains("[扣取积分：300][x2][待发货]"));
        JsonObject order = mine("score_orders", me).get(0);
        // Shipping is done on the server side. The details screen is built after this, so it loads
        // the courier.
        SHOP.shipScoreOrder(order.get("id").getAsInt(), "顺丰", "SF1001");
        row(orders.findViewById(R.id.list), "精美化妆包").findViewById(R.id.layout).performClick();
        OrderDeatilsIntegraGoodActivity details = next(orders, OrderDeatilsIntegraGoodActivity.class);
        waitShows(details, R.id.text_wuliu_message, "顺丰");
        assertEquals("-600", text(details, R.id.text_jifen));
        details.findViewById(R.id.order_shipped).performClick();
        tap("确定");
        waitToast("确认收货成功");
        TestShop.waitUntil(() -> !details.findViewById(R.id.order_shipped).isShown());
        // Confirming receipt changes the stored shipping status as well as the screen.
        assertEquals(2, mine("score_orders", me).get(0).get("shipping_status").getAsInt());
    }

    @Test
    public void rewardPointsAreCashedOutToABankCard() throws Exception {
        String me = "13800081006";
        // The stored balance field is what the reward view shows as 300.00.
        MainActivity main = me(me, "balance", 300);
        IntegralActivity points = open(main, R.id.user_reward_integral, IntegralActivity.class);
        waitShows(points, R.id.haveing, "300.00");
        ApplyexchangeActivity apply = open(points, R.id.shenqing, ApplyexchangeActivity.class);
        fillCashOut(apply, me, "150");
        apply.findViewById(R.id.btn_duihuan).performClick();
        tap("确定");
        waitToast("提现申请已提交");
        assertTrue(apply.isFinishing());
        // 300 − 150 = 150 reward points left. The cash-out screen closes once the toast appears.
        assertEquals(150, SHOP.user(me).get("balance").getAsDouble(), 0);
        TXreCordActivity records = open(points, R.id.jilu, TXreCordActivity.class);
        waitShows(records, R.id.list, "¥ 150.0");
        String shownRecords = shown(records.findViewById(R.id.list));
        assertTrue(shownRecords.contains("[¥ 150.0][工商银行][6222020200112233445][未审核]"));
        // The record's date is checked against today's date in yyyy-MM-dd, taken when the
        // assertion runs.
        assertTrue(shownRecords.contains("\n" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "]"));
    }

    @Test
    public void bankCardsAreAddedListedAndDeleted() throws Exception {
        String me = "13800081007";
        MainActivity main = me(me);
        BankCardActivity cards = open(main, R.id.user_bank, BankCardActivity.class);
        cards.headRightImageButton.performClick();
        AddBankCardActivity add = next(cards, AddBankCardActivity.class);
        type(add, R.id.code_name, "张三");
        type(add, R.id.code_number, "6222020200112233445");
        type(add, R.id.card_type, "天河支行");
        type(add, R.id.idcard, "440101199001011234");
        type(add, R.id.bank_type, "工商银行");
        add.findViewById(R.id.btn_add).performClick();
        waitToast("添加成功");
        assertTrue(add.isFinishing());
        // The list stayed open under the add screen, so it must be resumed to reload and show the
        // new card. Only the last four digits of the number are listed.
        back(cards);
        waitShows(cards, R.id.list, "[张三][天河支行][3445]");

        row(cards.findViewById(R.id.list), "3445").findViewById(R.id.layout).performClick();
        // Clicking the card row opens a popup whose delete button is reached through window().
        window(R.id.delete_bankcard).performClick();
        tap("确定");
        waitToast("删除成功");
        assertFalse(shown(cards.findViewById(R.id.list)).contains("3445"));
        assertTrue(mine("bankcards", me).isEmpty());
    }

    @Test
    public void couponIsClaimedBoughtWithTheBalanceAndUsed() throws Exception {
        String me = "13800081008";
        // The balance and payment password are stored before the Me tab loads, so the balance
        // purchase below can succeed.
        MainActivity main = me(me, "user_money", 300, "pay_pwd", "123456");
        claimInCentre(main, "玫瑰面霜专享券");
        CouponsActivity coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        waitShows(coupons, R.id.list, "玫瑰面霜专享券");
        View row = row(coupons.findViewById(R.id.list), "玫瑰面霜专享券");
        assertTrue(shown(row).contains("[¥ 2.0][立即购买 >>]"));
        row.findViewById(R.id.use_type).performClick();
        waitWindow(R.id.yue_pay);
        // No confirm click follows typing the password, so entering it alone must submit the
        // purchase.
        window(R.id.yue_pay).performClick();
        ((EditText) window(R.id.pet_pwd)).setText("123456");
        waitToast("购买成功");
        // 300 − 2 = 298 after buying the 2-yuan coupon.
        assertEquals(298, SHOP.user(me).get("user_money").getAsDouble(), 0);
        assertEquals("canuse", mine("coupons", me).get(0).get("state").getAsString());

        // row() builds a fresh view from the adapter each time. The earlier row is a snapshot of
        // the old data, so it is fetched again.
        row = row(coupons.findViewById(R.id.list), "玫瑰面霜专享券");
        assertTrue(shown(row).contains("[已购买]"));
        row.findViewById(R.id.use_type).performClick();
        CouponDetailsActivity details = next(coupons, CouponDetailsActivity.class);
        assertEquals("点击使用", text(details, R.id.btn_pay));
        details.findViewById(R.id.btn_pay).performClick();
        // Using a bought coupon opens goods details for goods 1 and carries the coupon in the
        // redEnvelope extra.
        Intent goods = shadowOf(details).getNextStartedActivity();
        assertEquals(GoodsDateilsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(1, goods.getIntExtra("id", 0));
        assertTrue(goods.getStringExtra("redEnvelope").contains("玫瑰面霜专享券"));
    }

    @Test
    public void couponIsGivenToAMemberWhoClaimsIt() throws Exception {
        String me = "13800081009", friend = "13800081010";
        // The friend logs in first, so the server has the account before it is named as the
        // recipient.
        TestShop.login(friend);
        MainActivity main = me(me);
        claimInCentre(main, "全场通用券");
        CouponsActivity coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        waitShows(coupons, R.id.list, "全场通用券");
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zz_start).performClick();
        ((EditText) window(R.id.edt_keyword)).setText(friend);
        window(R.id.btn_search).performClick();
        waitToast("赠送成功");
        // The given coupon leaves the giver's list, and its stored state changes.
        assertFalse(shown(coupons.findViewById(R.id.list)).contains("全场通用券"));
        assertEquals("hasgive", mine("coupons", me).get(0).get("state").getAsString());

        // me() logs in again, which switches the session to the friend.
        main = me(friend);
        coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        waitShows(coupons, R.id.list, "立即领取 >>");
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.use_type).performClick();
        waitToast("领取成功");
        assertTrue(shown(row(coupons.findViewById(R.id.list), "全场通用券")).contains("[免费领取][已领取]"));
        assertEquals("canuse", mine("coupons", friend).get(0).get("state").getAsString());

        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.use_type).performClick();
        CouponDetailsActivity details = next(coupons, CouponDetailsActivity.class);
        details.findViewById(R.id.btn_pay).performClick();
        // Using the free general coupon closes both coupon screens and returns to the first home
        // tab.
        assertTrue(details.isFinishing() && coupons.isFinishing());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void couponIsResoldAndBoughtInTheCentre() throws Exception {
        String me = "13800081011", buyer = "13800081012";
        MainActivity main = me(me);
        claimInCentre(main, "全场通用券");
        CouponsActivity coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        waitShows(coupons, R.id.list, "全场通用券");
        resell(coupons, "5");
        // The coupon is taken down between the two listings, so it can be listed again at a new
        // price.
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zm_stop).performClick();
        tap("确定");
        waitToast("已从红包中心下架");
        resell(coupons, "3");
        assertTrue(shown(row(coupons.findViewById(R.id.list), "全场通用券")).contains("转卖价：¥ 3.0"));

        main = me(buyer, "user_money", 100, "pay_pwd", "123456");
        TaoBaoTianDiActivity centre = open(main, R.id.user_coupon, TaoBaoTianDiActivity.class);
        centre.findViewById(R.id.spinner).performClick();
        ListView types = (ListView) window(R.id.list);
        // Picks the second entry of the type popup, the one under which the resold coupon appears.
        types.performItemClick(null, 1, 1);
        waitShows(centre, R.id.list, "¥ 3.0");
        row(centre.findViewById(R.id.list), "全场通用券").findViewById(R.id.use_type).performClick();
        RedBaoDetailsActivity details = next(centre, RedBaoDetailsActivity.class);
        assertEquals("立即购买", text(details, R.id.btn_pay));
        details.findViewById(R.id.btn_pay).performClick();
        waitWindow(R.id.yue_pay);
        window(R.id.yue_pay).performClick();
        ((EditText) window(R.id.pet_pwd)).setText("123456");
        waitToast("领取成功");
        // The buyer pays 3 from 100 leaving 97, and the seller, who started at 0, receives 3.
        assertEquals(97, SHOP.user(buyer).get("user_money").getAsDouble(), 0);
        assertEquals(3, SHOP.user(me).get("user_money").getAsDouble(), 0);
        assertEquals("hassale", mine("coupons", me).get(0).get("state").getAsString());
        assertEquals("canuse", mine("coupons", buyer).get(0).get("state").getAsString());
    }

    @Test
    public void couponCentreListsClaimsAndSellsStoreCoupons() throws Exception {
        String me = "13800081013";
        MainActivity main = me(me);
        TaoBaoTianDiActivity centre = open(main, R.id.user_coupon, TaoBaoTianDiActivity.class);
        waitShows(centre, R.id.list, "美丽说店铺券");
        assertTrue(shown(centre.findViewById(R.id.list)).contains("[¥ 5.0][立即购买 >>]"));
        row(centre.findViewById(R.id.list), "美丽说店铺券").findViewById(R.id.layout).performClick();
        RedBaoDetailsActivity details = next(centre, RedBaoDetailsActivity.class);
        waitShows(details, R.id.store_user_name, "掌柜：");
        assertEquals("购买价:¥ 5.0", text(details, R.id.buy_fee));
        details.findViewById(R.id.btn_pay).performClick();
        waitWindow(R.id.zhifubao_pay);
        PayTask.lastOrderInfo = null;
        window(R.id.zhifubao_pay).performClick();
        TestShop.waitUntil(() -> PayTask.lastOrderInfo != null);
        // Handing the order to Alipay neither closes the details screen nor stores a coupon; that
        // waits for payment.
        assertFalse(details.isFinishing());
        assertTrue(mine("coupons", me).isEmpty());

        centre.findViewById(R.id.free).performClick();
        type(centre, R.id.keyword, "美甲");
        centre.findViewById(R.id.search).performClick();
        // Waiting for one coupon to appear and another to vanish shows that the keyword search has
        // replaced the list.
        TestShop.waitUntil(() -> shown(centre.findViewById(R.id.list)).contains("美甲立减券")
                && !shown(centre.findViewById(R.id.list)).contains("全场通用券"));
        // claimInCentre opens a new centre from the main screen; the searched centre above stays
        // as it is.
        claimInCentre(main, "全场通用券");
        assertEquals("canuse", mine("coupons", me).get(0).get("state").getAsString());
        row(centre.findViewById(R.id.list), "美甲立减券").findViewById(R.id.use_type).performClick();
        next(centre, RedBaoDetailsActivity.class).findViewById(R.id.btn_pay).performClick();
        // Claiming a coupon with no copies left ends in a toast.
        waitToast("红包已领完");
    }

    // ---- rules

    @Test
    public void tooFewPointsStopRedeemingAndCashingOut() throws Exception {
        String me = "13800081014";
        // 100 points is below the 300 a gift costs, and a reward balance of 50 is below the
        // cash-out minimum checked at the end.
        MainActivity main = me(me, "pay_score", 100, "balance", 50);
        IntegralActivity points = open(main, R.id.user_integral, IntegralActivity.class);
        waitShows(points, R.id.list, "精美化妆包");
        row(points.findViewById(R.id.list), "精美化妆包").findViewById(R.id.text_duihuan).performClick();
        // Tapping exchange on the row starts the confirm screen only after an asynchronous step,
        // so the test waits for the intent.
        TestShop.waitUntil(() -> shadowOf(points).peekNextStartedActivity() != null);
        ConfirmOrderIntegralGood confirm = next(points, ConfirmOrderIntegralGood.class);
        waitToast("消费积分不足");
        confirm.findViewById(R.id.btn_ok).performClick();
        // Without an address, the confirm button stops at the address check, and no score order is
        // stored.
        assertEquals("请先选择收货地址", ShadowToast.getTextOfLatestToast());
        assertTrue(mine("score_orders", me).isEmpty());

        points.findViewById(R.id.jiangli).performClick();
        waitShows(points, R.id.haveing, "50.00");
        points.findViewById(R.id.shenqing).performClick();
        assertNotNull(shownText("您的奖励积分不足以兑换(100.0分)"));
        // Too few reward points show a dialog instead of starting the cash-out screen.
        assertNull(shadowOf(points).getNextStartedActivity());
    }

    @Test
    public void cardFieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        String me = "13800081015";
        MainActivity main = me(me, "balance", 300);
        BankCardActivity cards = open(main, R.id.user_bank, BankCardActivity.class);
        cards.headRightImageButton.performClick();
        AddBankCardActivity add = next(cards, AddBankCardActivity.class);
        // Each row holds the toast expected when add is clicked, then a field id and the value to
        // type next, so every click checks one more field than the last. The ids are kept as text
        // only because the array is String[][].
        String[][] steps = {{"", "" + R.id.code_name, "张三"}, {"请先输入银行卡号", "" + R.id.code_number, "62220"},
                {"请输入正确的银行卡号", "" + R.id.code_number, "6222020200112233445"},
                {"请先输入开户行", "" + R.id.card_type, "天河支行"}, {"", "" + R.id.idcard, "4401"},
                {"", "" + R.id.idcard, "440101199001011234"}, {"", "" + R.id.bank_type, ""}};
        for (String[] step : steps) {
            int toasts = ShadowToast.shownToastCount();
            add.findViewById(R.id.btn_add).performClick();
            // Exactly one new toast per click shows that every check stops at its first failure.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            type(add, Integer.parseInt(step[1]), step[2]);
        }

        IntegralActivity points = open(main, R.id.user_reward_integral, IntegralActivity.class);
        waitShows(points, R.id.haveing, "300.00");
        ApplyexchangeActivity apply = open(points, R.id.shenqing, ApplyexchangeActivity.class);
        apply.findViewById(R.id.btn_duihuan).performClick();
        // On the cash-out form, the identity number is checked first.
        assertEquals("请先填写接收人身份证号", ShadowToast.getTextOfLatestToast());
        fillCashOut(apply, me, "150");
        type(apply, R.id.code_number, "6222");
        apply.findViewById(R.id.btn_duihuan).performClick();
        // A number of four digits fails the length check even when all other fields are valid.
        assertEquals("请填写正确的银行账号", ShadowToast.getTextOfLatestToast());
        type(apply, R.id.code_number, "6222020200112233445");
        type(apply, R.id.code_name, "张三#");
        apply.findViewById(R.id.btn_duihuan).performClick();
        assertEquals("接收人姓名包含特殊字符", ShadowToast.getTextOfLatestToast());

        BalanceActivity balance = open(main, R.id.user_money_have, BalanceActivity.class);
        balance.headRightButton.performClick();
        tap("确定");
        ApplyForRefundActivity refund = next(balance, ApplyForRefundActivity.class);
        // Fills every refund field except the card and identity numbers. The phone field gets the
        // mobile, the amount gets 10, and the rest get the same name text.
        for (int id : new int[]{R.id.applyname, R.id.applyiphone, R.id.reason, R.id.refund_fee, R.id.code_name, R.id.bank_name})
            type(refund, id, id == R.id.applyiphone ? me : id == R.id.refund_fee ? "10" : "张三");
        refund.findViewById(R.id.btn_ok).performClick();
        assertEquals("请先输入收款人银行卡号", ShadowToast.getTextOfLatestToast());
        type(refund, R.id.code_number, "62220");
        refund.findViewById(R.id.btn_ok).performClick();
        assertEquals("请先输入正确的收款人银行卡号", ShadowToast.getTextOfLatestToast());
        type(refund, R.id.code_number, "6222020200112233445");
        refund.findViewById(R.id.btn_ok).performClick();
        assertEquals("请先输入收款人身份证号", ShadowToast.getTextOfLatestToast());
        // No card and no withdrawal reached the server, so all the checks ran before any request.
        assertTrue(mine("bankcards", me).isEmpty());
        assertTrue(mine("withdrawals", me).isEmpty());
    }

    @Test
    public void couponDialogsCheckTheMemberAndThePrice() throws Exception {
        String me = "13800081017";
        MainActivity main = me(me);
        claimInCentre(main, "全场通用券");
        CouponsActivity coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        waitShows(coupons, R.id.list, "全场通用券");
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zz_start).performClick();
        // Each entry is a recipient input and the toast it must produce. The checks run from
        // empty, to too short, to self, to unknown on the server.
        for (String[] give : new String[][]{{"", "请输入会员手机号码"}, {"1380008", "请输入正确的会员手机号码"}, {me, "不能赠送给自己"},
                {"13800089999", "该会员不存在"}}) {
            // The popup can be gone after a failed try, so it is reopened whenever its field is
            // not shown.
            if (window(R.id.edt_keyword) == null)
                row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zz_start).performClick();
            ((EditText) window(R.id.edt_keyword)).setText(give[0]);
            window(R.id.btn_search).performClick();
            waitToast(give[1]);
        }
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zm_start).performClick();
        window(R.id.btn_sale).performClick();
        assertEquals("请输入转卖的价格", ShadowToast.getTextOfLatestToast());
        assertEquals("canuse", mine("coupons", me).get(0).get("state").getAsString());
        // After the refused sale, the coupon stays usable and unlisted.
        assertFalse(mine("coupons", me).get(0).get("is_sale").getAsBoolean());
    }

    @Test
    public void aUsedCouponLeavesTheUsableListAndCannotBeUsedAgain() throws Exception {
        String me = "13800081016";
        MainActivity main = me(me);
        claimInCentre(main, "全场通用券");
        int coupon = mine("coupons", me).get(0).get("id").getAsInt();
        // Ordering with the coupon id spends it, so its state becomes hasuse without any screen.
        placeOrder(me, coupon);
        assertEquals("hasuse", mine("coupons", me).get(0).get("state").getAsString());
        CouponsActivity coupons = open(main, R.id.user_hongbao, CouponsActivity.class);
        coupons.findViewById(R.id.used).performClick();
        waitShows(coupons, R.id.list, "全场通用券");
        View row = row(coupons.findViewById(R.id.list), "全场通用券");
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_coupon_status).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cl_layout).getVisibility());
        row.findViewById(R.id.coupon_layout).performClick();
        row.findViewById(R.id.use_type).performClick();
        // The used row's layout and button start no screen.
        assertNull(shadowOf(coupons).getNextStartedActivity());
        coupons.findViewById(R.id.use).performClick();
        // The usable tab no longer lists the spent coupon.
        TestShop.waitUntil(() -> !shown(coupons.findViewById(R.id.list)).contains("全场通用券"));
        order(coupon);
        waitToast("优惠券不可用");
        // A second order with the spent coupon is refused with a toast, and the order count stays
        // at one.
        assertEquals(1, mine("orders", me).size());
    }

    // ---- helpers

    private static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    /** Logs in (the login screen opens the main screen), sets the given stored fields and opens the Me tab. */
    private static MainActivity me(String mobile, Object... fields) throws Exception {
        // The login helper's screen starts the main screen, which next() builds. fields holds
        // name/value pairs, for example ("user_money", 300, "pay_pwd", "123456") sets two fields.
        // An odd count throws. The fields are set before tapMe, so the profile reload already
        // shows them.
        MainActivity main = next(TestShop.login(mobile), MainActivity.class);
        for (int i = 0; i < fields.length; i += 2)
            SHOP.setUserField(mobile, (String) fields[i], fields[i + 1]);
        tapMe(main, mobile);
        return main;
    }

    /** Taps the Me tab, which reloads the profile, and waits for the server's balance there. */
    private static void tapMe(MainActivity main, String mobile) throws Exception {
        main.findViewById(R.id.my_layout).performClick();
        // The server's balance is formatted to two places, for example 300 as "300.00", and
        // awaited as contained text.
        String money = String.format("%.2f", SHOP.user(mobile).get("user_money").getAsDouble());
        waitShows(main, R.id.user_money_have_number, money);
    }

    /** Clicks a view of the screen and builds the screen it starts. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return next(from, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // built once. If nothing was started, the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume. The controller is kept so back() can drive the
        // same activity later; entries are never removed.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to a screen that stayed open beneath another one. */
    private static void back(Activity screen) {
        // Only screens built by next() are in SCREENS. Pause and resume run the screen's
        // resume-time reload.
        SCREENS.get(screen).pause().resume();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Setup through the app's own request: a goods order (59 yuan, paid later by Alipay), with a coupon if given. */
    private static String placeOrder(String mobile, int coupon) throws Exception {
        // The row at index before is the first one stored after this call, and its sn is what
        // notifyPaid takes.
        int before = mine("orders", mobile).size();
        order(coupon);
        TestShop.waitUntil(() -> mine("orders", mobile).size() > before);
        return mine("orders", mobile).get(before).get("sn").getAsString();
    }

    private static void order(int coupon) {
        // A coupon id of 0 is how callers ask for an order without a coupon. The request answers
        // asynchronously, so callers must wait on the server.
        ApiRequests.confirmOrder(RuntimeEnvironment.getApplication(), "1", "alipay", 0, "", "", 5, 1, "", coupon, 0, 0,
                "", 0, "", 0, new ApiResponseHandler(RuntimeEnvironment.getApplication()));
    }

    /** Setup through the app's own request: a delivery address of the logged-in member. */
    private static void addAddress(String mobile) throws Exception {
        ApiRequests.addAddress(RuntimeEnvironment.getApplication(), 0, "张三", mobile, 1, 2, 3, "天河路1号", "510000", "1",
                new ApiResponseHandler(RuntimeEnvironment.getApplication()));
        // The request is asynchronous, so this waits until the server holds the address.
        TestShop.waitUntil(() -> !mine("addresses", mobile).isEmpty());
    }

    /** Claims a free coupon in the coupon centre (Me tab → 淘宝天地 → free tab → the coupon). */
    private static void claimInCentre(MainActivity main, String name) throws Exception {
        TaoBaoTianDiActivity centre = open(main, R.id.user_coupon, TaoBaoTianDiActivity.class);
        centre.findViewById(R.id.free).performClick();
        waitShows(centre, R.id.list, name);
        row(centre.findViewById(R.id.list), name).findViewById(R.id.use_type).performClick();
        RedBaoDetailsActivity details = next(centre, RedBaoDetailsActivity.class);
        assertEquals("立即领取", text(details, R.id.btn_pay));
        details.findViewById(R.id.btn_pay).performClick();
        waitToast("领取成功");
        // A successful claim closes the details screen.
        assertTrue(details.isFinishing());
    }

    private static void resell(CouponsActivity coupons, String price) throws Exception {
        // zm_start opens the price popup; its sale button asks for confirmation before listing.
        row(coupons.findViewById(R.id.list), "全场通用券").findViewById(R.id.zm_start).performClick();
        ((EditText) window(R.id.edt_price)).setText(price);
        window(R.id.btn_sale).performClick();
        tap("确定");
        waitToast("已上架到红包中心");
    }

    private static void fillCashOut(ApplyexchangeActivity apply, String mobile, String amount) {
        type(apply, R.id.idcard, "440101199001011234");
        type(apply, R.id.code_number, "6222020200112233445");
        type(apply, R.id.bank_name, "工商银行");
        type(apply, R.id.code_name, "张三");
        type(apply, R.id.applyname, "张三");
        type(apply, R.id.applyiphone, mobile);
        type(apply, R.id.withdraw_fee, amount);
    }

    /**
     * SHOP.table supplies the rows, and only those whose user_id matches this mobile's id are
     * kept.
     */
    private static List<JsonObject> mine(String table, String mobile) {
        int uid = SHOP.user(mobile).get("id").getAsInt();
        List<JsonObject> rows = SHOP.table(table);
        rows.removeIf(x -> x.get("user_id").getAsInt() != uid);
        return rows;
    }

    private static void waitShows(Activity screen, int id, String text) throws Exception {
        // Passes on contained text, not equality, so a label is enough to match a whole row or
        // list.
        TestShop.waitUntil(() -> shown(screen.findViewById(id)).contains(text));
    }

    private static void waitToast(String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with this text does not count.
        TestShop.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The top shown view with this id in any window (popups and dialogs included), or null. */
    private static View window(int id) {
        // The roots are walked from the last to the first, so a popup added over a screen wins
        // over views with the same id underneath. Views not shown are skipped.
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
    }

    private static void waitWindow(int id) throws Exception {
        TestShop.waitUntil(() -> window(id) != null);
    }

    /** The top shown text with exactly this label in any window, or null. */
    private static View shownText(String label) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // Searches the windows from the last added, like window(), so a dialog's label wins over
        // the same text beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = withText(roots.get(i), label);
            if (v != null)
                return v;
        }
        return null;
    }

    /** Clicks the top shown text with exactly this label (dialog buttons have no ids). */
    private static void tap(String label) {
        View v = shownText(label);
        assertNotNull("no " + label, v);
        v.performClick();
    }

    private static View withText(View v, String label) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden buttons can't be
        // tapped.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The row of a list (its adapter's view) that shows this text. */
    private static View row(View list, String text) {
        // Accepts either a plain AdapterView or a pull-to-refresh wrapper, whose inner list holds
        // the adapter.
        AdapterView<?> lv = list instanceof AdapterView ? (AdapterView<?>) list
                : (AdapterView<?>) ((com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase<?>) list).getRefreshableView();
        Adapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is built fresh with no convertView, detached from the list. Clicks reach
            // the listeners the adapter sets, but later data changes need a new call.
            View row = a.getView(i, null, lv);
            if (shown(row).contains(text))
                return row;
        }
        throw new AssertionError("no row with " + text + " in " + shown(list));
    }

    /** All text a view shows, list rows included. */
    private static String shown(View v) {
        // Each TextView's text is wrapped in brackets in tree order, for example "[¥ 2.0][立即购买
        // >>]", so a check can span neighbouring labels.
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            b.append('[').append(((TextView) v).getText()).append(']');
        // Rows come from the adapter rather than laid-out children, so rows off screen or not yet
        // laid out are included. Views that are not VISIBLE add nothing.
        if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                collect(a.getView(i, null, (ViewGroup) v), b);
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }
}
