/*
 * Robolectric tests of the catalogue screens against the TestShop fake server: list paging, what
 * empty results show, a refresh that fails, and how a guest's home screen differs from a store
 * member's. They lean on CatalogJobsTest helpers: await waits for a text to appear, shown collects
 * the texts on screen, pullUp asks a list for its next page. The PullToRefreshListView mode serves
 * as the paging signal: BOTH while more pages may come, PULL_FROM_START once a short page arrives.
 */
package com.ixtarex.zmyd;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.LocationActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.MyCollectionActivity;
import com.ixtarex.zmyd.ui.activity.SearchResultActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.ui.activity.StoresListViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import static com.ixtarex.zmyd.CatalogJobsTest.await;
import static com.ixtarex.zmyd.CatalogJobsTest.awaitToast;
import static com.ixtarex.zmyd.CatalogJobsTest.login;
import static com.ixtarex.zmyd.CatalogJobsTest.next;
import static com.ixtarex.zmyd.CatalogJobsTest.pullUp;
import static com.ixtarex.zmyd.CatalogJobsTest.shown;
import static com.ixtarex.zmyd.CatalogJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the catalogue jobs rest on: lists come in pages of 10, what an empty result shows, and what a guest
 * sees against a store's member.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {

    @Before
    public void startShop() {
        TestShop.server();
        // Clears every stored preference, with commit writing synchronously, so each test starts
        // with none.
        MyApplication.getAppPreferences().edit().clear().commit();
    }

    @Test
    public void listsLoadPagesOfTenAndStopAtAShortPage() throws Exception {
        GoodsListViewActivity list = Robolectric.buildActivity(GoodsListViewActivity.class,
                new Intent().putExtra("type_id", 0).putExtra("store_id", 0)).setup().get();
        final PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.list);
        // The first page holds the BB cream but not the nail polish, which only comes with the
        // second page.
        await(list, "气垫BB霜");
        assertFalse(shown(rows).contains("炫彩指甲油"));
        assertEquals(PullToRefreshBase.Mode.BOTH, rows.getMode());
        // Pulling up asks for page 2, which adds rows below the ones already loaded.
        pullUp(rows);
        await(list, "营养护甲油");
        List<String> all = shown(rows);
        assertTrue(all.contains("玫瑰保湿面霜"));
        assertTrue(all.contains("炫彩指甲油"));
        // A page shorter than ten ends the paging, so pulling up is switched off.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, rows.getMode());
    }

    @Test
    public void emptyResultsShowAnEmptyListWithoutPaging() throws Exception {
        // The kind is also the assertion message, so a failure names which search type returned
        // rows.
        for (String kind : new String[]{"商品", "服务", "技师", "店铺"}) {
            SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, new Intent()
                    .putExtra("keyword", "不存在").putExtra("searchType", kind).putExtra("store_id", 0)).setup().get();
            // An empty result is itself a short page, so the mode change shows that loading has
            // finished.
            awaitLastPage((PullToRefreshListView) result.findViewById(R.id.list));
            assertEquals(kind, 0, count(result.findViewById(R.id.list)));
        }
        StoresListViewActivity stores = Robolectric.setupActivity(StoresListViewActivity.class);
        await(stores, "美丽说美容院");
        type(stores, R.id.keyword, "不存在");
        stores.findViewById(R.id.search).performClick();
        awaitLastPage((PullToRefreshListView) stores.findViewById(R.id.list));
        assertEquals(0, count(stores.findViewById(R.id.list)));
        // An empty store search shows an empty list without any toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        login("13800005101");
        MyCollectionActivity mine = Robolectric.setupActivity(MyCollectionActivity.class);
        awaitLastPage((PullToRefreshListView) mine.findViewById(R.id.list));
        assertEquals(0, count(mine.findViewById(R.id.list)));

        LocationActivity city = Robolectric.setupActivity(LocationActivity.class);
        await(city, "广州市");
        type(city, R.id.keyword, "火星");
        city.findViewById(R.id.search).performClick();
        // The city search differs: no match is reported by a toast.
        awaitToast("没有找到该城市");
    }

    @Test
    public void aRefreshThatFailsStillEndsThePull() throws Exception {
        StoreTeacherDeatilsActivity teacher = Robolectric.buildActivity(StoreTeacherDeatilsActivity.class,
                new Intent().putExtra("id", 3)).setup().get();
        await(teacher, "敏敏 美甲师");
        PullToRefreshListView rows = (PullToRefreshListView) teacher.findViewById(R.id.list);
        // Renumbering technician 3 to 93 makes the next request for id 3 fail; the finally block
        // puts it back so other tests find it.
        TestShop.server().setField("technicians", 3, "id", 93);
        try {
            // As a pull-down does: the list shows it is refreshing, then asks the screen for page 1.
            rows.setRefreshing(false);
            // The list's own pull-down listener, read by reflection and called directly, as a real
            // pull would.
            ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<android.widget.ListView>>getField(rows, "mOnRefreshListener2")
                    .onPullDownToRefresh(rows);
            awaitToast("技师不存在");
        } finally {
            TestShop.server().setField("technicians", 93, "id", 3);
        }
        // Even though the request failed, the list left its refreshing state.
        assertFalse(rows.isRefreshing());
    }

    @Test
    public void guestsSeeTheWholeCatalogueAndAStoresMemberOnlyTheirStore() throws Exception {
        MainActivity guest = Robolectric.setupActivity(MainActivity.class);
        await(guest, "玫瑰保湿面霜");
        // The root view covers the whole window, so texts outside the home layout are collected
        // too.
        List<String> home = shown(guest.findViewById(R.id.home_layout).getRootView());
        assertTrue(home.contains("深层补水护理"));
        assertTrue(home.contains("张敏"));
        guest.findViewById(R.id.store).performClick();
        next(guest, StoresListViewActivity.class);
        GoodsDateilsActivity open = Robolectric.buildActivity(GoodsDateilsActivity.class, new Intent().putExtra("id", 1)).setup().get();
        await(open, "所属店铺：美丽说美容院");
        // A guest tapping collect is sent to the login screen.
        open.findViewById(R.id.btn_shoucang).performClick();
        next(open, LoginActivity.class);

        TestShop.server().addUser("13800005102", "123456");
        // Makes the new user a store member of type 3 before logging in.
        TestShop.server().setUserField("13800005102", "member_type", 3);
        login("13800005102");
        MainActivity member = Robolectric.setupActivity(MainActivity.class);
        await(member, "水润口红");
        home = shown(member.findViewById(R.id.home_layout).getRootView());
        assertTrue(home.contains("哑光口红"));
        // A member's home lists only their store's products, and its service and technician
        // sections are hidden.
        assertFalse(home.contains("玫瑰保湿面霜"));
        assertEquals(View.GONE, member.findViewById(R.id.services_layouts).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.jishi_all_layout).getVisibility());
        assertEquals(View.VISIBLE, member.findViewById(R.id.moonmenu3).getVisibility());
        member.findViewById(R.id.store).performClick();
        // For a member the store button opens no screen.
        assertNull(shadowOf(member).getNextStartedActivity());

        ActivityController<GoodsDateilsActivity> other = Robolectric.buildActivity(GoodsDateilsActivity.class,
                new Intent().putExtra("id", 1)).setup();
        await(other.get(), "所属店铺：美丽说美容院");
        // Takes the screen through stop and back to resume; the test then waits for the
        // no-permission toast and expects the screen to finish.
        other.pause().stop().restart().start().resume();
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("你没有权限购买此商品");
            }
        });
        assertTrue(other.get().isFinishing());
    }

    /**
     * Waits until the list has left BOTH mode, meaning its last page has loaded.
     */
    private static void awaitLastPage(final PullToRefreshListView list) throws Exception {
        TestShop.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getMode() == PullToRefreshBase.Mode.PULL_FROM_START;
            }
        });
    }

    /**
     * Rows in the adapter less header and footer views; for example a count of 2 with one header
     * and one footer gives 0 data rows.
     */
    private static int count(View list) {
        return ((AbsListView) ((PullToRefreshListView) list).getRefreshableView()).getCount()
                - ((android.widget.ListView) ((PullToRefreshListView) list).getRefreshableView()).getHeaderViewsCount()
                - ((android.widget.ListView) ((PullToRefreshListView) list).getRefreshableView()).getFooterViewsCount();
    }
}
