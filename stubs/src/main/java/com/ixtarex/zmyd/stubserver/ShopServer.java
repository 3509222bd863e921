// Stand-in for the shop's server, which can't be had: a small working replacement on 127.0.0.1 that
// answers the app's index.php?g=..&m=..&a=.. calls from in-memory state seeded by stubserver/seed.json.
package com.ixtarex.zmyd.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopServer {

    /** Answers one action; returns a String or a JsonElement as the envelope's info, or throws Fail. */
    public interface Api {
        Object call(Req r);
    }

    /** A refusal: answered as {"state":"fail","info":message}. */
    public static class Fail extends RuntimeException {
        public Fail(String message) {
            super(message, null, false, false);
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYufsuAAQiAjIsRtzxAAAAAElFTkSuQmCC");

    private final HttpServer http;
    final State state;
    private final Map<String, Api> routes = new HashMap<>();

    private ShopServer(HttpServer http, String seedJson) {
        this.http = http;
        this.state = new State(baseUrl(), seedJson);
        AccountApi.register(this);
        CatalogApi.register(this);
        OrderApi.register(this);
        MoneyApi.register(this);
        SocialApi.register(this);
        http.createContext("/", this::handle);
    }

    /** Starts on a free loopback port with the bundled seed data. */
    public static ShopServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ShopServer server = new ShopServer(http, State.readSeed());
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last SMS code "sent" to this mobile (any type), or null. */
    public synchronized String lastSmsCode(String mobile) {
        return state.lastSms(mobile);
    }

    /** Adds a user directly (as if registered); returns its user id. */
    public synchronized int addUser(String mobile, String password) {
        return state.newUser(mobile, password).get("id").getAsInt();
    }

    /** The stored user record (a copy), or null. */
    public synchronized JsonObject user(String mobile) {
        JsonObject u = state.userByMobile(mobile);
        return u == null ? null : u.deepCopy();
    }

    /** Changes one stored field of a user (e.g. "user_money", "member_type"). */
    public synchronized void setUserField(String mobile, String field, Object value) {
        state.userByMobile(mobile).add(field, GSON.toJsonTree(value));
    }

    /** Changes one stored field of a record of a table (e.g. a withdrawal's "status"). */
    public synchronized void setField(String table, int id, String field, Object value) {
        state.get(table, id).add(field, GSON.toJsonTree(value));
    }

    /** Replaces one setting of the seed's "config" (e.g. "app_version", "coupon_limit"). */
    public synchronized void setConfig(String key, Object value) {
        state.cfg.add(key, GSON.toJsonTree(value));
    }

    /** A copy of a whole table (e.g. "orders", "service_orders", "coupons"). */
    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> copy = new java.util.ArrayList<>();
        for (JsonObject o : state.all(name)) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** The provider's notify callback: marks the order with this number paid by payCode. */
    public synchronized void notifyPaid(String orderSn, String payCode) {
        OrderApi.markPaid(state, orderSn, payCode);
    }

    /** Back office: ships a goods order (待发货 → 待收货). */
    public synchronized void shipOrder(int orderId, String shippingName, String shippingSn) {
        OrderApi.ship(state, orderId, shippingName, shippingSn);
    }

    /** Back office: the technician finishes a booking (so it can be rated). */
    public synchronized void finishBooking(int bookId) {
        OrderApi.finishBooking(state, bookId);
    }

    /** Back office: moves an after-sales request on: "pass", "refused", "wait_shipping" or "success". */
    public synchronized void setRefundStatus(int backId, String status, String note) {
        OrderApi.setRefundStatus(state, backId, status, note);
    }

    /** Back office: ships a points order. */
    public synchronized void shipScoreOrder(int id, String shippingName, String shippingSn) {
        MoneyApi.shipScoreOrder(state, id, shippingName, shippingSn);
    }

    /** Back office: customer service answers a feedback thread. */
    public synchronized void replyFeedback(int id, String content) {
        SocialApi.replyFeedback(state, id, content);
    }

    /** Back office: a group invites a user; returns the invitation id. */
    public synchronized int invite(String mobile, int gid) {
        return SocialApi.invite(state, state.userByMobile(mobile), gid);
    }

    /** Back office: a group accepts a user's application. */
    public synchronized void approveMember(String mobile, int gid) {
        JsonObject m = SocialApi.membership(state, state.userByMobile(mobile).get("id").getAsInt(), gid);
        m.addProperty("status", 2);
    }

    /** Back office: a store sends a notice to every user; returns its id. */
    public synchronized int sendNotice(int storeId, String title, String content) {
        return SocialApi.notice(state, storeId, title, content);
    }

    void route(String gma, Api api) {
        routes.put(gma.toLowerCase(), api);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") || path.startsWith("/upload/")) {
                byte[] file;
                synchronized (this) {
                    file = state.uploads.get(path.substring(1));
                }
                send(ex, 200, file != null && path.endsWith(".jpg") ? "image/jpeg" : "image/png", file != null ? file : PNG, null);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            String key = (nz(params.get("g")) + "/" + nz(params.get("m")) + "/"
                    + (params.containsKey("a") ? params.get("a") : "index")).toLowerCase();
            Api api = routes.get(key);
            JsonObject envelope = new JsonObject();
            String cookie = null;
            int status = 200;
            synchronized (this) {
                Req r = new Req(state, params, files, ex.getRequestHeaders());
                try {
                    if (api == null) {
                        status = 404;
                        throw new Fail("接口不存在");
                    }
                    Object info = api.call(r);
                    envelope.addProperty("state", "success");
                    envelope.add("info", info instanceof JsonElement ? (JsonElement) info
                            : new JsonPrimitive(info == null ? "" : info.toString()));
                } catch (Fail f) {
                    envelope.addProperty("state", "fail");
                    envelope.addProperty("info", f.getMessage());
                }
                cookie = r.newCookie;
            }
            send(ex, status, "application/json; charset=utf-8",
                    GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8), cookie);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + cookie + "; path=/");
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Minimal multipart/form-data: text parts become params, parts with a filename become files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            if (attribute(headers, "filename") != null) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** One request: its form fields, uploaded files and the session they name. */
    public static class Req {
        final State st;
        final Map<String, String> p;
        final Map<String, byte[]> files;
        final Headers headers;
        String newCookie;

        Req(State st, Map<String, String> p, Map<String, byte[]> files, Headers headers) {
            this.st = st;
            this.p = p;
            this.files = files;
            this.headers = headers;
        }

        boolean has(String k) {
            return p.containsKey(k);
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k) {
            return (int) d(k);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The session id this request names: the sid field, else the TOK header, else the cookie. */
        String sid() {
            if (has("sid")) {
                return s("sid");
            }
            String tok = headers.getFirst("TOK");
            if (tok != null && st.toks.containsKey(tok)) {
                return st.toks.get(tok);
            }
            String cookies = headers.getFirst("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("PHPSESSID")) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        JsonObject userOrNull() {
            String sid = sid();
            Integer uid = sid == null ? null : st.sessions.get(sid);
            return uid == null ? null : st.get("users", uid);
        }

        JsonObject user() {
            JsonObject u = userOrNull();
            if (u == null) {
                throw new Fail("请先登录！");
            }
            return u;
        }

        int uid() {
            return user().get("id").getAsInt();
        }

        /** The table's record with this id if it is the logged-in user's, else fails with message. */
        JsonObject own(String table, int id, String message) {
            JsonObject o = st.get(table, id);
            if (o == null || State.i(o, "user_id") != uid()) {
                throw new Fail(message);
            }
            return o;
        }
    }
}
