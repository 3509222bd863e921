/*
 * Shows one coupon per list row and runs the row's actions: receive, buy and pay, use for a member
 * found by mobile number, put up for resale, or stop resale. bindView picks texts, colors and
 * visible panels from the coupon's status, use type and old_buy_fee, using small helpers that
 * toggle the use panel and the resale panel. Each network call goes through ApiRequests with an
 * inner ApiResponseHandler whose onInfoString updates the matching coupons in getList() and calls
 * notifyDataSetChanged. Buying is a chain: BuyTask stores the order number and coupon id in
 * adapter fields and shows a payment popup, then payClickListener sends the chosen payment
 * request, and a successful Alipay or balance payment ends in onPurchaseDone. The dialog and
 * editor fields hold whichever dialog was opened last, and the handlers read them from there.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.CouponBean;
import com.ixtarex.zmyd.bean.OrderSnBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.CouponDetailsActivity;
import com.ixtarex.zmyd.ui.activity.CouponsActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.fragment.UserFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

public class CouponAdapter2 extends BaseListAdapter<CouponBean> {

    /**
     * Points at the fee text of the row bound most recently; the state helpers write to it, so
     * bindView assigns it before calling any of them.
     */
    private TextView feeText;
    private BalancePopupWindow payPopup;
    private OrderSnBean orderSnBean;
    /**
     * Order number from the latest BuyTask response; every payment request in payClickListener and
     * the balance password dialog sends it.
     */
    private String orderSn;
    /**
     * Coupon whose purchase is in progress, set by BuyTask and read by onPurchaseDone to mark that
     * coupon usable.
     */
    private int couponId;
    private AliPayBean aliPayBean;
    private WXPayBean wxPayBean;
    private YinLianPayBean unionPayBean;
    /**
     * Shared by the member search dialog and the resale price dialog; doSearch and confirmSale
     * dismiss whichever one was created last.
     */
    private AlertDialog dialog;
    private EditText keywordEdit;
    private Button searchButton;
    private EditText priceEdit;
    private Button saleButton;
    /**
     * Balance password dialog; assigned before show so the input listener can dismiss it.
     */
    private AlertDialog payDialog;
    private PwdEditText passwordInput;

    public CouponAdapter2(Context context) {
        super(context, R.layout.item_coupons);
    }

    @Override
    public void bindView(ViewHolder holder, CouponBean coupon) {

        holder.setLayoutClick(R.id.coupon_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three statuses that still allow an action open the details screen; the
                // coupon is passed as Gson JSON under "conn", with "from" set to "coupons".
                if ("need_activated".equals(coupon.coupon_status) || "need_get".equals(coupon.coupon_status) || "canuse".equals(coupon.coupon_status)) {
                    context.startActivity(new Intent(context, CouponDetailsActivity.class).putExtra("conn", new Gson().toJson(coupon)).putExtra("from", "coupons"));
                }

            }
        });
        holder.setText(R.id.title, coupon.store_name);
        holder.setText(R.id.coupon_name, coupon.coupon_name);
        holder.setText(R.id.coupon_fee, "￥" + coupon.coupon_fee);
        holder.setText(R.id.time, "有效期：" + coupon.star_time + "-" + coupon.end_time);

        // The use type picks the description label; store_common and common also get a fixed icon,
        // while goods loads its own thumb URL below; any other use type leaves label and image as
        // they were.
        if ("goods".equals(coupon.use_type)) {
            holder.setText(R.id.conpon_desc, "指定商品");
        } else if ("store_common".equals(coupon.use_type)) {
            holder.setText(R.id.conpon_desc, "店铺通用");
            holder.setImageResource(R.id.thumb, R.mipmap.ic_store_details_icon);
        } else if ("common".equals(coupon.use_type)) {
            holder.setText(R.id.conpon_desc, "全场通用");
            holder.setImageResource(R.id.thumb, R.mipmap.ic_launcher);
        }

        if ("goods".equals(coupon.use_type)) {
            holder.setImageUrl(R.id.thumb, coupon.thumb);
        }

        // A positive old_buy_fee is shown as a price (9.9 shows "¥ 9.9"); zero or less shows the
        // free-to-receive label.
        if (coupon.old_buy_fee > 0) {
            holder.setText(R.id.old_buy_fee, "¥ " + coupon.old_buy_fee);
        } else {
            holder.setText(R.id.old_buy_fee, "免费领取");
        }
        final Button button = (Button) holder.findView(R.id.use_type);
        LinearLayout clLayout = (LinearLayout) holder.findView(R.id.cl_layout);
        LinearLayout zmLayout = (LinearLayout) holder.findView(R.id.zm_layout);
        feeText = (TextView) holder.findView(R.id.zz_fee);
        ImageView statusImage = (ImageView) holder.findView(R.id.image_coupon_status);
        LinearLayout titleLayout = (LinearLayout) holder.findView(R.id.title_layout);
        LinearLayout contentLayout = (LinearLayout) holder.findView(R.id.content_layout);
        // Usable, to-activate and to-receive coupons keep the colored style keyed by use type,
        // with no stamp. Over, used, sold and given coupons get the grey style plus a stamp image.
        // An unknown status changes none of these views.
        if ("canuse".equals(coupon.coupon_status)) {
            applyCanUseState(coupon, button, clLayout, zmLayout, coupon.old_buy_fee);
            statusImage.setVisibility(View.GONE);
            applyUseTypeStyle(button, titleLayout, contentLayout, coupon.use_type);
        } else if ("over".equals(coupon.coupon_status)) {
            applyUsedState(button, clLayout, zmLayout, coupon.old_buy_fee);
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.mipmap.ic_coupon_over);
            applyNormalStyle(button, titleLayout, contentLayout);
        } else if ("hasuse".equals(coupon.coupon_status)) {
            applyUsedState(button, clLayout, zmLayout, coupon.old_buy_fee);
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.mipmap.ice_coupon_hasuse);
            applyNormalStyle(button, titleLayout, contentLayout);
        } else if ("need_activated".equals(coupon.coupon_status)) {         //需要激活
            showBuyState(button, clLayout, zmLayout);
            statusImage.setVisibility(View.GONE);
            applyUseTypeStyle(button, titleLayout, contentLayout, coupon.use_type);
        } else if ("need_get".equals(coupon.coupon_status)) {               //需要领取
            showReceiveState(button, clLayout, zmLayout);
            statusImage.setVisibility(View.GONE);
            applyUseTypeStyle(button, titleLayout, contentLayout, coupon.use_type);
        } else if ("hassale".equals(coupon.coupon_status)) {
            applyUsedState(button, clLayout, zmLayout, coupon.old_buy_fee);
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.mipmap.ic_coupon_hassale);
            applyNormalStyle(button, titleLayout, contentLayout);
        } else if ("hasgive".equals(coupon.coupon_status)) {
            applyUsedState(button, clLayout, zmLayout, coupon.old_buy_fee);
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.mipmap.ic_coupon_hasgive);
            applyNormalStyle(button, titleLayout, contentLayout);
        }
        // The status is read when the button is clicked, not when the row is bound, so a status
        // changed later by a task on this same coupon object is followed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("need_activated".equals(coupon.coupon_status)) {
                    // Creates an order for the coupon; BuyTask then opens the payment-method
                    // popup.
                    ApiRequests.buyCoupon(context, coupon.id, new BuyTask(context, coupon.id));
                } else if ("need_get".equals(coupon.coupon_status)) {
                    // The whole coupon is passed because ReceiveCouponTask needs old_buy_fee to
                    // decide whether to go on to a purchase.
                    ApiRequests.receiveCoupon(context, coupon.id, new ReceiveCouponTask(context, coupon));
                } else if ("canuse".equals(coupon.coupon_status)) {
                    // A usable coupon that is currently on resale does not open details from this
                    // button.
                    if (!coupon.is_sale) {
                        context.startActivity(new Intent(context, CouponDetailsActivity.class).putExtra("conn", new Gson().toJson(coupon)).putExtra("from", "coupons"));
                    }
                }
            }
        });

        // The three panel buttons open, in turn, the member search that uses the coupon, the
        // resale price dialog, and the stop-resale confirmation.
        holder.setButtonClick(R.id.zz_start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(coupon.id);
            }
        });
        holder.setButtonClick(R.id.zm_start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaleDialog(coupon.id);
            }
        });
        holder.setButtonClick(R.id.zm_stop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopSaleDialog(coupon.id);
            }
        });
    }

    /**
     * Grey style for finished coupons; bindView passes the title and content layouts as the second
     * and third arguments, and the button gets the second red_btn drawable.
     */
    private void applyNormalStyle(Button button, LinearLayout clLayout, LinearLayout zmLayout) {
        clLayout.setBackgroundColor(Color.parseColor("#565C69"));
        zmLayout.setBackgroundColor(Color.parseColor("#AF9B9A"));
        button.setTextColor(Color.parseColor("#ffffff"));
        button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.red_btn_bao2));
    }

    /**
     * The title area always gets one fixed color; the content color depends on cc, the use type,
     * and an unknown use type keeps the previous color. The button gets red text.
     */
    private void applyUseTypeStyle(Button button, LinearLayout clLayout, LinearLayout zmLayout, String cc) {
        clLayout.setBackgroundColor(Color.parseColor("#313856"));
        if ("goods".equals(cc)) {
            zmLayout.setBackgroundColor(Color.parseColor("#ffcd99"));
        } else if ("store_common".equals(cc)) {
            zmLayout.setBackgroundColor(Color.parseColor("#cbe7ef"));
        } else if ("common".equals(cc)) {
            zmLayout.setBackgroundColor(Color.parseColor("#a9d18f"));
        }
        button.setTextColor(Color.parseColor("#ff0000"));
        button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.red_btn_bao));
    }

    /**
     * Hides both the resale and use panels and clears the fee text; it differs from showBuyState
     * only in the button label, which reads "receive now" here.
     */
    private void showReceiveState(Button button, LinearLayout clLayout, LinearLayout zmLayout) {
        button.setText("立即领取 >>");
        zmLayout.setVisibility(View.GONE);
        feeText.setText("");
        clLayout.setVisibility(View.GONE);
    }

    private void showBuyState(Button button, LinearLayout clLayout, LinearLayout zmLayout) {
        button.setText("立即购买 >>");
        zmLayout.setVisibility(View.GONE);
        feeText.setText("");
        clLayout.setVisibility(View.GONE);
    }

    /**
     * The label reads "bought" when oldBuyFee is positive and "received" otherwise. A coupon on
     * resale shows the resale panel with its price (buy_fee 12.5 gives "转卖价：¥ 12.5") and hides the
     * use panel; otherwise it is the other way round.
     */
    private void applyCanUseState(CouponBean coupon, Button button, LinearLayout clLayout, LinearLayout zmLayout, float oldBuyFee) {
        if (oldBuyFee > 0) {
            button.setText("已购买");
        } else {
            button.setText("已领取");
        }
        if (coupon.is_sale) {
            zmLayout.setVisibility(View.VISIBLE);
            feeText.setText("转卖价：¥ " + coupon.buy_fee);
            clLayout.setVisibility(View.GONE);
        } else {
            zmLayout.setVisibility(View.GONE);
            feeText.setText("");
            clLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same label rule as applyCanUseState, but both panels are hidden and the fee text is cleared,
     * leaving no action for the row.
     */
    private void applyUsedState(Button button, LinearLayout clLayout, LinearLayout zmLayout, float oldBuyFee) {
        if (oldBuyFee > 0) {
            button.setText("已购买");
        } else {
            button.setText("已领取");
        }
        zmLayout.setVisibility(View.GONE);
        feeText.setText("");
        clLayout.setVisibility(View.GONE);
    }

    /**
     * Marks every entry whose id equals the couponId field as usable, so BuyTask must have set
     * that field first. It runs after a successful Alipay callback or balance payment.
     */
    public void onPurchaseDone() {
        for (int i = 0; i < getList().size(); i++) {
            if (couponId == getList().get(i).id) {
                getList().get(i).coupon_status = "canuse";
            }
        }
        notifyDataSetChanged();
        ToastUtils.showToast("购买成功", context);
    }

    /**
     * 输入支付密码
     */
    private void showPayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        passwordInput = (PwdEditText) view.findViewById(R.id.pet_pwd);
        // The callback ignores pwd and reads the password from the field itself.
        passwordInput.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String pwd) {
                // With a payment password already set, the dialog closes and the balance payment
                // is sent for orderSn; otherwise the set-password screen opens and this dialog
                // stays up.
                if (SessionCache.getUserInfo().set_paypwd) {
                    payDialog.dismiss();
                    ApiRequests.payBalance(context, orderSn, passwordInput.getText().toString().trim(), new BalancePayTask(context));
                } else {
                    context.startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "设置支付密码"));
                }
            }
        });
        payDialog = builder.create();
        // Zero spacing lets the inflated layout fill the dialog window.
        payDialog.setView(view, 0, 0, 0, 0);
        // The keyboard is requested in onShow, once the dialog window exists and the field is
        // attached to it.
        payDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        payDialog.show();
    }

    /**
     * 使用红包，搜索会员
     */
    private void doSearch(int id) {
        // An empty or badly formed mobile number shows a toast and returns before the dismiss, so
        // the dialog stays open for correction.
        String keyword = keywordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showToast("请输入会员手机号码", context);
            return;
        }
        if (!TextFormatUtils.isMobileNumber(keyword)) {
            ToastUtils.showToast("请输入正确的会员手机号码", context);
            return;
        }
        // On success UseCouponTask removes this coupon from the list.
        ApiRequests.useCouponForMember(context, id, keyword, new UseCouponTask(context, id));
        dialog.dismiss();
    }

    /**
     * 使用红包，搜索会员dialog
     */
    private void showSearchDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_search, null);
        keywordEdit = (EditText) view.findViewById(R.id.edt_keyword);
        searchButton = (Button) view.findViewById(R.id.btn_search);
        // The search button and the keyboard's search action both go through doSearch with the
        // same coupon id.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(id);
            }
        });
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(id);
                }
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(keywordEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }


    //根据couponId移除优惠卷
    public void removeCoupon(int couponId) {
        for (int i = 0; i < getList().size(); i++) {
            if (couponId == getList().get(i).id) {
                getList().remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 转卖dialog
     */
    private void showSaleDialog(final int couponId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_red_zhuanmai, null);
        priceEdit = (EditText) view.findViewById(R.id.edt_price);
        saleButton = (Button) view.findViewById(R.id.btn_sale);
        saleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSale(couponId);
            }
        });
        // The keyboard's search action submits the price in the same way as the sale button.
        priceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    confirmSale(couponId);
                }
                return false;
            }
        });
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most two decimals: for "12.345" the dot is at 2 and 6 - 1 - 2 = 3
                // digits follow, so the text becomes "12.34" and the cursor moves to the end.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        priceEdit.setText(s);
                        priceEdit.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor placed after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    priceEdit.setText(s);
                    priceEdit.setSelection(2);
                }

                // A leading zero that is not followed by a dot is cut down to "0" ("05" becomes
                // "0"), while "0.5" passes.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        priceEdit.setText(s.subSequence(0, 1));
                        priceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The sale button is enabled, with active colors, only while the price field holds
                // text.
                if (s.length() > 0) {
                    saleButton.setTextColor(Color.parseColor("#FFFFFF"));
                    saleButton.setBackgroundColor(Color.parseColor("#596490"));
                    saleButton.setEnabled(true);
                } else {
                    saleButton.setTextColor(Color.parseColor("#A9A9A9"));
                    saleButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
                    saleButton.setEnabled(false);
                }
            }
        });
        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(priceEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    /**
     * 确认转卖
     */
    private void confirmSale(int couponId) {
        // An empty price shows a toast and keeps the price dialog open; otherwise the price string
        // goes unchanged to the confirmation dialog and the price dialog closes.
        String price = priceEdit.getText().toString().trim();
        if (TextUtils.isEmpty(price)) {
            ToastUtils.showToast("请输入转卖的价格", context);
            return;
        }
        showConfirmDialog(couponId, price, "确定转卖？");
        dialog.dismiss();
    }

    private void showStopSaleDialog(final int couponId) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("确定停止转卖？");
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The confirmation dialog is handed to CancelSaleTask, which dismisses it in
                // onInfoString.
                ApiRequests.cancelSaleCoupon(context, couponId, new CancelSaleTask(context, couponId, dialog));
            }
        });
        builder.create().show();
    }


    /**
     * 确认对话框
     */
    private void showConfirmDialog(final int couponId, final String price, String s) {
        // s is the confirmation message; confirming sends the resale request with the price string
        // taken from the price dialog.
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(s);
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ApiRequests.saleCoupon(context, couponId, price, new SaleTask(context, couponId, dialog));
            }
        });
        builder.create().show();
    }



    /**
     * Once resale is stopped, is_sale is cleared on matching entries, so on rebind
     * applyCanUseState shows the use panel again.
     */
    class CancelSaleTask extends ApiResponseHandler {
        private int couponId;
        private DialogInterface dialog;

        public CancelSaleTask(Context context, int couponId, DialogInterface dialog) {
            super(context);
            withLoading("请稍候...");
            this.couponId = couponId;
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            //成功之后修改表
            for (int i = 0; i < getList().size(); i++) {
                if (couponId == getList().get(i).id) {
                    getList().get(i).is_sale = false;
                }
            }
            notifyDataSetChanged();
            ToastUtils.showToast(info, context);

        }
    }

    /**
     * On success the coupon is marked as on resale, so its row shows the resale panel and price.
     */
    class SaleTask extends ApiResponseHandler {
        private int couponId;
        private DialogInterface dialog;

        public SaleTask(Context context, int couponId, DialogInterface dialog) {
            super(context);
            withLoading("请稍候...");
            this.couponId = couponId;
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            //成功之后修改表
            for (int i = 0; i < getList().size(); i++) {
                if (couponId == getList().get(i).id) {
                    getList().get(i).is_sale = true;
                    // The price is parsed from priceEdit of the resale dialog opened last, read
                    // when the response arrives.
                    getList().get(i).buy_fee = Float.valueOf(priceEdit.getText().toString().trim());
                }
            }
            notifyDataSetChanged();
            ToastUtils.showToast(info, context);

        }
    }

    /**
     * Handles the response to using a coupon for a member.
     */
    class UseCouponTask extends ApiResponseHandler {

        private int couponId;

        public UseCouponTask(Context context, int couponId) {
            super(context);
            withLoading("请稍候...");
            this.couponId = couponId;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The coupon is removed from the list, and the user screen is flagged for refresh and
            // resumed directly through its static instance.
            removeCoupon(couponId);
            UserFragment.needsRefresh = true;
            UserFragment.currentInstance.onResume();
            ToastUtils.showToast(info, context);
        }
    }

    /**
     * A coupon with a positive old_buy_fee is marked as needing activation and goes straight into
     * a purchase; a free one becomes usable and a toast shows. The rows refresh in both cases.
     */
    class ReceiveCouponTask extends ApiResponseHandler {

        private CouponBean coupon;

        public ReceiveCouponTask(Context context, CouponBean coupon) {
            super(context);
            this.coupon = coupon;
            withLoading("正在领取,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            if (coupon.old_buy_fee > 0) {
                for (int i = 0; i < getList().size(); i++) {
                    if (coupon.id == getList().get(i).id) {
                        getList().get(i).coupon_status = "need_activated";
                    }
                }
                ApiRequests.buyCoupon(context, coupon.id, new BuyTask(context, coupon.id));
            } else {
                for (int i = 0; i < getList().size(); i++) {
                    if (coupon.id == getList().get(i).id) {
                        getList().get(i).coupon_status = "canuse";
                    }
                }
                ToastUtils.showToast(info, context);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Parses the response as OrderSnBean and keeps its order number and this coupon id in the
     * adapter fields, which payment and onPurchaseDone read later.
     */
    class BuyTask extends ApiResponseHandler {

        private int couponId;

        public BuyTask(Context context, int couponId) {
            super(context);
            withLoading("正在购买,请稍候...");
            this.couponId = couponId;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            orderSnBean = new Gson().fromJson(info, OrderSnBean.class);
            LogUtil.logError(orderSnBean.toString());
            orderSn = orderSnBean.order_sn;
            // The outer field has to be named through CouponAdapter2.this because this task's own
            // couponId field hides it.
            CouponAdapter2.this.couponId = couponId;
            // Needs context to be an Activity; the window is dimmed to 0.5 while the popup shows
            // and returned to 1.0 when it is dismissed.
            payPopup = new BalancePopupWindow("请选择支付方式", (Activity) context, payClickListener);
            payPopup.setWindowAlpha(0.5f);
            payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    payPopup.setWindowAlpha(1.0f);
                }
            });
            // The popup is anchored at the bottom of layout_main in CouponsActivity.instance, so
            // that activity's instance must be set.
            payPopup.showAtLocation((View) CouponsActivity.instance.findViewById(R.id.layout_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Dismisses the popup first, then picks the payment route from the clicked view's id. WeChat,
     * Alipay and union pay each request payment data for orderSn, and balance opens the password
     * dialog; any other id only closes the popup.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            payPopup.dismiss();
            switch (v.getId()) {
                case R.id.weixin_pay:
                    ApiRequests.requestWxPay(context, orderSn, new WXPayTask(context));
                    break;
                case R.id.zhifubao_pay:
                    ApiRequests.aliPay(context, orderSn, new AliPayTask(context));
                    break;
                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, orderSn, new YinLianPayTask(context));
                    break;
                case R.id.yue_pay:
                    showPayDialog();
                    break;
            }
        }
    };

    /**
     * Parses the WeChat payment parameters and starts the WeChat payment with them.
     */
    class WXPayTask extends ApiResponseHandler {

        public WXPayTask(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            wxPayBean = new Gson().fromJson(info, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            // The static pending pay type is set to 6 only after startWeChatPay has been called.
            WXPayEntryActivity.pendingPayType = 6;
        }
    }

    /**
     * Hands the order string from the response and the activity to AlipayHelper. Its success
     * callback marks the purchase done, and failure does nothing.
     */
    class AliPayTask extends ApiResponseHandler {

        public AliPayTask(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            aliPayBean = new Gson().fromJson(info, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            AlipayHelper alipayHelper = new AlipayHelper(aliPayBean.str, (Activity) context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String msg) {
                    onPurchaseDone();
                }

                @Override
                public void onPayFailure(String msg) {

                }
            });
        }
    }

    /**
     * The transaction number tn from the response is passed to UnionPayHelper together with the
     * activity.
     */
    class YinLianPayTask extends ApiResponseHandler {

        public YinLianPayTask(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            unionPayBean = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(unionPayBean.toString());
            UnionPayHelper.startUnionPay(unionPayBean.tn, (Activity) context);
        }
    }

    /**
     * A successful balance payment marks the purchase done, which updates the coupon's row and
     * shows the success toast.
     */
    class BalancePayTask extends ApiResponseHandler {

        public BalancePayTask(Context context) {
            super(context);
            withLoading("正在支付,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            onPurchaseDone();
        }
    }
}
