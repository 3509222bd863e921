// Stand-in shop server: catalogue (home, cities, regions, categories, search lists, details, stores, favourites).
package com.ixtarex.zmyd.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtarex.zmyd.stubserver.ShopServer.Fail;
import com.ixtarex.zmyd.stubserver.ShopServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import static com.ixtarex.zmyd.stubserver.State.*;

class CatalogApi {

    static void register(ShopServer s) {
        s.route("app/home/index", CatalogApi::home);
        s.route("app/home/city", CatalogApi::cities);
        s.route("app/home/search_city", CatalogApi::searchCity);
        s.route("app/home/usercity", r -> {
            JsonObject city = r.st.get("regions", r.i("cid"));
            if (city == null) {
                throw new Fail("城市不存在");
            }
            JsonObject u = r.userOrNull();
            if (u != null) {
                u.addProperty("city", r.i("cid"));
            }
            return "已切换到" + s(city, "name");
        });
        s.route("app/region/index", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject region : r.st.where("regions", x -> i(x, "pid") == r.i("pid"))) {
                out.add(pick(region, "region_id", "name"));
            }
            return out;
        });
        s.route("app/goods/goods_type", r -> typeTree(r.st, "goods_types", r.i("store_id"), 0));
        s.route("app/goods/service_type", r -> typeTree(r.st, "service_types", r.i("store_id"), 0));
        s.route("app/search/store_cat", r -> typeTree(r.st, "store_categories", 0, 0));
        s.route("app/search/search_item", r -> r.st.cfg.get("search_items"));
        s.route("app/search/search_goods", r -> search(r, "goods"));
        s.route("app/search/searchservice", r -> search(r, "services"));
        s.route("app/search/search_store", CatalogApi::searchStore);
        s.route("app/search/search_technician", CatalogApi::searchTechnician);
        s.route("app/search/search_upgrade_goods", CatalogApi::upgradeGoods);
        s.route("app/search/search_upgrade_service", CatalogApi::upgradeServices);
        s.route("app/user/search_history", r -> {
            JsonArray out = new JsonArray();
            List<JsonObject> mine = r.st.mine("search_history", r.uid());
            for (int k = mine.size() - 1; k >= 0; k--) {
                out.add(pick(mine.get(k), "id", "keywords"));
            }
            return out;
        });
        s.route("app/user/delect_search_history", r -> {
            int uid = r.uid();
            r.st.all("search_history").removeIf(x -> i(x, "user_id") == uid && (r.i("id") == 0 || i(x, "id") == r.i("id")));
            return "删除成功";
        });
        s.route("app/goods/show", CatalogApi::goodsShow);
        s.route("app/store/service_info", CatalogApi::serviceInfo);
        s.route("app/user/collect_goods", r -> collect(r, "goods", "goods", r.i("goods_id")));
        s.route("app/user/collect_service", r -> collect(r, "service", "services", r.i("service_id")));
        s.route("app/user/collect_store", r -> collect(r, "store", "stores", r.i("store_id")));
        s.route("app/user/delect_collect", r -> {
            int uid = r.uid();
            if (!r.st.all("favorites").removeIf(x -> i(x, "user_id") == uid && s(x, "type").equals(r.s("type"))
                    && i(x, "target_id") == r.i("id"))) {
                throw new Fail("没有收藏该内容");
            }
            return "已取消收藏";
        });
        s.route("app/user/collect_list", CatalogApi::collectList);
        s.route("app/store/store_menu", CatalogApi::storeMenu);
        s.route("app/shoppe/shoppelist", CatalogApi::shoppeList);
        s.route("app/shoppe/shoppeparticulars", CatalogApi::shoppeGoods);
        s.route("app/store/technician_info", CatalogApi::technician);
    }

    // ---- prices

    static boolean promoting(JsonObject item) {
        return !s(item, "is_promote").isEmpty() && d(item, "promote_end") > unix();
    }

    /** The list price: the promotion price while it runs, else the shop price. */
    static double price(JsonObject item) {
        return promoting(item) ? d(item, "promote_price") : d(item, "shop_price");
    }

    static List<JsonObject> skus(JsonObject item) {
        return list(item, item.has("spec_time") ? "spec_time" : "spec_item");
    }

    static JsonObject sku(JsonObject item, String skuId) {
        JsonObject k = OrderApi.skuOf(item, skuId);
        if (k == null && (!skuId.isEmpty() || !skus(item).isEmpty())) {
            throw new Fail("请选择规格");
        }
        return k;
    }

    /** What this user pays for one unit (sku may be null). */
    static double unitPrice(State st, JsonObject u, JsonObject item, JsonObject sku) {
        if (promoting(item)) {
            return d(item, "promote_price");
        }
        return money((sku != null ? d(sku, "productprice") : d(item, "shop_price")) * AccountApi.discount(st, u));
    }

    static int stock(JsonObject item, JsonObject sku) {
        return sku != null ? i(sku, "stock") : i(item, "stock");
    }

    static String minPrice(JsonObject item) {
        double min = Double.MAX_VALUE, max = 0;
        for (JsonObject k : skus(item)) {
            min = Math.min(min, d(k, "productprice"));
            max = Math.max(max, d(k, "productprice"));
        }
        return max > min && !promoting(item) ? String.valueOf(min) : "";
    }

    static JsonArray levelPrices(State st, JsonObject u, JsonObject item) {
        JsonArray out = new JsonArray();
        JsonObject mine = u == null ? null : AccountApi.level(st, u);
        for (JsonObject level : list(st.cfg, "levels")) {
            out.add(o("name", s(level, "name"), "discount", d(level, "discount"),
                    "price", money(d(item, "shop_price") * d(level, "discount")),
                    "current", mine != null && s(mine, "level").equals(s(level, "level"))));
        }
        return out;
    }

    // ---- beans

    static JsonObject goodBean(JsonObject g) {
        return o("goods_id", i(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"),
                "shop_price", price(g), "org_price", d(g, "org_price"), "min_price", minPrice(g),
                "is_promote", promoting(g) ? s(g, "is_promote") : "", "end_date", promoting(g) ? (long) d(g, "promote_end") : 0,
                "is_hot", s(g, "is_hot"), "has_auto_coupon", b(g, "has_auto_coupon"));
    }

    static JsonObject serviceBean(JsonObject v) {
        JsonObject o = goodBean(v);
        o.remove("goods_id");
        o.addProperty("service_id", i(v, "service_id"));
        o.addProperty("on_sale", b(v, "on_sale") ? "1" : "0");
        return o;
    }

    static boolean collected(State st, JsonObject u, String type, int id) {
        return u != null && !st.where("favorites", x -> i(x, "user_id") == i(u, "id") && s(x, "type").equals(type)
                && i(x, "target_id") == id).isEmpty();
    }

    static JsonObject storeInfo(State st, JsonObject store, JsonObject u) {
        JsonObject o = pick(store, "code_number", "store_name", "bgimgs", "store_id", "tel", "logo", "content", "sex", "age",
                "owner_name", "pass_time", "imgs", "qq", "wechat", "open_service", "open_goods");
        o.addProperty("collect", collected(st, u, "store", i(store, "store_id")) ? 1 : 0);
        o.addProperty("shoppe_num", st.where("shoppes", x -> i(x, "store_id") == i(store, "store_id")).size());
        return o;
    }

    static double score(State st, String kind, int id) {
        List<JsonObject> rated = st.where("ratings", x -> s(x, "kind").equals(kind) && i(x, "target_id") == id);
        double sum = 0;
        for (JsonObject x : rated) {
            sum += d(x, "score");
        }
        return rated.isEmpty() ? 0 : money(sum / rated.size());
    }

    // ---- home, cities, types

    static Object home(Req r) {
        State st = r.st;
        JsonObject u = r.userOrNull();
        JsonObject cfg = st.cfg.getAsJsonObject("home");
        int storeId = u == null ? 0 : i(u, "member_type");
        JsonObject store = st.storeOf(storeId);
        JsonObject home = pick(cfg, "banner", "top", "top2", "top3", "recommend_rec_text", "recommend_goods_bg",
                "recommend_service_bg", "recommend_store_bg");
        home.addProperty("item", store == null ? s(st.cfg, "home_item")
                : b(store, "open_goods") && b(store, "open_service") ? "goods_and_service" : b(store, "open_service") ? "service" : "goods");
        home.addProperty("store_id", storeId);
        home.add("adstart", o("slide_pic", s(st.cfg, "ad_start")));
        home.add("recommend_goods", recommend(st, "goods", list2(cfg, "recommend_goods"), storeId, 0));
        home.add("recommend_goods_ext", recommend(st, "goods", list2(cfg, "recommend_goods_ext"), storeId, 3));
        home.add("recommend_service", recommend(st, "services", list2(cfg, "recommend_service"), storeId, 0));
        home.add("recommend_service_ext", recommend(st, "services", list2(cfg, "recommend_service_ext"), storeId, 3));
        JsonArray stores = new JsonArray();
        for (int id : list2(cfg, "recommend_store")) {
            JsonObject x = st.storeOf(id);
            if (x != null) {
                stores.add(o("ids", id, "slide_pic", s(x, "logo")));
            }
        }
        home.add("recommend_store", stores);
        JsonArray tecs = new JsonArray();
        for (int id : list2(cfg, "recommend_rec")) {
            JsonObject t = st.get("technicians", id);
            if (t != null && (storeId == 0 || i(t, "store_id") == storeId)) {
                tecs.add(o("ids", id, "slide_pic", s(t, "avatar"), "slide_name", s(t, "name"), "technicianname", s(t, "user_nickname")));
            }
        }
        home.add("recommend_rec", tecs);
        JsonArray shoppes = new JsonArray();
        for (int id : list2(cfg, "shoppe")) {
            JsonObject x = st.get("shoppes", id);
            if (x != null) {
                JsonObject owner = st.storeOf(i(x, "store_id"));
                shoppes.add(o("ids", id, "slide_pic", s(x, "goods_thumb"), "slide_name", s(x, "type_name"),
                        "storemain", storeInfo(st, owner, u), "collect", collected(st, u, "store", i(owner, "store_id"))));
            }
        }
        home.add("shoppe", shoppes);
        return home;
    }

    private static List<Integer> list2(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(k)) {
            out.add(e.getAsInt());
        }
        return out;
    }

    /** Recommended items: the configured ones, or for a store member that store's own (skipping the first skip). */
    private static JsonArray recommend(State st, String table, List<Integer> ids, int storeId, int skip) {
        List<JsonObject> items = new ArrayList<>();
        if (storeId > 0) {
            List<JsonObject> own = st.where(table, x -> i(x, "store_id") == storeId && b(x, "on_sale"));
            items = skip == 0 ? own.subList(0, Math.min(3, own.size())) : own.subList(Math.min(skip, own.size()), own.size());
        } else {
            for (int id : ids) {
                JsonObject x = st.get(table, id);
                if (x != null) {
                    items.add(x);
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject x : items) {
            out.add(table.equals("goods")
                    ? o("goods_id", i(x, "goods_id"), "goods_name", s(x, "goods_name"), "shop_price", price(x), "goods_thumb", s(x, "goods_thumb"))
                    : o("service_id", i(x, "service_id"), "goods_name", s(x, "goods_name"), "uniform_price", price(x), "goods_thumb", s(x, "goods_thumb")));
        }
        return out;
    }

    static Object cities(Req r) {
        TreeMap<String, JsonArray> byLetter = new TreeMap<>();
        for (JsonObject c : r.st.where("regions", x -> x.has("letter"))) {
            byLetter.computeIfAbsent(s(c, "letter"), k -> new JsonArray()).add(o("name", s(c, "name"), "id", i(c, "region_id")));
        }
        JsonArray out = new JsonArray();
        for (String letter : byLetter.keySet()) {
            out.add(o("letter", letter, "list", byLetter.get(letter)));
        }
        return out;
    }

    static Object searchCity(Req r) {
        String key = r.s("city_keywords");
        if (key.isEmpty()) {
            throw new Fail("请输入城市名称");
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : r.st.where("regions", x -> x.has("letter"))) {
            String name = s(c, "name");
            if (name.contains(key) || key.contains(name.replaceAll("市$", ""))) {
                out.add(o("region_id", i(c, "region_id"), "name", name));
            }
        }
        if (out.size() == 0) {
            throw new Fail("没有找到该城市");
        }
        return out;
    }

    static JsonArray typeTree(State st, String table, int storeId, int parent) {
        JsonArray out = new JsonArray();
        for (JsonObject t : st.where(table, x -> i(x, "parent_id") == parent && i(x, "store_id") == Math.max(storeId, 0))) {
            JsonObject node = pick(t, "id", "name", "thumb", "parent_id");
            node.add("child", typeTree(st, table, storeId, i(t, "id")));
            out.add(node);
        }
        return out;
    }

    /** The type id and the ids of its children in a type table. */
    private static List<Integer> typeAndChildren(State st, String table, int id) {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        for (JsonObject t : st.where(table, x -> i(x, "parent_id") == id)) {
            ids.add(i(t, "id"));
        }
        return ids;
    }

    // ---- searches

    static void remember(Req r, String keywords) {
        JsonObject u = r.userOrNull();
        if (u == null || keywords.isEmpty()) {
            return;
        }
        r.st.all("search_history").removeIf(x -> i(x, "user_id") == i(u, "id") && s(x, "keywords").equals(keywords));
        r.st.insert("search_history", o("user_id", i(u, "id"), "keywords", keywords));
    }

    static Object search(Req r, String table) {
        State st = r.st;
        boolean goods = table.equals("goods");
        String typeTable = goods ? "goods_types" : "service_types";
        int storeId = r.i("store_id");
        int typeId = storeId > 0 ? r.i("type_id") : r.i("sys_type_id");
        List<Integer> types = typeId > 0 ? typeAndChildren(st, typeTable, typeId) : null;
        String typeField = storeId > 0 ? "type_id" : "sys_type_id";
        String keywords = r.s("keywords").toLowerCase();
        remember(r, r.s("keywords"));
        List<JsonObject> found = st.where(table, x -> b(x, "on_sale")
                && (storeId <= 0 || i(x, "store_id") == storeId)
                && (types == null || types.contains(i(x, typeField)))
                && (!r.s("is_promote").equals("is_promote") || promoting(x))
                && (keywords.isEmpty() || s(x, "goods_name").toLowerCase().contains(keywords))
                && (!r.s("is_hot").equals("1") || s(x, "is_hot").equals("1"))
                && (!r.s("is_new").equals("1") || s(x, "is_new").equals("1"))
                && (r.i("service_type") <= 0 || s(x, "service_type").equals(r.s("service_type"))));
        String order = r.s("orderby");
        if (order.startsWith("buy_count")) {
            found.sort(Comparator.comparingDouble(x -> d(x, "buy_count")));
        } else if (order.startsWith("shop_price") || order.startsWith("service_price")) {
            found.sort(Comparator.comparingDouble(CatalogApi::price));
        }
        if (order.endsWith("_desc")) {
            java.util.Collections.reverse(found);
        }
        JsonArray out = new JsonArray();
        for (JsonObject x : page(found, r.i("page"))) {
            out.add(goods ? goodBean(x) : serviceBean(x));
        }
        return out;
    }

    static Object searchStore(Req r) {
        String keywords = r.s("keywords");
        remember(r, keywords);
        List<JsonObject> found = r.st.where("stores", x -> (keywords.isEmpty() || s(x, "store_name").contains(keywords))
                && (r.i("cat_id") <= 0 || i(x, "cat_id") == r.i("cat_id"))
                && (r.i("city") <= 0 || i(x, "city") == r.i("city")));
        if (r.s("orderby").equals("sales_desc")) {
            found.sort(Comparator.comparingDouble(x -> -d(x, "sales")));
        } else if (r.s("orderby").equals("collect_desc")) {
            found.sort(Comparator.comparingInt(x -> -r.st.where("favorites", f -> s(f, "type").equals("store")
                    && i(f, "target_id") == i(x, "store_id")).size()));
        }
        JsonArray out = new JsonArray();
        for (JsonObject x : page(found, r.i("page"))) {
            out.add(pick(x, "store_id", "store_name", "logo", "is_close", "owner_name", "code_number"));
        }
        return out;
    }

    static Object searchTechnician(Req r) {
        String keywords = r.s("keywords");
        remember(r, keywords);
        List<JsonObject> found = r.st.where("technicians", x -> (r.i("store_id") <= 0 || i(x, "store_id") == r.i("store_id"))
                && (keywords.isEmpty() || s(x, "name").contains(keywords) || s(x, "user_nickname").contains(keywords)));
        JsonArray out = new JsonArray();
        for (JsonObject x : page(found, r.i("page"))) {
            out.add(pick(x, "id", "name", "avatar", "short_desc", "sn", "work_time", "user_nickname"));
        }
        return out;
    }

    static Object upgradeGoods(Req r) {
        JsonObject line = OrderApi.orderLine(r.st, r.uid(), r.i("from_order_data_id"));
        JsonArray out = new JsonArray();
        for (JsonObject g : page(upgrades(r.st, "goods", r.st.get("goods", i(line, "goods_id"))), r.i("page"))) {
            out.add(goodBean(g));
        }
        return out;
    }

    static Object upgradeServices(Req r) {
        JsonObject order = OrderApi.myServiceOrder(r, r.i("from_os_id"));
        JsonArray out = new JsonArray();
        for (JsonObject v : page(upgrades(r.st, "services", r.st.get("services", i(order, "service_id"))), r.i("page"))) {
            out.add(serviceBean(v));
        }
        return out;
    }

    /** The items an item can be upgraded to (its upgrade_to ids). */
    static List<JsonObject> upgrades(State st, String table, JsonObject item) {
        List<JsonObject> out = new ArrayList<>();
        if (item != null && item.has("upgrade_to")) {
            for (JsonElement id : item.getAsJsonArray("upgrade_to")) {
                JsonObject x = st.get(table, id.getAsInt());
                if (x != null && b(x, "on_sale")) {
                    out.add(x);
                }
            }
        }
        return out;
    }

    // ---- details

    static boolean mayBuy(JsonObject u, JsonObject item) {
        return u == null || i(u, "member_type") == 0 || i(u, "member_type") == i(item, "store_id");
    }

    static Object goodsShow(Req r) {
        State st = r.st;
        JsonObject u = r.userOrNull();
        JsonObject g = st.need("goods", r.i("id"), "商品不存在");
        JsonObject store = st.storeOf(i(g, "store_id"));
        JsonObject o = goodBean(g);
        o.remove("end_date");
        int stock = i(g, "stock");
        JsonArray skus = new JsonArray();
        if (!skus(g).isEmpty()) {
            stock = 0;
            for (JsonObject k : skus(g)) {
                JsonObject sku = pick(k, "id", "specs", "title", "stock", "productprice", "marketprice");
                sku.addProperty("goods_id", s(g, "goods_id"));
                skus.add(sku);
                stock += i(k, "stock");
            }
        }
        String upgradePrice = "";
        int fromOd = r.i("from_order_data_id");
        if (fromOd > 0) {
            JsonObject line = OrderApi.orderLine(st, r.uid(), fromOd);
            upgradePrice = String.valueOf(money(Math.max(0, unitPrice(st, u, g, null) - d(line, "price"))));
        }
        JsonArray imgs = new JsonArray();
        imgs.add(o("url", s(g, "goods_thumb"), "alt", s(g, "goods_name")));
        put(o, "goods_img", imgs);
        put(o, "goods_desc", g.has("goods_desc") ? g.get("goods_desc")
                : arr(java.util.Arrays.asList("商品名称：" + s(g, "goods_name"), "所属店铺：" + s(store, "store_name"))));
        put(o, "intruduction", g.has("intruduction") ? s(g, "intruduction") : "<p>" + s(g, "goods_name") + "</p>");
        put(o, "promote_end_date", promoting(g) ? (long) d(g, "promote_end") : 0);
        put(o, "level_price", levelPrices(st, u, g));
        put(o, "upgrade_price", upgradePrice);
        put(o, "open_specs", !skus(g).isEmpty());
        put(o, "specs", g.has("specs") ? g.get("specs") : new JsonArray());
        put(o, "spec_time", skus);
        put(o, "stock", stock);
        put(o, "score", score(st, "goods", i(g, "goods_id")));
        put(o, "buy_count", i(g, "buy_count"));
        put(o, "return_price", d(g, "return_price"));
        put(o, "store_id", i(g, "store_id"));
        put(o, "store_name", s(store, "store_name"));
        put(o, "canSeeStore", true);
        put(o, "collect", collected(st, u, "goods", i(g, "goods_id")));
        put(o, "isFlag", mayBuy(u, g));
        put(o, "share_link", st.base + "index.php?g=Portal&m=Goods&a=show&id=" + s(g, "goods_id"));
        put(o, "from_order_data_id", fromOd);
        return o;
    }

    static Object serviceInfo(Req r) {
        State st = r.st;
        JsonObject u = r.userOrNull();
        JsonObject v = st.need("services", r.i("service_id"), "服务不存在");
        JsonObject store = st.storeOf(i(v, "store_id"));
        JsonObject o = serviceBean(v);
        o.remove("end_date");
        o.remove("on_sale");
        String upgradePrice = "";
        int fromOs = r.i("from_os_id");
        if (fromOs > 0) {
            JsonObject old = OrderApi.myServiceOrder(r, fromOs);
            upgradePrice = String.valueOf(money(Math.max(0, unitPrice(st, u, v, null) - d(old, "order_amount"))));
        }
        JsonArray skus = new JsonArray();
        for (JsonObject k : skus(v)) {
            JsonObject sku = pick(k, "id", "specs", "title", "stock", "productprice", "marketprice");
            sku.addProperty("goods_id", s(v, "service_id"));
            skus.add(sku);
        }
        JsonArray imgs = new JsonArray();
        imgs.add(o("url", s(v, "goods_thumb"), "alt", s(v, "goods_name")));
        put(o, "service_img", imgs);
        put(o, "address", s(store, "address"));
        put(o, "tel", s(store, "tel"));
        put(o, "spec_item", skus);
        put(o, "specs", v.has("specs") ? v.get("specs") : new JsonArray());
        put(o, "open_specs", !skus(v).isEmpty());
        put(o, "is_on_sale", b(v, "on_sale") ? 1 : 0);
        put(o, "store_id", i(v, "store_id"));
        put(o, "store_name", s(store, "store_name"));
        put(o, "goods_desc", v.has("goods_desc") ? s(v, "goods_desc") : "<p>" + s(v, "goods_name") + "，" + s(v, "use_time") + "分钟</p>");
        put(o, "stock", i(v, "stock"));
        put(o, "score", score(st, "service", i(v, "service_id")));
        put(o, "buy_count", i(v, "buy_count"));
        put(o, "share_link", st.base + "index.php?g=Portal&m=Service&a=show&id=" + s(v, "service_id"));
        put(o, "promote_end_date", promoting(v) ? (long) d(v, "promote_end") : 0);
        put(o, "promote_price", d(v, "promote_price"));
        put(o, "shop_price", d(v, "shop_price"));
        put(o, "final_price", unitPrice(st, u, v, null));
        put(o, "collect", collected(st, u, "service", i(v, "service_id")));
        put(o, "canSeeStore", true);
        put(o, "level_price", levelPrices(st, u, v));
        put(o, "service_interval", s(v, "service_interval"));
        put(o, "use_time", s(v, "use_time"));
        put(o, "from_service_id", r.i("from_service_id"));
        put(o, "from_os_id", fromOs);
        put(o, "upgrade_price", upgradePrice);
        put(o, "back_money", s(v, "back_money"));
        put(o, "service_type", s(v, "service_type"));
        put(o, "service_time", s(v, "service_time"));
        put(o, "service_valid", s(v, "service_valid"));
        put(o, "isFlag", mayBuy(u, v));
        return o;
    }

    // ---- favourites

    static Object collect(Req r, String type, String table, int id) {
        int uid = r.uid();
        JsonObject target = r.st.get(table, id);
        if (target == null) {
            throw new Fail("收藏的内容不存在");
        }
        if (type.equals("service") && !b(target, "on_sale")) {
            throw new Fail("该服务已下架");
        }
        if (collected(r.st, r.user(), type, id)) {
            throw new Fail("已经收藏过了");
        }
        r.st.insert("favorites", o("user_id", uid, "type", type, "target_id", id, "add_time", now()));
        return "收藏成功";
    }

    static Object collectList(Req r) {
        State st = r.st;
        String type = r.s("type");
        List<JsonObject> mine = st.where("favorites", x -> i(x, "user_id") == r.uid() && s(x, "type").equals(type));
        JsonArray out = new JsonArray();
        for (JsonObject f : newestPage(mine, r.i("page"))) {
            int id = i(f, "target_id");
            JsonObject o;
            if (type.equals("store")) {
                o = pick(st.storeOf(id), "store_id", "store_name", "logo", "owner_name", "is_close", "code_number");
            } else {
                JsonObject item = st.get(type.equals("goods") ? "goods" : "services", id);
                o = type.equals("goods") ? goodBean(item) : serviceBean(item);
                o.addProperty("on_sale", b(item, "on_sale") ? "" : "已下架");
                o.addProperty("start_date", 0);
            }
            o.addProperty("favorites_id", i(f, "favorites_id"));
            out.add(o);
        }
        return out;
    }

    // ---- stores

    private static JsonObject menu(String name, String img, String content) {
        return o("name", name, "img", img, "color", "#FFFFFF", "fontcolor", "#333333", "content", content);
    }

    static Object storeMenu(Req r) {
        State st = r.st;
        JsonObject u = r.userOrNull();
        JsonObject store = st.need("stores", r.i("store_id"), "店铺不存在");
        int id = i(store, "store_id");
        String img = st.base + "img/menu_";
        return o("store_info", storeInfo(st, store, u), "collect", collected(st, u, "store", id),
                "index", menu("店铺首页", img + "index.png", s(store, "store_name")),
                "goods", menu("商品", img + "goods.png", st.where("goods", x -> i(x, "store_id") == id).size() + "件商品"),
                "service", menu("服务", img + "service.png", st.where("services", x -> i(x, "store_id") == id).size() + "项服务"),
                "technician", menu("技师", img + "technician.png", st.where("technicians", x -> i(x, "store_id") == id).size() + "位技师"),
                "shoppe", menu("专柜", img + "shoppe.png", st.where("shoppes", x -> i(x, "store_id") == id).size() + "个专柜"),
                "promote_goods", menu("促销", img + "promote.png",
                        st.where("goods", x -> i(x, "store_id") == id && promoting(x)).size() + "件促销商品"));
    }

    static Object shoppeList(Req r) {
        JsonObject u = r.userOrNull();
        int storeId = r.has("store_id") ? r.i("store_id") : r.has("all") || u == null ? 0 : i(u, "member_type");
        JsonArray res = new JsonArray();
        for (JsonObject x : page(r.st.where("shoppes", x -> storeId <= 0 || i(x, "store_id") == storeId), r.i("page"))) {
            JsonObject o = pick(x, "store_id", "shoppe_id", "goods_thumb", "type_name");
            o.add("store_info", storeInfo(r.st, r.st.storeOf(i(x, "store_id")), u));
            res.add(o);
        }
        return o("res", res);
    }

    static Object shoppeGoods(Req r) {
        int storeId = r.i("store_id"), shoppeId = r.i("shoppe_id");
        List<JsonObject> found = r.st.where("goods", x -> b(x, "on_sale") && i(x, "store_id") == storeId
                && (shoppeId == 0 ? s(x, "is_hot").equals("1") : i(x, "shoppe_id") == shoppeId));
        JsonArray res = new JsonArray();
        for (JsonObject g : page(found, r.i("page"))) {
            res.add(o("goods_id", i(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_thumb", s(g, "goods_thumb"),
                    "shop_price", price(g), "shoppe_id", i(g, "shoppe_id")));
        }
        return o("res", res);
    }

    static Object technician(Req r) {
        State st = r.st;
        JsonObject t = st.need("technicians", r.i("id"), "技师不存在");
        List<JsonObject> services = new ArrayList<>();
        for (JsonElement id : t.getAsJsonArray("services")) {
            JsonObject v = st.get("services", id.getAsInt());
            if (v != null && b(v, "on_sale")) {
                services.add(v);
            }
        }
        JsonArray serviceList = new JsonArray();
        for (JsonObject v : page(services, r.i("page"))) {
            serviceList.add(teacherItem(v));
        }
        JsonArray goodsList = new JsonArray();
        for (JsonObject g : page(st.where("goods", x -> b(x, "on_sale") && i(x, "store_id") == i(t, "store_id")), r.i("page"))) {
            goodsList.add(teacherItem(g));
        }
        return o("info", pick(t, "id", "store_id", "user_nickname", "job", "avatar", "work_no", "skill_age", "short_desc"),
                "service", serviceList, "goods", goodsList);
    }

    private static JsonObject teacherItem(JsonObject x) {
        return o("goods_id", i(x, "goods_id"), "service_id", i(x, "service_id"), "goods_thumb", s(x, "goods_thumb"),
                "goods_name", s(x, "goods_name"), "buy_count", s(x, "buy_count"), "min_price", minPrice(x),
                "is_hot", s(x, "is_hot"), "service_price", price(x), "has_auto_coupon", b(x, "has_auto_coupon"));
    }
}
