/*
 * Binds the goods of one store in the shopping cart: name, spec, price, quantity, image and a
 * selection tick. The quantity buttons change the item's number in the model and send it with
 * ApiRequests.updateCart, and the tick toggles the item's isSelect flag. Both paths recompute the
 * cart total from the static ShoppingCarStoreAdapter.stores, so the items held here must be the
 * same objects listed there, and storePosition must be this store's index in that list. After each
 * selection change, the store's own flag and its header icon (passed in as allSelectIcon) are set
 * to match whether every item of this store is selected.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ShoppingCarSelectBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ShoppingCarActivity;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车商品
 */
public class ShoppingCarGoodsAdapter extends BaseAdapter {
    private Context context;

    /**
     * Check icon of the store row that owns this list; it is kept in step with isAllSelected after
     * each item toggle.
     */
    private ImageView allSelectIcon;
    /**
     * Index of the owning store in ShoppingCarStoreAdapter.stores, used to set that store's
     * isSelect flag.
     */
    private int storePosition;

    public List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean.ShoppingCarGoodsSelectBean> goods = new ArrayList<>();

    public ShoppingCarGoodsAdapter(Context context, ImageView allSelectIcon, int storePosition) {
        super();
        this.context = context;
        this.allSelectIcon = allSelectIcon;
        this.storePosition = storePosition;
    }

    @Override
    public int getCount() {
        return goods == null ? 0 : goods.size();
    }

    public void setGoods(List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean.ShoppingCarGoodsSelectBean> goods) {
        this.goods.clear();
        addGoods(goods);
        notifyDataSetChanged();
    }

    public void addGoods(List<ShoppingCarSelectBean.ShoppingCarStoresSelectBean.ShoppingCarGoodsSelectBean> goods) {
        if (goods != null && goods.size() > 0) {
            // addAll keeps the caller's item objects themselves, so number and isSelect changes
            // made here show up in ShoppingCarStoreAdapter's totals.
            this.goods.addAll(goods);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_shoppongcar_item, null);
        }
        final GoodsViewHolder holder = getViewHolder(convertView);
        final ShoppingCarSelectBean.ShoppingCarStoresSelectBean.ShoppingCarGoodsSelectBean goodsBean = goods.get(position);

        // Items that are off sale get a grey name with a suffix meaning taken off the shelf. Their
        // quantity buttons do nothing, and their image shows a toast instead of opening the
        // details screen.
        if (goods.get(position).on_sale) {
            holder.nameView.setText(goodsBean.goods_name);
            holder.nameView.setTextColor(Color.parseColor("#444444"));
        } else {
            holder.nameView.setText(goodsBean.goods_name + "(已下架)");
            holder.nameView.setTextColor(Color.parseColor("#9e9e9e"));
        }
        if (!TextUtils.isEmpty(goodsBean.spec_name)) {
            holder.specView.setText(goodsBean.spec_name);
            holder.specView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space of the spec line whether or not a spec
            // name is present.
            holder.specView.setVisibility(View.INVISIBLE);
        }
        holder.priceView.setText("¥ " + goodsBean.shop_price);

        holder.oldPriceView.setVisibility(View.GONE);
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.get(position).on_sale) {

                    // The count never drops below 1 from here; for example, number 3 becomes 2 and
                    // 2 is sent to the server, while number 1 only shows a toast.
                    if (goodsBean.number > 1) {
                        // The model changes before the request; numView shows the new count only
                        // once updateCart replies.
                        goodsBean.number = goodsBean.number - 1;
                        changeNumber(goodsBean.goods_id, goodsBean.number, holder.numView, goodsBean.spec_item_id);
                    } else {
                        ToastUtils.showToast("商品数量不能低于1", context);
                    }
                }

            }
        });
        holder.numView.setText(String.valueOf(goodsBean.number));

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.get(position).on_sale) {

                    goodsBean.number = goodsBean.number + 1;
                    changeNumber(goodsBean.goods_id, goodsBean.number, holder.numView, goodsBean.spec_item_id);
                }
            }
        });
        // The icon is set from the flag on every bind because the view may be recycled from
        // another item.
        if (goods.get(position).isSelect) {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_checked));
        } else {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_unchecked));
        }
        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.get(position).isSelect) {
                    holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_unchecked));
                } else {
                    holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_checked));
                }
                // The flag is flipped before totals are computed, since getTotalPrice sums only
                // items whose isSelect is true.
                goods.get(position).isSelect = !goods.get(position).isSelect;
                // getTotalPrice returns text such as "¥ 28.0"; the prefix is stripped, and the
                // number is parsed and reformatted with two decimals, giving "总计：¥ 28.00".
                ShoppingFragment.totalPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                // Any exception while updating the ShoppingCarActivity total is swallowed, so the
                // fragment total set above still stands.
                try {
                    ShoppingCarActivity.allPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                } catch (Exception e) {

                }
                // The store counts as selected only when every item in this list is selected; one
                // unticked item clears the store's flag and icon.
                if (isAllSelected()) {
                    ShoppingCarStoreAdapter.stores.get(storePosition).isSelect = true;
                    allSelectIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_checked));
                } else {
                    ShoppingCarStoreAdapter.stores.get(storePosition).isSelect = false;
                    allSelectIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.chk_circle_unchecked));
                }

            }
        });
        holder.goodsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.get(position).on_sale) {
                    context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", goods.get(position).goods_id));

                } else {
                    ToastUtils.showToast("该商品已下架", context);
                }
            }
        });
        ImageLoaderUtil.displayImage(goodsBean.goods_thumb, holder.goodsImage);

        return convertView;
    }

    private GoodsViewHolder getViewHolder(View view) {
        GoodsViewHolder holder = (GoodsViewHolder) view.getTag();
        if (holder == null) {
            holder = new GoodsViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private class GoodsViewHolder {

        private ImageView checkIcon;

        private ImageView goodsImage;
        private TextView nameView;

        private TextView specView;

        private TextView priceView;

        private TextView oldPriceView;

        private ImageView minusButton;
        private TextView numView;
        private ImageView plusButton;

        public GoodsViewHolder(View view) {
            checkIcon = (ImageView) view.findViewById(R.id.ischeck);
            goodsImage = (ImageView) view.findViewById(R.id.image);
            // Sizes the image once per holder to a square a quarter of the screen width on each
            // side.
            setImageSize(goodsImage, 4, 1.00, 1.00);
            nameView = (TextView) view.findViewById(R.id.name);
            specView = (TextView) view.findViewById(R.id.spec);
            priceView = (TextView) view.findViewById(R.id.now_price);
            oldPriceView = (TextView) view.findViewById(R.id.old_price);
            // Old prices are drawn with a strike-through line.
            oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.getPaint().setAntiAlias(true);
            minusButton = (ImageView) view.findViewById(R.id.dowm);
            numView = (TextView) view.findViewById(R.id.num);
            plusButton = (ImageView) view.findViewById(R.id.up);
        }
    }

    /**
     * Sets height and width to screenWidth divided by number, scaled by oneX and oneY; with 4,
     * 1.00 and 1.00, both sides are a quarter of the screen width.
     */
    private void setImageSize(View view, int number, double oneX, double oneY) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) (MainActivity.screenWidth / number * oneX);
        lp.width = (int) (MainActivity.screenWidth / number * oneY);
        view.setLayoutParams(lp);
    }

    /**
     * 改变商品数量
     */
    private void changeNumber(int goodsId, final int goodsNumber, final TextView numView, String spec_item_id) {
        // numView is updated and the totals are recomputed only in onInfoString; the new count is
        // already in the model, so the totals read it from there.
        ApiRequests.updateCart(context, goodsId, goodsNumber, spec_item_id, new ApiResponseHandler(context) {
            @Override
            public void onStart() {
                super.onStart();
                withLoading("请稍候...");
            }

            @Override
            public void onInfoString(String result) {
                super.onInfoString(result);
                numView.setText(String.valueOf(goodsNumber));
                ShoppingFragment.totalPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                // As in the selection handler, failures while updating the activity total are
                // ignored.
                try {
                    ShoppingCarActivity.allPrice.setText("总计：¥ " + new DecimalFormat("##0.00").format(Double.valueOf(ShoppingCarStoreAdapter.getTotalPrice().replace("¥ ", ""))));
                } catch (Exception e) {

                }
            }

        });
    }

    /**
     * Stops at the first unselected item; an empty list counts as all selected.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;
        for (int i = 0; i < goods.size(); i++) {
            if (!goods.get(i).isSelect) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

}
