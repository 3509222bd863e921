/*
 * Shows the user's cart as a list of stores, reloading it from the server on every resume and
 * feeding the parsed ShoppingCarSelectBean to the adapter, which holds the selection state. A
 * bottom bar offers select-all, which also sets the total; a delete button that asks for
 * confirmation, sends the selected cart ids, then reloads; and a checkout button that needs a
 * login, a selection and only on-sale goods before it opens order confirmation with those ids.
 * Each reload clears the select-all box and resets the total to zero. allSwitch and allPrice are
 * static fields, so each new instance overwrites them with its own views.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.ShoppingCarStoreAdapter;
import com.ixtarex.zmyd.bean.ShoppingCarSelectBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.text.DecimalFormat;

/**
 * 购物车列表页
 */
public class ShoppingCarActivity extends BaseHeadActivity {

    private ListView listView;

    /**
     * Holds the store list and which items are selected; the buttons below read ids and totals
     * from it rather than from selectBean.
     */
    public ShoppingCarStoreAdapter adapter;
    /**
     * Last parsed cart response, replaced on every reload.
     */
    private ShoppingCarSelectBean selectBean;

    public static CheckBox allSwitch;
    private ImageView deleteButton;
    private Button checkoutButton;
    public static TextView allPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppingcar);
        setHeadTitle("购物车", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Runs before the first onResume request, so adapter, allSwitch and allPrice exist by the
        // time the list callback writes to them.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 请求商品列表
        initViews();

    }

    /**
     * 请求网络
     */
    private void initViews() {
        // The callback shows its loading dialog from its constructor, so the dialog is set up
        // before the request starts.
        ApiRequests.getCartList(context, new ShoppingCarListCallback(context));
    }

    /**
     * 初始化列表及底部按钮
     */
    private void setupViews() {
        listView = (ListView)findViewById(R.id.list);
        adapter = new ShoppingCarStoreAdapter(context);
        listView.setAdapter(adapter);
        allSwitch = (CheckBox)findViewById(R.id.all_switch);
        allSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty cart the click only toggles the box and the total text is left as
                // it was.
                if(adapter.stores.size() > 0){
                    if(allSwitch.isChecked()){
                        adapter.selectAll(true);
                        // getTotalPrice returns text with a "¥ " prefix, which is stripped so the
                        // rest can be parsed and reformatted to two decimals, e.g. "¥ 12.5"
                        // becomes 12.5 and then "总计：¥ 12.50".
                        DecimalFormat df = new DecimalFormat("##0.00");
                        allPrice.setText("总计："+"\u00A5 "+
                                df.format(
                                        Double.valueOf(adapter.getTotalPrice().replace("\u00A5 ",""))
                                )
                        );
                    }else{
                        adapter.selectAll(false);
                        // Unchecking clears every selection, so the total drops to zero.
                        allPrice.setText("总计："+ TextFormatUtils.formatCurrency(0f));
                    }
                }
            }
        });
        deleteButton = (ImageView)findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id string means nothing is selected; the dialog is shown only when
                // there is something to delete.
                if(!TextUtils.isEmpty(adapter.getSelectedCartIds())){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("确定删除?");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The ids are read again when the user confirms, not when the dialog
                            // opened.
                            ApiRequests.deleteCart(context, adapter.getSelectedCartIds(), new ApiResponseHandler(context){
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    // Shows the loading text once the delete request starts.
                                    withLoading("正在删除,请稍候...");
                                }

                                @Override
                                public void onInfoString(String info) {
                                    super.onInfoString(info);
                                    // On success, reloading the list also resets select-all and
                                    // the total through the list callback.
                                    ToastUtils.showToast("删除成功", ShoppingCarActivity.this.context);
                                    // 重新加载商品列表
                                    initViews();
                                }
                            });
                        }
                    });
                    builder.create().show();
                }else{
                    ToastUtils.showToast("请先选择要删除的商品", context);
                }
            }
        });
        allPrice = (TextView)findViewById(R.id.all_price);

        checkoutButton = (Button)findViewById(R.id.jiesuan);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 登陆之后才能进入下一步
                if (SessionCache.isLoggedIn()) {
                    // When the user is not logged in the click does nothing, since there is no
                    // else branch.
                    if (!TextUtils.isEmpty(adapter.getSelectedCartIds())) {
                        // 判断选中的商品是否包含下架商品
                        if(adapter.isAllSelectedOnSale()){
                            // Passes the same comma-style id string used for deletion, under the
                            // key "cart_id".
                            startActivity(new Intent(context, ConFirmOrderGoodsActivity.class)
                                    .putExtra("cart_id",adapter.getSelectedCartIds()));
                        }else{
                            ToastUtils.showToast("结算失败,包含下架商品",context);
                        }
                    } else {
                        ToastUtils.showToast("请先选择要结算的商品", context);
                    }
                }
            }
        });
    }

    /**
     * 获取购物车列表
     */
    class ShoppingCarListCallback extends ApiResponseHandler {

        /**
         * Takes the context explicitly because it is created from both onResume and the delete
         * callback.
         */
        public ShoppingCarListCallback(Context context2) {
            super(context2);
            withLoading("正在加载购物车列表,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The response JSON supplies list, the stores for the adapter, and count, shown in the
            // title.
            selectBean = new Gson().fromJson(info, ShoppingCarSelectBean.class);
            LogUtil.logError(selectBean.toString());
            adapter.setStores(selectBean.list);
            // For example a count of 3 gives the title "购物车(3)".
            headTitleView.setText("购物车("+selectBean.count+")");
            // 清除全选状态和总价
            allSwitch.setChecked(false);
            allPrice.setText("总计："+ TextFormatUtils.formatCurrency(0f));
        }


    }




}
