/*
 * Fills the home page's moon menu with item names and opens the matching screen when an item is
 * tapped. The three name arrays serve both purposes. The filling methods add names from one array,
 * and the click listener chooses the same array again from "item" and indexes it by the tapped
 * position. Which screen opens then depends only on the name found there.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.SearchActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.activity.ShopsActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeachersActivity;
import com.ixtarex.zmyd.ui.activity.TimeGoodsActivity;
import com.ixtarex.zmyd.view.MoonMenu;

/**
 * Fills the three home moon menus and opens the screen of a tapped item. Which menu is shown
 * follows HomeBean.item: "goods_and_service", "service" or "goods".
 */
public class HomeMenuHelper {

    private static final String[] GOODS_AND_SERVICE_ITEMS = {"商品", "服务", "限时", "技师", "搜索"};
    private static final String[] SERVICE_ITEMS = {"全部服务", "限时服务", "技师", "搜索"};
    private static final String[] GOODS_ITEMS = {"全部商品", "限时商品", "专柜", "搜索"};

    /**
     * The goods-and-service menu: its items carry no icon, only their names.
     */
    public static void addEmptyIcons(MoonMenu menu, Context context, int count) {
        addItems(menu, GOODS_AND_SERVICE_ITEMS, count);
    }

    public static void addServicesIcons(MoonMenu menu, Context context, int count) {
        addItems(menu, SERVICE_ITEMS, count);
    }

    public static void addGoodsIcons(MoonMenu menu, Context context, int count) {
        addItems(menu, GOODS_ITEMS, count);
    }

    private static void addItems(MoonMenu menu, String[] items, int count) {
        // Stops at whichever is smaller. A count of 10 on SERVICE_ITEMS adds 4 names, and a count
        // of 2 adds only the first two.
        for (int i = 0; i < count && i < items.length; i++) {
            menu.addItem(items[i]);
        }
    }

    /**
     * Item lists open for the home page's store (storeId); "item" picks the names the menu was
     * filled with.
     */
    public static void setMenuItemClickListener(MoonMenu menu, final Context context, final int storeId, final String item) {
        menu.setOnItemClickListener(new MoonMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // "item" must match the array the menu was filled with. Otherwise position points
                // into the wrong list, and a fifth item of the goods-and-service menu would fall
                // outside the four goods names.
                String[] items = "goods".equals(item) ? GOODS_ITEMS
                        : "service".equals(item) ? SERVICE_ITEMS : GOODS_AND_SERVICE_ITEMS;
                openItem(context, storeId, items[position]);
            }
        });
    }

    private static void openItem(Context context, int storeId, String name) {
        Intent intent;
        // A switch on String compares by equals. "搜索" and any name not listed end up in default
        // and open SearchActivity.
        switch (name) {
            case "商品":
            case "全部商品":
                // Goods and service lists both open with type_id 0 and the home page's store.
                intent = new Intent(context, GoodsListViewActivity.class).putExtra("type_id", 0).putExtra("store_id", storeId);
                break;
            case "服务":
            case "全部服务":
                intent = new Intent(context, ServicesListViewActivity.class).putExtra("type_id", 0).putExtra("store_id", storeId);
                break;
            case "限时":
            case "限时商品":
            case "限时服务":
                // TimeGoodsActivity opens on the tab stored in its static currentTab.
                TimeGoodsActivity.currentTab = "限时服务".equals(name) ? 1 : 0;
                intent = new Intent(context, TimeGoodsActivity.class);
                break;
            case "技师":
                // The name tapped, "技师", is passed on as the screen's title.
                intent = new Intent(context, StoreTeachersActivity.class).putExtra("store_id", storeId).putExtra("title", name);
                break;
            case "专柜":
                intent = new Intent(context, ShopsActivity.class);
                break;
            default:
                intent = new Intent(context, SearchActivity.class);
                break;
        }
        context.startActivity(intent);
    }
}
