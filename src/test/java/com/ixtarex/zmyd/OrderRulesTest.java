/*
 * Robolectric tests that drive real activities against the fake shop server to check the order,
 * payment, address and cart rules. Each test logs in its own mobile number, so server rows from
 * different tests do not mix. Taps go through performClick on real views. Network-driven results
 * are polled with waitFor before any assertion, while toasts raised synchronously by a click are
 * read straight away.
 */
package com.ixtarex.zmyd;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixtarex.zmyd.ui.activity.AddAddressActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodActivity;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ManagerAddressActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ixtarex.zmyd.OrderJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the cart, order, payment and address jobs rest on: pay password and wallet, address
 * fields, quantity bounds and the cart's own checks.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Test
    public void payPasswordAndBalanceRules() throws Exception {
        // Each test uses a different mobile number so its orders, cart, addresses and wallet start
        // empty on the shared server.
        String mobile = "13800060015";
        MainActivity main = mainScreen(mobile);
        addAddress(Robolectric.setupActivity(ManagerAddressActivity.class), "吴九", "天河路9号", mobile);
        GoodsDateilsActivity goods = goodsDetails(6);
        goods.findViewById(R.id.btn_buy).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        ConFirmOrderGoodActivity confirm = next(goods, ConFirmOrderGoodActivity.class);
        // The consignee line is filled only after the address request returns, and the later
        // clicks depend on that address being loaded.
        waitFor(() -> text(confirm, R.id.username).startsWith("收货人："));
        confirm.findViewById(R.id.yue_layout).performClick();
        // Choosing wallet payment on the confirm screen is refused at once because the new account
        // has no money yet.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        confirm.findViewById(R.id.btn_ok).performClick();
        // Submitting without a payment method still creates the order and leaves this screen, and
        // detailsOf picks up the order details screen it started.
        waitFor(() -> confirm.isFinishing());
        OrderDetailsActivity order = detailsOf(confirm);
        waitFor(() -> text(order, R.id.and_pay).equals("¥ 49.0"));

        // Paying from the wallet before any pay password is set sends the user to the set-password
        // screen, not to a payment.
        order.findViewById(R.id.order_pay).performClick();
        popup().findViewById(R.id.yue_pay).performClick();
        payPassword("123456");
        Intent setPassword = shadowOf(order).getNextStartedActivity();
        assertEquals(SetPayPassWordActivity.class.getName(), setPassword.getComponent().getClassName());
        assertEquals("设置支付密码", setPassword.getStringExtra("title"));
        // The password dialog stays open after the redirect, so it is dismissed here before the
        // next popup is opened.
        showing(R.id.pet_pwd).dismiss();

        // With 20 in the wallet, the wrong password is rejected first; the right one then fails on
        // the 49.0 price, showing that the password is checked before the balance.
        wallet(main, mobile, 20);
        order.findViewById(R.id.order_pay).performClick();
        popup().findViewById(R.id.yue_pay).performClick();
        payPassword("654321");
        waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        order.findViewById(R.id.order_pay).performClick();
        popup().findViewById(R.id.yue_pay).performClick();
        payPassword("123456");
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed attempt changes anything: the order is still pending payment and the 20
        // in the wallet is untouched.
        assertEquals("待付款", orders(mobile).get(0).get("order_status").getAsString());
        assertEquals(20.0, TestShop.server().user(mobile).get("user_money").getAsDouble(), 0.001);
    }

    @Test
    public void walletShortOfThePriceKeepsThePaymentApp() throws Exception {
        String mobile = "13800060021";
        MainActivity main = mainScreen(mobile);
        addAddress(Robolectric.setupActivity(ManagerAddressActivity.class), "郑十", "天河路10号", mobile);
        // The balance field is set on the server before wallet(...) so both values the confirm
        // screen reads are 20.
        TestShop.server().setUserField(mobile, "balance", 20);
        wallet(main, mobile, 20);
        GoodsDateilsActivity goods = goodsDetails(6);
        goods.findViewById(R.id.btn_buy).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        ActivityController<ConFirmOrderGoodActivity> controller = open(goods, ConFirmOrderGoodActivity.class);
        ConFirmOrderGoodActivity confirm = controller.get();
        waitFor(() -> text(confirm, R.id.username).startsWith("收货人："));
        confirm.findViewById(R.id.zhifubao_layout).performClick();
        confirm.findViewById(R.id.yue_layout).performClick();
        confirm.findViewById(R.id.is_jiangli).performClick();
        // Selecting Alipay, then the wallet, then the reward switch must leave 9.0 to pay out of
        // the 49.0 price; the price label is recomputed on each toggle.
        assertEquals("需支付：¥ 9.0", text(confirm, R.id.all_price));
        confirm.findViewById(R.id.btn_ok).performClick();
        payPassword("123456");
        // payFinished is a static flag on the activity, polled because the payment completes
        // asynchronously.
        waitFor(() -> ConFirmOrderGoodActivity.payFinished);
        // Since part of the price is still due after the wallet, the order records Alipay as its
        // pay code.
        assertEquals("alipay", orders(mobile).get(0).get("pay_code").getAsString());
        // Pausing and resuming stands in for coming back from the payment app, and only on that
        // resume does the confirm screen open the order details.
        controller.pause().resume();
        assertEquals(OrderDetailsActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addressFieldsAreChecked() throws Exception {
        String mobile = "13800060016";
        TestShop.login(mobile);
        AddAddressActivity add = Robolectric.setupActivity(AddAddressActivity.class);
        add.findViewById(R.id.city).performClick();
        // Tapping city before any province is picked raises no toast, so the latest toast text is
        // still empty.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        String[] expected = {"请输入姓名", "请选择省份", "请选择城市", "请选择区县", "请输入详细地址", "地址长度不能小于四个字符",
                "请输入手机号码", "请输入正确的手机号码", "请输入邮编", "请输入正确的邮编"};
        Runnable[] fill = {
                () -> type(add, R.id.name, "郑十"),
                () -> { add.findViewById(R.id.province).performClick(); pickNow("广东省"); },
                () -> { add.findViewById(R.id.city).performClick(); pickNow("深圳市"); },
                () -> { add.findViewById(R.id.area).performClick(); pickNow("南山区"); },
                () -> type(add, R.id.address, "科技"),
                () -> type(add, R.id.address, "科技园1号"),
                () -> type(add, R.id.phone, "1380006"),
                () -> type(add, R.id.phone, mobile),
                () -> type(add, R.id.youbian, "0518"),
                () -> type(add, R.id.youbian, "518000")};
        // Each save shows the message for the first field still wrong, and fill[i] fixes just that
        // field, so expected[i + 1] becomes the next message. For example, fill[4] types "科技",
        // only two characters, which makes index 5 the minimum-length message, and fill[5] then
        // gives a valid address.
        for (int i = 0; i < expected.length; i++) {
            add.findViewById(R.id.btn_save).performClick();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
            fill[i].run();
        }
        // A save that fails validation must not create any address on the server.
        assertEquals(0, mine("addresses", mobile).size());
        add.findViewById(R.id.btn_save).performClick();
        waitFor(() -> add.isFinishing());
        JsonObject saved = mine("addresses", mobile).get(0);
        // Province, city and area are stored as the numbers 1, 5 and 6, not as the names picked,
        // while the street text is kept as typed.
        assertEquals("科技园1号 1 5 6", saved.get("address").getAsString() + " " + saved.get("province") + " "
                + saved.get("city") + " " + saved.get("area"));
    }

    @Test
    public void quantityBounds() throws Exception {
        String mobile = "13800060017";
        MainActivity main = member(mobile, 0);
        // Goods 12 has no stock, so adding it to the cart is refused with the out-of-stock toast.
        GoodsDateilsActivity soldOut = goodsDetails(12);
        soldOut.findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> "库存不足".equals(ShadowToast.getTextOfLatestToast()));

        GoodsDateilsActivity goods = goodsDetails(8);
        goods.findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> cart(mobile).size() == 1);
        goods.findViewById(R.id.btn_buy).performClick();
        View popup = popup();
        // The buy popup starts at quantity 1, so decreasing it is refused and the quantity stays
        // 1.
        popup.findViewById(R.id.btn_dowm).performClick();
        assertEquals("购买商品数量不能小于1", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.btn_ok).performClick();
        ConFirmOrderGoodActivity confirm = next(goods, ConFirmOrderGoodActivity.class);
        waitFor(() -> text(confirm, R.id.good_name).equals("修护精华露"));
        confirm.findViewById(R.id.dowm).performClick();
        assertEquals("商品数量不能低于1", ShadowToast.getTextOfLatestToast());
        // The stock limit is read from the eighth row of the server's goods table.
        int stock = TestShop.server().table("goods").get(7).get("stock").getAsInt();
        // The quantity starts at 1, so stock - 1 taps reach the limit. With a stock of 5 that is
        // four taps, giving num 5 and "需支付：¥ 1190.0", which is 238.0f × 5 formatted as a float.
        for (int i = 1; i < stock; i++)
            confirm.findViewById(R.id.up).performClick();
        assertEquals(stock + " 需支付：¥ " + 238.0f * stock, text(confirm, R.id.num) + " " + text(confirm, R.id.all_price));
        confirm.findViewById(R.id.up).performClick();
        // One tap past the stock is refused with the sold-out toast and the quantity stays at the
        // stock.
        assertEquals("已售罄", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(stock), text(confirm, R.id.num));

        main.findViewById(R.id.role_layout).performClick();
        ListView stores = ShoppingFragment.instance.getView().findViewById(R.id.list);
        waitFor(() -> stores.getAdapter().getCount() == 1);
        // Decreasing a cart row that holds 1 is refused in the cart too, and the server copy keeps
        // number 1.
        line(stores, 0, 0).findViewById(R.id.dowm).performClick();
        assertEquals("商品数量不能低于1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cart(mobile).get(0).get("number").getAsInt());
    }

    @Test
    public void cartChecks() throws Exception {
        String mobile = "13800060018";
        MainActivity main = mainScreen(mobile);
        goodsDetails(6).findViewById(R.id.btn_add_shopppingcar).performClick();
        waitFor(() -> cart(mobile).size() == 1);
        main.findViewById(R.id.role_layout).performClick();
        View cartTab = ShoppingFragment.instance.getView();
        ListView stores = cartTab.findViewById(R.id.list);
        waitFor(() -> stores.getAdapter().getCount() == 1);
        // Delete and checkout both require a selection first, so with nothing selected each only
        // shows its toast.
        cartTab.findViewById(R.id.delete).performClick();
        assertEquals("请先选择要删除的商品", ShadowToast.getTextOfLatestToast());
        cartTab.findViewById(R.id.jiesuan).performClick();
        assertEquals("请先选择要结算的商品", ShadowToast.getTextOfLatestToast());

        cartTab.findViewById(R.id.all_switch).performClick();
        cartTab.findViewById(R.id.jiesuan).performClick();
        ConFirmOrderGoodActivity confirm = next(main, ConFirmOrderGoodActivity.class);
        waitFor(() -> text(confirm, R.id.good_name).equals("修护护发素"));
        confirm.findViewById(R.id.btn_ok).performClick();
        // Checkout from the cart reaches the confirm screen, but without a saved address the order
        // cannot be submitted.
        assertEquals("请先选择地址", ShadowToast.getTextOfLatestToast());

        // Taking goods 6 off sale makes the cart label it as delisted, block opening its details
        // and refuse a checkout that includes it.
        TestShop.server().setField("goods", 6, "on_sale", false);
        try {
            main.findViewById(R.id.role_layout).performClick();
            waitFor(() -> shown(line(stores, 0, 0)).startsWith("修护护发素(已下架)"));
            line(stores, 0, 0).findViewById(R.id.image).performClick();
            assertEquals("该商品已下架", ShadowToast.getTextOfLatestToast());
            // Tapping all_switch again here re-selects the row for the checkout.
            cartTab.findViewById(R.id.all_switch).performClick();
            cartTab.findViewById(R.id.jiesuan).performClick();
            assertEquals("结算失败,包含下架商品", ShadowToast.getTextOfLatestToast());
        } finally {
            // The finally restores the on-sale flag even when an assertion above fails, so the
            // change does not outlive this test.
            TestShop.server().setField("goods", 6, "on_sale", true);
        }
    }

    /** Taps the row showing this text in the list dialog now showing. */
    private static void pickNow(String text) {
        // Any exception from pick, checked or not, becomes an AssertionError, so the Runnable
        // lambdas above can call this and a failed pick still fails the test.
        try {
            pick(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
