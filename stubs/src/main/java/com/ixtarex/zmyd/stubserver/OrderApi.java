// Stand-in shop server: cart, addresses, goods orders, service orders and bookings, after-sales, payment.
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer.Fail;
import com.ixtarex.zmyd.stubserver.ShopServer.Req;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.ixtarex.zmyd.stubserver.State.*;

/**
 * Serves the shop's cart, address, goods order, service order, booking, after-sales and payment
 * routes, keeping every record as a JSON object in the shared State and changing those records in
 * place. register binds each route path to a handler. A purchase checks the item with buyable or
 * serviceBuyable and prices it through CatalogApi. charge then splits the amount into coupons,
 * reward points, wallet money and a remaining pay fee. The handler creates the order, takes stock,
 * and debits the user through settle or take; an order with nothing left to pay is marked paid at
 * once. Otherwise the pay routes look the order number up with resolve, and cancel and refund
 * paths return what was taken through giveBack or setRefundStatus.
 */
class OrderApi {
    static final String UNPAID = "待付款", TO_SHIP = "待发货", SHIPPED = "待收货", RECEIVED = "已收货",
            DONE = "已完成", CANCELLED = "已取消", REFUNDED = "已退款", REFUNDING = "申请退款";

    static void register(ShopServer s) {
        s.route("app/order/cart", r -> cart(r.st, r.user()));
        s.route("app/order/add_car", OrderApi::addToCart);
        s.route("app/order/del_cart", r -> {
            int uid = r.uid();
            List<String> ids = Arrays.asList(r.s("ids").split(","));
            if (!r.st.all("cart").removeIf(x -> i(x, "user_id") == uid && ids.contains(s(x, "cart_id")))) {
                throw new Fail("请选择要删除的商品");
            }
            return "删除成功";
        });
        s.route("app/order/checkout", OrderApi::checkout);
        s.route("app/order/address_list", r -> addresses(r.st, r.uid()));
        s.route("app/order/add_new_address", OrderApi::saveAddress);
        s.route("app/order/del_address", r -> {
            int uid = r.uid();
            JsonObject a = address(r.st, uid, r.i("id"));
            r.st.all("addresses").remove(a);
            List<JsonObject> rest = r.st.mine("addresses", uid);
            if (s(a, "is_default").equals("1") && !rest.isEmpty()) {
                rest.get(0).addProperty("is_default", "1");
            }
            return "删除成功";
        });
        s.route("app/order/set_default", r -> {
            JsonObject a = address(r.st, r.uid(), r.i("id"));
            for (JsonObject x : r.st.mine("addresses", r.uid())) {
                x.addProperty("is_default", x == a ? "1" : "0");
            }
            return "设置成功";
        });
        s.route("app/order/check_buynow", OrderApi::checkBuyNow);
        s.route("app/order/buynow", OrderApi::buyNow);
        s.route("app/order/order_done", OrderApi::orderDone);
        s.route("app/user/order_list", OrderApi::orderList);
        s.route("app/user/order_info", r -> orderBean(r.st, myOrder(r, r.i("order_id"))));
        s.route("app/user/cancel", OrderApi::cancel);
        s.route("app/user/receiving", r -> {
            JsonObject order = myOrder(r, r.i("order_id"));
            if (!s(order, "order_status").equals(SHIPPED)) {
                throw new Fail("订单当前状态不能确认收货");
            }
            order.addProperty("order_status", RECEIVED);
            order.addProperty("shipping_status", "2");
            order.addProperty("accept_time", now());
            order.addProperty("evalutaion", true);
            return "确认收货成功";
        });
        s.route("app/user/order_comenet", OrderApi::comment);
        s.route("app/order/serviceorder", OrderApi::serviceConfirm);
        s.route("app/order/servicebuynow", OrderApi::serviceBuy);
        s.route("app/user/order_service_list", OrderApi::serviceOrders);
        s.route("app/user/order_service_info", OrderApi::serviceOrderInfo);
        s.route("app/user/servicecancel", OrderApi::serviceCancel);
        s.route("app/user/servicbooked", OrderApi::book);
        s.route("app/user/servicebook", OrderApi::bookings);
        s.route("app/user/get_no_score_book", OrderApi::unratedBookings);
        s.route("app/user/book_score", OrderApi::rateBookings);
        s.route("app/user/refund_order", OrderApi::refundForm);
        s.route("app/user/service_refund_order", OrderApi::serviceRefundForm);
        s.route("app/user/to_refund", OrderApi::applyRefund);
        s.route("app/user/service_to_refund", OrderApi::applyServiceRefund);
        s.route("app/user/refund_info", r -> refundBean(r.st, myRefund(r)));
        s.route("app/user/service_refund_info", r -> refundBean(r.st, myRefund(r)));
        s.route("app/user/set_back_shipping", r -> {
            JsonObject back = myRefund(r);
            if (!s(back, "status").equals("wait_shipping")) {
                throw new Fail("当前状态不需要寄回商品");
            }
            if (r.s("shipping_name").isEmpty() || r.s("shipping_sn").isEmpty()) {
                throw new Fail("请填写快递公司和快递单号");
            }
            back.addProperty("shipping_name", r.s("shipping_name"));
            back.addProperty("shipping_sn", r.s("shipping_sn"));
            back.addProperty("status", "shipping_finsh");
            return "提交成功";
        });
        s.route("app/pay/wx_pay", r -> {
            Payable p = payable(r.st, r.uid(), r.s("order_sn"), "wxpay");
            // The prepay id and the nonce are made up locally, and the appid and partnerid are
            // fixed strings. In real WeChat Pay, the prepay id comes from WeChat's unified-order
            // call. The app signature there is an upper-case MD5 over the sorted key=value
            // parameters followed by the merchant API key. This sign hashes only the prepay id,
            // nonce, timestamp and amount, with no key, so a real WeChat SDK would not accept
            // these values. Nothing here marks the order paid.
            String nonce = r.st.token().substring(0, 16), time = String.valueOf(unix());
            String prepay = "wx" + p.sn;
            return o("appid", "stub_appid", "partnerid", "stub_partner", "prepayid", prepay, "noncestr", nonce,
                    "timestamp", time, "pack", "Sign=WXPay", "sign", md5(prepay + nonce + time + p.amount).toUpperCase());
        });
        s.route("app/pay/ali_pay", r -> {
            Payable p = payable(r.st, r.uid(), r.s("order_sn"), "alipay");
            // The order string follows Alipay's quoted key="value" form, but the MD5 sign covers
            // only the string itself. Alipay's MD5 signing appends the merchant key before
            // hashing, so a real Alipay SDK would reject this sign. The call neither contacts
            // Alipay nor marks the order paid.
            String info = "out_trade_no=\"" + p.sn + "\"&subject=\"" + p.subject + "\"&total_fee=\"" + p.amount + "\"";
            return o("str", info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\"");
        });
        s.route("app/pay/upay", r -> {
            Payable p = payable(r.st, r.uid(), r.s("order_sn"), "upay");
            // The tn is computed locally from the order number's hash and the last three digits of
            // the amount in cents. A real UnionPay transaction number is issued by UnionPay's
            // backend in reply to a consumption request. For example, an amount of 12.34 adds 1234
            // % 1000 = 234 to the hash times 1000. The order stays unpaid after this call.
            return o("tn", String.valueOf(Math.abs((long) p.sn.hashCode()) * 1000 + (long) (p.amount * 100) % 1000));
        });
        s.route("app/pay/balance", OrderApi::payByBalance);
    }

    // ---- cart

    static Object cart(State st, JsonObject u) {
        Map<Integer, JsonObject> stores = new LinkedHashMap<>();
        double total = 0;
        int count = 0;
        for (JsonObject line : st.mine("cart", i(u, "id"))) {
            JsonObject g = st.get("goods", i(line, "goods_id"));
            JsonObject sku = skuOf(g, s(line, "spec_item"));
            double price = CatalogApi.unitPrice(st, u, g, sku);
            JsonObject store = st.storeOf(i(g, "store_id"));
            stores.computeIfAbsent(i(g, "store_id"), k -> o("store_id", k, "store_name", s(store, "store_name"),
                    "logo", s(store, "logo"), "list", new JsonArray()))
                    .getAsJsonArray("list").add(o("cart_id", i(line, "cart_id"), "goods_id", i(g, "goods_id"),
                    "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"), "shop_price", price,
                    "number", i(line, "number"), "spec_name", s(sku, "title"), "spec_item_id", s(line, "spec_item"),
                    "on_sale", b(g, "on_sale") && CatalogApi.stock(g, sku) > 0));
            count += i(line, "number");
            total += b(g, "on_sale") ? price * i(line, "number") : 0;
        }
        return o("total", money(total), "count", count, "list", new ArrayList<>(stores.values()));
    }

    /** The sku a stored line names (null for goods without specs). */
    static JsonObject skuOf(JsonObject item, String skuId) {
        for (JsonObject k : CatalogApi.skus(item)) {
            if (s(k, "id").equals(skuId)) {
                return k;
            }
        }
        return null;
    }

    static JsonObject buyable(State st, JsonObject u, int goodsId) {
        JsonObject g = st.get("goods", goodsId);
        if (g == null) {
            throw new Fail("商品不存在");
        }
        if (!b(g, "on_sale")) {
            throw new Fail("商品已下架");
        }
        if (!CatalogApi.mayBuy(u, g)) {
            throw new Fail("你没有权限购买此商品");
        }
        return g;
    }

    static Object addToCart(Req r) {
        JsonObject u = r.user();
        JsonObject g = buyable(r.st, u, r.i("goods_id"));
        JsonObject sku = CatalogApi.sku(g, r.s("spec_item"));
        int number = r.i("number");
        if (number < 1) {
            throw new Fail("购买数量至少为1");
        }
        JsonObject line = null;
        for (JsonObject x : r.st.mine("cart", i(u, "id"))) {
            if (i(x, "goods_id") == i(g, "goods_id") && s(x, "spec_item").equals(r.s("spec_item"))) {
                line = x;
            }
        }
        boolean update = r.s("type").equals("update");
        int wanted = update || line == null ? number : i(line, "number") + number;
        if (wanted > CatalogApi.stock(g, sku)) {
            throw new Fail("库存不足");
        }
        if (line == null) {
            line = r.st.insert("cart", o("user_id", i(u, "id"), "goods_id", i(g, "goods_id"), "spec_item", r.s("spec_item"), "add_time", now()));
        }
        line.addProperty("number", wanted);
        return update ? "修改成功" : "加入购物车成功";
    }

    static List<JsonObject> cartLines(State st, int uid, String ids) {
        List<JsonObject> lines = new ArrayList<>();
        for (String id : ids.split(",")) {
            JsonObject line = id.trim().matches("\\d+") ? st.get("cart", Integer.parseInt(id.trim())) : null;
            if (line == null || i(line, "user_id") != uid) {
                throw new Fail("购物车商品不存在");
            }
            lines.add(line);
        }
        if (lines.isEmpty()) {
            throw new Fail("请选择商品");
        }
        return lines;
    }

    static Object checkout(Req r) {
        JsonObject u = r.user();
        Map<Integer, JsonObject> stores = new LinkedHashMap<>();
        double total = 0;
        for (JsonObject line : cartLines(r.st, i(u, "id"), r.s("cart_id"))) {
            JsonObject g = buyable(r.st, u, i(line, "goods_id"));
            JsonObject sku = skuOf(g, s(line, "spec_item"));
            double price = CatalogApi.unitPrice(r.st, u, g, sku);
            JsonObject store = r.st.storeOf(i(g, "store_id"));
            stores.computeIfAbsent(i(g, "store_id"), k -> o("store_id", k, "store_name", s(store, "store_name"),
                    "logo", s(store, "logo"), "goods_list", new JsonArray()))
                    .getAsJsonArray("goods_list").add(o("cart_id", i(line, "cart_id"), "goods_id", i(g, "goods_id"),
                    "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"), "shop_price", price,
                    "number", i(line, "number"), "spec_name", s(sku, "title"), "spec_item", s(line, "spec_item")));
            total += price * i(line, "number");
        }
        return o("total", money(total), "points", money(d(u, "balance")), "user_money", money(d(u, "user_money")),
                "list", new ArrayList<>(stores.values()), "user_address", addresses(r.st, i(u, "id")),
                "shipping_modes", r.st.cfg.get("shipping_modes"));
    }

    // ---- addresses

    static JsonObject address(State st, int uid, int id) {
        JsonObject a = st.get("addresses", id);
        if (a == null || i(a, "user_id") != uid) {
            throw new Fail("地址不存在");
        }
        return a;
    }

    static JsonObject addressBean(State st, JsonObject a) {
        JsonObject o = pick(a, "id", "name", "mobile", "province", "city", "area", "address", "zip_code", "is_default");
        for (String k : new String[]{"province", "city", "area"}) {
            o.addProperty(k + "_name", s(st.get("regions", i(a, k)), "name"));
        }
        return o;
    }

    static JsonArray addresses(State st, int uid) {
        List<JsonObject> mine = st.mine("addresses", uid);
        mine.sort((x, y) -> s(y, "is_default").compareTo(s(x, "is_default")));
        JsonArray out = new JsonArray();
        for (JsonObject a : mine) {
            out.add(addressBean(st, a));
        }
        return out;
    }

    static Object saveAddress(Req r) {
        int uid = r.uid();
        if (r.s("name").isEmpty()) {
            throw new Fail("请填写收货人姓名");
        }
        AccountApi.checkMobile(r.s("mobile"));
        JsonObject province = r.st.get("regions", r.i("province")), city = r.st.get("regions", r.i("city")),
                area = r.st.get("regions", r.i("area"));
        if (province == null || city == null || area == null || i(province, "pid") != 0
                || i(city, "pid") != r.i("province") || i(area, "pid") != r.i("city")) {
            throw new Fail("请选择所在地区");
        }
        if (r.s("address").isEmpty()) {
            throw new Fail("请填写详细地址");
        }
        JsonObject a = r.has("address_id") ? address(r.st, uid, r.i("address_id"))
                : r.st.insert("addresses", o("user_id", uid, "is_default", r.st.mine("addresses", uid).isEmpty() ? "1" : "0"));
        for (String k : new String[]{"name", "mobile", "address", "zip_code"}) {
            a.addProperty(k, r.s(k));
        }
        for (String k : new String[]{"province", "city", "area"}) {
            a.addProperty(k, r.i(k));
        }
        if (r.s("is_default").equals("1")) {
            for (JsonObject x : r.st.mine("addresses", uid)) {
                x.addProperty("is_default", x == a ? "1" : "0");
            }
        }
        return "保存成功";
    }

    // ---- paying parts: coupons, points, wallet

    /** How an amount is covered: coupons, reward points, wallet and what is left for the pay type. */
    static class Charge {
        double amount, coupon, points, surplus, payFee;
        final List<JsonObject> coupons = new ArrayList<>();
    }

    static Charge charge(Req r, JsonObject u, double amount, String kind, JsonObject item) {
        Charge c = new Charge();
        c.amount = money(amount);
        if (r.i("coupon_goods") != 0 && (r.i("coupon_common") != 0 || r.i("coupon_common_store") != 0)) {
            throw new Fail("商品券不能与其他优惠券同时使用");
        }
        String[] slots = {"coupon_common", "common", "coupon_common_store", "store_common", "coupon_goods", "goods"};
        for (int k = 0; k < slots.length; k += 2) {
            if (r.i(slots[k]) != 0) {
                JsonObject coupon = r.st.get("coupons", r.i(slots[k]));
                if (coupon == null || i(coupon, "user_id") != i(u, "id")
                        || !s(coupon, "use_type").equals(slots[k + 1]) || !MoneyApi.usableFor(coupon, kind, item)) {
                    throw new Fail("优惠券不可用");
                }
                c.coupons.add(coupon);
                c.coupon += d(coupon, "coupon_fee");
            }
        }
        c.coupon = money(Math.min(c.coupon, c.amount));
        double left = c.amount - c.coupon;
        boolean usePoints = r.s("points").equals("points"), useBalance = r.s("balance").equals("balance");
        if (usePoints || useBalance || (c.coupon > 0 && c.coupon >= d(r.st.cfg, "coupon_limit"))) {
            AccountApi.checkPayPassword(u, r.s("pwd"));
        }
        c.points = usePoints ? money(Math.min(d(u, "balance"), left)) : 0;
        left -= c.points;
        c.surplus = useBalance ? money(Math.min(d(u, "user_money"), left)) : 0;
        c.payFee = money(left - c.surplus);
        String payType = r.s("pay_type");
        if (!Arrays.asList("", "alipay", "wxpay", "upay").contains(payType)) {
            throw new Fail("不支持的支付方式");
        }
        return c;
    }

    /** Takes the points, wallet money and coupons of a charge from the user. */
    static void take(State st, JsonObject u, Charge c, String sn) {
        for (JsonObject coupon : c.coupons) {
            coupon.addProperty("state", "hasuse");
            coupon.addProperty("used_sn", sn);
        }
        if (c.points > 0) {
            u.addProperty("balance", money(d(u, "balance") - c.points));
            MoneyApi.rewardLog(st, i(u, "id"), -c.points, "订单" + sn + "抵扣");
        }
        if (c.surplus > 0) {
            u.addProperty("user_money", money(d(u, "user_money") - c.surplus));
        }
    }

    /** Gives back what an unpaid or refunded order took. */
    static void giveBack(State st, JsonObject u, JsonObject order) {
        for (JsonObject coupon : st.where("coupons", x -> s(x, "used_sn").equals(s(order, order.has("os_sn") ? "os_sn" : "sn")))) {
            coupon.addProperty("state", "canuse");
            coupon.remove("used_sn");
        }
        if (d(order, "points") > 0) {
            u.addProperty("balance", money(d(u, "balance") + d(order, "points")));
            MoneyApi.rewardLog(st, i(u, "id"), d(order, "points"), "订单取消退回");
        }
        u.addProperty("user_money", money(d(u, "user_money") + d(order, "surplus")));
    }

    // ---- goods orders

    static JsonObject orderLine(State st, int uid, int odId) {
        for (JsonObject order : st.mine("orders", uid)) {
            for (JsonObject line : list(order, "goods")) {
                if (i(line, "od_id") == odId) {
                    line.addProperty("order_id", i(order, "order_id"));
                    return line;
                }
            }
        }
        throw new Fail("订单商品不存在");
    }

    static Object checkBuyNow(Req r) {
        JsonObject u = r.user();
        JsonObject g = buyable(r.st, u, r.i("goods_id"));
        JsonObject sku = CatalogApi.sku(g, r.s("spec_item"));
        int num = r.i("num");
        if (num < 1) {
            throw new Fail("购买数量至少为1");
        }
        if (num > CatalogApi.stock(g, sku)) {
            throw new Fail("库存不足");
        }
        double price = buyPrice(r, u, g, sku);
        JsonObject store = r.st.storeOf(i(g, "store_id"));
        return o("total", money(price * num),
                "list", o("goods_id", i(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"),
                        "shop_price", price, "spec_name", s(sku, "title"), "spec_item", r.s("spec_item"),
                        "store_id", i(g, "store_id"), "store_name", s(store, "store_name"), "stock", CatalogApi.stock(g, sku)),
                "user_address", addresses(r.st, i(u, "id")), "points", money(d(u, "balance")),
                "user_money", money(d(u, "user_money")), "coupon_limit", d(r.st.cfg, "coupon_limit"),
                "coupon", MoneyApi.usableCoupons(r.st, u, "goods", g), "shipping_modes", r.st.cfg.get("shipping_modes"));
    }

    /** Unit price of a direct purchase; an upgrade pays only the difference to the old line. */
    static double buyPrice(Req r, JsonObject u, JsonObject g, JsonObject sku) {
        double price = CatalogApi.unitPrice(r.st, u, g, sku);
        int fromOd = r.i("from_order_data_id");
        if (fromOd > 0) {
            JsonObject line = orderLine(r.st, i(u, "id"), fromOd);
            JsonObject old = r.st.get("goods", i(line, "goods_id"));
            if (!CatalogApi.upgrades(r.st, "goods", old).contains(g) || i(line, "is_back") != 0) {
                throw new Fail("该商品不能升级");
            }
            price = money(Math.max(0, price - d(line, "price")));
        }
        return price;
    }

    static JsonObject shippingMode(Req r) {
        for (JsonObject mode : list(r.st.cfg, "shipping_modes")) {
            if (s(mode, "id").equals(r.s("shipping_mode"))) {
                return mode;
            }
        }
        throw new Fail("请选择配送方式");
    }

    static JsonObject orderAddress(Req r, JsonObject mode) {
        if (r.i("user_address_id") > 0) {
            return address(r.st, r.uid(), r.i("user_address_id"));
        }
        if (s(mode, "name").contains("快递")) {
            throw new Fail("请选择收货地址");
        }
        return null;
    }

    /** A new unpaid goods order of one store. */
    static JsonObject newOrder(Req r, JsonObject u, String parentSn, int parentId, int storeId, JsonArray lines,
                               JsonObject address, JsonObject mode, double amount) {
        State st = r.st;
        JsonObject order = o("user_id", i(u, "id"), "sn", st.sn("G"), "parent_sn", parentSn, "order_parent_id", parentId,
                "store_id", storeId, "store_name", s(st.storeOf(storeId), "store_name"), "order_status", UNPAID,
                "pay_status", "0", "shipping_status", "0", "add_time", now(), "pay_time", "", "accept_time", "",
                "shipping_time", "", "shipping_name", "", "shipping_sn", "", "shipping_link", "",
                "buyer_msg", r.s("buyer_msg"), "shipping_mode_name", s(mode, "name"), "pay_code", r.s("pay_type"),
                "pay_name", payName(r.s("pay_type")), "goods_amount", money(amount), "order_amount", money(amount),
                "surplus", 0, "points", 0, "coupon_fee", 0, "pay_fee", money(amount), "user_money", 0, "is_refund", false,
                "upgrade_from_order_id", 0, "goods", lines, "evalutaion", false, "is_evalutaion", false, "can_book", false,
                "book_status", "", "book_status_name", "", "books", new JsonArray(), "userName", new JsonArray(), "service_name", "");
        JsonObject a = address == null ? null : addressBean(st, address);
        put(order, "consignee", a == null ? s(u, "user_nickname") : s(a, "name"));
        put(order, "mobile", a == null ? s(u, "mobile") : s(a, "mobile"));
        for (String k : new String[]{"province_name", "city_name", "area_name", "address"}) {
            put(order, k, s(a, k));
        }
        put(order, "zipcode", s(a, "zip_code"));
        return st.insert("orders", order);
    }

    static JsonObject orderLineOf(Req r, JsonObject u, JsonObject g, JsonObject sku, int number, double price) {
        return o("od_id", r.st.nextId("od"), "goods_id", i(g, "goods_id"), "goods_name", s(g, "goods_name"),
                "goods_thumb", s(g, "goods_thumb"), "spec_item_id", s(sku, "id"), "spec_item_title", s(sku, "title"),
                "price", price, "orig_price", d(g, "org_price"), "number", number, "is_back", 0, "back_id", "",
                "level", i(AccountApi.level(r.st, u), "level"), "is_promote", CatalogApi.promoting(g) ? 1 : 0,
                "use_specs", sku != null, "give_up", false);
    }

    static void takeStock(JsonObject g, JsonObject sku, int number) {
        if (sku != null) {
            sku.addProperty("stock", i(sku, "stock") - number);
        }
        g.addProperty("stock", i(g, "stock") - number);
    }

    /** Puts the charge on the order and takes it from the user; pays the order when nothing is left. */
    static void settle(State st, JsonObject u, JsonObject order, Charge c) {
        order.addProperty("coupon_fee", c.coupon);
        order.addProperty("points", c.points);
        order.addProperty("surplus", c.surplus);
        order.addProperty("user_money", c.surplus);
        order.addProperty("pay_fee", c.payFee);
        order.addProperty("order_amount", money(c.amount - c.coupon));
        order.add("coupons", arr(new ArrayList<>(c.coupons)));
        take(st, u, c, s(order, "sn"));
        if (c.payFee == 0) {
            goodsPaid(st, order, c.surplus > 0 ? "balance" : "points");
        }
    }

    static Object buyNow(Req r) {
        JsonObject u = r.user();
        JsonObject g = buyable(r.st, u, r.i("goods_id"));
        JsonObject sku = CatalogApi.sku(g, r.s("spec_item"));
        int num = r.i("num");
        if (num < 1 || num > CatalogApi.stock(g, sku)) {
            throw new Fail(num < 1 ? "购买数量至少为1" : "库存不足");
        }
        JsonObject mode = shippingMode(r);
        JsonObject address = orderAddress(r, mode);
        double price = buyPrice(r, u, g, sku);
        Charge c = charge(r, u, price * num, "goods", g);
        String parentSn = r.st.sn("P");
        JsonArray lines = new JsonArray();
        lines.add(orderLineOf(r, u, g, sku, num, price));
        JsonObject order = newOrder(r, u, parentSn, r.st.nextId("parent"), i(g, "store_id"), lines, address, mode, price * num);
        if (r.i("from_order_data_id") > 0) {
            order.addProperty("upgrade_from_order_id", i(orderLine(r.st, i(u, "id"), r.i("from_order_data_id")), "order_id"));
            order.addProperty("from_od", r.i("from_order_data_id"));
        }
        takeStock(g, sku, num);
        settle(r.st, u, order, c);
        if (r.i("cartid") > 0) {
            r.st.all("cart").removeIf(x -> i(x, "cart_id") == r.i("cartid") && i(x, "user_id") == i(u, "id"));
        }
        return confirmBean(Collections.singletonList(order));
    }

    static JsonObject confirmBean(List<JsonObject> orders) {
        double amount = 0;
        for (JsonObject x : orders) {
            amount += d(x, "pay_fee");
        }
        JsonObject first = orders.get(0);
        return o("order_id", s(first, "order_id"), "order_sn", s(first, "sn"), "order_parent_sn", s(first, "parent_sn"),
                "order_parent_id", i(first, "order_parent_id"), "order_amount", money(amount), "pay_code", s(first, "pay_code"),
                "order_count", orders.size(), "os_id", "", "os_sn", "");
    }

    static Object orderDone(Req r) {
        JsonObject u = r.user();
        List<JsonObject> cartLines = cartLines(r.st, i(u, "id"), r.s("cart_ids"));
        JsonObject mode = shippingMode(r);
        JsonObject address = orderAddress(r, mode);
        Map<Integer, JsonArray> byStore = new LinkedHashMap<>();
        Map<Integer, Double> amounts = new LinkedHashMap<>();
        double total = 0;
        for (JsonObject line : cartLines) {
            JsonObject g = buyable(r.st, u, i(line, "goods_id"));
            JsonObject sku = skuOf(g, s(line, "spec_item"));
            if (i(line, "number") > CatalogApi.stock(g, sku)) {
                throw new Fail(s(g, "goods_name") + "库存不足");
            }
            double price = CatalogApi.unitPrice(r.st, u, g, sku);
            byStore.computeIfAbsent(i(g, "store_id"), k -> new JsonArray()).add(orderLineOf(r, u, g, sku, i(line, "number"), price));
            amounts.merge(i(g, "store_id"), price * i(line, "number"), Double::sum);
            total += price * i(line, "number");
        }
        Charge all = charge(r, u, total, "goods", null);
        String parentSn = r.st.sn("P");
        int parentId = r.st.nextId("parent");
        List<JsonObject> orders = new ArrayList<>();
        double points = all.points, surplus = all.surplus;
        for (Map.Entry<Integer, JsonArray> e : byStore.entrySet()) {
            JsonObject order = newOrder(r, u, parentSn, parentId, e.getKey(), e.getValue(), address, mode, amounts.get(e.getKey()));
            for (JsonObject line : list(order, "goods")) {
                JsonObject g = r.st.get("goods", i(line, "goods_id"));
                takeStock(g, skuOf(g, s(line, "spec_item_id")), i(line, "number"));
            }
            Charge c = new Charge();
            c.amount = money(amounts.get(e.getKey()));
            c.points = money(Math.min(points, c.amount));
            c.surplus = money(Math.min(surplus, c.amount - c.points));
            c.payFee = money(c.amount - c.points - c.surplus);
            points -= c.points;
            surplus -= c.surplus;
            settle(r.st, u, order, c);
            orders.add(order);
        }
        r.st.all("cart").removeAll(cartLines);
        return confirmBean(orders);
    }

    static JsonObject myOrder(Req r, int orderId) {
        return r.own("orders", orderId, "订单不存在");
    }

    static JsonObject orderBean(State st, JsonObject order) {
        JsonObject o = order.deepCopy();
        boolean paid = !Arrays.asList(UNPAID, CANCELLED).contains(s(order, "order_status"));
        for (JsonElement e : o.getAsJsonArray("goods")) {
            JsonObject line = e.getAsJsonObject();
            List<JsonObject> ups = paid && i(line, "is_back") == 0
                    ? CatalogApi.upgrades(st, "goods", st.get("goods", i(line, "goods_id"))) : new ArrayList<JsonObject>();
            JsonArray upgradeGoods = new JsonArray();
            for (JsonObject g : ups) {
                upgradeGoods.add(o("store_id", i(g, "store_id"), "goods_id", i(g, "goods_id")));
            }
            line.addProperty("can_upgrade", !ups.isEmpty());
            line.addProperty("upgrade_goods_count", ups.size());
            line.add("upgrade_goods", upgradeGoods);
            if (!paid) {
                line.addProperty("is_back", 99);
            }
        }
        o.remove("coupons");
        return o;
    }

    static Object orderList(Req r) {
        String type = r.s("type");
        List<JsonObject> mine = r.st.where("orders", x -> {
            if (i(x, "user_id") != r.uid()) {
                return false;
            }
            String status = s(x, "order_status");
            switch (type) {
                case "await_pay":
                    return status.equals(UNPAID);
                case "shipped":
                    return status.equals(TO_SHIP) || status.equals(SHIPPED);
                case "aftersales":
                    return status.equals(REFUNDING) || status.equals(REFUNDED) || !s(x, "refunds").isEmpty();
                case "await_evalutaion":
                    return b(x, "evalutaion") && !b(x, "is_evalutaion");
                default:
                    return true;
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject order : newestPage(mine, r.i("page"))) {
            out.add(orderBean(r.st, order));
        }
        return out;
    }

    static Object cancel(Req r) {
        JsonObject order = myOrder(r, r.i("order_id"));
        if (!s(order, "order_status").equals(UNPAID)) {
            throw new Fail("该订单不能取消");
        }
        order.addProperty("order_status", CANCELLED);
        for (JsonObject line : list(order, "goods")) {
            JsonObject g = r.st.get("goods", i(line, "goods_id"));
            takeStock(g, skuOf(g, s(line, "spec_item_id")), -i(line, "number"));
        }
        giveBack(r.st, r.user(), order);
        return "订单已取消";
    }

    static Object comment(Req r) {
        JsonObject order = myOrder(r, r.i("order_id"));
        if (!b(order, "evalutaion") || b(order, "is_evalutaion")) {
            throw new Fail("该订单不能评价");
        }
        for (JsonObject line : list(order, "goods")) {
            String value = r.s("comment[" + s(line, "goods_id") + "]");
            if (value.isEmpty()) {
                throw new Fail("请为每件商品评分");
            }
            if (!value.equals("give_up")) {
                if (!value.matches("[1-5]")) {
                    throw new Fail("评分应为1-5星");
                }
                r.st.insert("ratings", o("kind", "goods", "target_id", i(line, "goods_id"), "score", Integer.parseInt(value), "user_id", r.uid()));
            }
            line.addProperty("give_up", value.equals("give_up"));
        }
        order.addProperty("evalutaion", false);
        order.addProperty("is_evalutaion", true);
        order.addProperty("order_status", DONE);
        return "评价成功";
    }

    static String payName(String code) {
        switch (code) {
            case "alipay":
                return "支付宝";
            case "wxpay":
                return "微信支付";
            case "upay":
                return "银联支付";
            case "balance":
                return "余额支付";
            case "points":
                return "积分抵扣";
            default:
                return "";
        }
    }

    /** A goods order is paid: it waits for shipping; the buyer earns points and the referrers rebates. */
    static void goodsPaid(State st, JsonObject order, String payCode) {
        order.addProperty("order_status", TO_SHIP);
        order.addProperty("pay_status", "1");
        order.addProperty("pay_time", now());
        order.addProperty("pay_code", payCode);
        order.addProperty("pay_name", payName(payCode));
        for (JsonObject line : list(order, "goods")) {
            JsonObject g = st.get("goods", i(line, "goods_id"));
            g.addProperty("buy_count", i(g, "buy_count") + i(line, "number"));
        }
        if (i(order, "from_od") > 0) {
            JsonObject old = orderLine(st, i(order, "user_id"), i(order, "from_od"));
            old.addProperty("is_back", 99);
        }
        MoneyApi.earn(st, st.get("users", i(order, "user_id")), d(order, "order_amount"), s(order, "sn"));
    }

    static void ship(State st, int orderId, String shippingName, String shippingSn) {
        JsonObject order = st.get("orders", orderId);
        if (order == null || !s(order, "order_status").equals(TO_SHIP)) {
            throw new IllegalStateException("order " + orderId + " is not waiting for shipping");
        }
        order.addProperty("order_status", SHIPPED);
        order.addProperty("shipping_status", "1");
        order.addProperty("shipping_time", now());
        order.addProperty("shipping_name", shippingName);
        order.addProperty("shipping_sn", shippingSn);
        order.addProperty("shipping_link", st.base + "index.php?g=App&m=Express&sn=" + shippingSn);
    }

    // ---- service orders

    static JsonObject serviceBuyable(Req r, JsonObject u, int serviceId) {
        JsonObject v = r.st.get("services", serviceId);
        if (v == null) {
            throw new Fail("服务不存在");
        }
        if (!b(v, "on_sale")) {
            throw new Fail("该服务已下架");
        }
        if (!CatalogApi.mayBuy(u, v)) {
            throw new Fail("你没有权限购买此服务");
        }
        if (i(v, "stock") == 0) {
            throw new Fail("该服务已售罄");
        }
        return v;
    }

    /** The service's price for this user; an upgrade pays only the difference to the old order. */
    static double servicePrice(Req r, JsonObject u, JsonObject v, JsonObject sku) {
        double price = CatalogApi.unitPrice(r.st, u, v, sku);
        if (r.i("from_os_id") > 0) {
            JsonObject old = myServiceOrder(r, r.i("from_os_id"));
            if (!CatalogApi.upgrades(r.st, "services", r.st.get("services", i(old, "service_id"))).contains(v) || i(old, "status") != 1) {
                throw new Fail("该服务不能升级");
            }
            price = money(Math.max(0, price - d(old, "order_amount")));
        }
        return price;
    }

    static Object serviceConfirm(Req r) {
        JsonObject u = r.user();
        JsonObject v = serviceBuyable(r, u, r.i("os_id"));
        JsonObject sku = CatalogApi.sku(v, r.s("spec_item"));
        double price = servicePrice(r, u, v, sku);
        JsonObject store = r.st.storeOf(i(v, "store_id"));
        return o("list", o("service_id", i(v, "service_id"), "goods_name", s(v, "goods_name"), "goods_thumb", s(v, "goods_thumb"),
                        "service_price", price, "service_time", s(v, "service_time"), "spec_name", s(sku, "title"),
                        "spec_item", r.s("spec_item"), "store_id", s(v, "store_id"), "store_name", s(store, "store_name"),
                        "logo", s(store, "logo")),
                "user", o("user_nickname", s(u, "user_nickname"), "user_login", s(u, "mobile")),
                "user_money", money(d(u, "user_money")), "points", money(d(u, "balance")),
                "coupon", MoneyApi.usableCoupons(r.st, u, "service", v), "coupon_limit", d(r.st.cfg, "coupon_limit"),
                "total", price, "spec_name", s(sku, "title"));
    }

    static Object serviceBuy(Req r) {
        JsonObject u = r.user();
        JsonObject v = serviceBuyable(r, u, r.i("service_id"));
        JsonObject sku = CatalogApi.sku(v, r.s("spec_item"));
        if (r.s("consignee").isEmpty()) {
            throw new Fail("请填写联系人姓名");
        }
        AccountApi.checkMobile(r.s("mobile"));
        double price = servicePrice(r, u, v, sku);
        Charge c = charge(r, u, price, "service", v);
        JsonObject store = r.st.storeOf(i(v, "store_id"));
        JsonObject order = r.st.insert("service_orders", o("user_id", i(u, "id"), "os_sn", r.st.sn("S"),
                "service_id", i(v, "service_id"), "service_name", s(v, "goods_name"), "service_thumb", s(v, "goods_thumb"),
                "service_type", s(v, "service_type"),
                "service_type_name", new String[]{"单次", "次卡", "年卡"}[i(v, "service_type")],
                "service_time", s(v, "service_time"), "spec_item_id", s(sku, "id"), "spec_item_title", s(sku, "title"),
                "store_id", i(v, "store_id"), "store_name", s(store, "store_name"), "order_amount", money(c.amount - c.coupon),
                "orig_price", d(v, "org_price"), "pay_fee", c.payFee, "surplus", c.surplus, "points", c.points,
                "coupon_fee", c.coupon, "pay_code", r.s("pay_type"), "pay_time", "", "add_time", now(), "finsh_time", "",
                "status", 0, "consignee", r.s("consignee"), "mobile", r.s("mobile"), "upgrade_from_os_id", r.i("from_os_id"),
                "from_os_id", r.s("from_os_id"), "is_promote", CatalogApi.promoting(v) ? 1 : 0, "has_evalutaion", false,
                "used_times", 0, "refund_status", 0));
        take(r.st, u, c, s(order, "os_sn"));
        if (c.payFee == 0) {
            servicePaid(r.st, order, c.surplus > 0 ? "balance" : "points");
        }
        return o("os_id", i(order, "os_id"), "os_sn", s(order, "os_sn"), "order_amount", c.payFee, "order_count", 1,
                "pay_code", s(order, "pay_code"));
    }

    static void servicePaid(State st, JsonObject order, String payCode) {
        order.addProperty("status", 1);
        order.addProperty("pay_code", payCode);
        order.addProperty("pay_time", now());
        JsonObject v = st.get("services", i(order, "service_id"));
        if (i(v, "stock") > 0) {
            v.addProperty("stock", i(v, "stock") - 1);
        }
        v.addProperty("buy_count", i(v, "buy_count") + 1);
        JsonObject old = st.get("service_orders", i(order, "upgrade_from_os_id"));
        if (old != null) {
            old.addProperty("status", 3);
            old.addProperty("finsh_time", now());
        }
        MoneyApi.earn(st, st.get("users", i(order, "user_id")), d(order, "order_amount"), s(order, "os_sn"));
    }

    static JsonObject myServiceOrder(Req r, int osId) {
        return r.own("service_orders", osId, "订单不存在");
    }

    static JsonElement orderBack(State st, JsonObject order) {
        List<JsonObject> backs = st.where("refunds", x -> i(x, "os_id") == i(order, "os_id"));
        if (backs.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        JsonObject back = backs.get(backs.size() - 1);
        String status = s(back, "status");
        return o("status", status.equals("success") ? "3" : status.startsWith("refuse") ? "4" : status.equals("wait") ? "1" : "2",
                "back_id", s(back, "back_id"), "back_fee", s(back, "back_fee"), "refund_points", s(back, "refund_points"),
                "refund_surplus", s(back, "refund_surplus"), "os_id", s(order, "os_id"), "service_id", s(order, "service_id"),
                "spec_item_id", s(order, "spec_item_id"));
    }

    static JsonObject serviceOrderBean(State st, JsonObject order) {
        JsonObject o = pick(order, "order_amount", "os_id", "user_id", "status", "os_sn", "service_id", "is_promote",
                "service_thumb", "service_name", "spec_item_title", "service_type", "orig_price", "has_evalutaion",
                "service_time", "store_id", "from_os_id");
        List<JsonObject> ups = i(order, "status") == 1
                ? CatalogApi.upgrades(st, "services", st.get("services", i(order, "service_id"))) : new ArrayList<JsonObject>();
        JsonArray list = new JsonArray();
        for (JsonObject v : ups) {
            list.add(o("store_id", i(v, "store_id"), "service_id", i(v, "service_id")));
        }
        put(o, "can_upgrade", !ups.isEmpty());
        put(o, "upgrade_service_count", ups.size());
        put(o, "upgrade_services", list);
        put(o, "order_back", orderBack(st, order));
        return o;
    }

    static Object serviceOrders(Req r) {
        int status = r.i("status");
        List<JsonObject> mine = r.st.where("service_orders", x -> i(x, "user_id") == r.uid()
                && (status == 6 ? !orderBack(r.st, x).isJsonNull() : i(x, "status") == (status == 5 ? 3 : status)));
        JsonArray out = new JsonArray();
        for (JsonObject order : newestPage(mine, r.i("page"))) {
            out.add(serviceOrderBean(r.st, order));
        }
        if (out.size() == 0 && r.i("page") <= 1) {
            throw new Fail("没有数据了");
        }
        return out;
    }

    static JsonObject bookingBean(JsonObject b) {
        return pick(b, "id", "status", "book_time", "book_pass", "the_time", "artificer_name", "finsh_time",
                "evalutaion", "has_evalutaion", "giveUp", "evalutaion_time");
    }

    static Object serviceOrderInfo(Req r) {
        State st = r.st;
        JsonObject order = myServiceOrder(r, r.i("os_id"));
        JsonObject details = pick(order, "store_name", "pay_fee", "points", "pay_code", "pay_time", "coupon_fee", "order_amount",
                "os_id", "service_id", "add_time", "orig_price", "surplus", "upgrade_from_os_id", "os_sn", "status",
                "service_thumb", "service_type_name", "spec_item_id", "service_name", "service_time", "finsh_time",
                "spec_item_title", "refund_status");
        put(details, "store_id", s(order, "store_id"));
        put(details, "socre", String.valueOf(CatalogApi.score(st, "service", i(order, "service_id"))));
        put(details, "can_refund", i(order, "status") == 1 && orderBack(st, order).isJsonNull());
        put(details, "order_back", orderBack(st, order));
        JsonArray books = new JsonArray();
        for (JsonObject b : st.where("bookings", x -> i(x, "os_id") == i(order, "os_id"))) {
            books.add(bookingBean(b));
        }
        JsonArray technicians = new JsonArray();
        for (JsonObject t : st.where("technicians", x -> i(x, "store_id") == i(order, "store_id"))) {
            if (t.getAsJsonArray("services").contains(order.get("service_id"))) {
                technicians.add(o("id", i(t, "id"), "user_nickname", s(t, "user_nickname")));
            }
        }
        return o("order", details, "book", books, "userName", technicians);
    }

    static Object serviceCancel(Req r) {
        JsonObject order = myServiceOrder(r, r.i("order_id"));
        if (i(order, "status") != 0) {
            throw new Fail("该订单不能取消");
        }
        order.addProperty("status", 4);
        giveBack(r.st, r.user(), order);
        return "订单已取消";
    }

    static Object book(Req r) {
        State st = r.st;
        JsonObject order = myServiceOrder(r, r.i("os_id"));
        if (i(order, "status") != 1 || !orderBack(st, order).isJsonNull()) {
            throw new Fail("当前订单不能预约");
        }
        Calendar when = Calendar.getInstance();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            f.setLenient(false);
            when.setTime(f.parse(r.s("book_time")));
        } catch (ParseException e) {
            throw new Fail("请选择预约时间");
        }
        if (when.getTimeInMillis() <= System.currentTimeMillis()) {
            throw new Fail("预约时间必须晚于当前时间");
        }
        if (when.get(Calendar.HOUR_OF_DAY) < 9 || when.get(Calendar.HOUR_OF_DAY) > 21) {
            throw new Fail("请选择营业时间(9:00-21:00)内的时间");
        }
        JsonObject t = st.get("technicians", r.i("artificer_id"));
        if (t == null || i(t, "store_id") != i(order, "store_id")) {
            throw new Fail("请选择技师");
        }
        long day = 86400000L;
        JsonObject v = st.get("services", i(order, "service_id"));
        if (s(order, "service_type").equals("2")) {
            long paid = parseTime(s(order, "pay_time"));
            if (i(v, "service_valid") > 0 && when.getTimeInMillis() > paid + i(v, "service_valid") * day) {
                throw new Fail("该年卡已过有效期");
            }
            for (JsonObject b : st.where("bookings", x -> i(x, "os_id") == i(order, "os_id") && i(x, "status") != 2)) {
                if (Math.abs(when.getTimeInMillis() - parseTime(s(b, "book_time"))) < i(v, "service_interval") * day) {
                    throw new Fail("两次预约需间隔" + s(v, "service_interval") + "天");
                }
            }
        }
        int visit = i(order, "used_times") + 1;
        st.insert("bookings", o("user_id", r.uid(), "os_id", i(order, "os_id"), "book_time", r.s("book_time"),
                "artificer_id", i(t, "id"), "artificer_name", s(t, "user_nickname"), "the_time", String.valueOf(visit),
                "status", 0, "book_pass", String.format("%06d", st.random.nextInt(1000000)), "finsh_time", "",
                "evalutaion", 0, "has_evalutaion", false, "giveUp", false, "evalutaion_time", "", "add_time", now()));
        order.addProperty("status", 2);
        return "预约成功";
    }

    static long parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static void finishBooking(State st, int bookId) {
        JsonObject b = st.get("bookings", bookId);
        if (b == null || i(b, "status") != 0) {
            throw new IllegalStateException("booking " + bookId + " is not in progress");
        }
        b.addProperty("status", 1);
        b.addProperty("finsh_time", now());
        JsonObject order = st.get("service_orders", i(b, "os_id"));
        order.addProperty("used_times", i(order, "used_times") + 1);
        boolean allUsed = i(order, "used_times") >= i(order, "service_time");
        order.addProperty("status", allUsed ? 3 : 1);
        if (allUsed) {
            order.addProperty("finsh_time", now());
        }
    }

    static Object bookings(Req r) {
        State st = r.st;
        boolean done = r.i("status") == 3;
        List<JsonObject> mine = st.where("bookings", x -> i(x, "user_id") == r.uid() && (done ? i(x, "status") == 1 : i(x, "status") == 0));
        JsonArray out = new JsonArray();
        for (JsonObject b : newestPage(mine, r.i("page"))) {
            JsonObject order = st.get("service_orders", i(b, "os_id"));
            JsonObject o = pick(order, "os_id", "os_sn", "status", "service_id", "service_name", "service_thumb", "service_time",
                    "spec_item_title", "order_amount", "orig_price", "is_promote");
            JsonArray book = new JsonArray();
            book.add(bookingBean(b));
            put(o, "book_status", done ? 2 : 1);
            put(o, "order_type", 1);
            put(o, "has_evalutaion", b(b, "has_evalutaion"));
            put(o, "goods", new JsonArray());
            put(o, "book", book);
            out.add(o);
        }
        return out;
    }

    static Object unratedBookings(Req r) {
        State st = r.st;
        Map<Integer, JsonObject> byOrder = new LinkedHashMap<>();
        for (JsonObject b : st.where("bookings", x -> i(x, "user_id") == r.uid() && i(x, "status") == 1 && !b(x, "has_evalutaion")
                && (!r.has("order_id") || i(x, "os_id") == r.i("order_id")))) {
            JsonObject order = st.get("service_orders", i(b, "os_id"));
            JsonObject group = byOrder.computeIfAbsent(i(order, "os_id"), k -> o("service_name", s(order, "service_name"),
                    "service_thumb", s(order, "service_thumb"), "service_amount", d(order, "order_amount"),
                    "service_time", s(order, "service_time"), "list", new JsonArray()));
            group.getAsJsonArray("list").add(o("book_id", i(b, "id"), "order_id", i(order, "os_id"), "book_time", s(b, "book_time"),
                    "the_time", s(b, "the_time"), "artificer_name", s(b, "artificer_name"), "finsh_time", s(b, "finsh_time"),
                    "service_amount", d(order, "order_amount"), "service_name", s(order, "service_name"),
                    "service_time", s(order, "service_time"), "service_thumb", s(order, "service_thumb"), "giveUp", false));
        }
        return arr(new ArrayList<>(byOrder.values()));
    }

    static Object rateBookings(Req r) {
        State st = r.st;
        JsonObject order = myServiceOrder(r, r.i("order_id"));
        int rated = 0;
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            if (!e.getKey().startsWith("score[")) {
                continue;
            }
            JsonObject b = st.get("bookings", (int) Double.parseDouble("0" + e.getKey().replaceAll("\\D", "")));
            if (b == null || i(b, "os_id") != i(order, "os_id") || i(b, "status") != 1 || b(b, "has_evalutaion")) {
                throw new Fail("该预约不能评价");
            }
            if (e.getValue().equals("give_up")) {
                b.addProperty("giveUp", true);
            } else {
                if (!e.getValue().matches("[1-5]")) {
                    throw new Fail("评分应为1-5星");
                }
                int score = Integer.parseInt(e.getValue());
                b.addProperty("evalutaion", score);
                st.insert("ratings", o("kind", "service", "target_id", i(order, "service_id"), "score", score, "user_id", r.uid()));
            }
            b.addProperty("has_evalutaion", true);
            b.addProperty("evalutaion_time", now());
            rated++;
        }
        if (rated == 0) {
            throw new Fail("请选择评分");
        }
        order.addProperty("has_evalutaion", st.where("bookings", x -> i(x, "os_id") == i(order, "os_id") && !b(x, "has_evalutaion")).isEmpty());
        return "评价成功";
    }

    // ---- after-sales

    static Object refundForm(Req r) {
        JsonObject order = myOrder(r, r.i("order_id"));
        JsonObject line = refundableLine(order, r.i("goods_id"));
        return o("order_id", i(order, "order_id"), "goods_id", r.i("goods_id"), "reson", r.st.cfg.get("refund_reasons"),
                "reason", r.st.cfg.get("refund_reasons"), "refund_fee", lineRefund(order, line));
    }

    static JsonObject refundableLine(JsonObject order, int goodsId) {
        if (Arrays.asList(UNPAID, CANCELLED, REFUNDED).contains(s(order, "order_status"))) {
            throw new Fail("该订单不能申请售后");
        }
        for (JsonObject line : list(order, "goods")) {
            if (i(line, "goods_id") == goodsId) {
                if (i(line, "is_back") != 0 && i(line, "is_back") != 3) {
                    throw new Fail("该商品已申请售后");
                }
                return line;
            }
        }
        throw new Fail("订单商品不存在");
    }

    /** A line's share of what was paid for the order. */
    static double lineRefund(JsonObject order, JsonObject line) {
        double goods = d(order, "goods_amount");
        return goods <= 0 ? 0 : money(d(line, "price") * i(line, "number") / goods * d(order, "order_amount"));
    }

    static String reasonName(State st, String id) {
        for (Map.Entry<String, JsonElement> e : st.cfg.getAsJsonObject("refund_reasons").entrySet()) {
            for (JsonElement reason : e.getValue().getAsJsonArray()) {
                if (s(reason.getAsJsonObject(), "id").equals(id)) {
                    return s(reason.getAsJsonObject(), "name");
                }
            }
        }
        throw new Fail("请选择退款原因");
    }

    static List<String> saveImages(Req r) {
        List<String> imgs = new ArrayList<>();
        for (int k = 0; r.files.containsKey(String.valueOf(k)); k++) {
            String path = "upload/" + r.st.token() + ".jpg";
            r.st.uploads.put(path, r.files.get(String.valueOf(k)));
            imgs.add(r.st.base + path);
        }
        return imgs;
    }

    static JsonObject newRefund(Req r, JsonObject paidOrder, double fee) {
        double points = money(Math.min(d(paidOrder, "points"), fee));
        double surplus = money(Math.min(d(paidOrder, "surplus"), fee - points));
        return r.st.insert("refunds", o("user_id", r.uid(), "back_sn", r.st.sn("R"), "reason", reasonName(r.st, r.s("reason_id")),
                "back_note", r.s("note"), "imgs", saveImages(r), "back_fee", money(fee), "refund_points", points,
                "refund_surplus", surplus, "status", "wait", "apply_time", now(), "refund_time", "", "finish_time", "",
                "confirm_note", "", "shipping_name", "", "shipping_sn", "", "back_type", r.s("type").equals("goods") ? 2 : 1,
                "pay_code", s(paidOrder, "pay_code"), "pay_name", payName(s(paidOrder, "pay_code")),
                "store_name", s(paidOrder, "store_name")));
    }

    static Object applyRefund(Req r) {
        JsonObject order = myOrder(r, r.i("order_id"));
        JsonObject line = refundableLine(order, r.i("goods_id"));
        JsonObject back = newRefund(r, order, lineRefund(order, line));
        back.addProperty("order_id", i(order, "order_id"));
        back.addProperty("goods_id", i(line, "goods_id"));
        back.addProperty("spec_item_id", s(line, "spec_item_id"));
        back.addProperty("source_type", i(order, "upgrade_from_order_id") > 0 ? 2 : 1);
        line.addProperty("is_back", 1);
        line.addProperty("back_id", s(back, "back_id"));
        order.addProperty("refunds", "1");
        return "售后申请已提交";
    }

    static Object serviceRefundForm(Req r) {
        JsonObject order = refundableService(r);
        return o("order_id", i(order, "os_id"), "goods_id", i(order, "service_id"), "reson", r.st.cfg.get("refund_reasons"),
                "reason", r.st.cfg.get("refund_reasons"), "refund_fee", serviceRefundLimit(r.st, order));
    }

    static JsonObject refundableService(Req r) {
        JsonObject order = myServiceOrder(r, r.i("os_id"));
        if (i(order, "status") != 1 || !orderBack(r.st, order).isJsonNull() && !s(orderBack(r.st, order).getAsJsonObject(), "status").equals("4")) {
            throw new Fail("该订单不能申请退款");
        }
        return order;
    }

    /** What is left of a service order's value after the visits used. */
    static double serviceRefundLimit(State st, JsonObject order) {
        int times = Math.max(1, i(order, "service_time"));
        return money(d(order, "order_amount") * (times - i(order, "used_times")) / times);
    }

    static Object applyServiceRefund(Req r) {
        JsonObject order = refundableService(r);
        double fee = r.d("refund_money");
        if (fee <= 0 || fee > serviceRefundLimit(r.st, order)) {
            throw new Fail("退款金额不能超过" + serviceRefundLimit(r.st, order) + "元");
        }
        JsonObject back = newRefund(r, order, fee);
        back.addProperty("os_id", i(order, "os_id"));
        back.addProperty("service_id", i(order, "service_id"));
        back.addProperty("spec_item_id", s(order, "spec_item_id"));
        back.addProperty("source_type", i(order, "upgrade_from_os_id") > 0 ? 2 : 1);
        order.addProperty("refund_status", 1);
        return "退款申请已提交";
    }

    static JsonObject myRefund(Req r) {
        return r.own("refunds", r.i("back_id"), "售后记录不存在");
    }

    static JsonObject refundBean(State st, JsonObject back) {
        JsonObject o = back.deepCopy();
        JsonObject order = back.has("os_id") ? st.get("service_orders", i(back, "os_id")) : st.get("orders", i(back, "order_id"));
        for (String k : new String[]{"order_id", "os_id", "service_id", "spec_item_id", "back_id"}) {
            o.addProperty(k, s(back, k));
        }
        o.addProperty("goods_id", i(back, "goods_id"));
        o.addProperty("back_time", s(back, "apply_time"));
        o.addProperty("apply_user_id", s(back, "user_id"));
        o.addProperty("refund_status", s(back, "status"));
        o.addProperty("has_points", d(back, "refund_points") > 0);
        o.addProperty("has_surplus", d(back, "refund_surplus") > 0);
        boolean completed = back.has("os_id") ? i(order, "status") == 3
                : Arrays.asList(DONE, RECEIVED).contains(s(order, "order_status")) && !s(back, "status").equals("wait");
        o.addProperty("order_status", completed ? 2 : 1);
        o.addProperty("order_pay_status", back.has("os_id") ? (i(order, "status") == 0 ? 0 : 1) : i(order, "pay_status"));
        return o;
    }

    static void setRefundStatus(State st, int backId, String status, String note) {
        JsonObject back = st.get("refunds", backId);
        back.addProperty("status", status);
        back.addProperty("confirm_note", note == null ? "" : note);
        JsonObject u = st.get("users", i(back, "user_id"));
        boolean service = back.has("os_id");
        JsonObject order = service ? st.get("service_orders", i(back, "os_id")) : st.get("orders", i(back, "order_id"));
        JsonObject line = null;
        for (JsonObject x : service ? new ArrayList<JsonObject>() : list(order, "goods")) {
            if (s(x, "back_id").equals(s(back, "back_id"))) {
                line = x;
            }
        }
        if (status.equals("success")) {
            back.addProperty("refund_time", now());
            back.addProperty("finish_time", now());
            u.addProperty("balance", money(d(u, "balance") + d(back, "refund_points")));
            u.addProperty("user_money", money(d(u, "user_money") + d(back, "refund_surplus")));
            if (d(back, "refund_points") > 0) {
                MoneyApi.rewardLog(st, i(u, "id"), d(back, "refund_points"), "售后退回" + s(back, "back_sn"));
            }
            if (service) {
                order.addProperty("status", 3);
                order.addProperty("refund_status", 2);
            } else {
                line.addProperty("is_back", 2);
                boolean all = true;
                for (JsonObject x : list(order, "goods")) {
                    all &= i(x, "is_back") == 2;
                }
                if (all) {
                    order.addProperty("order_status", REFUNDED);
                    order.addProperty("is_refund", true);
                }
            }
        } else if (status.startsWith("refuse")) {
            back.addProperty("finish_time", now());
            if (line != null) {
                line.addProperty("is_back", 3);
            }
            if (service) {
                order.addProperty("refund_status", 3);
            }
        }
    }

    // ---- payment

    /** What one order number asks to be paid, resolved over every kind of payable order. */
    static class Payable {
        String sn, subject = "";
        double amount;
        final List<JsonObject> goodsOrders = new ArrayList<>(), serviceOrders = new ArrayList<>(), pays = new ArrayList<>();
    }

    static Payable resolve(State st, String sn) {
        Payable p = new Payable();
        p.sn = sn;
        for (JsonObject x : st.where("orders", x -> (s(x, "sn").equals(sn) || s(x, "parent_sn").equals(sn))
                && s(x, "order_status").equals(UNPAID))) {
            p.goodsOrders.add(x);
            p.amount += d(x, "pay_fee");
            p.subject = s(list(x, "goods").get(0), "goods_name");
        }
        for (JsonObject x : st.where("service_orders", x -> s(x, "os_sn").equals(sn) && i(x, "status") == 0)) {
            p.serviceOrders.add(x);
            p.amount += d(x, "pay_fee");
            p.subject = s(x, "service_name");
        }
        for (JsonObject x : st.where("pays", x -> s(x, "sn").equals(sn) && !b(x, "paid"))) {
            p.pays.add(x);
            p.amount += d(x, "amount");
            p.subject = s(x, "subject");
        }
        p.amount = money(p.amount);
        return p;
    }

    static Payable payable(State st, int uid, String sn, String payCode) {
        Payable p = resolve(st, sn);
        List<JsonObject> all = new ArrayList<>(p.goodsOrders);
        all.addAll(p.serviceOrders);
        all.addAll(p.pays);
        if (all.isEmpty()) {
            throw new Fail("订单不存在或已支付");
        }
        for (JsonObject x : all) {
            if (i(x, "user_id") != uid) {
                throw new Fail("订单不存在或已支付");
            }
            x.addProperty("pay_code", payCode);
            if (x.has("pay_name")) {
                x.addProperty("pay_name", payName(payCode));
            }
        }
        if (p.amount <= 0) {
            throw new Fail("订单无需支付");
        }
        return p;
    }

    static void markPaid(State st, String sn, String payCode) {
        Payable p = resolve(st, sn);
        if (p.goodsOrders.isEmpty() && p.serviceOrders.isEmpty() && p.pays.isEmpty()) {
            throw new IllegalStateException("nothing to pay for " + sn);
        }
        for (JsonObject order : p.goodsOrders) {
            goodsPaid(st, order, payCode);
        }
        for (JsonObject order : p.serviceOrders) {
            servicePaid(st, order, payCode);
        }
        for (JsonObject pay : p.pays) {
            MoneyApi.payPaid(st, pay, payCode);
        }
    }

    static Object payByBalance(Req r) {
        JsonObject u = r.user();
        AccountApi.checkPayPassword(u, r.s("pwd"));
        Payable p = payable(r.st, i(u, "id"), r.s("order_sn"), "balance");
        for (JsonObject pay : p.pays) {
            if (s(pay, "kind").equals("recharge")) {
                throw new Fail("充值订单不能使用余额支付");
            }
        }
        if (d(u, "user_money") < p.amount) {
            throw new Fail("余额不足");
        }
        u.addProperty("user_money", money(d(u, "user_money") - p.amount));
        for (JsonObject order : p.goodsOrders) {
            order.addProperty("surplus", money(d(order, "surplus") + d(order, "pay_fee")));
            order.addProperty("user_money", d(order, "surplus"));
            order.addProperty("pay_fee", 0);
        }
        for (JsonObject order : p.serviceOrders) {
            order.addProperty("surplus", money(d(order, "surplus") + d(order, "pay_fee")));
            order.addProperty("pay_fee", 0);
        }
        markPaid(r.st, p.sn, "balance");
        return "支付成功";
    }

    static String md5(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
