/*
 * Lists the stores of the shopping cart, each row showing a store name, a selection tick and a
 * nested list of its goods bound by a ShoppingCarGoodsAdapter. Store and item selection live in
 * the isSelect flags of a static store list, which is shared with the goods adapters and read by
 * the static getTotalPrice, so all of them see the list of the most recently constructed adapter.
 * Loading stores resets every flag to unselected. The query methods walk stores, then items, in
 * order and report on the selected items: count, ids, cart ids, quantity, and whether all are
 * selected or still on sale.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ShoppingCarSelectBean;
import com.ixtarex.zmyd.ui.activity.ShoppingCarActivity;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车门店
 */
public class ShoppingCarStoreAdapter extends BaseAdapter {
    /**
     * Static so goods adapters and static methods can reach it; each constructor call replaces it
     * with a new empty list.
     */
    public static List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean> stores;
    /**
     * Holds the application context, used here to load the check icons.
     */
    public static Context context;

    public ShoppingCarStoreAdapter(Context context) {
        super();
        this.stores = new ArrayList<>();
        this.context = context.getApplicationContext();
    }

    /**
     * Clears only the store flags; items are left as they are, and no redraw happens.
     */
    public void deselectAll() {
        for (int i = 0; i < stores.size(); i++) {
            stores.get(i).isSelect = false;
        }
    }

    /**
     * Sets every store flag and every item flag to isCheck, then redraws so all ticks match.
     */
    public void selectAll(boolean isCheck) {
        for (int i = 0; i < stores.size(); i++) {
            stores.get(i).isSelect = isCheck;
        }
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                stores.get(i).list.get(j).isSelect = isCheck;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stores == null ? 0 : stores.size();
    }

    public void setStores(List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean> stores) {
        this.stores.clear();
        addStores(stores);
        notifyDataSetChanged();
    }

    /**
     * Appends the stores, then clears all store and item selection flags, so every load starts
     * with nothing selected and a total of 0.
     */
    public void addStores(List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean> stores) {
        if (stores != null && stores.size() > 0) {
            this.stores.addAll(stores);
        }
        deselectAll();
        deselectAllItems();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private ShoppingCarGoodsAdapter goodsAdapter;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates with the parent's context rather than the stored application context.
            convertView = View.inflate(parent.getContext(), R.layout.item_shoppongcar, null);
        }
        final StoreViewHolder holder = getViewHolder(convertView);
        final ShoppingCarSelectBean.ShoppingCarStoresSelectBean bean = stores.get(position);
        holder.storeNameView.setText(bean.store_name);


        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the new state to the store's items first, then flips the store flag; for
                // example, an unselected store becomes selected together with all its items.
                if (stores.get(position).isSelect) {
                    holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_unchecked));
                    selectStore(position, false);
                } else {
                    holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_checked));
                    selectStore(position, true);
                }
                stores.get(position).isSelect = !stores.get(position).isSelect;

                // Refreshes the fragment's select-all box and total after the flags change; the
                // activity's controls are updated inside a try whose exceptions are ignored.
                ShoppingFragment.allCheckBox.setChecked(isAllSelected());
                ShoppingFragment.totalPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                try {
                    ShoppingCarActivity.allSwitch.setChecked(isAllSelected());
                    ShoppingCarActivity.allPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                } catch (Exception e) {

                }
            }
        });
        holder.enterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), StoreDetailsActivity.class).putExtra("store_id",bean.store_id));
            }
        });
        // A fresh goods adapter on each bind, given this row's check icon and index so item
        // toggles can update the store's flag and icon.
        goodsAdapter = new ShoppingCarGoodsAdapter(parent.getContext(), holder.checkIcon, position);
        holder.goodsList.setAdapter(goodsAdapter);
        goodsAdapter.setGoods(bean.list);

        // Set after setGoods so the icon reflects the store flag even on a recycled view.
        if (stores.get(position).isSelect) {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_checked));
        } else {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_unchecked));
        }
        return convertView;
    }

    private StoreViewHolder getViewHolder(View view) {
        StoreViewHolder holder = (StoreViewHolder) view.getTag();
        if (holder == null) {
            holder = new StoreViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private class StoreViewHolder {
        private ImageView checkIcon;
        private LinearLayout enterLayout;

        private TextView storeNameView;

        private MyListViewForScrollView goodsList;

        public StoreViewHolder(View view) {
            checkIcon = (ImageView) view.findViewById(R.id.ischeck);
            enterLayout = (LinearLayout) view.findViewById(R.id.enter);
            storeNameView = (TextView) view.findViewById(R.id.store_name);
            goodsList = (MyListViewForScrollView) view.findViewById(R.id.list);
        }
    }

    /**
     * 选择商店
     *
     * @param selectStore 需要被操作的store集合的索引
     * @param isSelected  是否选中
     */
    public void selectStore(int selectStore, boolean isSelected) {
        // Only the items change here; the caller flips the store's own flag.
        for (int j = 0; j < stores.get(selectStore).list.size(); j++) {
            stores.get(selectStore).list.get(j).isSelect = isSelected;

        }
        notifyDataSetChanged();
    }

    /**
     * 取消选中全部商品
     */
    public static void deselectAllItems() {
        // Static so it can run against the shared list without an adapter instance; it does not
        // redraw.
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                stores.get(i).list.get(j).isSelect = false;
            }
        }
    }

    /**
     * 被选中的商品是否都未下架
     *
     * @return
     */
    public boolean isAllSelectedOnSale() {
        boolean isAllSelectedOnSale = true;
        // Only selected items matter: unselected off-sale items do not make this false, and no
        // selection at all gives true.
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    if (!stores.get(i).list.get(j).on_sale) {
                        isAllSelectedOnSale = false;
                        break;
                    }
                }
            }
        }
        return isAllSelectedOnSale;
    }

    /**
     * 被选中商品的数量
     *
     * @return
     */
    public int getSelectedCount() {
        // Counts selected items across all stores; no selection gives 0.
        int count = 0;
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 被选中的goodsId
     *
     * @return
     */
    public int getSelectedGoodsId() {
        // Keeps overwriting id, so it ends as the goods_id of the last selected item, or 0 when
        // none is selected.
        int id = 0;
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    id = stores.get(i).list.get(j).goods_id;
                }
            }
        }
        return id;
    }

    /**
     * 被选中的specId
     *
     * @return
     */
    public String getSelectedSpecId() {
        // Same walk as getSelectedGoodsId: the last selected item's spec_item_id, or an empty
        // string when none is selected.
        String specId = "";
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    specId = stores.get(i).list.get(j).spec_item_id;
                }
            }
        }
        return specId;
    }

    /**
     * 第一个被选中的cartId
     *
     * @return
     */
    public int getSelectedCartId() {
        // Returns at the first selected item; 0 when none is selected.
        int Id = 0;
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    return stores.get(i).list.get(j).cart_id;
                }
            }
        }
        return Id;
    }

    /**
     * 被选中商品的购买数量
     *
     * @return
     */
    public int getSelectedNumber() {
        int Number = 0;
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    Number = stores.get(i).list.get(j).number;
                    break;
                }
            }
        }
        return Number;
    }

    /**
     * @return 选中的商品的cartId
     */

    public String getSelectedCartIds() {
        String cartIds = "";
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    // Builds a comma-separated list; for example, cart ids 5 and 9 give "5,9," and
                    // the trailing comma is cut to leave "5,9". No selection returns an empty
                    // string.
                    cartIds = cartIds + stores.get(i).list.get(j).cart_id + ",";
                }
            }
        }
        if (!TextUtils.isEmpty(cartIds)) {
            try {
                cartIds = cartIds.substring(0, cartIds.length() - 1);
            } catch (Exception e) {
                cartIds = "";
            }
        }
        return cartIds;
    }

    /**
     * 获取总价
     *
     * @return
     */
    public static String getTotalPrice() {
        // Sums shop_price times number over selected items as a float; for example, 12.5 × 2 plus
        // 3 × 1 gives 28.0, returned as "¥ 28.0". Callers strip the "¥ " prefix before parsing.
        float shop_price = 0;
        float totalPrice = 0;
        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (stores.get(i).list.get(j).isSelect) {
                    shop_price = stores.get(i).list.get(j).shop_price;
                    totalPrice  = totalPrice + shop_price * stores.get(i).list.get(j).number;

                }
            }
        }
        String totalMonney = "¥ " + totalPrice;
        return totalMonney;
    }

    /**
     * 是否全部商品被选中
     *
     * @return
     */
    public boolean isAllSelected() {
        // True only when every item of every store is selected; returns false at the first
        // unselected item, and true when there are no items.
        boolean isAllSelected = true;

        for (int i = 0; i < stores.size(); i++) {
            for (int j = 0; j < stores.get(i).list.size(); j++) {
                if (!stores.get(i).list.get(j).isSelect) {
                    isAllSelected = false;
                    return isAllSelected;
                }
            }
        }
        return isAllSelected;
    }
}
