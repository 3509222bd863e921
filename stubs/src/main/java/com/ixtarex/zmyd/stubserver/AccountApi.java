// Stand-in shop server: accounts (register, SMS codes, login sessions, profile, passwords, pay password, version).
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer.Fail;
import com.ixtarex.zmyd.stubserver.ShopServer.Req;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import static com.ixtarex.zmyd.stubserver.State.*;

class AccountApi {
    private static final long SMS_VALID_MILLIS = 10 * 60 * 1000;
    private static final String[] SEX = {"保密", "男", "女"};

    static void register(ShopServer s) {
        s.route("user/ajax/doregister", AccountApi::doRegister);
        s.route("portal/sms/send_sms", AccountApi::sendSms);
        s.route("app/login/index", AccountApi::login);
        s.route("app/login/logout", r -> {
            endSessions(r.st, r.uid(), false);
            return "退出成功";
        });
        s.route("app/login/checklogin", AccountApi::checkLogin);
        s.route("user/ajax/resetpass", AccountApi::resetPassword);
        s.route("app/user/user_info", r -> userInfo(r.st, r.user()));
        s.route("app/user/update_info", AccountApi::updateInfo);
        s.route("app/user/update_pass", AccountApi::updatePassword);
        s.route("app/user/pay_question", r -> {
            r.user();
            return r.st.cfg.getAsJsonArray("pay_questions");
        });
        s.route("app/user/update_paypassword", AccountApi::updatePayPassword);
        s.route("app/user/beckoned_f", r -> {
            JsonObject u = r.user();
            return o("img", r.st.base + "img/qrcode_" + s(u, "id") + ".png",
                    "link", r.st.base + "index.php?g=user&m=register&referrer=" + s(u, "id"));
        });
        s.route("app/user/update_ava", AccountApi::updateAvatar);
        s.route("app/home/android_version", r -> r.st.cfg.getAsJsonObject("app_version"));
    }

    static void checkMobile(String mobile) {
        if (mobile.isEmpty()) {
            throw new Fail("请输入手机号码");
        }
        if (!mobile.matches("1\\d{10}")) {
            throw new Fail("手机号码有误，请检查");
        }
    }

    static void checkNewPassword(String password, String repassword) {
        if (password.isEmpty()) {
            throw new Fail("请输入密码");
        }
        if (password.length() < 6 || password.length() > 16) {
            throw new Fail("密码长度不符合要求");
        }
        if (!password.equals(repassword)) {
            throw new Fail("两次输入密码不一致,请重新输入");
        }
    }

    /** Checks the latest code sent to mobile for this purpose and uses it up. */
    static void useSmsCode(State st, String mobile, int type, String code) {
        if (code.isEmpty()) {
            throw new Fail("请输入验证码");
        }
        String[] sent = st.sms.get(mobile + "|" + type);
        if (sent == null || !sent[0].equals(code)) {
            throw new Fail(sent != null && Arrays.asList(sent[3].split(",")).contains(code) ? "验证码已失效，请重新获取" : "验证码错误");
        }
        if (sent[2].equals("1") || System.currentTimeMillis() - Long.parseLong(sent[1]) > SMS_VALID_MILLIS) {
            throw new Fail("验证码已失效，请重新获取");
        }
        sent[2] = "1";
    }

    static Object sendSms(Req r) {
        String mobile = r.s("mobile");
        checkMobile(mobile);
        int type = r.i("type");
        boolean known = r.st.userByMobile(mobile) != null;
        if (type == 1 && known) {
            throw new Fail("该手机号已注册");
        }
        if (type == 2 && !known) {
            throw new Fail("该手机号未注册");
        }
        String code = String.format("%06d", r.st.random.nextInt(1000000));
        String[] before = r.st.sms.get(mobile + "|" + type);
        String olds = before == null ? "" : before[3] + "," + before[0];
        // The code is only kept in the server's own map, and the reply says it was sent though no
        // text message goes out, unlike a real SMS endpoint, which delivers the code to the phone.
        r.st.sms.put(mobile + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis()), "0", olds});
        return "验证码已发送";
    }

    static Object doRegister(Req r) {
        String mobile = r.s("user_name");
        checkMobile(mobile);
        if (r.st.userByMobile(mobile) != null) {
            throw new Fail("该手机号已注册");
        }
        checkNewPassword(r.s("password"), r.s("repassword"));
        useSmsCode(r.st, mobile, 1, r.s("verify"));
        r.st.newUser(mobile, r.s("password"));
        return "注册成功，请登录";
    }

    static Object login(Req r) {
        String mobile = r.s("username");
        checkMobile(mobile);
        if (r.s("password").isEmpty()) {
            throw new Fail("请输入密码");
        }
        JsonObject u = r.st.userByMobile(mobile);
        if (u == null) {
            throw new Fail("该用户不存在");
        }
        if (!s(u, "password").equals(r.s("password"))) {
            throw new Fail("密码错误");
        }
        int uid = i(u, "id");
        endSessions(r.st, uid, true);
        String sid = r.st.token();
        String tok = r.st.token();
        r.st.sessions.put(sid, uid);
        r.st.toks.put(tok, sid);
        r.newCookie = sid;
        return o("sid", sid, "tok", tok, "user_id", String.valueOf(uid), "ad_start", s(r.st.cfg, "ad_start"));
    }

    /** Ends every session of the user; replaced ones answer checklogin as "logged in elsewhere". */
    static void endSessions(State st, int uid, boolean replacedByLogin) {
        for (Iterator<Map.Entry<String, Integer>> it = st.sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> e = it.next();
            if (e.getValue() == uid) {
                if (replacedByLogin) {
                    st.replaced.add(e.getKey());
                }
                st.toks.values().remove(e.getKey());
                it.remove();
            }
        }
    }

    /** The app logs out when this succeeds, so a live session answers a failure with no message. */
    static Object checkLogin(Req r) {
        String sid = r.sid();
        if (sid != null && r.st.sessions.containsKey(sid)) {
            throw new Fail("");
        }
        if (sid != null && r.st.replaced.contains(sid)) {
            return "您的账号已在其他设备登录";
        }
        throw new Fail("请先登录！");
    }

    static Object resetPassword(Req r) {
        String mobile = r.s("user_name");
        checkMobile(mobile);
        JsonObject u = r.st.userByMobile(mobile);
        if (u == null) {
            throw new Fail("该手机号未注册");
        }
        checkNewPassword(r.s("password"), r.s("repassword"));
        useSmsCode(r.st, mobile, 2, r.s("verify"));
        u.addProperty("password", r.s("password"));
        endSessions(r.st, i(u, "id"), false);
        return "密码重置成功，请使用新密码登录";
    }

    static Object updateInfo(Req r) {
        JsonObject u = r.user();
        if (r.has("sex")) {
            int sex = r.i("sex");
            if (sex < 0 || sex > 2) {
                throw new Fail("性别参数错误");
            }
            u.addProperty("sex", sex);
        }
        if (r.has("birthday")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
                f.setLenient(false);
                Date birthday = f.parse(r.s("birthday"));
                if (birthday.after(new Date())) {
                    throw new Fail("请选择正确的时间");
                }
                u.addProperty("birthday", new SimpleDateFormat("yyyy-MM-dd").format(birthday));
            } catch (ParseException e) {
                throw new Fail("生日格式不正确");
            }
        }
        if (r.has("user_email")) {
            if (!r.s("user_email").matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                throw new Fail("邮箱格式不正确");
            }
            u.addProperty("user_email", r.s("user_email"));
        }
        if (r.has("user_nickname")) {
            if (r.s("user_nickname").isEmpty() || r.s("user_nickname").length() > 20) {
                throw new Fail("昵称长度应为1-20个字符");
            }
            u.addProperty("user_nickname", r.s("user_nickname"));
        }
        return "修改成功";
    }

    static Object updatePassword(Req r) {
        JsonObject u = r.user();
        if (!s(u, "password").equals(r.s("oldpw"))) {
            throw new Fail("原密码错误");
        }
        checkNewPassword(r.s("newpw"), r.s("repw"));
        u.addProperty("password", r.s("newpw"));
        endSessions(r.st, i(u, "id"), false);
        return "密码修改成功，请重新登录";
    }

    static Object updatePayPassword(Req r) {
        JsonObject u = r.user();
        String pwd = r.s("pwd");
        if (!pwd.matches("\\d{6}")) {
            throw new Fail("支付密码须为6位数字");
        }
        String question = r.s("question");
        boolean known = false;
        for (JsonObject q : list(r.st.cfg, "pay_questions")) {
            known |= s(q, "id").equals(question);
        }
        if (!known) {
            throw new Fail("请选择密保问题");
        }
        if (r.s("answer").isEmpty()) {
            throw new Fail("请输入密保答案");
        }
        boolean change = !s(u, "pay_pwd").isEmpty();
        if (change && !(s(u, "pay_question").equals(question) && s(u, "pay_answer").equals(r.s("answer")))) {
            throw new Fail("密保问题或答案错误");
        }
        u.addProperty("pay_pwd", pwd);
        u.addProperty("pay_question", question);
        u.addProperty("pay_answer", r.s("answer"));
        return change ? "支付密码修改成功" : "支付密码设置成功";
    }

    /** Checks the pay password sent as pwd. */
    static void checkPayPassword(JsonObject u, String pwd) {
        if (s(u, "pay_pwd").isEmpty()) {
            throw new Fail("请先设置支付密码");
        }
        if (pwd.isEmpty()) {
            throw new Fail("请输入支付密码");
        }
        if (!s(u, "pay_pwd").equals(pwd)) {
            throw new Fail("支付密码错误");
        }
    }

    static Object updateAvatar(Req r) {
        JsonObject u = r.user();
        byte[] file = r.files.get("Ava");
        if (file == null || file.length == 0) {
            throw new Fail("请选择头像图片");
        }
        String path = "upload/avatar_" + s(u, "id") + "_" + r.st.uploads.size() + ".jpg";
        r.st.uploads.put(path, file);
        u.addProperty("avatar", r.st.base + path);
        return "头像修改成功";
    }

    /** The user's member level: the highest whose section the experience score reaches. */
    static JsonObject level(State st, JsonObject u) {
        JsonObject current = null;
        for (JsonObject level : list(st.cfg, "levels")) {
            if (current == null || i(u, "score") >= i(level, "section")) {
                current = level;
            }
        }
        return current;
    }

    static JsonObject userInfo(State st, JsonObject u) {
        int uid = i(u, "id");
        JsonObject level = level(st, u);
        JsonArray levels = new JsonArray();
        for (JsonObject l : list(st.cfg, "levels")) {
            levels.add(pick(l, "section", "section_name", "name"));
        }
        String age = "";
        if (!s(u, "birthday").isEmpty()) {
            Calendar born = Calendar.getInstance();
            try {
                born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(s(u, "birthday")));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            Calendar today = Calendar.getInstance();
            int years = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                years--;
            }
            age = String.valueOf(years);
        }
        int storeId = i(u, "member_type");
        JsonObject store = st.storeOf(storeId);
        JsonObject item = store == null ? st.cfg.getAsJsonObject("item").deepCopy()
                : o("goods", b(store, "open_goods"), "service", b(store, "open_service"), "tec", b(store, "open_service"), "store", true);
        int next = st.where("users", x -> i(x, "referrer") == uid).size();
        int nextNext = st.where("users", x -> {
            JsonObject parent = st.get("users", i(x, "referrer"));
            return parent != null && i(parent, "referrer") == uid;
        }).size();
        return o("username", s(u, "mobile"), "user_nickname", s(u, "user_nickname"), "avatar", s(u, "avatar"),
                "sex", SEX[i(u, "sex")], "age", age, "desc", "", "user_email", s(u, "user_email"),
                "user_level", s(level, "level"), "user_level_name", s(level, "name"), "user_level_info", levels,
                "score", i(u, "score"), "next_count", next, "next_next_count", nextNext,
                "member_type", storeId, "store_id", storeId, "store_name", s(store, "store_name"), "item", item,
                "order_count", st.mine("orders", uid).size(),
                "order_service_count", st.mine("service_orders", uid).size(),
                "order_service_book_count", st.where("bookings", x -> i(x, "user_id") == uid && i(x, "status") == 0).size(),
                "user_money", money(d(u, "user_money")), "balance", String.valueOf(money(d(u, "balance"))),
                "pay_score", i(u, "pay_score"),
                "coupons_count", st.where("coupons", x -> i(x, "user_id") == uid && MoneyApi.status(x).equals("canuse")).size(),
                "set_paypwd", !s(u, "pay_pwd").isEmpty(),
                "money_refund_procedure", d(st.cfg, "money_refund_procedure"));
    }

    /** Discount rate of the user's member level (1 = none). */
    static double discount(State st, JsonObject u) {
        JsonObject level = u == null ? null : level(st, u);
        return level == null ? 1 : d(level, "discount");
    }
}
