// Stand-in shop server: messages and unread counts, community groups and posts, help articles, complaints.
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer.Fail;
import com.ixtarex.zmyd.stubserver.ShopServer.Req;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.ixtarex.zmyd.stubserver.State.*;

class SocialApi {

    static void register(ShopServer s) {
        s.route("app/user/msg_count", r -> {
            int uid = r.uid();
            int replies = 0;
            for (JsonObject f : r.st.mine("feedback", uid)) {
                for (JsonObject reply : list(f, "replys")) {
                    replies += b(reply, "read") ? 0 : 1;
                }
            }
            return o("tip_count", r.st.all("tips").size() - r.st.mine("tip_reads", uid).size(), "reply_count", replies,
                    "coupon_msg_count", r.st.where("coupon_msgs", x -> i(x, "user_id") == uid && i(x, "read_status") == 0).size());
        });
        s.route("app/user/get_first_msg", SocialApi::firstMessages);
        s.route("app/user/tip", r -> {
            List<JsonObject> tips = r.st.all("tips");
            JsonArray out = new JsonArray();
            for (JsonObject t : newestPage(tips, r.i("page"))) {
                out.add(tipBean(r, t, "mid"));
            }
            return out;
        });
        s.route("app/user/tippage", r -> {
            JsonObject t = r.st.need("tips", r.i("id"), "消息不存在");
            JsonObject o = tipBean(r, t, "id");
            if (i(o, "read_status") == 0) {
                r.st.insert("tip_reads", o("user_id", r.uid(), "mid", i(t, "mid")));
            }
            o.remove("read_status");
            return o;
        });
        s.route("app/user/replylist", SocialApi::feedbackList);
        s.route("app/user/coupon_msg", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : newestPage(r.st.mine("coupon_msgs", r.uid()), r.i("page"))) {
                JsonObject o = m.deepCopy();
                o.addProperty("time", shownTime(s(m, "time")));
                JsonObject coupon = r.st.get("coupons", i(m, "coupon_id"));
                o.add("detail", coupon == null ? new JsonObject() : MoneyApi.couponBean(r.st, coupon));
                out.add(o);
            }
            return out;
        });
        s.route("app/user/set_msg_flag", r -> {
            JsonObject m = r.own("coupon_msgs", r.i("msg_id"), "消息不存在");
            m.addProperty("read_status", 1);
            return "已读";
        });
        s.route("app/community/index", SocialApi::groups);
        s.route("app/community/invite", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject inv : r.st.mine("invitations", r.uid())) {
                JsonObject g = r.st.get("groups", i(inv, "gid"));
                JsonObject o = pick(g, "gid", "group_name", "group_intro", "group_system", "group_img");
                o.addProperty("id", i(inv, "id"));
                o.addProperty("group_amount", members(r.st, i(g, "gid")));
                out.add(o);
            }
            return out;
        });
        s.route("app/community/apply", r -> {
            int uid = r.uid();
            JsonObject g = r.st.need("groups", r.i("gid"), "群不存在");
            JsonObject m = membership(r.st, uid, i(g, "gid"));
            if (m != null) {
                throw new Fail(i(m, "status") == 2 ? "您已是该群成员" : "已申请，请等待审核");
            }
            r.st.insert("members", o("user_id", uid, "gid", i(g, "gid"), "status", 1, "add_time", now()));
            return "申请已提交，请等待审核";
        });
        s.route("app/community/agree", r -> {
            JsonObject inv = myInvitation(r);
            JsonObject m = membership(r.st, r.uid(), i(inv, "gid"));
            if (m == null) {
                m = r.st.insert("members", o("user_id", r.uid(), "gid", i(inv, "gid"), "add_time", now()));
            }
            m.addProperty("status", 2);
            r.st.all("invitations").remove(inv);
            return "已加入该群";
        });
        s.route("app/community/refuse", r -> {
            r.st.all("invitations").remove(myInvitation(r));
            return "已拒绝邀请";
        });
        s.route("app/community/postslist", SocialApi::posts);
        s.route("app/community/posts", SocialApi::post);
        s.route("app/community/is_like", r -> {
            int uid = r.uid();
            JsonObject p = r.st.need("posts", r.i("cid"), "帖子不存在");
            if (!r.st.where("likes", x -> i(x, "user_id") == uid && i(x, "cid") == i(p, "cid")).isEmpty()) {
                throw new Fail("您已经赞过了");
            }
            r.st.insert("likes", o("user_id", uid, "cid", i(p, "cid")));
            p.addProperty("like_num", i(p, "like_num") + 1);
            return "点赞成功";
        });
        s.route("app/community/reply", SocialApi::reply);
        s.route("app/community/release", SocialApi::release);
        s.route("app/article/artcle_cat", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : r.st.where("help_types", x -> i(x, "parent_id") == r.i("cat_id"))) {
                out.add(o("id", i(c, "id"), "name", s(c, "name"),
                        "child", !r.st.where("help_types", x -> i(x, "parent_id") == i(c, "id")).isEmpty()));
            }
            return out;
        });
        s.route("app/article/artcle_list", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : r.st.where("articles", x -> i(x, "cat_id") == r.i("id"))) {
                out.add(o("id", i(a, "id"), "title", s(a, "title"), "content", s(a, "content"),
                        "url", r.st.base + "index.php?g=Portal&m=Article&id=" + s(a, "id")));
            }
            return out;
        });
        s.route("app/help/index", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject store : r.st.all("stores")) {
                list.add(pick(store, "store_id", "store_name", "logo", "qq", "wechat", "code_number"));
            }
            return o("shop_tel", s(r.st.cfg, "shop_tel"), "service_list", list);
        });
        s.route("app/user/complaintspage", r -> {
            r.user();
            JsonArray out = new JsonArray();
            for (JsonObject store : r.st.all("stores")) {
                out.add(pick(store, "store_id", "store_name"));
            }
            return out;
        });
        s.route("app/user/complaints", SocialApi::complain);
    }

    // ---- messages

    static JsonObject tipBean(Req r, JsonObject t, String idKey) {
        int uid = r.uid();
        JsonObject store = r.st.storeOf(i(t, "store_id"));
        return o(idKey, i(t, "mid"), "name", s(store, "store_name"), "user_login", s(store, "code_number"),
                "title", s(t, "title"), "content", s(t, "content"), "time", s(t, "time"), "store_logo", s(store, "logo"),
                "read_status", r.st.where("tip_reads", x -> i(x, "user_id") == uid && i(x, "mid") == i(t, "mid")).isEmpty() ? 0 : 1);
    }

    static Object firstMessages(Req r) {
        int uid = r.uid();
        List<JsonObject> tips = r.st.all("tips");
        JsonObject tip = tips.isEmpty() ? null : tips.get(tips.size() - 1);
        JsonObject reply = null, replied = null;
        for (JsonObject f : r.st.mine("feedback", uid)) {
            for (JsonObject x : list(f, "replys")) {
                reply = x;
                replied = f;
            }
        }
        List<JsonObject> msgs = r.st.mine("coupon_msgs", uid);
        JsonObject msg = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        return o("tip", o("title", s(tip, "title"), "time", shownTime(s(tip, "time")), "content", s(tip, "content")),
                "reply", o("reply_title", s(replied, "title"), "content", s(reply, "content"), "reply_time", s(reply, "solve_time")),
                "coupon_msg", o("title", s(msg, "title"), "time", shownTime(s(msg, "time")), "content", s(msg, "content")));
    }

    /** A stored Unix-seconds time, written out for the screens that show it as it comes. */
    static String shownTime(String unixSeconds) {
        return unixSeconds.isEmpty() ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(Long.parseLong(unixSeconds) * 1000));
    }

    static Object feedbackList(Req r) {
        JsonObject u = r.user();
        JsonArray out = new JsonArray();
        for (JsonObject f : newestPage(r.st.mine("feedback", i(u, "id")), r.i("page"))) {
            JsonArray replys = new JsonArray();
            for (JsonObject x : list(f, "replys")) {
                x.addProperty("read", true);
                replys.add(pick(x, "id", "user_login", "logo", "content", "solve_time"));
            }
            out.add(o("id", i(f, "id"), "user_login", s(u, "mobile"), "user_image", s(u, "avatar"), "title", s(f, "title"),
                    "content", s(f, "content"), "reply_time", s(f, "add_time"), "replys", replys));
        }
        return out;
    }

    static void replyFeedback(State st, int id, String content) {
        JsonObject f = st.get("feedback", id);
        f.getAsJsonArray("replys").add(o("id", st.nextId("reply"), "user_login", "客服", "logo", st.base + "img/service.png",
                "content", content, "solve_time", now(), "read", false));
    }

    static int notice(State st, int storeId, String title, String content) {
        return i(st.insert("tips", o("store_id", storeId, "title", title, "content", content, "time", String.valueOf(unix()))), "mid");
    }

    static Object complain(Req r) {
        int uid = r.uid();
        int type = r.i("type");
        JsonObject store = r.st.storeOf(r.i("store_id"));
        if (type == 1 && store == null) {
            throw new Fail("请选择投诉的店铺");
        }
        if (type == 0 && r.s("title").isEmpty()) {
            throw new Fail("请输入标题");
        }
        if (r.s("content").isEmpty()) {
            throw new Fail("请输入内容");
        }
        String title = r.s("title").isEmpty() ? "投诉：" + s(store, "store_name") : r.s("title");
        r.st.insert("feedback", o("user_id", uid, "type", type, "store_id", type == 1 ? r.i("store_id") : 0, "title", title,
                "content", r.s("content"), "add_time", now(), "replys", new JsonArray()));
        return "提交成功，我们会尽快处理";
    }

    // ---- community

    static int members(State st, int gid) {
        return st.where("members", x -> i(x, "gid") == gid && i(x, "status") == 2).size();
    }

    static JsonObject membership(State st, int uid, int gid) {
        for (JsonObject m : st.where("members", x -> i(x, "user_id") == uid && i(x, "gid") == gid)) {
            return m;
        }
        return null;
    }

    static JsonObject myInvitation(Req r) {
        return r.own("invitations", r.i("id"), "邀请不存在");
    }

    static int invite(State st, JsonObject u, int gid) {
        return i(st.insert("invitations", o("user_id", i(u, "id"), "gid", gid, "add_time", now())), "id");
    }

    static Object groups(Req r) {
        JsonObject u = r.userOrNull();
        Map<Integer, JsonObject> byStore = new LinkedHashMap<>();
        for (JsonObject g : r.st.all("groups")) {
            JsonObject store = r.st.storeOf(i(g, "store_id"));
            JsonObject o = pick(g, "gid", "group_name", "group_img", "group_intro", "group_system", "role_id", "listorder",
                    "add_time", "store_id");
            JsonObject m = u == null ? null : membership(r.st, i(u, "id"), i(g, "gid"));
            o.addProperty("group_amount", String.valueOf(members(r.st, i(g, "gid"))));
            o.addProperty("status", m == null ? 0 : i(m, "status"));
            byStore.computeIfAbsent(i(g, "store_id"), k -> o("store_id", k, "store_name", s(store, "store_name"),
                    "logo", s(store, "logo"), "groups", new JsonArray())).getAsJsonArray("groups").add(o);
        }
        return arr(page(new java.util.ArrayList<>(byStore.values()), r.i("page")));
    }

    static JsonObject postBean(Req r, JsonObject p) {
        JsonObject u = r.userOrNull();
        JsonObject o = pick(p, "cid", "gid", "uid", "user_nickname", "avatar", "title", "content", "imgs", "addtime", "type", "like_num");
        o.addProperty("like_status", u != null && !r.st.where("likes", x -> i(x, "user_id") == i(u, "id")
                && i(x, "cid") == i(p, "cid")).isEmpty() ? 1 : 0);
        o.addProperty("count", r.st.where("reviews", x -> i(x, "cid") == i(p, "cid")).size());
        return o;
    }

    static Object posts(Req r) {
        JsonObject g = r.st.need("groups", r.i("gid"), "群不存在");
        JsonArray list = new JsonArray();
        for (JsonObject p : newestPage(r.st.where("posts", x -> i(x, "gid") == i(g, "gid")), r.i("page"))) {
            list.add(postBean(r, p));
        }
        JsonObject group = pick(g, "group_img", "group_name", "group_intro");
        group.addProperty("group_amount", String.valueOf(members(r.st, i(g, "gid"))));
        return o("groups", group, "communitys", list);
    }

    static Object post(Req r) {
        JsonObject p = r.st.need("posts", r.i("cid"), "帖子不存在");
        JsonArray review = new JsonArray();
        for (JsonObject x : r.st.where("reviews", x -> i(x, "cid") == i(p, "cid"))) {
            review.add(pick(x, "id", "uid", "user_nickname", "user_name", "content", "addtime", "comreid"));
        }
        return o("share_link", r.st.base + "index.php?g=Portal&m=Community&cid=" + s(p, "cid"), "posts", postBean(r, p), "review", review);
    }

    static Object reply(Req r) {
        JsonObject u = r.user();
        JsonObject p = r.st.need("posts", r.i("cid"), "帖子不存在");
        String content = r.s("content");
        if (content.isEmpty()) {
            throw new Fail("请输入回复内容");
        }
        if (content.length() > 200) {
            throw new Fail("回复内容不能超过200字");
        }
        int answered = r.has("id") ? r.i("id") : 0;
        if (answered > 0 && r.st.where("reviews", x -> i(x, "id") == answered && i(x, "cid") == i(p, "cid")).isEmpty()) {
            throw new Fail("回复的评论不存在");
        }
        r.st.insert("reviews", o("cid", i(p, "cid"), "uid", i(u, "id"), "user_nickname", s(u, "user_nickname"),
                "user_name", s(u, "mobile"), "content", content, "addtime", String.valueOf(unix()), "comreid", answered));
        return "回复成功";
    }

    static Object release(Req r) {
        JsonObject u = r.user();
        JsonObject g = r.st.need("groups", r.i("gid"), "群不存在");
        JsonObject m = membership(r.st, i(u, "id"), i(g, "gid"));
        if (m == null || i(m, "status") != 2) {
            throw new Fail("加入该群后才能发帖");
        }
        if (r.s("title").isEmpty() || r.s("content").isEmpty()) {
            throw new Fail("请输入标题和内容");
        }
        r.st.insert("posts", o("gid", i(g, "gid"), "uid", i(u, "id"), "user_nickname", s(u, "user_nickname"),
                "avatar", s(u, "avatar"), "title", r.s("title"), "content", r.s("content"), "imgs", OrderApi.saveImages(r),
                "addtime", String.valueOf(unix()), "type", 1, "like_num", 0));
        return "发布成功";
    }
}
