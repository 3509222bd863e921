/*
 * Robolectric tests that drive the shop's cart, ordering, payment, address, after-sales and rating
 * screens by clicking real views. Each test clicks through activities and follows each started
 * intent with next() or open(), then reads popups and dialogs. Because screens load data
 * asynchronously, waitFor() polls until a widget or a server record changes. Results are checked
 * both on screen and in the TestShop.server() tables. Each test logs in with its own mobile
 * number, so mine() can pick that user's records out of shared tables. Several static fields
 * (selectedIndex, the fragment instances, GoodsDateilsActivity.goodsDetails, the PayTask flag)
 * carry state between screens and must be set or waited on before use.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.adapter.OrderListAdapter;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.AddAddressActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodsActivity;
import com.ixtarex.zmyd.ui.activity.EditorAddressActivity;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsUpgradeActivity;
import com.ixtarex.zmyd.ui.activity.LinkOrderActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ManagerAddressActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsActivity;
import com.ixtarex.zmyd.ui.activity.RedBaoDetailsActivity;
import com.ixtarex.zmyd.ui.activity.SHDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ShenQingSHActivity;
import com.ixtarex.zmyd.ui.activity.ShoppingCarActivity;
import com.ixtarex.zmyd.ui.activity.SwitchAddressActivity;
import com.ixtarex.zmyd.ui.activity.TaoBaoTianDiActivity;
import com.ixtarex.zmyd.ui.fragment.AwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayActivity;
import com.unionpay.UPPayAssistEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cart, goods orders, payment and delivery addresses, run through the app's screens against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * Adds, edits and deletes one address, checking the list screen and the server record after
     * each step.
     */
    @Test
    public void manageAddresses() throws Exception {
        TestShop.login("13800060001");
        ActivityController<ManagerAddressActivity> manager = Robolectric.buildActivity(ManagerAddressActivity.class).setup();
        addAddress(manager.get(), "张三", "天河路1号", "13800060001");
        // Cycling pause and resume is what makes the manager list reload; without it the new
        // address never appears in the adapter.
        manager.pause().resume();
        final ListView list = manager.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row joins the province, city and area picked in fillAddress with the street, and
        // puts the postcode in brackets.
        assertTrue(shown(row(list, 0)).contains("广东省 广州市 天河区 天河路1号 [510000]"));

        // row() builds a fresh view from the adapter, and performItemClick with that view opens
        // the editor for position 0.
        list.performItemClick(row(list, 0), 0, 0);
        EditorAddressActivity editor = next(manager.get(), EditorAddressActivity.class);
        assertEquals("张三", text(editor, R.id.name));
        type(editor, R.id.address, "体育西路2号");
        editor.findViewById(R.id.btn_save).performClick();
        waitFor(() -> editor.isFinishing());
        // Index 0 is valid because this user has exactly one address, so the edited street must be
        // on that record.
        assertEquals("体育西路2号", mine("addresses", "13800060001").get(0).get("address").getAsString());

        manager.pause().resume();
        waitFor(() -> shown(row(list, 0)).contains("体育西路2号"));
        list.performItemClick(row(list, 0), 0, 0);
        EditorAddressActivity deleting = next(manager.get(), EditorAddressActivity.class);
        deleting.findViewById(R.id.btn_delete).performClick();
        // the dialog's texts are blanked in the source, so its (hidden) positive button is pressed directly
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> deleting.isFinishing());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The list only drops the deleted row after another pause and resume.
        manager.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /**
     * Picks a spec and a quantity in the add-to-cart popup, then checks the cart tab.
     */
    @Test
    public void addGoodsWithSpecsToCart() throws Exception {
        MainActivity main = mainScreen("13800060002");
        GoodsDateilsActivity details = goodsDetails(1);
        details.findViewById(R.id.btn_add_shopppingcar).performClick();
        View popup = popup();
        clickText(popup, "100ml");
        // Spec index 1 of the first goods record is the "100ml" spec clicked above, so the
        // expected stock label comes from the same record the popup shows.
        int stock = TestShop.server().table("goods").get(0).getAsJsonArray("spec_time").get(1).getAsJsonObject().get("stock").getAsInt();
        assertEquals("¥ 218.0 库存" + stock + "件", ((TextView) popup.findViewById(R.id.good_jiage)).getText() + " "
                + ((TextView) popup.findViewById(R.id.good_num)).getText());
        // The quantity starts at 1, so one tap on the up button gives 2.
        popup.findViewById(R.id.btn_up).performClick();
        assertEquals("2", ((TextView) popup.findViewById(R.id.good_all_num)).getText().toString());
        popup.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "加入购物成功".equals(ShadowToast.getTextOfLatestToast()));

        // role_layout switches the main screen to the cart tab; ShoppingFragment.instance is a
        // static set by that fragment, so it is read only after the click.
        main.findViewById(R.id.role_layout).performClick();
        View cart = ShoppingFragment.instance.getView();
        TextView title = cart.findViewById(R.id.title);
        // Here the title count is 2 while the cart holds a single line of quantity 2.
        waitFor(() -> "购物车(2)".equals(title.getText().toString()));
        ListView stores = cart.findViewById(R.id.list);
        assertEquals("美丽说美容院 ", shown(row(stores, 0)));
        // line() opens the nested goods list inside store row 0; the trailing space comes from
        // shown() appending one after every text.
        assertEquals("玫瑰保湿面霜 100ml ¥ 218.0 2 ", shown(line(stores, 0, 0)));
    }

    /**
     * Adds two goods, changes a quantity, toggles selection and deletes one line, checking totals
     * as it goes.
     */
    @Test
    public void editCart() throws Exception {
        String mobile = "13800060003";
        mainScreen(mobile);
        goodsDetails(11).findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> "加入购物成功".equals(ShadowToast.getTextOfLatestToast()));
        GoodsDateilsActivity details = goodsDetails(4);
        details.findViewById(R.id.btn_add_shopppingcar).performClick();
        // Goods 4 goes into the cart without the earlier toast check because the toast text would
        // already match; counting cart records avoids that false match.
        waitFor(() -> cart(mobile).size() == 2);
        details.findViewById(R.id.headRightImageButton).performClick();
        ShoppingCarActivity car = next(details, ShoppingCarActivity.class);
        waitFor(() -> text(car, R.id.headTitle).equals("购物车(2)"));
        ListView stores = car.findViewById(R.id.list);

        // The up button on store 1's line raises that line to 2, and cart record 1 is that line
        // because both lists keep the order in which goods were added.
        line(stores, 1, 0).findViewById(R.id.up).performClick();
        waitFor(() -> cart(mobile).get(1).get("number").getAsInt() == 2);
        car.findViewById(R.id.all_switch).performClick();
        // Selecting all gives 2 × 159 for the second line plus 39 for the first, which is 357.00.
        assertEquals("总计：¥ 357.00", text(car, R.id.all_price));
        // A second tap on all_switch clears every selection, so the total falls to 0.00.
        car.findViewById(R.id.all_switch).performClick();
        assertEquals("总计：¥ 0.00", text(car, R.id.all_price));

        // Only the first store's line is now checked, so the total is its single price of 39.
        line(stores, 0, 0).findViewById(R.id.ischeck).performClick();
        assertEquals("总计：¥ 39.00", text(car, R.id.all_price));
        car.findViewById(R.id.delete).performClick();
        // The delete button asks for confirmation; clickText presses the dialog's confirm text.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // Both the toast and the adapter count are awaited, because the list shrinks only after
        // the server answers.
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && stores.getAdapter().getCount() == 1);
        assertEquals(1, cart(mobile).size());
        // The line left is the second goods at quantity 2; the price shows the unit price, not the
        // line total.
        assertEquals("轻薄粉底液 ¥ 159.0 2 ", shown(line(stores, 0, 0)));
    }

    /**
     * Buys two of a goods at once and pays the whole amount with reward points and balance.
     */
    @Test
    public void buyNowPaidByPointsAndBalance() throws Exception {
        String mobile = "13800060004";
        MainActivity main = mainScreen(mobile);
        // The user field "balance" holds the reward points, which the confirm screen later shows
        // as 100.0.
        TestShop.server().setUserField(mobile, "balance", 100);
        wallet(main, mobile, 500);
        GoodsDateilsActivity details = goodsDetails(3);
        details.findViewById(R.id.btn_buy).performClick();
        View popup = popup();
        clickText(popup, "豆沙");
        // One tap on up after choosing the spec makes 2 items, so the price is 2 × 89 = 178.
        popup.findViewById(R.id.btn_up).performClick();
        popup.findViewById(R.id.btn_ok).performClick();
        // open() keeps the controller so the screen can be paused and resumed after the address is
        // added.
        ActivityController<ConFirmOrderGoodActivity> controller = open(details, ConFirmOrderGoodActivity.class);
        ConFirmOrderGoodActivity confirm = controller.get();
        waitFor(() -> text(confirm, R.id.good_name).equals("水润口红"));
        assertEquals("豆沙 2 需支付：¥ 178.0", text(confirm, R.id.spec) + " " + text(confirm, R.id.num) + " " + text(confirm, R.id.all_price));

        // This user was made with mainScreen, not member, so there is no address yet and the
        // delivery row leads to the add screen.
        confirm.findViewById(R.id.shouhuo).performClick();
        fillAddress(next(confirm, AddAddressActivity.class), "李四", "天河路3号", mobile);
        // The confirm screen reloads its address only on resume.
        controller.pause().resume();
        waitFor(() -> text(confirm, R.id.username).equals("收货人：李四"));
        assertEquals("使用奖励积分抵扣(当前奖励积分:100.0)", text(confirm, R.id.jifen));
        confirm.findViewById(R.id.is_jiangli).performClick();
        // Ticking the points box takes 100 off 178, leaving 78.
        assertEquals("需支付：¥ 78.0", text(confirm, R.id.all_price));
        confirm.findViewById(R.id.yue_layout).performClick();
        // Ticking balance covers the remaining 78, so nothing is left to pay and the total
        // switches to two-decimal format.
        assertEquals("需支付：¥ 0.00", text(confirm, R.id.all_price));
        confirm.findViewById(R.id.btn_ok).performClick();
        payPassword("123456");
        waitFor(() -> confirm.isFinishing());
        // A fully paid order must not show the toast that the cart checkout shows for orders still
        // to pay.
        assertFalse("下单成功，请继续完成支付".equals(ShadowToast.getTextOfLatestToast()));
        OrderDetailsActivity order = next(confirm, OrderDetailsActivity.class);
        waitFor(() -> text(order, R.id.text_yue).equals("¥ 78.0"));
        assertEquals("¥ 100.0", text(order, R.id.text_jifen));
        // Money drops from 500 by the 78 paid from balance to 422, and all 100 points are used up.
        assertEquals(422.0, TestShop.server().user(mobile).get("user_money").getAsDouble(), 0.001);
        assertEquals(0.0, TestShop.server().user(mobile).get("balance").getAsDouble(), 0.001);
        JsonObject made = orders(mobile).get(0);
        assertEquals("待发货", made.get("order_status").getAsString());
        assertEquals("天河路3号", made.get("address").getAsString());
    }

    /**
     * Claims a coupon in the coupon centre, then spends it on an instant purchase.
     */
    @Test
    public void buyNowWithACoupon() throws Exception {
        String mobile = "13800060019";
        MainActivity main = member(mobile, 0);
        main.findViewById(R.id.user_coupon).performClick();
        TaoBaoTianDiActivity centre = next(main, TaoBaoTianDiActivity.class);
        centre.findViewById(R.id.free).performClick();
        // The pull-to-refresh view wraps a plain ListView, and rowShowing needs that inner list.
        ListView coupons = ((PullToRefreshListView) centre.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> rowShowing(coupons, "全场通用券") != null);
        // Tapping the row's use_type view opens the coupon's claim screen rather than using it.
        rowShowing(coupons, "全场通用券").findViewById(R.id.use_type).performClick();
        RedBaoDetailsActivity claim = next(centre, RedBaoDetailsActivity.class);
        claim.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));

        GoodsDateilsActivity details = goodsDetails(4);
        details.findViewById(R.id.btn_buy).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        ConFirmOrderGoodActivity confirm = next(details, ConFirmOrderGoodActivity.class);
        waitFor(() -> text(confirm, R.id.username).startsWith("收货人："));
        // common_layout opens a list dialog of the user's coupons, and pick() taps the claimed
        // one.
        confirm.findViewById(R.id.common_layout).performClick();
        pick("全场通用券");
        // The goods costs 159, so the 10.0 coupon leaves 149.0 to pay.
        assertEquals("使用10.0元全场通用红包 需支付：¥ 149.0", text(confirm, R.id.common_text) + " " + text(confirm, R.id.all_price));
        confirm.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> confirm.isFinishing());
        JsonObject made = orders(mobile).get(0);
        // get() without getAsString joins the JSON text form, so this matches only if the two fees
        // are stored as numbers; a string value would appear in quotes.
        assertEquals("10.0 149.0 待付款", made.get("coupon_fee") + " " + made.get("pay_fee") + " " + made.get("order_status").getAsString());
        // Using the coupon in an order marks the claimed record as used on the server.
        assertEquals("hasuse", mine("coupons", mobile).get(0).get("state").getAsString());
    }

    /**
     * Adds two addresses, then picks the second one on the choose screen and checks the result and
     * the default flags.
     */
    @Test
    public void chooseDefaultAddress() throws Exception {
        String mobile = "13800060005";
        TestShop.login(mobile);
        // The manager screen serves only to start the add screens; its list is never read.
        ManagerAddressActivity manager = Robolectric.setupActivity(ManagerAddressActivity.class);
        addAddress(manager, "王五", "天河路5号", mobile);
        addAddress(manager, "赵六", "天河路6号", mobile);
        ActivityController<SwitchAddressActivity> controller = Robolectric.buildActivity(SwitchAddressActivity.class,
                new Intent().putExtra("title", "请选择收货地址")).setup();
        SwitchAddressActivity choose = controller.get();
        ListView list = choose.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("请选择收货地址", text(choose, R.id.headTitle));
        // The first address added is the one marked default.
        assertTrue(shown(row(list, 0)).startsWith("王五 13800060005 默认"));
        list.performItemClick(row(list, 1), 1, 1);
        waitFor(() -> choose.isFinishing());
        // The choose screen finishes with result code 1011 and the chosen address in the "address"
        // extra.
        assertEquals(1011, shadowOf(choose).getResultCode());
        assertTrue(shadowOf(choose).getResultIntent().getStringExtra("address").contains("赵六"));
        // Choosing an address moves the default: the second record becomes "1" and the first drops
        // to "0".
        assertEquals("1", mine("addresses", mobile).get(1).get("is_default").getAsString());
        assertEquals("0", mine("addresses", mobile).get(0).get("is_default").getAsString());
    }

    /**
     * Checks out two cart lines together and expects one unpaid order per goods, with the cart
     * emptied.
     */
    @Test
    public void checkOutCartLeavesOrdersToPay() throws Exception {
        String mobile = "13800060006";
        MainActivity main = mainScreen(mobile);
        // An address must exist before checkout, so the confirm screen can fill in its delivery
        // line.
        addAddress(Robolectric.setupActivity(ManagerAddressActivity.class), "孙七", "天河路7号", mobile);
        goodsDetails(5).findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> cart(mobile).size() == 1);
        goodsDetails(11).findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> cart(mobile).size() == 2);
        main.findViewById(R.id.role_layout).performClick();
        View cartTab = ShoppingFragment.instance.getView();
        waitFor(() -> ((ListView) cartTab.findViewById(R.id.list)).getAdapter().getCount() == 2);
        // Selecting all before pressing jiesuan sends both lines to the confirm screen.
        cartTab.findViewById(R.id.all_switch).performClick();
        cartTab.findViewById(R.id.jiesuan).performClick();
        ConFirmOrderGoodsActivity confirm = next(main, ConFirmOrderGoodsActivity.class);
        // The two goods cost 59 and 39, so the total is 98.0.
        waitFor(() -> text(confirm, R.id.all_price).equals("需支付：¥ 98.0"));
        assertTrue(text(confirm, R.id.address).contains("天河路7号"));
        confirm.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> confirm.isFinishing());
        assertEquals("下单成功，请继续完成支付", ShadowToast.getTextOfLatestToast());
        // Finishing checkout opens the order list, whose to-pay tab is reached through the static
        // AwaitPayFragment.instance.
        MyOrderActivity list = next(confirm, MyOrderActivity.class);
        waitFor(() -> orderRows(AwaitPayFragment.instance).getCount() == 2);
        assertEquals(0, cart(mobile).size());
        for (JsonObject order : orders(mobile))
            assertEquals("待付款", order.get("order_status").getAsString());
        assertTrue(shown(orderRow(AwaitPayFragment.instance, 0)).contains("炫彩指甲油"));
    }

    /**
     * Pays an unpaid order from its details screen using balance.
     */
    @Test
    public void payOrderByBalance() throws Exception {
        String mobile = "13800060007";
        member(mobile, 500);
        // orderNow with no balance and no pay layout leaves the order to pay, and its confirm
        // screen opens the order details.
        OrderDetailsActivity order = detailsOf(orderNow(6, false, 0));
        waitFor(() -> text(order, R.id.and_pay).equals("¥ 49.0"));
        order.findViewById(R.id.order_pay).performClick();
        View popup = popup();
        assertEquals("请选择支付方式", ((TextView) popup.findViewById(R.id.pay_title)).getText().toString());
        popup.findViewById(R.id.yue_pay).performClick();
        payPassword("123456");
        // Both conditions are awaited because the toast can appear before the details screen
        // reloads the paid amount.
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()) && text(order, R.id.text_yue).equals("¥ 49.0"));
        // 500 − 49 = 451 remains after paying from balance.
        assertEquals(451.0, TestShop.server().user(mobile).get("user_money").getAsDouble(), 0.001);
        assertEquals("待发货", orders(mobile).get(0).get("order_status").getAsString());
    }

    /**
     * Starts UnionPay, WeChat and Alipay payments without completing any of them, and checks the
     * order stays to pay.
     */
    @Test
    public void thirdPartyPaymentsLeaveOrdersUnpaid() throws Exception {
        String mobile = "13800060008";
        member(mobile, 0);
        // With a pay layout chosen, orderNow returns without waiting for the confirm screen to
        // finish, since the screen stays open while the payment app runs.
        ConFirmOrderGoodActivity confirm = orderNow(9, false, R.id.yinlian_layout);
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent unionPay = shadowOf(confirm).getNextStartedActivity();
        assertEquals(UPPayActivity.class.getName(), unionPay.getComponent().getClassName());
        // The UnionPay screen must receive the same transaction number that UPPayAssistEx last
        // recorded.
        assertEquals(UPPayAssistEx.lastTn, unionPay.getStringExtra("tn"));

        // selectedIndex is static and chooses the first tab, so it must be set before the screen
        // is built.
        MyOrderActivity.selectedIndex = 1;
        ActivityController<MyOrderActivity> list = Robolectric.buildActivity(MyOrderActivity.class).setup();
        waitFor(() -> orderRows(AwaitPayFragment.instance).getCount() == 1);
        String sn = orders(mobile).get(0).get("sn").getAsString();
        orderRow(AwaitPayFragment.instance, 0).findViewById(R.id.order_pay).performClick();
        popup().findViewById(R.id.weixin_pay).performClick();
        // The pay request's prepay id is "wx" followed by the order number, which ties the request
        // to this order.
        waitFor(() -> WXAPIFactory.lastReq != null && ((PayReq) WXAPIFactory.lastReq).prepayId.equals("wx" + sn));
        // Opening the WeChat result screen here ends in a cancelled payment, shown by its toast.
        next(list.get(), WXPayEntryActivity.class);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

        orderRow(AwaitPayFragment.instance, 0).findViewById(R.id.order_pay).performClick();
        popup().findViewById(R.id.zhifubao_pay).performClick();
        waitFor(() -> PayTask.lastOrderInfo != null && PayTask.lastOrderInfo.contains(sn));
        // Draining the main looper lets the Alipay result come back before the order is checked.
        idle();
        assertEquals("待付款", orders(mobile).get(0).get("order_status").getAsString());
        assertEquals(1, orderRows(AwaitPayFragment.instance).getCount());
    }

    /**
     * Checks out the cart by WeChat, cancels, and expects to land on the details of the unpaid
     * order.
     */
    @Test
    public void checkOutByWeChatComesBackToTheUnpaidOrder() throws Exception {
        String mobile = "13800060020";
        member(mobile, 0);
        GoodsDateilsActivity details = goodsDetails(9);
        details.findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> cart(mobile).size() == 1);
        details.findViewById(R.id.headRightImageButton).performClick();
        ShoppingCarActivity car = next(details, ShoppingCarActivity.class);
        waitFor(() -> text(car, R.id.headTitle).equals("购物车(1)"));
        car.findViewById(R.id.all_switch).performClick();
        car.findViewById(R.id.jiesuan).performClick();
        // The controller is kept so the return from the payment screen can be replayed with pause
        // and resume.
        ActivityController<ConFirmOrderGoodsActivity> controller = open(car, ConFirmOrderGoodsActivity.class);
        ConFirmOrderGoodsActivity confirm = controller.get();
        waitFor(() -> text(confirm, R.id.all_price).equals("需支付：¥ 99.0"));
        confirm.findViewById(R.id.weixin_layout).performClick();
        confirm.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        next(confirm, WXPayEntryActivity.class);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        // Resuming after the cancelled payment makes the confirm screen finish and start the order
        // details.
        controller.pause().resume();
        assertTrue(confirm.isFinishing());
        OrderDetailsActivity order = next(confirm, OrderDetailsActivity.class);
        // 99.0 is the single goods line still owed.
        waitFor(() -> text(order, R.id.and_pay).equals("¥ 99.0"));
        assertEquals(View.VISIBLE, order.findViewById(R.id.awaitpay_layout).getVisibility());
        assertEquals("微信支付", text(order, R.id.pay_money_and_pay_type));
        assertEquals("待付款", orders(mobile).get(0).get("order_status").getAsString());
        // The cart is emptied when the order is made, even though it is not paid.
        assertEquals(0, cart(mobile).size());
    }

    /**
     * Pays by Alipay with the test flag set and a server payment notice, then checks the details
     * and the status.
     */
    @Test
    public void alipayPaidShowsThePaidOrder() throws Exception {
        String mobile = "13800060009";
        member(mobile, 0);
        OrderDetailsActivity order = detailsOf(orderNow(5, false, 0));
        // Before payment the pay-type row reads "还需支付"; after the notice it names the pay method.
        waitFor(() -> text(order, R.id.pay_money_and_pay_type).equals("还需支付"));
        String sn = orders(mobile).get(0).get("sn").getAsString();
        // setPaidForTest is static, so the finally block resets it to keep other tests from seeing
        // paid results.
        PayTask.setPaidForTest(true);
        try {
            order.findViewById(R.id.order_pay).performClick();
            popup().findViewById(R.id.zhifubao_pay).performClick();
            waitFor(() -> PayTask.lastOrderInfo != null && PayTask.lastOrderInfo.contains(sn));
            // The server notice marks the order paid, and the details screen then shows Alipay as
            // the pay method.
            TestShop.server().notifyPaid(sn, "alipay");
            waitFor(() -> text(order, R.id.pay_money_and_pay_type).equals("支付宝支付"));
        } finally {
            PayTask.setPaidForTest(false);
        }
        assertEquals("待发货", orders(mobile).get(0).get("order_status").getAsString());
    }

    /**
     * Lists orders across tabs, tries the logistics link on an unshipped order, then cancels the
     * unpaid one.
     */
    @Test
    public void listOrdersByStatusAndCancel() throws Exception {
        String mobile = "13800060010";
        member(mobile, 500);
        // The first order is paid from balance and the second is left to pay.
        orderNow(4, true, 0);
        orderNow(5, false, 0);
        // This stock reading is taken before the cancel, so the later check can expect exactly one
        // more.
        int stock = TestShop.server().table("goods").get(4).get("stock").getAsInt();
        MyOrderActivity.selectedIndex = 0;
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        // All shows both orders, to pay shows 1, tab 2 holds the paid, unshipped order, and
        // after-sales shows none.
        waitFor(() -> orderRows(tab(screen, 0)).getCount() == 2 && orderRows(tab(screen, 1)).getCount() == 1
                && orderRows(tab(screen, 2)).getCount() == 1 && orderRows(tab(screen, 3)).getCount() == 0);
        View unpaid = orderRow(tab(screen, 0), 0);
        // The double space comes from an empty text view between the name and the price, since
        // shown() adds a space for every visible text view.
        assertTrue(shown(unpaid).contains("柔顺洗发水  ¥ 59.0 原价:¥ 79.0 数量：x1 合计： ¥ 59.0 取消订单 立即付款"));
        // The logistics button on an order not yet shipped only opens a notice dialog.
        orderRow(tab(screen, 2), 0).findViewById(R.id.wait_link_order).performClick();
        confirm("订单待发货中，请稍后查看", "确定");

        unpaid.findViewById(R.id.layout).performClick();
        OrderDetailsActivity details = next(screen, OrderDetailsActivity.class);
        // Order 1 is the second one made, which is the unpaid one.
        waitFor(() -> text(details, R.id.order_sn).equals("订单编号：" + orders(mobile).get(1).get("sn").getAsString()));
        assertEquals("收货人：周八", text(details, R.id.name));
        details.findViewById(R.id.order_cancel).performClick();
        confirm("确定取消订单?", "确定");
        waitFor(() -> details.isFinishing());
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("已取消", orders(mobile).get(1).get("order_status").getAsString());
        // Cancelling returns the one unit to the goods stock.
        assertEquals(stock + 1, TestShop.server().table("goods").get(4).get("stock").getAsInt());
        waitFor(() -> orderRows(tab(screen, 1)).getCount() == 0);
    }

    /**
     * Ships an order, follows the logistics link, confirms receipt and rates the goods.
     */
    @Test
    public void logisticsReceiptAndRating() throws Exception {
        String mobile = "13800060011";
        member(mobile, 500);
        orderNow(7, true, 0);
        int orderId = orders(mobile).get(0).get("order_id").getAsInt();
        // shipOrder gives the order a carrier name and a tracking number on the server.
        TestShop.server().shipOrder(orderId, "顺丰速运", "SF1001");
        MyOrderActivity.selectedIndex = 2;
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        waitFor(() -> orderRows(tab(screen, 2)).getCount() == 1);
        View row = orderRow(tab(screen, 2), 0);
        row.findViewById(R.id.link_order).performClick();
        LinkOrderActivity logistics = next(screen, LinkOrderActivity.class);
        // The logistics page's URL carries the tracking number as its sn parameter.
        assertTrue(shadowOf((WebView) logistics.findViewById(R.id.web)).getLastLoadedUrl().endsWith("sn=SF1001"));

        row.findViewById(R.id.layout).performClick();
        OrderDetailsActivity details = next(screen, OrderDetailsActivity.class);
        waitFor(() -> text(details, R.id.text_wuliu_message).equals(" 物流订单(顺丰速运)：SF1001"));
        details.findViewById(R.id.order_shipped).performClick();
        confirm("确定收货?", "确定");
        waitFor(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
        // The rating dialog is the showing dialog that holds R.id.goodsContent.
        Dialog rating = showing(R.id.goodsContent);
        ((RatingBar) rating.findViewById(R.id.evaluationRatingBar)).setRating(4);
        rating.findViewById(R.id.submit).performClick();
        confirm("确定评分?", "确定");
        waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()) && !rating.isShowing());
        assertEquals("已完成", orders(mobile).get(0).get("order_status").getAsString());
        waitFor(() -> text(details, R.id.order_sh_and_pj).equals("交易完成"));
        // Once the order is rated, the evaluation button is hidden but keeps its space
        // (INVISIBLE).
        assertEquals(View.INVISIBLE, details.findViewById(R.id.order_evalutaion).getVisibility());
        // The newest rating record holds score 4, and its target is goods 7, the goods that was
        // ordered.
        JsonObject score = TestShop.server().table("ratings").get(TestShop.server().table("ratings").size() - 1);
        assertEquals(4, score.get("score").getAsInt());
        assertEquals(7, score.get("target_id").getAsInt());
    }

    /**
     * Closes the rating dialog after receipt, then expects a new main screen to offer the rating
     * again.
     */
    @Test
    public void rateReceivedGoodsWhenTheAppStarts() throws Exception {
        String mobile = "13800060012";
        member(mobile, 500);
        orderNow(8, true, 0);
        int orderId = orders(mobile).get(0).get("order_id").getAsInt();
        TestShop.server().shipOrder(orderId, "顺丰速运", "SF1002");
        MyOrderActivity.selectedIndex = 2;
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        waitFor(() -> orderRows(tab(screen, 2)).getCount() == 1);
        orderRow(tab(screen, 2), 0).findViewById(R.id.order_shipped).performClick();
        confirm("确定收货?", "确定");
        waitFor(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
        // Closing without rating leaves the goods unrated, which is what the main screen later
        // picks up.
        showing(R.id.goodsContent).findViewById(R.id.btn_popupwindow_close).performClick();

        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> showing(R.id.goodsContent) != null);
        Dialog rating = showing(R.id.goodsContent);
        assertTrue(shown(rating.getWindow().getDecorView()).contains("修护精华露"));
        // "放弃评分" marks the goods as given up before the rating is submitted.
        clickText(rating.getWindow().getDecorView(), "放弃评分");
        rating.findViewById(R.id.submit).performClick();
        confirm("确定评分?", "确定");
        waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()) && !rating.isShowing());
        // Submitting a given-up rating still marks the order as evaluated, and flags the goods
        // line with give_up.
        assertTrue(orders(mobile).get(0).get("is_evalutaion").getAsBoolean());
        assertTrue(orders(mobile).get(0).getAsJsonArray("goods").get(0).getAsJsonObject().get("give_up").getAsBoolean());
    }

    /**
     * Applies for after-sales, follows the request through waiting and ship-back, and finds it in
     * the after-sales tab.
     */
    @Test
    public void afterSales() throws Exception {
        String mobile = "13800060013";
        member(mobile, 500);
        // The controller is kept so the details can be reloaded once the application is sent.
        ActivityController<OrderDetailsActivity> controller = open(orderNow(4, true, 0), OrderDetailsActivity.class);
        OrderDetailsActivity details = controller.get();
        // Waits for the order's goods area to show the after-sales button text, which appears only
        // once the paid order has loaded.
        waitFor(() -> find(details.findViewById(R.id.order_goods), "申请售后") != null);
        details.findViewById(R.id.btn_sh).performClick();
        ShenQingSHActivity apply = next(details, ShenQingSHActivity.class);
        // The refund amount offered is the 159 paid for the goods.
        waitFor(() -> text(apply, R.id.refund_money).equals("¥ 159.0"));
        apply.findViewById(R.id.refund_type).performClick();
        pick("未收到货");
        apply.findViewById(R.id.refund_reason).performClick();
        pick("不想要了");
        type(apply, R.id.note, "拍错了");
        apply.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> apply.isFinishing());
        assertEquals("售后申请已提交", ShadowToast.getTextOfLatestToast());

        // After a resume, the goods area shows "申请中" instead of the apply button.
        controller.pause().resume();
        waitFor(() -> find(details.findViewById(R.id.order_goods), "申请中") != null);
        details.findViewById(R.id.btn_sh).performClick();
        SHDetailsActivity state = next(details, SHDetailsActivity.class);
        JsonObject back = mine("refunds", mobile).get(0);
        waitFor(() -> text(state, R.id.back_sn).equals(back.get("back_sn").getAsString()));
        assertEquals("不想要了 ¥ 159.0 拍错了", text(state, R.id.reason) + " " + text(state, R.id.refund_money) + " " + text(state, R.id.back_note));
        assertEquals(View.VISIBLE, state.findViewById(R.id.wait_layout).getVisibility());

        // Moving the request to wait_shipping on the server makes the next state screen show the
        // ship-back form.
        TestShop.server().setRefundStatus(back.get("back_id").getAsInt(), "wait_shipping", "请寄回商品");
        details.findViewById(R.id.btn_sh).performClick();
        SHDetailsActivity shipBack = next(details, SHDetailsActivity.class);
        waitFor(() -> !text(shipBack, R.id.back_sn).isEmpty());
        assertEquals(View.VISIBLE, shipBack.findViewById(R.id.shipping_layout).getVisibility());
        // The form checks the carrier before the tracking number, and each missing field gives its
        // own toast and submits nothing.
        shipBack.findViewById(R.id.btn_commit).performClick();
        assertEquals("请填写物流商", ShadowToast.getTextOfLatestToast());
        type(shipBack, R.id.shipping_name, "顺丰速运");
        shipBack.findViewById(R.id.btn_commit).performClick();
        assertEquals("请填写物流单号", ShadowToast.getTextOfLatestToast());
        type(shipBack, R.id.shipping_sn, "SF2001");
        shipBack.findViewById(R.id.btn_commit).performClick();
        confirm("确定提交物流信息?", "确定");
        // After a successful submit the tracking field is disabled.
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()) && !shipBack.findViewById(R.id.shipping_sn).isEnabled());
        assertEquals("shipping_finsh", mine("refunds", mobile).get(0).get("status").getAsString());

        // Tab 3 lists orders with after-sales requests.
        MyOrderActivity.selectedIndex = 3;
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        waitFor(() -> orderRows(tab(screen, 3)).getCount() == 1);
        assertTrue(shown(orderRow(tab(screen, 3), 0)).contains("轻薄粉底液"));
    }

    /**
     * Upgrades a bought goods, first with one upgrade target and then with two, and pays the price
     * difference from balance.
     */
    @Test
    public void upgradePurchasedGoods() throws Exception {
        String mobile = "13800060014";
        member(mobile, 500);
        orderNow(2, true, 0);
        // od_id identifies the goods line of the order, which the upgrade passes on as
        // from_order_data_id.
        int od = orders(mobile).get(0).getAsJsonArray("goods").get(0).getAsJsonObject().get("od_id").getAsInt();
        MyOrderActivity.selectedIndex = 0;
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        waitFor(() -> orderRows(tab(screen, 0)).getCount() == 1);
        orderRow(tab(screen, 0), 0).findViewById(R.id.upgrape_layout).performClick();
        // With a single upgrade target, the order list goes straight to that goods' details
        // instead of a choice list.
        Intent single = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoodsDateilsActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(8, single.getIntExtra("id", 0));
        assertEquals(od, single.getIntExtra("from_order_data_id", 0));

        GoodsUpgradeActivity choices;
        // Giving goods 2 two targets makes the choice screen appear; the finally block restores
        // the single target for later tests.
        TestShop.server().setField("goods", 2, "upgrade_to", new int[]{8, 7});
        try {
            MyOrderActivity again = Robolectric.setupActivity(MyOrderActivity.class);
            waitFor(() -> orderRows(tab(again, 0)).getCount() == 1);
            orderRow(tab(again, 0), 0).findViewById(R.id.upgrape_layout).performClick();
            choices = next(again, GoodsUpgradeActivity.class);
            ListView list = ((PullToRefreshListView) choices.findViewById(R.id.list)).getRefreshableView();
            // The wrapped adapter has one row, because each row shows two goods side by side.
            waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
            View pair = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
            assertTrue(shown(pair).contains("修护精华露") && shown(pair).contains("美白焕颜面霜"));
            pair.findViewById(R.id.home_good_layout1).performClick();
        } finally {
            TestShop.server().setField("goods", 2, "upgrade_to", new int[]{8});
        }
        GoodsDateilsActivity upgrade = next(choices, GoodsDateilsActivity.class);
        // GoodsDateilsActivity.goodsDetails is static and may still hold an earlier goods, so the
        // id must match 8.
        waitFor(() -> GoodsDateilsActivity.goodsDetails != null && GoodsDateilsActivity.goodsDetails.goods_id == 8);
        // The upgrade costs 238 minus what was paid for the old goods line.
        double price = 238 - orders(mobile).get(0).getAsJsonArray("goods").get(0).getAsJsonObject().get("price").getAsDouble();
        // Upgrade details hide the add-to-cart button, so the goods can only be bought at once.
        assertEquals(View.GONE, upgrade.findViewById(R.id.btn_add_shopppingcar).getVisibility());
        upgrade.findViewById(R.id.btn_buy).performClick();
        View popup = popup();
        assertEquals("¥ " + price, ((TextView) popup.findViewById(R.id.good_jiage)).getText().toString());
        popup.findViewById(R.id.btn_ok).performClick();
        ConFirmOrderGoodActivity confirm = next(upgrade, ConFirmOrderGoodActivity.class);
        // The confirm screen prints the price in float form, so the expected text is built from a
        // float to match its digits.
        waitFor(() -> text(confirm, R.id.price).equals("¥ " + (float) price) && text(confirm, R.id.username).startsWith("收货人："));
        confirm.findViewById(R.id.yue_layout).performClick();
        confirm.findViewById(R.id.btn_ok).performClick();
        payPassword("123456");
        waitFor(() -> confirm.isFinishing());
        JsonObject made = orders(mobile).get(1);
        assertEquals(orders(mobile).get(0).get("order_id").getAsInt(), made.get("upgrade_from_order_id").getAsInt());
        assertEquals("待发货", made.get("order_status").getAsString());
        // The old goods line is marked with is_back 99 once it has been upgraded.
        assertEquals(99, orders(mobile).get(0).getAsJsonArray("goods").get(0).getAsJsonObject().get("is_back").getAsInt());
        // Money left is 500 minus the 158 paid for the first order minus the upgrade difference.
        assertEquals(500 - 158 - price, TestShop.server().user(mobile).get("user_money").getAsDouble(), 0.001);
    }

    // ---- helpers

    /** A logged-in member with money, a pay password and a delivery address; returns the main screen. */
    static MainActivity member(String mobile, double money) throws Exception {
        // mainScreen logs in and opens the main screen; wallet then needs that screen to reach the
        // Me tab.
        MainActivity main = mainScreen(mobile);
        wallet(main, mobile, money);
        // Every member gets the same delivery name, which listOrdersByStatusAndCancel checks on
        // the order details.
        addAddress(Robolectric.setupActivity(ManagerAddressActivity.class), "周八", "天河路8号", mobile);
        return main;
    }

    /**
     * Buys one of a goods without specs at once for delivery, paying by balance, or with the pay
     * layout given (0: none); returns the confirm screen once the order is made.
     */
    static ConFirmOrderGoodActivity orderNow(int goodsId, boolean byBalance, int payLayout) throws Exception {
        // Tapping buy and the popup's OK with no spec chosen assumes the goods needs no spec
        // selection.
        GoodsDateilsActivity details = goodsDetails(goodsId);
        details.findViewById(R.id.btn_buy).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        ConFirmOrderGoodActivity confirm = next(details, ConFirmOrderGoodActivity.class);
        // The confirm screen is ready once the default address has loaded into the receiver line.
        waitFor(() -> text(confirm, R.id.username).startsWith("收货人："));
        // tv_kuaidi chooses delivery by courier before the pay choice.
        confirm.findViewById(R.id.tv_kuaidi).performClick();
        if (payLayout != 0)
            confirm.findViewById(payLayout).performClick();
        if (byBalance)
            confirm.findViewById(R.id.yue_layout).performClick();
        // The order count before submitting lets the wait detect that a new order was really made.
        int made = TestShop.server().table("orders").size();
        confirm.findViewById(R.id.btn_ok).performClick();
        if (byBalance)
            payPassword("123456");
        // When a pay layout is given, the confirm screen stays open for the payment app, so only
        // the new order is awaited.
        waitFor(() -> TestShop.server().table("orders").size() > made && (confirm.isFinishing() || payLayout != 0));
        // Idling the looper runs anything the finishing screen posted before the caller goes on.
        idle();
        return confirm;
    }

    /** The details screen of the order the confirm screen opened on finishing. */
    static OrderDetailsActivity detailsOf(ConFirmOrderGoodActivity confirm) {
        // The intent is taken off the queue, so this works only once per finishing confirm screen.
        return next(confirm, OrderDetailsActivity.class);
    }

    /** The tab (0 all, 1 to pay, 2 shipped, 3 after-sales) of the goods orders screen. */
    static Fragment tab(MyOrderActivity screen, int index) {
        // The pager's adapter returns the fragment at each index, and the tests read its list
        // through orderRows.
        return ((FragmentStatePagerAdapter) ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter()).getItem(index);
    }

    /** The showing dialog that holds a view with this id, or null. */
    static Dialog showing(int id) {
        // Shadow dialogs include dismissed ones, so isShowing filters them out; the first showing
        // match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(id) != null)
                return dialog;
        return null;
    }

    /** Presses a button of the showing confirm dialog. */
    static void confirm(String message, String button) {
        // The message must equal a visible text view's whole text, because find() compares
        // exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), message) != null) {
                clickText(dialog.getWindow().getDecorView(), button);
                return;
            }
        // Failing here rather than returning makes a missing or reworded dialog fail at the step
        // that expected it.
        throw new AssertionError("no dialog says " + message);
    }

    /** The orders listed by one tab of the goods orders screen. */
    static OrderListAdapter orderRows(Fragment tab) {
        // Pull-to-refresh headers wrap the list's adapter in a HeaderViewListAdapter, so it is
        // unwrapped to reach the order adapter.
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.list)).getRefreshableView();
        return (OrderListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static View orderRow(Fragment tab, int position) {
        // A null parent is passed, so the row is built detached from any list.
        return orderRows(tab).getView(position, null, null);
    }

    /** Gives the member money and a pay password on the server; the Me tab then reads them in. */
    static void wallet(MainActivity main, String mobile, double money) throws Exception {
        // The server values change first; the click then triggers the reload the wait checks for.
        TestShop.server().setUserField(mobile, "user_money", money);
        TestShop.server().setUserField(mobile, "pay_pwd", "123456");
        main.findViewById(R.id.my_layout).performClick();
        // The cached user info shows a set pay password only after the Me tab has reloaded the
        // user from the server.
        waitFor(() -> SessionCache.getUserInfo().set_paypwd);
    }

    /** Types the pay password into the password dialog now showing. */
    static void payPassword(String password) throws Exception {
        // Payment goes ahead with no further tap after the text is set, so filling the field is
        // what drives the dialog.
        waitFor(() -> showing(R.id.pet_pwd) != null);
        ((EditText) showing(R.id.pet_pwd).findViewById(R.id.pet_pwd)).setText(password);
    }

    static View popup() {
        // The content of the last popup opened in the application is taken before idling, so its
        // posted setup has run when the caller reads it.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        idle();
        return popup;
    }

    /** The user's goods orders on the server, oldest first. */
    static List<JsonObject> orders(String mobile) {
        return mine("orders", mobile);
    }

    /** The user's records of a server table, oldest first. */
    static List<JsonObject> mine(String table, String mobile) {
        // Records are matched by the user's numeric id; a user with no records gets an empty list.
        int uid = TestShop.server().user(mobile).get("id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject record : TestShop.server().table(table))
            if (record.get("user_id").getAsInt() == uid)
                mine.add(record);
        return mine;
    }

    static List<JsonObject> cart(String mobile) {
        return mine("cart", mobile);
    }

    /** Logs a new member in and opens the main screen the login leads to. */
    static MainActivity mainScreen(String mobile) throws Exception {
        // TestShop.login returns the screen that started the main screen, and next() builds that
        // started screen.
        return next(TestShop.login(mobile), MainActivity.class);
    }

    static GoodsDateilsActivity goodsDetails(int goodsId) throws Exception {
        // The goods id goes in the "id" extra, the same key the order list uses when it opens
        // upgrade details.
        GoodsDateilsActivity details = Robolectric.buildActivity(GoodsDateilsActivity.class,
                new Intent().putExtra("id", goodsId)).setup().get();
        // The static goodsDetails may still hold an earlier goods, so both the id and a filled
        // name are awaited.
        waitFor(() -> GoodsDateilsActivity.goodsDetails != null && GoodsDateilsActivity.goodsDetails.goods_id == goodsId
                && !text(details, R.id.good_name).isEmpty());
        return details;
    }

    /** Adds an address through the add screen started from the given screen's add button. */
    static void addAddress(Activity from, String name, String street, String mobile) throws Exception {
        // The add button must start AddAddressActivity, or next() fails its class check.
        from.findViewById(R.id.btn_add).performClick();
        fillAddress(next(from, AddAddressActivity.class), name, street, mobile);
    }

    /**
     * Each region tap opens a list dialog that pick() waits for, so the province, city and area
     * are chosen one at a time.
     */
    static void fillAddress(AddAddressActivity add, String name, String street, String mobile) throws Exception {
        type(add, R.id.name, name);
        add.findViewById(R.id.province).performClick();
        pick("广东省");
        add.findViewById(R.id.city).performClick();
        pick("广州市");
        add.findViewById(R.id.area).performClick();
        pick("天河区");
        type(add, R.id.address, street);
        type(add, R.id.phone, mobile);
        type(add, R.id.youbian, "510000");
        add.findViewById(R.id.btn_save).performClick();
        // The add screen finishes only once the save succeeds, which is what the wait confirms.
        waitFor(() -> add.isFinishing());
    }

    /** Waits for the region (or other) list dialog and taps the row that shows this text. */
    static void pick(String text) throws Exception {
        // Any showing dialog holding R.id.list counts, so only one such dialog may be open at a
        // time.
        waitFor(() -> showing(R.id.list) != null);
        ListView list = showing(R.id.list).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching is by substring, so the first row containing the text is chosen.
            if (shown(row(list, i)).contains(text)) {
                list.performItemClick(row(list, i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The first row of the list (its own rows, without pull-to-refresh headers) showing this text, or null. */
    static View rowShowing(ListView list, String text) {
        // Lists with pull-to-refresh headers are unwrapped so positions start at the first real
        // row.
        Adapter rows = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (shown(row).contains(text))
                return row;
        }
        return null;
    }

    static View row(ListView list, int position) {
        // The row is a new view built from the adapter, not the one on screen, so changes made
        // through it reach the adapter's listeners and data, not the visible row.
        return list.getAdapter().getView(position, null, list);
    }

    /** A goods line of a store row of the cart list. */
    static View line(ListView stores, int store, int position) {
        // Each store row holds its own ListView of goods lines, and that list is read through
        // row() again.
        return row((ListView) row(stores, store).findViewById(R.id.list), position);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Only the built activity is needed here; callers who must pause and resume use open().
        return open(from, type).get();
    }

    /** Builds the screen the given one started last, as Android would. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call for the same
        // start sees the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent itself, so its extras reach the new
        // activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        // A missing id or a view that is not a TextView fails here with a cast or null error.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the first visible view under root whose text is exactly this. */
    static void clickText(View root, String text) {
        // Only visible views are searched, so hidden buttons of the same text are never clicked.
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("nothing shows " + text);
        view.performClick();
    }

    static View find(View root, String text) {
        // A hidden or gone view stops the search for its whole subtree.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // The match is on the whole text, so partial texts never match.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** All visible texts under root, space-separated. */
    static String shown(View root) {
        // Every text ends with a space, which is why expected strings end in one and empty views
        // show as double spaces.
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone subtrees add nothing, so strings reflect only what is visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * TestShop.waitUntil does the polling; this only changes the failure message.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        try {
            TestShop.waitUntil(condition);
        } catch (AssertionError e) {
            // The timeout message names the latest toast, which usually shows why a screen
            // stalled.
            throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void idle() {
        // Runs every task queued on the main looper so callbacks posted by screens have taken
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
