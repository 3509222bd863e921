/*
 * Shows one after-sales record and lets the user act on it according to its state. onCreate reads
 * back_id and type from the launching intent, binds every view, then requests the record through
 * ApiRequests.getDetail. DetailLoadCallback parses the JSON into the shared detail field and calls
 * showStatus, which hides the state panels, reveals the ones for detail.status and fills the
 * common fields. In the wait_shipping state the user enters a courier name and tracking number;
 * ShippingSubmitCallback then dismisses the confirmation dialog and reloads the record, so
 * showStatus runs again on the same views. The apply button reads detail to open
 * ShenQingSHActivity with the order or service identifiers.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.SHDetailsBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

public class SHDetailsActivity extends BaseHeadActivity {
    /**
     * Record id from the back_id extra, sent to getDetail on every load, including reloads.
     */
    private String backId;
    /**
     * Chooses the path: when empty or null, the apply button sends order_id and goods_id from the
     * record. Otherwise it sends os_id and service_id, and this value travels with them. It is
     * also passed to getDetail.
     */
    private String type;

    private LinearLayout waitLayout;
    private LinearLayout passLayout;
    private LinearLayout remarkLayout;
    private TextView passConfirmNoteView;
    private LinearLayout shippingLayout;
    private EditText shippingNameInput;
    private EditText shippingSnInput;
    private Button commitButton;
    private LinearLayout refusedLayout;
    private LinearLayout confirmNoteFinishLayout;
    private TextView confirmNoteView;
    private TextView confirmNoteFinishView;
    private LinearLayout transferLayout;
    private TextView allFinishMoneyView;
    private TextView allFinishTimeView;
    private TextView applyTimeView;
    private TextView backSnView;
    private TextView storeNameView;
    private TextView reasonView;
    private TextView refundMoneyView;
    private TextView backNoteView;
    private LinearLayout statusLayout;
    private TextView refundSurplusView;
    private TextView refundPointsView;
    private TextView payNameView;
    private TextView backFeeView;
    private ImageView backedIcon;
    private TextView step1Label;
    private TextView backTimeView;
    private ImageView refundedIcon;
    private TextView step2Label;
    private TextView refundTimeView;
    private TextView typeView;
    private ImageView finishedIcon;
    private TextView step3Label;
    private TextView finishTimeView;
    private Button applyButton;

    /**
     * Parsed response. It is null until the first detail response arrives, and each reload
     * replaces it with a new bean. showStatus, the apply button and the shipping dialog all read
     * this field, not a local copy.
     */
    private SHDetailsBean detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sh_details);

        // getStringExtra returns null when the extra is absent; the value goes to the request as
        // is.
        backId = getIntent().getStringExtra("back_id");
        try {
            type = getIntent().getStringExtra("type");
        } catch (Exception e) {
            type = "";
        }

        // The header's back action only closes the screen.
        setHeadTitle("售后详情", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // bindViews must run first, because showStatus, reached from the request callback, writes
        // into the fields it assigns.
        bindViews();
        initViews();
    }

    private void initViews() {
        // Also the reload path after a shipping submission. Each call builds a fresh callback,
        // which overwrites detail and runs showStatus again.
        ApiRequests.getDetail(context, backId, type, new DetailLoadCallback(context));
    }

    private void bindViews() {
        waitLayout = (LinearLayout) findViewById(R.id.wait_layout);
        passLayout = (LinearLayout) findViewById(R.id.pass_layout);
        remarkLayout = (LinearLayout) findViewById(R.id.beizhu_layout);
        passConfirmNoteView = (TextView) findViewById(R.id.pass_confirm_note);
        shippingLayout = (LinearLayout) findViewById(R.id.shipping_layout);
        shippingNameInput = (EditText) findViewById(R.id.shipping_name);
        shippingSnInput = (EditText) findViewById(R.id.shipping_sn);
        commitButton = (Button) findViewById(R.id.btn_commit);
        refusedLayout = (LinearLayout) findViewById(R.id.refused_layout);
        confirmNoteFinishLayout = (LinearLayout) findViewById(R.id.ll_confirm_note_finish);
        confirmNoteView = (TextView) findViewById(R.id.confirm_note);
        confirmNoteFinishView = (TextView) findViewById(R.id.confirm_note_finish);
        transferLayout = (LinearLayout) findViewById(R.id.transfer_layout);
        allFinishMoneyView = (TextView) findViewById(R.id.all_finish_money);
        allFinishTimeView = (TextView) findViewById(R.id.all_finish_time);
        applyTimeView = (TextView) findViewById(R.id.apply_time);
        backSnView = (TextView) findViewById(R.id.back_sn);
        storeNameView = (TextView) findViewById(R.id.store_name);
        reasonView = (TextView) findViewById(R.id.reason);
        refundMoneyView = (TextView) findViewById(R.id.refund_money);
        backNoteView = (TextView) findViewById(R.id.back_note);
        statusLayout = (LinearLayout) findViewById(R.id.status_layout);
        refundSurplusView = (TextView) findViewById(R.id.refund_surplus);
        refundPointsView = (TextView) findViewById(R.id.refund_points);
        payNameView = (TextView) findViewById(R.id.pay_name);
        backFeeView = (TextView) findViewById(R.id.back_fee);
        backedIcon = (ImageView) findViewById(R.id.backed);
        // Each of the three step icons is made square with a side of one sixth of
        // MainActivity.screenWidth; for example, 1080 gives 180 by 180.
        setViewSize(backedIcon, 6, 1, 1);
        backTimeView = (TextView) findViewById(R.id.back_time);
        refundedIcon = (ImageView) findViewById(R.id.refunded);
        setViewSize(refundedIcon, 6, 1, 1);
        refundTimeView = (TextView) findViewById(R.id.refund_time);
        typeView = (TextView) findViewById(R.id.tv_type);
        finishedIcon = (ImageView) findViewById(R.id.finished);
        setViewSize(finishedIcon, 6, 1, 1);
        finishTimeView = (TextView) findViewById(R.id.finish_time);
        step1Label = (TextView) findViewById(R.id.mm1);
        step2Label = (TextView) findViewById(R.id.mm2);
        step3Label = (TextView) findViewById(R.id.mm3);

        applyButton = (Button) findViewById(R.id.btn_shenqing);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detail is only set once the detail request succeeds, so a tap before the
                // response arrives is ignored while detail is still null. Orders with
                // order_status 2 or order_pay_status 0 are refused here before any intent is
                // built.
                if (detail == null) {
                    return;
                }
                if (detail.order_status == 2 || detail.order_pay_status == 0) {
                    ToastUtils.showToast("已完成或者未支付的订单不能申请售后", context);
                } else {
                    // An empty or null type takes the order path. The service path runs
                    // Integer.parseInt on service_id, which throws NumberFormatException unless
                    // that string is a whole number.
                    if (TextUtils.isEmpty(type)) {
                        startActivity(new Intent(context, ShenQingSHActivity.class)
                                .putExtra("order_id", Integer.valueOf(detail.order_id))
                                .putExtra("goods_id", detail.goods_id)
                                .putExtra("spec_ids", detail.spec_item_id));
                    } else {
                        startActivity(new Intent(context, ShenQingSHActivity.class)
                                .putExtra("order_id", Integer.valueOf(detail.os_id))
                                .putExtra("goods_id", Integer.parseInt(detail.service_id))
                                .putExtra("type", type)
                                .putExtra("spec_ids", detail.spec_item_id));
                    }
                }
            }
        });
    }

    /**
     * Height is screenWidth / i scaled by d, and width is screenWidth / i scaled by v, each cast
     * to int. The view must already carry layout params, as views inflated inside a parent do.
     * Example: screenWidth 720 with i 6, d 1 and v 1 gives 120 by 120.
     */
    private void setViewSize(View view, int i, double d, double v) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) (MainActivity.screenWidth / i * d);
        lp.width = (int) (MainActivity.screenWidth / i * v);
        view.setLayoutParams(lp);
    }

    /**
     * Builds the screen from detail, which must be non-null; its status must be non-null too,
     * since switching on a null String throws. The six state panels are hidden first so that a
     * rerun after a reload starts with them hidden. A status not listed in the switch leaves them
     * all hidden, and only the shared fields after the switch are filled.
     */
    private void showStatus() {
        hideStatusLayouts();
        switch (detail.status) {
            // Waiting for review: only the wait panel shows, and a new application is not offered.
            case "wait":
                waitLayout.setVisibility(View.VISIBLE);
                applyButton.setVisibility(View.GONE);
                break;
            // Approved: the pass panel shows with the shipping form hidden, along with the refund
            // amounts, the payment-method label and the progress strip.
            case "pass":
                passLayout.setVisibility(View.VISIBLE);
                shippingLayout.setVisibility(View.GONE);

                refundSurplusView.setText("¥ " + detail.refund_surplus);
                refundPointsView.setText("¥ " + detail.refund_points);
                // Three known pay_code values get their own method label. Any other value, null
                // included, falls to the generic third-party label. The same ladder repeats in
                // each state that shows refund details.
                if ("wxpay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：微信支付");
                } else if ("alipay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：支付宝支付");
                } else if ("upay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：银联支付");
                } else {
                    payNameView.setText("退款方式：第三方支付");
                }
                backFeeView.setText("¥ " + detail.back_fee);

                statusLayout.setVisibility(View.VISIBLE);

                // Step one is marked done unconditionally. Steps two and three light up only when
                // refund_time or finish_time is non-empty. Their time texts are set either way, so
                // an empty time leaves a blank label.
                backedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                step1Label.setTextColor(Color.parseColor("#FFFFFF"));
                backTimeView.setText(detail.apply_time);

                if (!TextUtils.isEmpty(detail.refund_time)) {
                    refundedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step2Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                refundTimeView.setText(detail.refund_time);

                if (!TextUtils.isEmpty(detail.finish_time)) {
                    finishedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step3Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                finishTimeView.setText(detail.finish_time);

                applyButton.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);
                break;
            // Both spellings lead to the refusal panel with the merchant's note. This is the only
            // state that shows the apply button, so a new request can be filed.
            case "refused":
            case "refuse":
                refusedLayout.setVisibility(View.VISIBLE);
                confirmNoteView.setText(detail.confirm_note);
                applyButton.setVisibility(View.VISIBLE);
                break;
            // Refund transferred: like pass, but with the transfer panel, a total combining
            // back_fee and refund_surplus, and the finish time repeated in allFinishTimeView.
            case "transfer":
                transferLayout.setVisibility(View.VISIBLE);

                refundSurplusView.setText("¥ " + detail.refund_surplus);
                refundPointsView.setText("¥ " + detail.refund_points);
                if ("wxpay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：微信支付");
                } else if ("alipay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：支付宝支付");
                } else if ("upay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：银联支付");
                } else {
                    payNameView.setText("退款方式：第三方支付");
                }
                allFinishMoneyView.setText("¥ " + (detail.back_fee + detail.refund_surplus));
                backFeeView.setText("¥ " + detail.back_fee);

                statusLayout.setVisibility(View.VISIBLE);

                backedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                step1Label.setTextColor(Color.parseColor("#FFFFFF"));
                backTimeView.setText(detail.apply_time);

                if (!TextUtils.isEmpty(detail.refund_time)) {
                    refundedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step2Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                refundTimeView.setText(detail.refund_time);

                if (!TextUtils.isEmpty(detail.finish_time)) {
                    finishedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step3Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                finishTimeView.setText(detail.finish_time);
                allFinishTimeView.setText(detail.finish_time);

                applyButton.setVisibility(View.GONE);

                // hideStatusLayouts does not touch the finish-note row, so its visibility is set
                // explicitly here: shown only when confirm_note is non-empty.
                if (TextUtils.isEmpty(detail.confirm_note)) {
                    confirmNoteFinishLayout.setVisibility(View.GONE);
                } else {
                    confirmNoteFinishLayout.setVisibility(View.VISIBLE);
                    confirmNoteFinishView.setText(detail.confirm_note);
                }
                break;
            // Awaiting the returned goods: the pass panel shows with the shipping form visible and
            // editable.
            case "wait_shipping":
                passLayout.setVisibility(View.VISIBLE);
                shippingLayout.setVisibility(View.VISIBLE);
                // setOnClickListener replaces any listener left from an earlier run, so reloads do
                // not stack handlers. Both inputs are trimmed, so whitespace-only text counts as
                // empty. The courier name is checked before the tracking number, for example "  "
                // and "123" toasts about the courier.
                commitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String expressName = shippingNameInput.getText().toString().trim();
                        final String trackingNumber = shippingSnInput.getText().toString().trim();
                        if (TextUtils.isEmpty(expressName)) {
                            ToastUtils.showToast("请填写物流商", context);
                        } else if (TextUtils.isEmpty(trackingNumber)) {
                            ToastUtils.showToast("请填写物流单号", context);
                        } else {
                            // Nothing is sent until the user confirms; cancel only dismisses the
                            // dialog.
                            CommonDialog.Builder builder = new CommonDialog.Builder(context);
                            builder.setTitle("提示");
                            builder.setMessage("确定提交物流信息?");
                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            // detail.back_id is read at the moment of
                                            // confirmation. The dialog is handed to the callback,
                                            // so it stays open until the submission response
                                            // arrives.
                                            ApiRequests.submitShipping(context, detail.back_id, expressName, trackingNumber, new ShippingSubmitCallback(context, dialog));
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                });

                refundSurplusView.setText("¥ " + detail.refund_surplus);
                refundPointsView.setText("¥ " + detail.refund_points);
                if ("wxpay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：微信支付");
                } else if ("alipay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：支付宝支付");
                } else if ("upay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：银联支付");
                } else {
                    payNameView.setText("退款方式：第三方支付");
                }
                backFeeView.setText("¥ " + detail.back_fee);

                statusLayout.setVisibility(View.VISIBLE);

                backedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                step1Label.setTextColor(Color.parseColor("#FFFFFF"));
                backTimeView.setText(detail.apply_time);

                if (!TextUtils.isEmpty(detail.refund_time)) {
                    refundedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step2Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                refundTimeView.setText(detail.refund_time);

                if (!TextUtils.isEmpty(detail.finish_time)) {
                    finishedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step3Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                finishTimeView.setText(detail.finish_time);

                applyButton.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);
                break;
            // Goods already sent: the same form shows the saved courier and tracking number,
            // read-only and with the submit button hidden.
            case "shipping_finsh":
                passLayout.setVisibility(View.VISIBLE);
                shippingLayout.setVisibility(View.VISIBLE);
                shippingNameInput.setEnabled(false);
                shippingNameInput.setText(detail.shipping_name);
                shippingSnInput.setEnabled(false);
                shippingSnInput.setText(detail.shipping_sn);
                commitButton.setVisibility(View.GONE);

                refundSurplusView.setText("¥ " + detail.refund_surplus);
                refundPointsView.setText("¥ " + detail.refund_points);
                if ("wxpay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：微信支付");
                } else if ("alipay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：支付宝支付");
                } else if ("upay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：银联支付");
                } else {
                    payNameView.setText("退款方式：第三方支付");
                }
                backFeeView.setText("¥ " + detail.back_fee);

                statusLayout.setVisibility(View.VISIBLE);

                backedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                step1Label.setTextColor(Color.parseColor("#FFFFFF"));
                backTimeView.setText(detail.apply_time);

                if (!TextUtils.isEmpty(detail.refund_time)) {
                    refundedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step2Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                refundTimeView.setText(detail.refund_time);

                if (!TextUtils.isEmpty(detail.finish_time)) {
                    finishedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step3Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                finishTimeView.setText(detail.finish_time);

                applyButton.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);
                break;
            // Completed: laid out the same way as the transfer state, including the total and the
            // finish-note row.
            case "success":
                transferLayout.setVisibility(View.VISIBLE);

                refundSurplusView.setText("¥ " + detail.refund_surplus);
                refundPointsView.setText("¥ " + detail.refund_points);
                if ("wxpay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：微信支付");
                } else if ("alipay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：支付宝支付");
                } else if ("upay".equals(detail.pay_code)) {
                    payNameView.setText("退款方式：银联支付");
                } else {
                    payNameView.setText("退款方式：第三方支付");
                }
                allFinishMoneyView.setText("¥ " + (detail.back_fee + detail.refund_surplus));
                backFeeView.setText("¥ " + detail.back_fee);

                statusLayout.setVisibility(View.VISIBLE);

                backedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                step1Label.setTextColor(Color.parseColor("#FFFFFF"));
                backTimeView.setText(detail.apply_time);

                if (!TextUtils.isEmpty(detail.refund_time)) {
                    refundedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step2Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                refundTimeView.setText(detail.refund_time);

                if (!TextUtils.isEmpty(detail.finish_time)) {
                    finishedIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sh_true2));
                    step3Label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                finishTimeView.setText(detail.finish_time);
                allFinishTimeView.setText(detail.finish_time);

                applyButton.setVisibility(View.GONE);

                if (TextUtils.isEmpty(detail.confirm_note)) {
                    confirmNoteFinishLayout.setVisibility(View.GONE);
                } else {
                    confirmNoteFinishLayout.setVisibility(View.VISIBLE);
                    confirmNoteFinishView.setText(detail.confirm_note);
                }
                break;
        }
        // These shared fields are filled for every status, including ones the switch does not
        // list.
        applyTimeView.setText(detail.apply_time);
        backSnView.setText(detail.back_sn);
        storeNameView.setText(detail.store_name);
        reasonView.setText(detail.reason);

        // For records paid from balance, refund_surplus is shown as the refund amount. Every other
        // pay_code, null included, shows back_fee; TextUtils.equals tolerates null.
        if (TextUtils.equals(detail.pay_code, "balance")) {
            refundMoneyView.setText("¥ " + detail.refund_surplus);
        } else {
            refundMoneyView.setText("¥ " + detail.back_fee);
        }
        backNoteView.setText(detail.back_note);
        // Written in every state, even when the pass panel holding it is hidden.
        passConfirmNoteView.setText(detail.confirm_note);

        // source_type 1 selects the waiting-for-merchant text; any other value gets the
        // merchant-initiated text.
        if (detail.source_type == 1) {
            typeView.setText("等待商家处理退款申请");
        } else {
            typeView.setText("商家已发起退款处理");
        }
    }

    /**
     * Hides the six panels that the status branches reveal. It leaves the shipping form, its
     * inputs, the commit button, the finish-note row and the apply button as they were, so each
     * branch sets the ones it relies on.
     */
    private void hideStatusLayouts() {
        waitLayout.setVisibility(View.GONE);
        passLayout.setVisibility(View.GONE);
        refusedLayout.setVisibility(View.GONE);
        transferLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        remarkLayout.setVisibility(View.GONE);
    }

    /**
     * 页面详情数据回调
     */
    private class DetailLoadCallback extends ApiResponseHandler {

        /**
         * enableLoading is called only on this handler; ShippingSubmitCallback does not call it.
         */
        public DetailLoadCallback(Context context) {
            super(context);
            enableLoading();
        }

        @Override
        public void onInfoString(String jsonStr) {
            // The base handling runs before the response is parsed and rendered.
            super.onInfoString(jsonStr);

            // Gson maps the whole response into a new bean, replacing the previous one before
            // showStatus reads it. The bean's toString is also logged.
            detail = new Gson().fromJson(jsonStr, SHDetailsBean.class);
            LogUtil.logError(detail.toString());

            showStatus();
        }
    }

    /**
     * Handles the response to the shipping submission. It keeps the confirmation dialog so the
     * dialog can be closed when the reply comes back.
     */
    private class ShippingSubmitCallback extends ApiResponseHandler {
        private DialogInterface dialog;

        public ShippingSubmitCallback(Context context, DialogInterface dialog) {
            super(context);
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String jsonStr) {
            super.onInfoString(jsonStr);

            // The toast shows the raw response string as received. Then the dialog closes, and
            // initViews reloads the record, so the screen moves to whatever state the server now
            // reports.
            ToastUtils.showToast(jsonStr, SHDetailsActivity.this.context);
            dialog.dismiss();
            initViews();
        }
    }
}
