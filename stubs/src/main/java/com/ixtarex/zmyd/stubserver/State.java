// Stand-in shop server: the in-memory data (tables of JSON records) and small helpers shared by the areas.
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Keeps a shop's data in memory as tables of JSON rows, filled by the constructor from a seed text
 * in which "{base}" is replaced by the base URL. Each top-level array in the seed becomes a table.
 * Each row passes through insert, which keeps the row's id under the table's key name ("id" by
 * default) or gives it the table's highest id plus one. Goods and services rows lacking
 * goods_thumb get an image URL built from base, table and id. Rows with promote_days get
 * promote_end, which is now plus that many days in seconds. Lookups scan the lists in order. The
 * readers s, d, i and b return "" or 0 for missing or non-numeric fields. page returns 1-based
 * slices of 10 and treats pages below 1 as 1.
 */
class State {
    static final int PAGE_SIZE = 10;
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        String[] pairs = {"goods", "goods_id", "services", "service_id", "stores", "store_id", "orders", "order_id",
                "service_orders", "os_id", "shoppes", "shoppe_id", "coupon_templates", "coupon_id", "bankcards", "ubd_id",
                "coupon_msgs", "msg_id", "groups", "gid", "posts", "cid", "tips", "mid", "favorites", "favorites_id",
                "refunds", "back_id", "cart", "cart_id"};
        for (int i = 0; i < pairs.length; i += 2) {
            KEYS.put(pairs[i], pairs[i + 1]);
        }
    }

    final String base;
    final Map<String, List<JsonObject>> tables = new HashMap<>();
    final Map<String, Integer> seq = new HashMap<>();
    final JsonObject cfg;
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, String> toks = new HashMap<>();
    final Set<String> replaced = new HashSet<>();
    final Map<String, String[]> sms = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Random random = new Random();
    private int orderNo;

    State(String base, String seed) {
        this.base = base;
        JsonObject root = ShopServer.GSON.fromJson(seed.replace("{base}", base), JsonObject.class);
        cfg = root.getAsJsonObject("config");
        long now = unix();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject row = item.getAsJsonObject();
                if ((e.getKey().equals("goods") || e.getKey().equals("services")) && !row.has("goods_thumb")) {
                    row.addProperty("goods_thumb", base + "img/" + e.getKey() + "_" + row.get(key(e.getKey())).getAsString() + ".png");
                }
                if (row.has("promote_days")) {
                    row.addProperty("promote_end", now + row.get("promote_days").getAsLong() * 86400);
                }
                insert(e.getKey(), row);
            }
        }
    }

    static String readSeed() {
        try (InputStream in = State.class.getResourceAsStream("/stubserver/seed.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stubserver/seed.json not found", e);
        }
    }

    // ---- tables

    static String key(String table) {
        String k = KEYS.get(table);
        return k == null ? "id" : k;
    }

    List<JsonObject> all(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    JsonObject get(String table, int id) {
        String k = key(table);
        for (JsonObject o : all(table)) {
            if (i(o, k) == id) {
                return o;
            }
        }
        return null;
    }

    JsonObject need(String table, int id, String message) {
        JsonObject o = get(table, id);
        if (o == null) {
            throw new ShopServer.Fail(message);
        }
        return o;
    }

    JsonObject insert(String table, JsonObject row) {
        String k = key(table);
        int id = row.has(k) ? row.get(k).getAsInt() : seq.getOrDefault(table, 0) + 1;
        row.addProperty(k, id);
        seq.put(table, Math.max(seq.getOrDefault(table, 0), id));
        all(table).add(row);
        return row;
    }

    int nextId(String name) {
        int id = seq.getOrDefault(name, 0) + 1;
        seq.put(name, id);
        return id;
    }

    List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(table)) {
            if (test.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    List<JsonObject> mine(String table, int uid) {
        return where(table, o -> i(o, "user_id") == uid);
    }

    JsonObject find(String table, String field, String value) {
        for (JsonObject o : all(table)) {
            if (value.equals(s(o, field))) {
                return o;
            }
        }
        return null;
    }

    // ---- users, sessions, sms

    JsonObject userByMobile(String mobile) {
        return find("users", "mobile", mobile);
    }

    JsonObject newUser(String mobile, String password) {
        JsonObject u = o("mobile", mobile, "password", password, "user_nickname", mobile, "sex", 0, "birthday", "",
                "user_email", "", "avatar", "", "user_money", 0, "pay_score", 0, "balance", 0, "score", 0,
                "member_type", 0, "referrer", 0, "pay_pwd", "", "city", 0, "created", unix());
        return insert("users", u);
    }

    String lastSms(String mobile) {
        String[] best = null;
        for (Map.Entry<String, String[]> e : sms.entrySet()) {
            if (e.getKey().startsWith(mobile + "|") && (best == null || Long.parseLong(e.getValue()[1]) >= Long.parseLong(best[1]))) {
                best = e.getValue();
            }
        }
        return best == null ? null : best[0];
    }

    JsonObject storeOf(int storeId) {
        return get("stores", storeId);
    }

    // ---- json helpers

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v instanceof JsonElement) {
            o.add(k, (JsonElement) v);
        } else if (v instanceof Number) {
            o.addProperty(k, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(k, (Boolean) v);
        } else if (v instanceof List) {
            o.add(k, arr((List<?>) v));
        } else {
            o.addProperty(k, v == null ? "" : v.toString());
        }
    }

    static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(item instanceof JsonElement ? (JsonElement) item : ShopServer.GSON.toJsonTree(item));
        }
        return a;
    }

    /** Copies the named fields that src holds. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (src.has(k)) {
                o.add(k, src.get(k).deepCopy());
            }
        }
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int i(JsonObject o, String k) {
        return (int) d(o, k);
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equals("true") || v.equals("1");
    }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The page'th slice of 10 (page 1-based). */
    static <T> List<T> page(List<T> items, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        return from >= items.size() ? new ArrayList<T>() : new ArrayList<>(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
    }

    /** The page'th slice of 10 of the items taken newest (last added) first. */
    static <T> List<T> newestPage(List<T> items, int page) {
        List<T> newest = new ArrayList<>(items);
        Collections.reverse(newest);
        return page(newest, page);
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static long unix() {
        return System.currentTimeMillis() / 1000;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** A fresh order number with the given prefix. */
    String sn(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderNo);
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }
}
