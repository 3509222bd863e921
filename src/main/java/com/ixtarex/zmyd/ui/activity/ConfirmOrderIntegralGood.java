/*
 * Confirms an exchange of a points gift. The gift details arrive as JSON in the launching intent,
 * and the screen lets the user pick a quantity and a delivery address before a confirm dialog
 * submits the exchange. The order-info request picks the first of the user's saved addresses as
 * the default, then draws the gift fields. The quantity buttons keep number and the points total
 * in step, and an address chosen in SwitchAddressActivity overrides address_id through
 * onActivityResult. On success the screen closes and the points order list opens.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.IntegralAddressBean;
import com.ixtarex.zmyd.bean.IntegralGoodDetailsBean;
import com.ixtarex.zmyd.bean.ManagerAddressBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

/**
 * 积分兑换确认订单
 */
public class ConfirmOrderIntegralGood extends BaseHeadActivity {
    /**
     * REQUEST_ADDRESS is the request code for the address picker; REQUEST_ADDRESS_RESULT is the
     * result code that picker must return for its chosen address to be read.
     */
    public static final int REQUEST_ADDRESS = 11, REQUEST_ADDRESS_RESULT = 1011;
    private TextView sn, integral_good_name, integral_good_needjf, num, integral_good_num, integral_all_jf, switch_address, username, phone, address;
    private ImageView integral_good_image, dowm, up;
    private IntegralAddressBean addressBean;
    private IntegralGoodDetailsBean detailsBean;
    /**
     * address_id starts at -1, so the confirm button refuses until an address is set; number is
     * the quantity, first taken from the intent.
     */
    private int id, address_id = -1, number;
    private LinearLayout shouhuo, my_address;
    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order_integral_good);
        setHeadTitle("确认订单", view -> {
            finish();
        });
        // Both extras default to -1 when missing. id goes only to the order-info request, while
        // the exchange itself uses detailsBean.id.
        id = getIntent().getIntExtra("id", -1);
        number = getIntent().getIntExtra("number", -1);
        // The gift's name, image, stock and needed points come from this intent JSON, not from the
        // server response.
        detailsBean = new Gson().fromJson(getIntent().getStringExtra("conn"), IntegralGoodDetailsBean.class);
        setupViews();
        initViews();
    }

    private void initViews() {
        ApiRequests.getIntegralOrderInfo(context, id, number, new AddressCallback(context));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADDRESS && resultCode == REQUEST_ADDRESS_RESULT) {
            // The picker returns the address as JSON, and it replaces any default address set by
            // AddressCallback.
            ManagerAddressBean addressBean = new Gson().fromJson(data.getStringExtra("address"), ManagerAddressBean.class);
            address_id = addressBean.id;
            // The address line joins the parts as province, a space, city and area run together, a
            // space, the street address, then the zip code in brackets.
            showAddress(addressBean.name, addressBean.mobile, "收货人地址：" + addressBean.province_name + " " + addressBean.city_name + addressBean.area_name + " " + addressBean.address + " [" + addressBean.zip_code + "]");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupViews() {
        sn = (TextView) findViewById(R.id.integral_good_sn);
        integral_good_image = (ImageView) findViewById(R.id.integral_good_image);
        integral_good_name = (TextView) findViewById(R.id.integral_good_name);
        integral_good_needjf = (TextView) findViewById(R.id.integral_good_needjf);
        dowm = (ImageView) findViewById(R.id.dowm);
        dowm.setOnClickListener(v -> {
            // The quantity cannot go below 1. The total is number times needjf; for example, 3
            // items at 200 points each show 600.
            if (number > 1) {
                --number;
                num.setText(String.valueOf(number));
                integral_good_num.setText("共" + number + "件礼品");
                integral_all_jf.setText(number * detailsBean.needjf + "分");
            } else {
                ToastUtils.showToast("数量不能低于1", context);
            }
            LogUtil.logError(String.valueOf(number));
        });
        num = (TextView) findViewById(R.id.num);
        up = (ImageView) findViewById(R.id.up);
        up.setOnClickListener(v -> {
            // The upper bound is the stock from the intent details, so once number equals stock
            // the sold-out toast is shown instead.
            if (number < detailsBean.stock) {
                ++number;
                num.setText(String.valueOf(number));
                integral_good_num.setText("共" + number + "件礼品");
                integral_all_jf.setText(number * detailsBean.needjf + "分");
            } else {
                ToastUtils.showToast("已售罄", context);
            }
            LogUtil.logError(String.valueOf(number));
        });
        integral_good_num = (TextView) findViewById(R.id.integral_good_num);
        integral_all_jf = (TextView) findViewById(R.id.integral_all_jf);
        shouhuo = (LinearLayout) findViewById(R.id.shouhuo);
        switch_address = (TextView) findViewById(R.id.switch_address);
        my_address = (LinearLayout) findViewById(R.id.my_address);
        shouhuo.setOnClickListener(v -> {
            startActivityForResult(new Intent(context, SwitchAddressActivity.class).putExtra("title", "请选择收货地址"), REQUEST_ADDRESS);
        });
        username = (TextView) findViewById(R.id.username);
        phone = (TextView) findViewById(R.id.phone);
        address = (TextView) findViewById(R.id.address);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            // Checks run in order: first a gift id of 0 or less, then an unset address (still -1,
            // or 0), and only then the confirmation.
            if (detailsBean.id <= 0) {
                ToastUtils.showToast("ID有误", context);
            } else if (address_id <= 0) {
                ToastUtils.showToast("请先选择收货地址", context);
            } else {
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                // The message uses the same product, number times needjf, as the total label, so
                // both figures agree.
                builder.setMessage("平台将扣取您" + (number * detailsBean.needjf) + "分的消费积分\n是否确定兑换?");
                builder.setNegativeButton("否",
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
                builder.setPositiveButton("是",
                        (dialog, which) -> {
                            // The dialog stays open while the request runs; ExchangeCallback
                            // receives it so it can dismiss it on success.
                            ApiRequests.exchangeIntegralGood(context, detailsBean.id, address_id, number, new ExchangeCallback(context, dialog));
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Fills the three address lines, then hides the choose-address prompt and shows the address
     * block.
     */
    private void showAddress(String info1, String info2, String info3) {
        username.setText("收货人：" + info1);
        phone.setText("电话：" + info2);
        address.setText(info3);
        switch_address.setVisibility(View.GONE);
        my_address.setVisibility(View.VISIBLE);
        LogUtil.logError("address_id ====== " + address_id);
    }

    /**
     * Handles the order-info response. Only its user_address list is used, with the first entry as
     * the default address, after which the gift fields and quantity totals are drawn from
     * detailsBean.
     */
    private class AddressCallback extends ApiResponseHandler {
        public AddressCallback(Context context) {
            super(context);
            enableLoading();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            addressBean = new Gson().fromJson(info, IntegralAddressBean.class);
            LogUtil.logError(detailsBean.toString());
            // With no saved address the prompt stays visible and address_id keeps its value, so
            // the confirm button still asks for an address.
            if (addressBean.user_address != null && addressBean.user_address.size() > 0) {
                address_id = addressBean.user_address.get(0).id;
                showAddress(addressBean.user_address.get(0).name, addressBean.user_address.get(0).mobile, "收货人地址：" + addressBean.user_address.get(0).province_name + " " + addressBean.user_address.get(0).city_name + addressBean.user_address.get(0).area_name + " " + addressBean.user_address.get(0).address + " [" + addressBean.user_address.get(0).zip_code + "]");
            }
            sn.setText("礼品编号：" + detailsBean.id);
            ImageLoaderUtil.displayImage(detailsBean.goods_thumb, integral_good_image);
            integral_good_name.setText(detailsBean.goods_name);
            integral_good_needjf.setText("所需积分：" + detailsBean.needjf + "分");
            num.setText(String.valueOf(number));
            integral_good_num.setText("共" + number + "件礼品");
            integral_all_jf.setText(number * detailsBean.needjf + "分");
        }
    }

    private class ExchangeCallback extends ApiResponseHandler {
        private DialogInterface dialog;

        public ExchangeCallback(Context context, DialogInterface dialog) {
            super(context);
            enableLoading();
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            ToastUtils.showToast(info, context);
            // This screen finishes before the order list opens, so pressing back from the list
            // does not return to an order that was already submitted.
            finish();
            startActivity(new Intent(context, IntegralOrderActivity.class));
        }
    }
}
