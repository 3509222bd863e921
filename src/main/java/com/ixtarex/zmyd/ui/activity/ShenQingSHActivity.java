/*
 * Runs an after-sale request in three steps. onCreate picks the set of states (service or goods)
 * and asks the server for the order's refund data. The user then picks a state and a reason from
 * list dialogs and may add up to MAX_IMAGES photos. commit() checks those choices and sends them
 * to serviceToRefund or toRefund. State and reason are chained: choosing a state clears the
 * reason, and the reason list opens only once a state is set and the refund data has arrived.
 * SheQuPostingActivity.addPickedImage handles photos, filling images and imageLayout.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.RefundReasonAdapter;
import com.ixtarex.zmyd.adapter.RefundTypeAdapter;
import com.ixtarex.zmyd.bean.RefundOrderBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.PhotoPicker;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 申请售后 for one goods of a goods order ("order_id", "goods_id", "spec_ids") or for a service
 * order (the same extras plus a non-empty "type": order_id is the os_id, goods_id the service_id).
 * The form data comes from refundOrder / serviceRefundOrder; the chosen state ("type" sent to the
 * server) picks which reason list is offered.
 */
public class ShenQingSHActivity extends BaseHeadActivity {

    private static final int MAX_IMAGES = 3;

    /**
     * Is -1 when the extra is missing; for a service order it holds the os_id.
     */
    private int orderId;
    private int goodsId;
    /**
     * May be null; it is passed through to the requests unchanged.
     */
    private String specIds;
    /**
     * Only whether a non-empty type extra is present matters; its value is never read.
     */
    private boolean isService;

    /**
     * Null until RefundOrderCallback parses the reply; while it is null, commit() does nothing.
     */
    private RefundOrderBean refundOrder;
    /**
     * Reason lists for every state, taken from whichever of reson or reason the reply filled.
     */
    private RefundOrderBean.Reson reasons;
    /** Server keys of the states; each is also the name of its reason list in RefundOrderBean.Reson. */
    private List<String> typeKeys;
    /**
     * In the same order as typeKeys, so one dialog position indexes both lists.
     */
    private List<String> typeNames;
    /**
     * Empty means no state has been chosen yet; both the reason dialog and commit() test this.
     */
    private String typeKey = "";
    /**
     * The chosen reason; it is cleared whenever the state changes.
     */
    private RefundOrderBean.Reson.Receive reason;
    private List<String> images = new ArrayList<>();

    private TextView typeText;
    private TextView reasonText;
    private TextView refundMoneyText;
    private EditText noteInput;
    private LinearLayout imageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shen_qing_sh);
        orderId = getIntent().getIntExtra("order_id", -1);
        goodsId = getIntent().getIntExtra("goods_id", -1);
        specIds = getIntent().getStringExtra("spec_ids");
        isService = !TextUtils.isEmpty(getIntent().getStringExtra("type"));
        setHeadTitle("申请售后", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isService) {
            // Service orders use not_service and service; goods orders use not_receive and
            // receive.
            typeKeys = Arrays.asList("not_service", "service");
            typeNames = Arrays.asList("未服务", "已服务");
        } else {
            typeKeys = Arrays.asList("not_receive", "receive");
            typeNames = Arrays.asList("未收到货", "已收到货");
        }
        // Views and listeners are set up before the request, so the callback can fill
        // refundMoneyText.
        initViews();
        if (isService) {
            // Service orders also send spec_ids in the load request; goods orders do not.
            ApiRequests.serviceRefundOrder(context, orderId, goodsId, specIds, new RefundOrderCallback(context));
        } else {
            ApiRequests.refundOrder(context, orderId, goodsId, new RefundOrderCallback(context));
        }
    }

    private void initViews() {
        typeText = (TextView) findViewById(R.id.refund_type);
        reasonText = (TextView) findViewById(R.id.refund_reason);
        refundMoneyText = (TextView) findViewById(R.id.refund_money);
        noteInput = (EditText) findViewById(R.id.note);
        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundTypeAdapter adapter = new RefundTypeAdapter(context);
                adapter.setItems(typeNames);
                showListDialog(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A new state offers other reasons, so the reason is chosen again.
                        typeKey = typeKeys.get(position);
                        typeText.setText(typeNames.get(position));
                        reason = null;
                        reasonText.setText("");
                    }
                });
            }
        });
        reasonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(typeKey)) {
                    ToastUtils.showToast("请先选择售后类型", context);
                    return;
                }
                if (reasons == null) {
                    // If the reply has not arrived yet, the tap does nothing and shows no message.
                    return;
                }
                final RefundReasonAdapter adapter = new RefundReasonAdapter(context);
                // getReasons picks the list by typeKey, which the check above has made non-empty.
                adapter.setItems(getReasons());
                showListDialog(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the adapter, which holds the list for the current
                        // state.
                        reason = adapter.getItem(position);
                        reasonText.setText(reason.name);
                    }
                });
            }
        });
        findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.size() < MAX_IMAGES) {
                    PhotoPicker.selectPhoto(ShenQingSHActivity.this);
                } else {
                    ToastUtils.showToast("最多上传" + MAX_IMAGES + "张图片", context);
                }
            }
        });
        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    private List<RefundOrderBean.Reson.Receive> getReasons() {
        // Switches on the chosen key; not_service is served by the default branch.
        switch (typeKey) {
            case "receive":
                return reasons.receive;
            case "not_receive":
                return reasons.not_receive;
            case "service":
                return reasons.service;
            default:
                return reasons.not_service;
        }
    }

    /**
     * One-column choice dialog; a tap applies the choice and closes it.
     */
    private void showListDialog(ListAdapter adapter, final AdapterView.OnItemClickListener listener) {
        // Reuses the layout altertdialog_switch_address; only its R.id.list is used.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.altertdialog_switch_address, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The dialog is shown first and its window content then replaced with dialogView, so only
        // the list appears.
        dialog.show();
        dialog.getWindow().setContentView(dialogView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's choice is applied before the dialog is dismissed, so the text views
                // are already updated when it closes.
                listener.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });
    }

    private void commit() {
        // Nothing happens until the refund data has loaded.
        if (refundOrder == null) {
            return;
        }
        if (TextUtils.isEmpty(typeKey)) {
            ToastUtils.showToast("请选择售后类型", context);
            return;
        }
        if (reason == null) {
            ToastUtils.showToast("请选择退款原因", context);
            return;
        }
        String note = noteInput.getText().toString().trim();
        try {
            if (isService) {
                // Only the service request sends the refund fee, as text taken from the loaded
                // data.
                ApiRequests.serviceToRefund(context, String.valueOf(refundOrder.refund_fee), orderId, typeKey, goodsId, specIds,
                        Integer.parseInt(reason.id), note, images, new CommitCallback(context));
            } else {
                // reason.id is held as text and parsed to int for both requests.
                ApiRequests.toRefund(context, orderId, typeKey, goodsId, specIds,
                        Integer.parseInt(reason.id), note, images, new CommitCallback(context));
            }
        } catch (FileNotFoundException e) {
            ToastUtils.showToast("图片不存在,请重新选择", context);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Shares the posting screen's handler, but with this screen's own images list and
            // imageLayout.
            SheQuPostingActivity.addPickedImage(requestCode, data, images, imageLayout);
        }
    }

    class RefundOrderCallback extends ApiResponseHandler {

        public RefundOrderCallback(Context context) {
            super(context);
            withLoading("正在加载,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Gson parses the reply straight into RefundOrderBean.
            refundOrder = new Gson().fromJson(info, RefundOrderBean.class);
            LogUtil.logError(refundOrder.toString());
            // The reason lists may come under either key.
            reasons = refundOrder.reson != null ? refundOrder.reson : refundOrder.reason;
            // refund_fee is shown after the ¥ sign exactly as parsed.
            refundMoneyText.setText("¥ " + refundOrder.refund_fee);
        }
    }

    /**
     * On success it only shows a toast and finishes; no result is set for the caller.
     */
    class CommitCallback extends ApiResponseHandler {

        public CommitCallback(Context context) {
            super(context);
            withLoading("正在提交,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, ShenQingSHActivity.this.context);
            finish();
        }
    }
}
