// Stand-in shop server: coupons and the coupon centre, points (consumption and reward), wallet, bank cards, withdrawals.
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer.Fail;
import com.ixtarex.zmyd.stubserver.ShopServer.Req;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.ixtarex.zmyd.stubserver.State.*;

class MoneyApi {

    static void register(ShopServer s) {
        s.route("app/coupon/index", MoneyApi::coupons);
        s.route("app/coupon/get_coupon", r -> {
            JsonObject c = myCoupon(r, r.i("id"));
            if (!status(c).equals("need_get")) {
                throw new Fail("该红包不能领取");
            }
            c.addProperty("state", d(c, "old_buy_fee") > 0 ? "need_activated" : "canuse");
            c.addProperty("get_time", now());
            return "领取成功";
        });
        s.route("app/coupon/active_coupon", r -> {
            JsonObject c = myCoupon(r, r.i("coupon_id"));
            if (!status(c).equals("need_activated")) {
                throw new Fail("该红包不需要激活");
            }
            JsonObject pay = newPay(r.st, r.uid(), "coupon_active", d(c, "old_buy_fee"), i(c, "id"), "激活" + s(c, "coupon_name"));
            return o("order_sn", s(pay, "sn"));
        });
        s.route("app/coupon/give_coupon", MoneyApi::giveCoupon);
        s.route("app/coupon/put_coupon_center", r -> {
            JsonObject c = myCoupon(r, r.i("coupon_id"));
            if (!status(c).equals("canuse") || b(c, "is_sale")) {
                throw new Fail("该红包不能转卖");
            }
            if (r.d("price") <= 0) {
                throw new Fail("请输入正确的转卖价格");
            }
            c.addProperty("is_sale", true);
            c.addProperty("buy_fee", money(r.d("price")));
            return "已上架到红包中心";
        });
        s.route("app/coupon/down_coupon_center", r -> {
            JsonObject c = myCoupon(r, r.i("coupon_id"));
            if (!b(c, "is_sale")) {
                throw new Fail("该红包未在转卖中");
            }
            c.addProperty("is_sale", false);
            return "已从红包中心下架";
        });
        s.route("app/couponcenter/coupon_list", MoneyApi::centre);
        s.route("app/couponcenter/get_coupon", MoneyApi::centreGet);
        s.route("app/integral/integralindex", MoneyApi::integralIndex);
        s.route("app/integral/get_integral_ranges", r -> r.st.cfg.get("integral_ranges"));
        s.route("app/integral/integralparticular", r -> {
            List<JsonObject> mine = r.st.where("rebates", x -> i(x, "user_id") == r.uid() && i(x, "level") == r.i("rebate_type"));
            double total = 0;
            for (JsonObject x : mine) {
                total += d(x, "fee");
            }
            JsonArray info = new JsonArray();
            for (JsonObject x : newestPage(mine, r.i("page"))) {
                info.add(pick(x, "order_sn", "msg"));
            }
            return o("rebates_fee", money(total), "info", info);
        });
        s.route("app/integral/score_list", r -> {
            List<JsonObject> mine = r.st.mine("score_log", r.uid());
            JsonArray out = new JsonArray();
            for (JsonObject x : newestPage(mine, r.i("page"))) {
                out.add(pick(x, "msg", "score", "add_time", "type"));
            }
            return out;
        });
        s.route("app/integral/intergral_goods", r -> r.st.need("integral_goods", r.i("id"), "商品不存在"));
        s.route("app/integral/exchange_goods_check", r -> {
            exchangeable(r);
            return o("user_address", OrderApi.addresses(r.st, r.uid()));
        });
        s.route("app/integral/exchange_goods", MoneyApi::exchange);
        s.route("app/user/score_order", r -> {
            List<JsonObject> mine = r.st.mine("score_orders", r.uid());
            return arr(newestPage(mine, r.i("page")));
        });
        s.route("app/user/score_order_info", r -> myScoreOrder(r, r.i("id")));
        s.route("app/user/accept_score_order", r -> {
            JsonObject order = myScoreOrder(r, r.i("order_id"));
            if (i(order, "shipping_status") != 1) {
                throw new Fail("订单当前状态不能确认收货");
            }
            order.addProperty("shipping_status", 2);
            order.addProperty("accept_time", now());
            order.addProperty("finsh_time", now());
            return "确认收货成功";
        });
        s.route("app/user/recharge", r -> {
            r.user();
            if (!r.s("money").matches("\\d+(\\.\\d{1,2})?") || r.d("money") <= 0) {
                throw new Fail("请输入正确的充值金额");
            }
            JsonObject pay = newPay(r.st, r.uid(), "recharge", r.d("money"), 0, "余额充值");
            return o("oder_sn", s(pay, "sn"));
        });
        s.route("app/user/get_recharge_log", r -> {
            List<JsonObject> paid = r.st.where("pays", x -> i(x, "user_id") == r.uid() && s(x, "kind").equals("recharge") && b(x, "paid"));
            JsonArray list = new JsonArray();
            for (JsonObject x : newestPage(paid, r.i("page"))) {
                list.add(o("pay_time", s(x, "pay_time"), "amount", s(x, "amount")));
            }
            return o("total_money", money(d(r.user(), "user_money")), "list", list);
        });
        s.route("app/user/money_refund", MoneyApi::withdrawMoney);
        s.route("app/user/money_refund_history", r -> withdrawals(r, "money"));
        s.route("app/integral/txrecord", r -> o("info", withdrawals(r, "points")));
        s.route("app/integral/bankcard", r -> {
            JsonArray info = new JsonArray();
            for (JsonObject x : r.st.mine("bankcards", r.uid())) {
                info.add(pick(x, "ubd_id", "bank_name", "code_name", "code_number", "cardtype"));
            }
            return o("info", info);
        });
        s.route("app/integral/addbankcard", MoneyApi::addBankCard);
        s.route("app/integral/delbankcard", r -> {
            int uid = r.uid();
            if (!r.st.all("bankcards").removeIf(x -> i(x, "user_id") == uid && i(x, "ubd_id") == r.i("ubd_id"))) {
                throw new Fail("银行卡不存在");
            }
            return "删除成功";
        });
        s.route("app/integral/applyexchange", MoneyApi::withdrawPoints);
    }

    // ---- coupons

    /** The coupon's state as the app names it; usable ones past their end are "over". */
    static String status(JsonObject c) {
        String state = s(c, "state");
        boolean open = state.equals("canuse") || state.startsWith("need_");
        return open && d(c, "end_unix") < unix() ? "over" : state;
    }

    static JsonObject myCoupon(Req r, int id) {
        return r.own("coupons", id, "红包不存在");
    }

    static boolean usableFor(JsonObject c, String kind, JsonObject item) {
        if (!status(c).equals("canuse") || b(c, "is_sale")) {
            return false;
        }
        switch (s(c, "use_type")) {
            case "common":
                return true;
            case "store_common":
                return item != null && i(c, "from_store_id") == i(item, "store_id");
            default:
                return item != null && i(c, "buy_type") == (kind.equals("goods") ? 1 : 2)
                        && i(c, "goods_id") == i(item, kind.equals("goods") ? "goods_id" : "service_id");
        }
    }

    static JsonObject usableCoupons(State st, JsonObject u, String kind, JsonObject item) {
        JsonObject out = o("common", new JsonArray(), "store_common", new JsonArray(), "goods", new JsonArray());
        for (JsonObject c : st.mine("coupons", i(u, "id"))) {
            if (usableFor(c, kind, item)) {
                JsonObject o = pick(c, "title", "use_type", "end_time", "star_time", "conpon_desc", "coupon_name", "thumb", "old_buy_fee");
                o.addProperty("coupon_fee", d(c, "coupon_fee"));
                o.addProperty("coupon_id", i(c, "id"));
                out.getAsJsonArray(s(c, "use_type")).add(o);
            }
        }
        return out;
    }

    static JsonObject couponBean(State st, JsonObject c) {
        JsonObject o = pick(c, "id", "coupon_name", "coupon_sn", "coupon_fee", "conpon_desc", "end_time", "star_time", "use_type",
                "from_store_id", "thumb", "buy_type", "buy_fee", "old_buy_fee", "goods_id", "title", "is_sale");
        JsonObject store = st.storeOf(i(c, "from_store_id"));
        JsonObject goods = st.get(i(c, "buy_type") == 2 ? "services" : "goods", i(c, "goods_id"));
        put(o, "coupon_status", status(c));
        put(o, "store_name", store == null ? "平台通用" : s(store, "store_name"));
        put(o, "store_logo", s(store, "logo"));
        put(o, "logo", s(store, "logo"));
        put(o, "is_free", d(c, "old_buy_fee") <= 0);
        put(o, "goods_price", goods == null ? 0 : CatalogApi.price(goods));
        put(o, "share_link", st.base + "index.php?g=Portal&m=Coupon&sn=" + s(c, "coupon_sn"));
        put(o, "shar_logo", s(c, "thumb"));
        return o;
    }

    static Object coupons(Req r) {
        List<String> states = r.s("type").equals("used") ? Arrays.asList("hasuse", "hasgive", "hassale")
                : r.s("type").equals("past") ? Collections.singletonList("over") : Arrays.asList("canuse", "need_get", "need_activated");
        List<JsonObject> mine = r.st.where("coupons", x -> i(x, "user_id") == r.uid() && states.contains(status(x)));
        JsonArray out = new JsonArray();
        for (JsonObject c : newestPage(mine, r.i("page"))) {
            out.add(couponBean(r.st, c));
        }
        return out;
    }

    /** A new coupon of the user, copied from a template or from another user's coupon. */
    static JsonObject newCoupon(State st, int uid, JsonObject from, String state, double oldBuyFee) {
        JsonObject c = pick(from, "coupon_name", "title", "coupon_fee", "conpon_desc", "use_type", "from_store_id", "goods_id",
                "buy_type", "thumb", "template_id", "star_time", "end_time", "end_unix");
        if (!c.has("end_unix")) {
            long end = unix() + i(from, "days") * 86400L;
            put(c, "template_id", i(from, "coupon_id"));
            put(c, "star_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            put(c, "end_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(end * 1000)));
            put(c, "end_unix", end);
        }
        put(c, "user_id", uid);
        put(c, "coupon_sn", st.sn("C"));
        put(c, "state", state);
        put(c, "is_sale", false);
        put(c, "buy_fee", 0);
        put(c, "old_buy_fee", oldBuyFee);
        put(c, "get_time", now());
        return st.insert("coupons", c);
    }

    /** A coupon message ("1", about the coupon) or, with no coupon, a balance message ("2") of the amount. */
    static void couponMessage(State st, int uid, String title, String content, JsonObject coupon, String amount) {
        JsonObject m = o("user_id", uid, "type", coupon == null ? "2" : "1", "read_status", 0, "title", title, "content", content,
                "time", String.valueOf(unix()), "get_time", now(), "coupon_fee", amount);
        if (coupon != null) {
            for (String k : new String[]{"coupon_name", "coupon_sn", "coupon_fee", "star_time", "end_time"}) {
                put(m, k, s(coupon, k));
            }
            put(m, "coupon_id", i(coupon, "id"));
        }
        st.insert("coupon_msgs", m);
    }

    static Object giveCoupon(Req r) {
        JsonObject u = r.user();
        JsonObject c = myCoupon(r, r.i("id"));
        if (!status(c).equals("canuse") || b(c, "is_sale")) {
            throw new Fail("该红包不能赠送");
        }
        JsonObject to = r.st.userByMobile(r.s("user_name"));
        if (to == null) {
            throw new Fail("该会员不存在");
        }
        if (to == u) {
            throw new Fail("不能赠送给自己");
        }
        c.addProperty("state", "hasgive");
        JsonObject gift = newCoupon(r.st, i(to, "id"), c, "need_get", 0);
        couponMessage(r.st, i(to, "id"), "您收到一个红包", s(u, "user_nickname") + "赠送给您" + s(c, "coupon_name"), gift, s(c, "coupon_fee"));
        return "赠送成功";
    }

    static JsonObject newPay(State st, int uid, String kind, double amount, int ref, String subject) {
        for (JsonObject x : st.where("pays", x -> i(x, "user_id") == uid && s(x, "kind").equals(kind) && i(x, "ref") == ref
                && ref != 0 && !b(x, "paid"))) {
            return x;
        }
        return st.insert("pays", o("user_id", uid, "sn", st.sn(kind.equals("recharge") ? "CZ" : "HB"), "kind", kind,
                "amount", money(amount), "ref", ref, "subject", subject, "paid", false, "add_time", now(), "pay_time", "", "pay_code", ""));
    }

    static void payPaid(State st, JsonObject pay, String payCode) {
        pay.addProperty("paid", true);
        pay.addProperty("pay_time", now());
        pay.addProperty("pay_code", payCode);
        int uid = i(pay, "user_id");
        JsonObject u = st.get("users", uid);
        switch (s(pay, "kind")) {
            case "recharge":
                u.addProperty("user_money", money(d(u, "user_money") + d(pay, "amount")));
                couponMessage(st, uid, "充值成功", "您已成功充值" + s(pay, "amount") + "元", null, s(pay, "amount"));
                break;
            case "coupon_active":
                st.get("coupons", i(pay, "ref")).addProperty("state", "canuse");
                break;
            case "coupon_buy": {
                JsonObject template = st.get("coupon_templates", i(pay, "ref"));
                template.addProperty("stock", i(template, "stock") - 1);
                newCoupon(st, uid, template, "canuse", d(pay, "amount"));
                break;
            }
            default: {
                JsonObject sold = st.get("coupons", i(pay, "ref"));
                sold.addProperty("state", "hassale");
                sold.addProperty("is_sale", false);
                JsonObject seller = st.get("users", i(sold, "user_id"));
                seller.addProperty("user_money", money(d(seller, "user_money") + d(pay, "amount")));
                couponMessage(st, i(seller, "id"), "红包已售出", s(sold, "coupon_name") + "已售出，收入" + s(pay, "amount") + "元", null, s(pay, "amount"));
                newCoupon(st, uid, sold, "canuse", d(pay, "amount"));
            }
        }
    }

    static Object centre(Req r) {
        State st = r.st;
        JsonObject u = r.userOrNull();
        String keyword = r.s("keyword");
        JsonArray out = new JsonArray();
        if (r.i("get_type") == 2) {
            List<JsonObject> selling = st.where("coupons", x -> b(x, "is_sale") && status(x).equals("canuse") && r.i("type") != 2
                    && (u == null || i(x, "user_id") != i(u, "id")) && s(x, "coupon_name").contains(keyword));
            for (JsonObject c : page(selling, r.i("page"))) {
                JsonObject o = couponBean(st, c);
                o.remove("id");
                put(o, "coupon_id", i(c, "id"));
                put(o, "coupon_sys_type", 2);
                put(o, "stock", "1");
                out.add(o);
            }
            return out;
        }
        List<JsonObject> templates = st.where("coupon_templates", x -> (r.i("type") == 2) == (d(x, "buy_fee") <= 0)
                && (s(x, "coupon_name").contains(keyword) || s(st.storeOf(i(x, "from_store_id")), "store_name").contains(keyword)));
        for (JsonObject t : page(templates, r.i("page"))) {
            JsonObject store = st.storeOf(i(t, "from_store_id"));
            JsonObject goods = st.get(i(t, "buy_type") == 2 ? "services" : "goods", i(t, "goods_id"));
            long end = unix() + i(t, "days") * 86400L;
            JsonObject o = pick(t, "coupon_id", "coupon_name", "coupon_fee", "title", "conpon_desc", "use_type", "buy_type",
                    "buy_fee", "from_store_id", "goods_id", "thumb");
            put(o, "coupon_sys_type", 1);
            put(o, "stock", s(t, "stock"));
            put(o, "star_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            put(o, "end_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(end * 1000)));
            put(o, "store_name", store == null ? "平台通用" : s(store, "store_name"));
            put(o, "store_logo", s(store, "logo"));
            put(o, "goods_price", goods == null ? 0 : CatalogApi.price(goods));
            put(o, "share_link", st.base + "index.php?g=Portal&m=CouponCenter&id=" + s(t, "coupon_id"));
            put(o, "shar_logo", s(t, "thumb"));
            out.add(o);
        }
        return out;
    }

    static Object centreGet(Req r) {
        State st = r.st;
        int uid = r.uid();
        if (r.i("coupon_sys_type") == 2) {
            JsonObject c = st.get("coupons", r.i("coupon_id"));
            if (c == null || !b(c, "is_sale") || !status(c).equals("canuse")) {
                throw new Fail("该红包已售出");
            }
            if (i(c, "user_id") == uid) {
                throw new Fail("不能购买自己转卖的红包");
            }
            return o("id", "", "order_sn", s(newPay(st, uid, "coupon_resale", d(c, "buy_fee"), i(c, "id"), s(c, "coupon_name")), "sn"));
        }
        JsonObject t = st.need("coupon_templates", r.i("coupon_id"), "红包不存在");
        if (i(t, "stock") <= 0) {
            throw new Fail("红包已领完");
        }
        if (!st.where("coupons", x -> i(x, "user_id") == uid && i(x, "template_id") == i(t, "coupon_id")).isEmpty()) {
            throw new Fail("您已领取过该红包");
        }
        if (d(t, "buy_fee") > 0) {
            return o("id", "", "order_sn", s(newPay(st, uid, "coupon_buy", d(t, "buy_fee"), i(t, "coupon_id"), s(t, "coupon_name")), "sn"));
        }
        t.addProperty("stock", i(t, "stock") - 1);
        JsonObject c = newCoupon(st, uid, t, d(t, "old_buy_fee") > 0 ? "need_activated" : "canuse", d(t, "old_buy_fee"));
        return o("id", s(c, "id"), "order_sn", "");
    }

    // ---- points

    static void rewardLog(State st, int uid, double change, String msg) {
        st.insert("reward_log", o("user_id", uid, "change", money(change), "msg", msg, "time", now()));
    }

    static void scoreLog(State st, int uid, int change, String msg) {
        st.insert("score_log", o("user_id", uid, "msg", msg, "score", (change > 0 ? "+" : "") + change, "add_time", now(),
                "type", change > 0 ? "1" : "2"));
    }

    /** A paid amount: consumption points and experience for the buyer, reward points for the referrers. */
    static void earn(State st, JsonObject u, double amount, String sn) {
        int points = (int) (amount * d(st.cfg, "points_per_yuan"));
        if (points > 0) {
            u.addProperty("pay_score", i(u, "pay_score") + points);
            scoreLog(st, i(u, "id"), points, "订单" + sn + "消费获得");
        }
        u.addProperty("score", i(u, "score") + (int) amount);
        JsonObject buyer = u;
        int level = 1;
        for (com.google.gson.JsonElement rate : st.cfg.getAsJsonArray("rebate_rates")) {
            JsonObject ref = st.get("users", i(buyer, "referrer"));
            if (ref == null) {
                break;
            }
            double fee = money(amount * rate.getAsDouble());
            ref.addProperty("balance", money(d(ref, "balance") + fee));
            String msg = (level == 1 ? "一级" : "二级") + "会员" + s(u, "user_nickname") + "消费返利" + fee;
            rewardLog(st, i(ref, "id"), fee, msg);
            st.insert("rebates", o("user_id", i(ref, "id"), "level", level, "order_sn", sn, "fee", fee, "msg", msg));
            buyer = ref;
            level++;
        }
    }

    static Object integralIndex(Req r) {
        JsonObject u = r.user();
        double spent = 0, added = 0;
        if (r.i("integraltype") == 1) {
            for (JsonObject x : r.st.mine("score_log", i(u, "id"))) {
                spent += s(x, "type").equals("2") ? -d(x, "score") : 0;
            }
            double floor = r.d("range_floor"), ceiling = r.d("range_ceiling");
            JsonArray res = new JsonArray();
            for (JsonObject g : page(r.st.where("integral_goods", x -> d(x, "needjf") >= floor && (ceiling <= 0 || d(x, "needjf") <= ceiling)),
                    r.i("page"))) {
                res.add(o("id", i(g, "id"), "needjf", s(g, "needjf"), "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb")));
            }
            return o("consumeintl", o("score", String.valueOf(i(u, "pay_score") + (int) spent), "cut", String.valueOf((int) spent),
                    "pay_score", String.valueOf(i(u, "pay_score"))), "res", res);
        }
        for (JsonObject x : r.st.mine("reward_log", i(u, "id"))) {
            if (d(x, "change") < 0) {
                spent -= d(x, "change");
            } else {
                added += d(x, "change");
            }
        }
        return o("allintegral", money(d(u, "balance") + spent), "deductionintegral", money(spent), "addintegral", money(added),
                "canintegral", money(d(u, "balance")), "min_withdrawals", d(r.st.cfg, "min_withdrawals"));
    }

    static JsonObject exchangeable(Req r) {
        JsonObject u = r.user();
        JsonObject g = r.st.need("integral_goods", r.i("id"), "商品不存在");
        int num = r.i("goods_num");
        if (num < 1) {
            throw new Fail("兑换数量至少为1");
        }
        if (num > i(g, "stock")) {
            throw new Fail("库存不足");
        }
        if (i(u, "pay_score") < i(g, "needjf") * num) {
            throw new Fail("消费积分不足");
        }
        return g;
    }

    static Object exchange(Req r) {
        JsonObject g = exchangeable(r);
        JsonObject u = r.user();
        int num = r.i("goods_num"), cost = i(g, "needjf") * num;
        JsonObject a = OrderApi.addressBean(r.st, OrderApi.address(r.st, i(u, "id"), r.i("user_address_id")));
        u.addProperty("pay_score", i(u, "pay_score") - cost);
        g.addProperty("stock", i(g, "stock") - num);
        g.addProperty("buy_count", i(g, "buy_count") + num);
        scoreLog(r.st, i(u, "id"), -cost, "兑换" + s(g, "goods_name"));
        r.st.insert("score_orders", o("user_id", i(u, "id"), "sn", r.st.sn("JF"), "integeralid", i(g, "id"),
                "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"), "goods_amount", cost, "gift_integral", i(g, "needjf"),
                "num", num, "consignee", s(a, "name"), "mobile", s(a, "mobile"), "province", s(a, "province_name"),
                "city", s(a, "city_name"), "area", s(a, "area_name"), "address", s(a, "address"), "zipcode", s(a, "zip_code"),
                "status", 1, "shipping_status", 0, "shipping_name", "", "shipping_sn", "", "shipping_link", "",
                "shipping_time", "", "accept_time", "", "finsh_time", "", "note", "", "add_time", now()));
        return "兑换成功";
    }

    static JsonObject myScoreOrder(Req r, int id) {
        return r.own("score_orders", id, "订单不存在");
    }

    static void shipScoreOrder(State st, int id, String shippingName, String shippingSn) {
        JsonObject order = st.get("score_orders", id);
        order.addProperty("shipping_status", 1);
        order.addProperty("shipping_name", shippingName);
        order.addProperty("shipping_sn", shippingSn);
        order.addProperty("shipping_time", now());
    }

    // ---- bank cards, withdrawals

    static void checkBank(Req r) {
        if (r.s("code_name").isEmpty()) {
            throw new Fail("请输入持卡人姓名");
        }
        if (!r.s("code_number").matches("\\d{12,19}")) {
            throw new Fail("银行卡号不正确");
        }
        if (r.s("bank_name").isEmpty()) {
            throw new Fail("请输入开户银行");
        }
        if (!r.s("idcard").matches("\\d{15}|\\d{17}[\\dXx]")) {
            throw new Fail("身份证号不正确");
        }
    }

    static Object addBankCard(Req r) {
        int uid = r.uid();
        checkBank(r);
        if (!r.st.where("bankcards", x -> i(x, "user_id") == uid && s(x, "code_number").equals(r.s("code_number"))).isEmpty()) {
            throw new Fail("该银行卡已添加");
        }
        r.st.insert("bankcards", o("user_id", uid, "bank_name", r.s("bank_name"), "code_number", r.s("code_number"),
                "code_name", r.s("code_name"), "idcard", r.s("idcard"), "cardtype", r.s("cardtype")));
        return "添加成功";
    }

    static void checkApplicant(Req r) {
        if (r.s("applyname").isEmpty()) {
            throw new Fail("请输入申请人姓名");
        }
        AccountApi.checkMobile(r.s("applyiphone"));
        checkBank(r);
    }

    static Object withdrawMoney(Req r) {
        JsonObject u = r.user();
        checkApplicant(r);
        double fee = r.d("refund_fee");
        if (fee <= 0) {
            throw new Fail("请输入正确的提现金额");
        }
        if (fee > d(u, "user_money")) {
            throw new Fail("余额不足");
        }
        u.addProperty("user_money", money(d(u, "user_money") - fee));
        r.st.insert("withdrawals", o("user_id", i(u, "id"), "kind", "money", "refund_fee", money(fee), "withdraw_fee", money(fee),
                "charge", money(fee * d(r.st.cfg, "money_refund_procedure")), "reason", r.s("reason"),
                "bank_name", r.s("bank_name"), "code_number", r.s("code_number"), "code_name", r.s("code_name"),
                "apply_time", now(), "status", 0));
        return "提现申请已提交";
    }

    static Object withdrawPoints(Req r) {
        JsonObject u = r.user();
        checkApplicant(r);
        double fee = r.d("withdraw_fee");
        if (fee < d(r.st.cfg, "min_withdrawals")) {
            throw new Fail("提现金额不能少于" + s(r.st.cfg, "min_withdrawals"));
        }
        if (fee > d(u, "balance")) {
            throw new Fail("可提现积分不足");
        }
        u.addProperty("balance", money(d(u, "balance") - fee));
        rewardLog(r.st, i(u, "id"), -fee, "积分提现");
        r.st.insert("withdrawals", o("user_id", i(u, "id"), "kind", "points", "refund_fee", money(fee), "withdraw_fee", money(fee),
                "bank_name", r.s("bank_name"), "code_number", r.s("code_number"), "code_name", r.s("code_name"),
                "apply_time", String.valueOf(unix()), "status", 0));
        return "提现申请已提交";
    }

    static JsonArray withdrawals(Req r, String kind) {
        List<JsonObject> mine = r.st.where("withdrawals", x -> i(x, "user_id") == r.uid() && s(x, "kind").equals(kind));
        JsonArray out = new JsonArray();
        for (JsonObject x : newestPage(mine, r.i("page"))) {
            JsonObject o = pick(x, "bank_name", "code_number", "refund_fee", "withdraw_fee", "apply_time");
            put(o, "status", kind.equals("money") ? (Object) i(x, "status") : s(x, "status"));
            out.add(o);
        }
        return out;
    }
}
