/*
 * Drives the catalogue screens under Robolectric against TestShop's server: each test starts an
 * activity from a real intent, waits until the server's answers appear on screen, taps views as a
 * user would, and then checks the next started activity's extras, the toasts and the server's
 * tables. The helpers at the end form the shared toolkit. shown flattens a view tree into its
 * visible texts, including every adapter row of a list; tap and row find a view by its exact text
 * and click it; await, awaitToast and awaitTicking poll until a condition holds; next and start
 * follow activity launches. State shared across tests sits in statics: the server, the app
 * preferences, ShadowToast, ShareAction.lastShare and CityGeocoder.city.
 */
package com.ixtarex.zmyd;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.ClassGoodsList;
import com.ixtarex.zmyd.ui.activity.ClassServicesList;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.LocationActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.MyCollectionActivity;
import com.ixtarex.zmyd.ui.activity.SearchActivity;
import com.ixtarex.zmyd.ui.activity.SearchResultActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServicesAndGoodsListActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.activity.ShopsActivity;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.ui.activity.StoreDetailsShowActivity;
import com.ixtarex.zmyd.ui.activity.StoreGoodActivity;
import com.ixtarex.zmyd.ui.activity.StoreGoodHotAndNewActivity;
import com.ixtarex.zmyd.ui.activity.StoreLocationActivity;
import com.ixtarex.zmyd.ui.activity.StorePromoteGoodAndSerivceActivity;
import com.ixtarex.zmyd.ui.activity.StoreSearchResultActivity;
import com.ixtarex.zmyd.ui.activity.StoreServiceActivity;
import com.ixtarex.zmyd.ui.activity.StoreServiceHotAndNewActivity;
import com.ixtarex.zmyd.ui.activity.StoreShopActivity;
import com.ixtarex.zmyd.ui.activity.StoreShopDetailsActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeachersActivity;
import com.ixtarex.zmyd.ui.activity.StoresListViewActivity;
import com.ixtarex.zmyd.ui.activity.TimeGoodsActivity;
import com.ixtarex.zmyd.ui.fragment.TimeServicesFragment;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue jobs, each run through the app's own screens against the stand-in shop server and its seed catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    /**
     * Runs before every test, so each one gets the shared server and preferences cleared of any
     * login left by an earlier test.
     */
    @Before
    public void startShop() {
        TestShop.server();
        // MyApplication keeps its preferences in a static field, so a fresh install starts from cleared ones
        MyApplication.getAppPreferences().edit().clear().commit();
    }

    /**
     * Logs a member in, then checks the home page's sections against the seed data and that every
     * entry point launches the right screen with the right extras.
     */
    @Test
    public void browseTheHomePage() throws Exception {
        login("13800005001");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(main, "玫瑰保湿面霜");
        // Starts from the root view because the home sections span the whole window, not just
        // home_layout.
        List<String> home = shown(main.findViewById(R.id.home_layout).getRootView());
        // assertInOrder only requires each text to come after the previous one, so other texts may
        // sit between them.
        assertInOrder(home, "玫瑰保湿面霜", "¥ 128.0", "玻尿酸精华液", "¥ 158.0", "水润口红", "轻薄粉底液", "修护精华露",
                "深层补水护理", "美白焕肤疗程(5次)", "¥ 780.0", "肩颈舒缓按摩", "明星技师", "李娜", "娜娜老师", "张敏");
        assertInOrder(home, "口红专柜", "底妆专柜", "护肤专柜", "甲油专柜");
        // The banner's dot indicator has one child per banner page.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.home_dot_ll)).getChildCount());
        // The badge is compared with the size of the tips table, so the test follows the seed data
        // rather than a fixed count.
        int tips = TestShop.server().table("tips").size();
        assertEquals(String.valueOf(tips), text(main, R.id.message));
        assertEquals(View.VISIBLE, main.findViewById(R.id.message).getVisibility());

        main.findViewById(R.id.good_3).performClick();
        assertEquals(3, next(main, GoodsDateilsActivity.class).getIntExtra("id", 0));
        // Finds the counter's row by its name, then clicks the image inside that row rather than
        // the row itself.
        row(main.findViewById(R.id.main_home_counter_gridview), "护肤专柜").findViewById(R.id.main_home_time_image).performClick();
        Intent counter = next(main, StoreShopDetailsActivity.class);
        assertEquals(3, counter.getIntExtra("shoppe_id", 0));
        // The StoreInfo extra is a string that must carry the store's name.
        assertTrue(counter.getStringExtra("StoreInfo").contains("美丽说美容院"));
        main.findViewById(R.id.scaleImageView3).performClick();
        assertEquals(1, next(main, ServicesListViewActivity.class).getIntExtra("type_id", 0));
        // A null text picks the first row of the flash-sale grid, which opens goods 2.
        row(main.findViewById(R.id.main_home_time_gridview), null).findViewById(R.id.main_home_time_image).performClick();
        assertEquals(2, next(main, GoodsDateilsActivity.class).getIntExtra("id", 0));
        // After three taps of store_right the latest toast must be the end-of-list message.
        main.findViewById(R.id.store_right).performClick();
        main.findViewById(R.id.store_right).performClick();
        main.findViewById(R.id.store_right).performClick();
        assertEquals("已经到底了", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.store_list).performClick();
        assertEquals(3, next(main, StoreDetailsActivity.class).getIntExtra("store_id", 0));
        // The floating menu is opened through its "+" item first; only then is its flash-sale item
        // found and tapped.
        tap(main.findViewById(R.id.moonmenu1), "+");
        tap(main.findViewById(R.id.moonmenu1), "限时");
        next(main, TimeGoodsActivity.class);
        main.findViewById(R.id.btn_my_message).performClick();
        assertEquals("com.ixtarex.zmyd.ui.activity.MyMessageActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * CityGeocoder replaces the platform Geocoder here, so reverse geocoding of any fix yields
     * CityGeocoder.city.
     */
    @Test
    @Config(shadows = CatalogJobsTest.CityGeocoder.class)
    public void locateAndChooseTheCity() throws Exception {
        final String mobile = "13800005002";
        login(mobile);
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted first; the GPS fix set below is then returned as the
        // last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(113.93);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Static, so it must be set before MainActivity starts its lookup.
        CityGeocoder.city = "深圳市";

        // The controller is kept so that the screen can be paused and resumed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // awaitTicking rather than waitUntil, because the location arrives through delayed posts
        // on the main looper, which only run when its clock is advanced.
        awaitTicking(new Callable<Boolean>() {
            public Boolean call() {
                return SessionCache.hasLocation();
            }
        });
        assertEquals("深圳市", SessionCache.getLocation().get(0).name);
        assertEquals("深圳市", text(main, R.id.location));

        main.findViewById(R.id.location).performClick();
        final LocationActivity city = start(main, LocationActivity.class);
        await(city, "S");
        // The city list interleaves letter headers with the cities under them, in alphabetical
        // order.
        assertInOrder(shown(city.findViewById(R.id.list)), "B", "北京市", "G", "广州市", "S", "深圳市", "上海市");
        awaitTicking(new Callable<Boolean>() {
            public Boolean call() {
                return text(city, R.id.addfence).equals("当前城市：深圳市");
            }
        });
        // An empty keyword only produces a prompt toast; no search runs.
        city.findViewById(R.id.search).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        type(city, R.id.keyword, "广州");
        city.findViewById(R.id.search).performClick();
        await(city, "广州市");
        // Tapping a city finishes the screen at once and stores its region_id (2) in SessionCache.
        tap(city.findViewById(R.id.list), "广州市");
        assertTrue(city.isFinishing());
        assertEquals(2, SessionCache.getLocation().get(0).region_id);
        // The server learns the new city asynchronously, so the user's record is polled until its
        // city field turns 2.
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestShop.server().user(mobile).get("city").getAsInt() == 2;
            }
        });
        // Pausing and resuming makes MainActivity show the city now held in SessionCache.
        controller.pause().resume();
        assertEquals("广州市", text(main, R.id.location));
    }

    /**
     * Runs a goods search with a type chosen in the spinner popup, re-sorts the results, replays
     * and then clears the stored history, and finally checks the other three search types on
     * result screens built directly.
     */
    @Test
    public void searchGoodsServicesTechniciansAndStoresWithHistory() throws Exception {
        final String mobile = "13800005003";
        login(mobile);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        final SearchActivity search = controller.get();
        search.findViewById(R.id.search).performClick();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        // choose reopens the spinner's popup until its list has arrived.
        choose(search.findViewById(R.id.spinner), "商品");
        assertEquals("商品", text(search, R.id.spinner_text));
        type(search, R.id.keyword, "口红");
        search.findViewById(R.id.search).performClick();
        SearchResultActivity result = start(search, SearchResultActivity.class);
        await(result, "哑光口红");
        List<String> found = shown(result.findViewById(R.id.list));
        assertInOrder(found, "水润口红", "哑光口红");
        assertFalse(found.contains("玫瑰保湿面霜"));
        // Descending price order reverses the two results.
        choose(result.findViewById(R.id.orderby_layout), "价格降序");
        await(result, "哑光口红");
        assertInOrder(shown(result.findViewById(R.id.list)), "哑光口红", "水润口红");

        // Resuming the search screen reloads the history, which now holds the keyword just
        // searched.
        controller.pause().resume();
        await(search, "口红");
        // A history row relaunches the result screen with both its keyword and its search type.
        tap(search.findViewById(R.id.list), "口红");
        Intent again = next(search, SearchResultActivity.class);
        assertEquals("口红", again.getStringExtra("keyword"));
        assertEquals("商品", again.getStringExtra("searchType"));
        // Clearing waits for the success toast, then checks that the history view is hidden and
        // that no search_history row belongs to this user.
        search.findViewById(R.id.clear).performClick();
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "清空历史记录成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, search.findViewById(R.id.content).getVisibility());
        assertTrue(TestShop.server().table("search_history").stream()
                .noneMatch(h -> h.get("user_id").getAsInt() == TestShop.server().user(mobile).get("id").getAsInt()));

        // the other kinds: {type, keyword, found, not found}
        String[][] kinds = {{"服务", "美甲", "光疗美甲", "深层补水护理"}, {"技师", "娜", "娜娜老师 李娜", "芳芳老师 王芳"},
                {"店铺", "美", "俏佳人美甲", "花漾化妆品"}};
        // Each kind is {type, keyword, text that must appear, text that must not}; the type
        // doubles as the assertion message.
        for (String[] kind : kinds) {
            SearchResultActivity other = Robolectric.buildActivity(SearchResultActivity.class, new Intent()
                    .putExtra("keyword", kind[1]).putExtra("searchType", kind[0]).putExtra("store_id", 0)).setup().get();
            await(other, kind[2]);
            assertFalse(kind[0], shown(other.findViewById(R.id.list)).contains(kind[3]));
        }
    }

    /**
     * A guest's main page lists the types; a member (member_type 1) also gets the goods and
     * service class lists, and each class opens a list of only its own items.
     */
    @Test
    public void browseCategories() throws Exception {
        MainActivity guest = Robolectric.setupActivity(MainActivity.class);
        await(guest, "面部护理");
        assertInOrder(shown(guest.findViewById(R.id.all_type_layout)), "护肤", "彩妆", "个护", "面部护理", "身体护理", "美甲");
        // the blanked Color.parseColor("") in the highlight stops here: the grid stays empty and a type tap throws
        assertEquals(0, ((AbsListView) guest.findViewById(R.id.layout_list)).getCount());
        try {
            tap(guest.findViewById(R.id.service_types), "身体护理");
            throw new AssertionError("a type tap no longer throws");
        } catch (StringIndexOutOfBoundsException expected) {
        }

        // The user is created on the server and marked as a member before logging in, so the
        // member's home page is the one that loads.
        TestShop.server().addUser("13800005004", "123456");
        TestShop.server().setUserField("13800005004", "member_type", 1);
        login("13800005004");
        MainActivity member = Robolectric.setupActivity(MainActivity.class);
        await(member, "院装护肤");
        tap(member.findViewById(R.id.goods_class_list), "院装护肤");
        ClassGoodsList goods = start(member, ClassGoodsList.class);
        await(goods, "修护精华露");
        List<String> rows = shown(goods.findViewById(R.id.list));
        assertInOrder(rows, "玫瑰保湿面霜", "玻尿酸精华液", "美白焕颜面霜", "修护精华露");
        assertFalse(rows.contains("水润口红"));
        // Waits again for the service classes, which may arrive after the goods classes.
        await(member, "身体");
        tap(member.findViewById(R.id.services_class_list), "身体");
        ClassServicesList services = start(member, ClassServicesList.class);
        await(services, "肩颈舒缓按摩");
        assertInOrder(shown(services.findViewById(R.id.list)), "精油按摩年卡", "肩颈舒缓按摩");
        assertFalse(shown(services.findViewById(R.id.list)).contains("深层补水护理"));
    }

    /**
     * Filters the full goods list by type, sorts it by descending price, then narrows it by
     * keyword, checking each step's rows.
     */
    @Test
    public void goodsListWithFilterSortAndKeyword() throws Exception {
        GoodsListViewActivity list = Robolectric.buildActivity(GoodsListViewActivity.class,
                new Intent().putExtra("type_id", 0).putExtra("store_id", 0)).setup().get();
        // Both the goods and the type filter label must have loaded before the type popup can
        // offer its items.
        await(list, "玫瑰保湿面霜");
        await(list, "全部分类");
        choose(list.findViewById(R.id.type_layout), "彩妆");
        await(list, "轻薄粉底液");
        List<String> makeup = shown(list.findViewById(R.id.list));
        assertFalse(makeup.contains("玫瑰保湿面霜"));
        choose(list.findViewById(R.id.orderby_layout), "价格降序");
        await(list, "水润口红");
        assertInOrder(shown(list.findViewById(R.id.list)), "轻薄粉底液", "哑光口红", "水润口红");
        // The keyword search keeps the chosen type and order: only the two lipsticks remain, still
        // most expensive first.
        type(list, R.id.good_keyword, "口红");
        list.findViewById(R.id.good_search).performClick();
        await(list, "水润口红");
        List<String> lips = shown(list.findViewById(R.id.list));
        assertInOrder(lips, "哑光口红", "水润口红");
        assertFalse(lips.contains("轻薄粉底液"));
        tap(list.findViewById(R.id.list), "哑光口红");
        assertEquals(9, next(list, GoodsDateilsActivity.class).getIntExtra("id", 0));
    }

    /**
     * Filters the services list by type and keyword, then checks the combined goods-and-services
     * tabs with a type for each.
     */
    @Test
    public void servicesListAndGoodsAndServicesTabs() throws Exception {
        ServicesListViewActivity list = Robolectric.buildActivity(ServicesListViewActivity.class,
                new Intent().putExtra("type_id", 0).putExtra("store_id", 0)).setup().get();
        await(list, "光疗美甲");
        choose(list.findViewById(R.id.service_layout), "年卡服务");
        await(list, "精油按摩年卡");
        assertFalse(shown(list.findViewById(R.id.list)).contains("光疗美甲"));
        // The type popup's first item is chosen again before the keyword search.
        choose(list.findViewById(R.id.service_layout), "服务类型");
        type(list, R.id.good_keyword, "美甲");
        list.findViewById(R.id.good_search).performClick();
        // Both conditions are awaited so that the test goes on only once the list has been
        // replaced, not while old rows still show.
        TestShop.waitUntil(() -> shown(list.findViewById(R.id.list)).contains("法式美甲")
                && !shown(list.findViewById(R.id.list)).contains("精油按摩年卡"));
        List<String> nails = shown(list.findViewById(R.id.list));
        assertTrue(nails.contains("光疗美甲"));
        assertFalse(nails.contains("精油按摩年卡"));
        tap(list.findViewById(R.id.list), "法式美甲");
        assertEquals(4, next(list, ServiceDetailsActivity.class).getIntExtra("id", 0));
        // No one logged in during this test, so the add button leads to the login screen.
        list.findViewById(R.id.btn_add).performClick();
        next(list, LoginActivity.class);

        // type_id picks the goods type and type_id_s the service type; vp_contain holds both tab
        // pages, so shown sees both lists.
        ServicesAndGoodsListActivity tabs = Robolectric.buildActivity(ServicesAndGoodsListActivity.class, new Intent()
                .putExtra("type_id", 2).putExtra("type_id_s", 3).putExtra("store_id", 0)).setup().get();
        await(tabs, "轻薄粉底液");
        await(tabs, "法式美甲");
        List<String> both = shown(tabs.findViewById(R.id.vp_contain));
        assertFalse(both.contains("玫瑰保湿面霜"));
        assertFalse(both.contains("深层补水护理"));
        type(tabs, R.id.good_keyword, "口红");
        tabs.findViewById(R.id.good_search).performClick();
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(tabs.findViewById(R.id.vp_contain)).contains("轻薄粉底液")
                        && shown(tabs.findViewById(R.id.vp_contain)).contains("哑光口红");
            }
        });
    }

    /**
     * Checks the goods page's texts against the goods table, then shares it to WeChat and checks
     * what the share carries, and that the store button opens the owning store.
     */
    @Test
    public void goodsDetailsAndSharing() throws Exception {
        GoodsDateilsActivity details = Robolectric.buildActivity(GoodsDateilsActivity.class,
                new Intent().putExtra("id", 2)).setup().get();
        await(details, "所属店铺：美丽说美容院");
        List<String> page = shown(details.getWindow().getDecorView());
        // Stock and sales are read from the server's row, so the expected texts follow the seed
        // data.
        JsonObject goods = record("goods", "goods_id", 2);
        // Name and stock share one TextView, separated by a newline.
        assertTrue(page.toString(), page.contains("玻尿酸精华液\n库存(" + goods.get("stock").getAsInt() + ")"));
        assertTrue(page.contains("限时特惠"));
        assertTrue(page.contains("销量：" + goods.get("buy_count").getAsInt() + "件"));
        details.findViewById(R.id.share_imageview).performClick();
        // The share dialog is the latest dialog; tapping a platform's label fills
        // ShareAction.lastShare.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "微信好友");
        ShareAction share = ShareAction.lastShare;
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals("来自于美丽说美容院商品分享", share.title);
        assertEquals("玻尿酸精华液", share.text);
        // Both the target link and the image URL are built on the server's base URL.
        assertEquals(TestShop.server().baseUrl() + "index.php?g=Portal&m=Goods&a=show&id=2", share.targetUrl);
        assertEquals(TestShop.server().baseUrl() + "img/goods_2.png", share.media.url);
        details.findViewById(R.id.btn_store).performClick();
        assertEquals(1, next(details, StoreDetailsActivity.class).getIntExtra("store_id", 0));
    }

    /**
     * Same as the goods share, but over SMS, whose text is the service name, a space, then the
     * link.
     */
    @Test
    public void serviceDetailsAndSharing() throws Exception {
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent().putExtra("id", 3)).setup().get();
        await(details, "所属店铺：美丽说美容院");
        List<String> page = shown(details.getWindow().getDecorView());
        JsonObject service = record("services", "service_id", 3);
        assertTrue(page.toString(), page.contains("精油按摩年卡\n库存(" + service.get("stock").getAsInt() + ")"));
        assertTrue(page.contains("销量：" + service.get("buy_count").getAsInt() + "件"));
        assertTrue(page.contains("返利：180元"));
        assertTrue(page.contains("服务时长：90分钟/次"));
        details.findViewById(R.id.share_imageview).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "短信");
        ShareAction share = ShareAction.lastShare;
        String link = TestShop.server().baseUrl() + "index.php?g=Portal&m=Service&a=show&id=3";
        assertEquals(SHARE_MEDIA.SMS, share.platform);
        assertEquals("来自于美丽说美容院服务分享", share.title);
        assertEquals("精油按摩年卡 " + link, share.text);
        assertEquals(link, share.targetUrl);
        assertEquals(TestShop.server().baseUrl() + "img/services_3.png", share.media.url);
    }

    /**
     * Collects a goods item, a service and a store, then removes the first two from My Collection
     * by different routes and checks that only the store stays on the server.
     */
    @Test
    public void collectGoodsServicesAndStoresInMyCollection() throws Exception {
        String mobile = "13800005005";
        login(mobile);
        GoodsDateilsActivity goods = Robolectric.buildActivity(GoodsDateilsActivity.class, new Intent().putExtra("id", 1)).setup().get();
        await(goods, "所属店铺：美丽说美容院");
        // tapForToast clears earlier toasts first, so only this click's success toast counts.
        tapForToast(goods.findViewById(R.id.btn_shoucang), "收藏成功");
        ServiceDetailsActivity service = Robolectric.buildActivity(ServiceDetailsActivity.class, new Intent().putExtra("id", 4)).setup().get();
        await(service, "所属店铺：俏佳人美甲");
        tapForToast(service.findViewById(R.id.btn_shoucang), "收藏成功");
        StoreDetailsActivity store = Robolectric.buildActivity(StoreDetailsActivity.class, new Intent().putExtra("store_id", 2)).setup().get();
        await(store, "俏佳人美甲");
        tapForToast(store.findViewById(R.id.collection_layout), "收藏成功");

        final MyCollectionActivity mine = Robolectric.setupActivity(MyCollectionActivity.class);
        await(mine, "玫瑰保湿面霜");
        tap(mine.findViewById(R.id.list), "玫瑰保湿面霜");
        Intent open = shadowOf(mine).getNextStartedActivity();
        // The goods page is built from the intent My Collection started, so its result goes back
        // to that same request.
        ActivityController<GoodsDateilsActivity> again = Robolectric.buildActivity(GoodsDateilsActivity.class, open).setup();
        await(again.get(), "所属店铺：美丽说美容院");
        tapForToast(again.get().findViewById(R.id.btn_shoucang), "取消收藏");
        // Pressing back sets the result, which receiveResult then hands to My Collection; the
        // removed goods must be gone from the list at once.
        again.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(mine).receiveResult(open, shadowOf(again.get()).getResultCode(), shadowOf(again.get()).getResultIntent());
        assertFalse(shown(mine.findViewById(R.id.list)).contains("玫瑰保湿面霜"));

        // Switching to the services tab, deleting through the row's delete button and confirming
        // in the dialog.
        mine.findViewById(R.id.service).performClick();
        await(mine, "法式美甲");
        tap(mine.findViewById(R.id.list), "删除");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        awaitToast("成功取消收藏");
        assertFalse(shown(mine.findViewById(R.id.list)).contains("法式美甲"));
        mine.findViewById(R.id.store).performClick();
        await(mine, "俏佳人美甲");
        tap(mine.findViewById(R.id.list), "俏佳人美甲");
        assertEquals(2, next(mine, StoreDetailsActivity.class).getIntExtra("store_id", 0));

        // Each favorite left for this user is written as its type followed by its target id, so
        // only the collected store 2 may remain.
        int uid = TestShop.server().user(mobile).get("id").getAsInt();
        List<String> left = new ArrayList<>();
        for (JsonObject f : TestShop.server().table("favorites"))
            if (f.get("user_id").getAsInt() == uid)
                left.add(f.get("type").getAsString() + f.get("target_id").getAsInt());
        assertEquals(Collections.singletonList("store2"), left);
    }

    /**
     * Filters stores by type, picks a region on a result screen, then searches by keyword; a store
     * row opens store 2.
     */
    @Test
    public void storesListWithRegionTypeAndKeyword() throws Exception {
        StoresListViewActivity list = Robolectric.setupActivity(StoresListViewActivity.class);
        await(list, "美丽说美容院");
        // The type label starts at the first store type.
        assertEquals("美容院", text(list, R.id.type));
        choose(list.findViewById(R.id.type_layout), "化妆品店");
        await(list, "花漾化妆品");
        assertFalse(shown(list.findViewById(R.id.list)).contains("美丽说美容院"));

        list.findViewById(R.id.region).performClick();
        // The region screen is started for a result; its intent is taken from that queue.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        StoreLocationActivity region = Robolectric.buildActivity(StoreLocationActivity.class, pick).setup().get();
        await(region, "深圳市");
        tap(region.findViewById(R.id.list), "深圳市");
        assertTrue(region.isFinishing());
        // Delivering the region screen's result updates the region label on the list.
        shadowOf(list).receiveResult(pick, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertEquals("深圳市", text(list, R.id.region));
        choose(list.findViewById(R.id.type_layout), "美甲店");
        await(list, "俏佳人美甲");

        // An empty keyword only produces a prompt toast.
        list.findViewById(R.id.search).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        type(list, R.id.keyword, "俏佳人");
        list.findViewById(R.id.search).performClick();
        await(list, "俏佳人美甲");
        tap(list.findViewById(R.id.list), "俏佳人美甲");
        assertEquals(2, next(list, StoreDetailsActivity.class).getIntExtra("store_id", 0));
    }

    /**
     * Lists the counters, opens one (started for a result) and checks its header, code and that it
     * lists only its own goods.
     */
    @Test
    public void countersAndTheirGoods() throws Exception {
        ShopsActivity shops = Robolectric.setupActivity(ShopsActivity.class);
        await(shops, "甲油专柜");
        assertInOrder(shown(shops.findViewById(R.id.list)), "口红专柜", "底妆专柜", "护肤专柜", "甲油专柜");
        tap(shops.findViewById(R.id.list), "口红专柜");
        StoreShopDetailsActivity counter = Robolectric.buildActivity(StoreShopDetailsActivity.class,
                shadowOf(shops).getNextStartedActivityForResult().intent).setup().get();
        await(counter, "哑光口红");
        assertEquals("口红专柜", ((TextView) counter.findViewById(R.id.headTitle)).getText().toString());
        assertEquals("店铺编号：HY003", text(counter, R.id.store_code_number));
        List<String> rows = shown(counter.findViewById(R.id.list));
        assertInOrder(rows, "水润口红", "¥ 89.0", "哑光口红");
        assertFalse(rows.contains("轻薄粉底液"));
        tap(counter.findViewById(R.id.list), "哑光口红");
        assertEquals(9, next(counter, GoodsDateilsActivity.class).getIntExtra("id", 0));
    }

    /**
     * store_id 0 lists technicians from every store; a technician's page lists only their
     * services.
     */
    @Test
    public void techniciansAndTheirServices() throws Exception {
        StoreTeachersActivity teachers = Robolectric.buildActivity(StoreTeachersActivity.class,
                new Intent().putExtra("store_id", 0).putExtra("title", "明星技师")).setup().get();
        await(teachers, "敏敏 张敏");
        assertInOrder(shown(teachers.findViewById(R.id.list)), "娜娜老师 李娜", "芳芳老师 王芳", "敏敏 张敏");
        tap(teachers.findViewById(R.id.list), "芳芳老师 王芳");
        StoreTeacherDeatilsActivity teacher = start(teachers, StoreTeacherDeatilsActivity.class);
        await(teacher, "芳芳老师 理疗师");
        assertEquals("技师编号：T002", text(teacher, R.id.store_teacher_sn));
        List<String> services = shown(teacher.findViewById(R.id.list));
        assertInOrder(services, "精油按摩年卡", "肩颈舒缓按摩");
        assertFalse(services.contains("深层补水护理"));
        tap(teacher.findViewById(R.id.list), "肩颈舒缓按摩");
        assertEquals(6, next(teacher, ServiceDetailsActivity.class).getIntExtra("id", 0));
    }

    /**
     * Checks the store home page's counts, then opens each sub-screen from its menu and finally
     * runs a search within the store.
     */
    @Test
    public void storeHomePageAndItsScreens() throws Exception {
        StoreDetailsActivity store = Robolectric.buildActivity(StoreDetailsActivity.class,
                new Intent().putExtra("store_id", 1)).setup().get();
        await(store, "4件商品");
        assertEquals("美丽说美容院", text(store, R.id.store_name));
        assertInOrder(shown(store.getWindow().getDecorView()), "店铺首页", "4件商品", "4项服务", "1件促销商品", "2位技师", "1个专柜");
        // Each row is {view to tap, screen it must start, text that must appear, text that must
        // not appear or null}.
        Object[][] pages = {
                {R.id.menu_index, StoreDetailsShowActivity.class, "掌柜：陈丽", null},
                {R.id.menu_goods, StoreGoodActivity.class, "修护精华露", "水润口红"},
                {R.id.menu_service, StoreServiceActivity.class, "肩颈舒缓按摩", "法式美甲"},
                {R.id.menu_promote, StorePromoteGoodAndSerivceActivity.class, "玻尿酸精华液", "修护精华露"},
                {R.id.menu_technician, StoreTeachersActivity.class, "芳芳老师 王芳", "敏敏 张敏"},
                {R.id.menu_shoppe, StoreShopActivity.class, "护肤专柜", "口红专柜"},
                {R.id.hot_goods, StoreGoodHotAndNewActivity.class, "美白焕颜面霜", "玻尿酸精华液"},
                {R.id.new_goods, StoreGoodHotAndNewActivity.class, "修护精华露", "玫瑰保湿面霜"},
                // the services hot/new page never sends its store_type: it lists all the store's services
                {R.id.hot_service, StoreServiceHotAndNewActivity.class, "肩颈舒缓按摩", "光疗美甲"}};
        for (Object[] page : pages) {
            store.findViewById((Integer) page[0]).performClick();
            // The cast is unchecked because the class comes out of an Object array.
            @SuppressWarnings("unchecked")
            Activity sub = start(store, (Class<? extends Activity>) page[1]);
            await(sub, (String) page[2]);
            if (page[3] != null)
                assertFalse(page[1] + " shows " + page[3], shown(sub.getWindow().getDecorView()).contains(page[3]));
        }
        type(store, R.id.keyword, "面霜");
        store.findViewById(R.id.search).performClick();
        StoreSearchResultActivity found = start(store, StoreSearchResultActivity.class);
        await(found, "美白焕颜面霜");
        assertInOrder(shown(found.findViewById(R.id.list)), "玫瑰保湿面霜", "美白焕颜面霜");
    }

    /**
     * The goods tab shows only flash-sale goods; after switching tabs the services tab shows only
     * flash-sale services.
     */
    @Test
    public void flashSaleGoodsAndServices() throws Exception {
        TimeGoodsActivity sale = Robolectric.setupActivity(TimeGoodsActivity.class);
        await(sale, "气垫BB霜");
        // The tab fragments are reached through static fields on TimeGoodsActivity.
        List<String> goods = shown(TimeGoodsActivity.goodsFragment.getView());
        assertInOrder(goods, "玻尿酸精华液", "气垫BB霜");
        assertFalse(goods.contains("水润口红"));
        sale.findViewById(R.id.services).performClick();
        // The services fragment is read only after its tab was clicked.
        TimeServicesFragment services = TimeGoodsActivity.servicesFragment;
        await(sale, "美白焕肤疗程(5次)");
        List<String> offers = shown(services.getView());
        assertTrue(offers.contains("限时特惠"));
        assertFalse(offers.contains("深层补水护理"));
        sale.findViewById(R.id.search).performClick();
        next(sale, SearchActivity.class);
    }

    // ---- helpers shared with CatalogRulesTest

    /** A stand-in for the device's geocoder: every fix lies in CityGeocoder.city. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Set by a test before the screen asks; it stays set for later tests that install this
         * shadow.
         */
        static String city;

        /**
         * Reports a geocoder as present so that the app goes on to reverse geocoding.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and always answers one address whose locality is
         * city.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    /** Logs a new member in (TestShop.login) and forgets the screens the login started. */
    static void login(String mobile) throws Exception {
        // Clearing the started activities means a later next() sees only screens started by the
        // test itself.
        TestShop.login(mobile);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The server's record of this id in a table. */
    static JsonObject record(String table, String key, int id) {
        // Scans the table linearly and returns the first row whose key matches; none fails the
        // test.
        for (JsonObject row : TestShop.server().table(table))
            if (row.get(key).getAsInt() == id)
                return row;
        throw new AssertionError(table + " has no " + id);
    }

    /**
     * Throws ClassCastException if the view isn't a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers but sends no key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the popup this view shows (again until its list has arrived) and taps the item. */
    static void choose(final View opener, final String item) throws Exception {
        // Each attempt clicks the opener and inspects the newest popup; if the item isn't shown
        // yet that popup is dismissed, so the next attempt opens a fresh one.
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                opener.performClick();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                if (shown(popup.getContentView()).contains(item))
                    return true;
                popup.dismiss();
                return false;
            }
        });
        // The popup left open by the successful attempt is the latest one, so the item is tapped
        // there.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    /** Asserts the next started activity is of this class and returns its intent. */
    static Intent next(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity takes the intent off the queue, so each launch can be checked
        // once; if nothing was started the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the next started activity (of this class) from its intent. */
    static <T extends Activity> T start(Activity from, Class<T> screen) {
        // setup runs the new activity through create, start and resume.
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** Waits until the screen shows this text (in its views or list rows). */
    static void await(final Activity a, final String text) throws Exception {
        // The whole window is searched, and since shown expands lists, text inside any adapter row
        // counts too.
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(a.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Taps the view and waits for the toast it leads to. */
    static void tapForToast(View view, String toast) throws Exception {
        // Clears earlier toasts so that one left over with the same text can't satisfy the wait.
        ShadowToast.reset();
        view.performClick();
        awaitToast(toast);
    }

    static void awaitToast(final String text) throws Exception {
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Like TestShop.waitUntil, but lets the looper's clock run so that delayed posts (pollers) happen. */
    static void awaitTicking(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds of wall-clock time; each round sleeps 20 ms for background
        // threads, then advances the main looper 100 ms, so a post delayed by 300 ms runs on the
        // third round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void assertInOrder(List<String> shown, String... texts) {
        // at is the index of the last match; each text is looked up only after it. For shown [a,
        // x, b] and texts a, b: a is found at 0, so at is 0; b is found at 1 in [x, b], so at
        // becomes 0 + 1 + 1 = 2. A repeated text needs as many occurrences.
        int at = -1;
        for (String t : texts) {
            int i = shown.subList(at + 1, shown.size()).indexOf(t);
            assertTrue("'" + t + "' not after position " + at + " in " + shown, i >= 0);
            at += i + 1;
        }
    }

    /** Lets a pull-to-refresh list load its next page, as a pull-up does. */
    static void pullUp(PullToRefreshAdapterViewBase<?> list) throws Exception {
        // The listener sits in a private field of the pull-to-refresh base class, so it is read by
        // reflection; only a listener set as OnRefreshListener2 is stored there.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        @SuppressWarnings({"unchecked", "rawtypes"})
        PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) f.get(list);
        listener.onPullUpToRefresh(list);
    }

    /**
     * Unwraps header-wrapped adapters so that row indexes count only data rows.
     */
    private static ListAdapter adapter(AbsListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * A pull-to-refresh wrapper is replaced by the list inside it.
     */
    private static AbsListView listOf(View view) {
        return view instanceof PullToRefreshAdapterViewBase
                ? (AbsListView) ((PullToRefreshAdapterViewBase<?>) view).getRefreshableView() : (AbsListView) view;
    }

    /** The texts a view tree shows, in order; list views show every row of their adapter. */
    static List<String> shown(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * EditText is left out so that a typed keyword never satisfies await; empty TextViews add
     * nothing.
     */
    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).length() > 0 && !(view instanceof EditText))
            out.add(((TextView) view).getText().toString());
        // Rows are built fresh from the adapter with getView(i, null, list), so rows out of view
        // count too, and the list's own children are not walked.
        if (view instanceof AbsListView) {
            ListAdapter a = adapter((AbsListView) view);
            for (int i = 0; a != null && i < a.getCount(); i++)
                collect(a.getView(i, null, (ViewGroup) view), out);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Taps the view showing this text (null: the first row of a list): its nearest clickable ancestor, or,
     * inside a list row without one, the list item itself.
     */
    static void tap(View root, String text) {
        if (!tapIn(root, text))
            throw new AssertionError("nothing shows '" + text + "' in " + shown(root));
    }

    /**
     * Lists are searched row by row; other views go by exact text on a TextView, then their
     * children, depth first.
     */
    private static boolean tapIn(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof AbsListView || view instanceof PullToRefreshAdapterViewBase) {
            AbsListView list = listOf(view);
            ListAdapter a = adapter(list);
            for (int i = 0; a != null && i < a.getCount(); i++) {
                // The row is new and not attached, so its root view is the row itself and any
                // search for a clickable ancestor stops there.
                View row = a.getView(i, null, list);
                // A clickable view inside the row that shows the text wins over clicking the whole
                // row.
                if (text != null && tapIn(row, text))
                    return true;
                // With null text the first non-null row matches.
                if (text == null ? row != null : find(row, text) != null) {
                    if (row.hasOnClickListeners())
                        row.performClick();
                    else
                        list.performItemClick(row, i + (list.getAdapter() instanceof HeaderViewListAdapter
                                ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0), a.getItemId(i));
                    return true;
                }
            }
            return false;
        }
        // A matching TextView with no clicking ancestor returns false, so the search goes on
        // through the siblings.
        if (view instanceof TextView && text != null && text.equals(((TextView) view).getText().toString())) {
            View clickable = clickableUpTo(view, view.getRootView());
            if (clickable == null)
                return false;
            clickable.performClick();
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapIn(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The row of a list that shows this text (null: the first row). */
    static View row(View list, String text) {
        // Returns the first match, or row 0 for null; the row is built fresh from the adapter and
        // not attached to the list.
        AbsListView view = listOf(list);
        for (int i = 0; i < adapter(view).getCount(); i++) {
            View row = adapter(view).getView(i, null, view);
            if (text == null || find(row, text) != null)
                return row;
        }
        throw new AssertionError("no row shows '" + text + "' in " + shown(list));
    }

    /**
     * Matches only the whole text, depth first, and returns the first hit; hidden subtrees are
     * skipped.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null)
                    return hit;
            }
        return null;
    }

    private static View clickableUpTo(View view, View top) {
        // The climb checks the top view itself for a listener before stopping there, and stops
        // early at any parent that isn't a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners())
                return v;
            if (v == top)
                return null;
        }
        return null;
    }
}
