/*
 * Shows the shopping cart and lets the user select, delete and check out its entries. onCreateView
 * inflates the layout, publishes the fragment through the static instance field and wires the
 * select-all box, delete icon and checkout button. The cart list itself is loaded only from
 * onResume when the static needRefresh flag has been set, through ShoppingCartCallback, which
 * fills the adapter and resets the title, select-all box and total. Deletion sends the adapter's
 * selected cart ids and reloads on success. Checkout opens one of two confirmation screens
 * depending on how many entries are selected.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.ShoppingCarStoreAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.ShoppingCarSelectBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodsActivity;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.text.DecimalFormat;

public class ShoppingFragment extends BaseHeadFragment {
    private View rootView;
    private TextView titleView;
    public ShoppingCarStoreAdapter adapter;
    private ListView listView;
    private ShoppingCarSelectBean selectBean;
    /**
     * Points at the fragment whose view was created most recently; it is set in onCreateView
     * before the views are wired.
     */
    public static ShoppingFragment instance = null;

    /**
     * Static so code outside the fragment can reach the box and the total label; both are
     * reassigned each time initViews runs, so they refer to the latest inflated view.
     */
    public static CheckBox allCheckBox;

    private ImageView deleteView;

    public static TextView totalPrice;

    private Button checkoutButton;

    /**
     * Checked only in onResume and cleared there once handled, so each time it is set to true the
     * next resume does one reload or one reset.
     */
    public static boolean needRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_shoppingcar, null);
        instance = this;
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            // Logged out: drop the count from the title, zero the total, forget the parsed cart
            // and empty the adapter's stores in place so the list shows nothing.
            if (SessionCache.isLoggedIn()) {
                loadCart();
            } else {
                titleView.setText("购物车");
                totalPrice.setText("总计：" + TextFormatUtils.formatCurrency(0.0f));
                selectBean = null;
                adapter.stores.clear();
                adapter.notifyDataSetChanged();
            }
            needRefresh = false;
        }
    }

    private void loadCart() {
        ApiRequests.getCartList(getActivity(), new ShoppingCartCallback(getActivity()));
    }

    private void initViews() {
        titleView = rootView.findViewById(R.id.title);
        listView = rootView.findViewById(R.id.list);
        adapter = new ShoppingCarStoreAdapter(getActivity());
        listView.setAdapter(adapter);

        allCheckBox = rootView.findViewById(R.id.all_switch);
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty cart a click still toggles the box but changes no selection or
                // total.
                if (adapter.stores.size() > 0) {
                    if (allCheckBox.isChecked()) {
                        adapter.selectAll(true);
                        DecimalFormat decimalFormat_price = new DecimalFormat("##0.00");
                        // Removes every "¥ " from the adapter's total and reparses the rest so it
                        // prints with exactly two decimals, e.g. "¥ 12.5" shows as "¥ 12.50"; any
                        // other non-numeric text left over makes Double.valueOf throw
                        // NumberFormatException.
                        String str_price = adapter.getTotalPrice().replace("¥ ", "");
                        totalPrice.setText("总计：" + "¥ " + decimalFormat_price.format(Double.valueOf(str_price)));
                    } else {
                        adapter.selectAll(false);
                        totalPrice.setText("总计：" + TextFormatUtils.formatCurrency(0.0f));
                    }
                }
            }
        });
        deleteView = rootView.findViewById(R.id.delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id string means nothing is selected, so no dialog is shown.
                if (!TextUtils.isEmpty(adapter.getSelectedCartIds())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("确定删除?");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The selected ids are read again when the user confirms, not when the delete
                    // icon was tapped.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //--------------删除购物车-------------------
                            ApiRequests.deleteCart(getActivity(), adapter.getSelectedCartIds(),
                                    new ApiResponseHandler(getActivity()) {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                            withLoading("正在删除,请稍候...");
                                        }

                                        @Override
                                        public void onInfoString(String str) {
                                            super.onInfoString(str);
                                            ToastUtils.showToast("删除成功",getActivity());
                                            // Reloading replaces the list and, through
                                            // ShoppingCartCallback, unchecks select-all and zeroes
                                            // the total.
                                            loadCart();
                                        }
                                    });
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    ToastUtils.showToast("请先选择要删除的商品",getActivity());
                }
            }
        });
        totalPrice = rootView.findViewById(R.id.all_price);
        checkoutButton = rootView.findViewById(R.id.jiesuan);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out taps return without any message.
                if (!SessionCache.isLoggedIn()) {
                    return;
                }
                if (!TextUtils.isEmpty(adapter.getSelectedCartIds())) {
                    // Checkout goes ahead only when the adapter reports every selected entry as on
                    // sale; otherwise nothing is opened and a toast is shown.
                    if (adapter.isAllSelectedOnSale()) {
                        //--------------生成订单---------------------
                        LogUtil.logError("adapter.getSaleNumber() = "+adapter.getSelectedCount());
                        LogUtil.logError("adapter.getSaleNumber() = "+adapter.getSelectedGoodsId());
                        LogUtil.logError("adapter.getSaleNumber() = "+adapter.getSelectedNumber());
                        LogUtil.logError("adapter.getSaleNumber() = "+adapter.getSelectedSpecId());
                        // One selected entry goes to the single-goods screen with its goods id,
                        // quantity, spec and cart id; two or more go to the multi-goods screen
                        // with only the id string from getSelectedCartIds.
                        if (adapter.getSelectedCount() == 1) {
                            LogUtil.logError("购物车ID === "+adapter.getSelectedCartId());
                            startActivity(new Intent(getActivity(), ConFirmOrderGoodActivity.class)
                                    .putExtra("goods_id",adapter.getSelectedGoodsId())
                                    .putExtra("num",adapter.getSelectedNumber())
                                    .putExtra("spec_item",adapter.getSelectedSpecId())
                                    .putExtra("cartid",adapter.getSelectedCartId()));
                        } else {
                            startActivity(new Intent(getActivity(), ConFirmOrderGoodsActivity.class)
                                    .putExtra("cart_id",adapter.getSelectedCartIds()));
                        }
                    } else {
                        ToastUtils.showToast("结算失败,包含下架商品",getActivity());
                    }

                } else {
                    ToastUtils.showToast("请先选择要结算的商品",getActivity());
                }
            }
        });
    }

    /**
     * Handles the cart-list response; the constructor turns on the loading indicator, so it shows
     * for every loadCart call.
     */
    class ShoppingCartCallback extends ApiResponseHandler {

        public ShoppingCartCallback(Context context) {
            super(context);
            withLoading("正在加载购物车列表,请稍候...");
        }

        @Override
        public void onInfoString(String str) {
            super.onInfoString(str);
            // The parsed bean is kept in selectBean; the logged-out branch of onResume sets it
            // back to null.
            selectBean = new Gson().fromJson(str, ShoppingCarSelectBean.class);
            LogUtil.logError(selectBean.toString());
            adapter.setStores(selectBean.list);
            titleView.setText("购物车(" + selectBean.count + ")");
            // After every load the select-all box is unchecked and the total reset to zero,
            // whatever was selected before.
            allCheckBox.setChecked(false);
            totalPrice.setText("总计：" + TextFormatUtils.formatCurrency(0.0f));
        }
    }
}
