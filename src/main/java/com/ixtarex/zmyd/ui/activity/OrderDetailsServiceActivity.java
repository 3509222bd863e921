/*
 * Loads one service order by the id passed in the intent, maps the JSON reply into orderDetail and
 * binds it to the screen. The bound views are a progress strip, prices, a payment breakdown,
 * bookings and the after-sale state, each chosen by the order's status. The order, store, pay,
 * cancel, teacher, booking and after-sale handlers all read orderDetail, so they depend on a load
 * having succeeded first. Tapping pay caches orderSn and osId, then a popup routes to WeChat,
 * Alipay, UnionPay or balance payment, whose callbacks read those cached fields. Booking needs a
 * validated time and a chosen teacher before a confirm dialog submits it. A successful booking,
 * payment or cancellation either reloads the details or finishes the screen, and when opened from
 * the order list it also refreshes the static list fragments.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.OrderServiceCommentAdapter;
import com.ixtarex.zmyd.adapter.TeacherAdapter2;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.MyOrderServiceDetailsBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitYuyueFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceFinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceYuyueingFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.MyListViewForScrollView;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen state lives in fields: view references found once in initViews, orderDetail replaced on
 * each load, and the booking choices selectedTime and selectedTeacherId, which survive reloads
 * because nothing here resets them.
 */
public class OrderDetailsServiceActivity extends BaseHeadActivity implements OnClickListener {

    private LinearLayout serviceLayout;
    private ImageView serviceImage;
    private TextView serviceName, serviceCountText, priceText, originalPriceText,
            totalPriceText;
    /**
     * Action areas that bindOrderDetail shows or hides by order status, so only one set is visible
     * for any known status.
     */
    private LinearLayout awaitPayLayout;
    private TextView cancelOrderButton, payButton;
    private LinearLayout payedLayout;
    private TextView refundText, finishedText, canceledText;
    /**
     * Breakdown of what was paid, shown for statuses 2 and 3.
     */
    private LinearLayout payEndInfoLayout;
    private TextView payMoneyText;
    private LinearLayout couponLayout, integralLayout, surplusLayout, payLayout;
    private TextView couponText, integralText, surplusText, payFeeText;
    private LinearLayout switchYuyueLayout;
    private TextView switchTimeText, switchTeacherText;
    private LinearLayout yuyueDetailsLayout;
    private MyListViewForScrollView bookListView;
    private OrderServiceCommentAdapter bookAdapter;
    private Button yuyueButton;
    private TextView addTimeText, payTimeText, finishTimeText;
    private TextView typeText, upgradeText;

    /**
     * Order id from the order_id extra, or -1 when the extra is absent; it is sent with every
     * detail load and passed to the after-sale screen.
     */
    private int orderId;
    /**
     * Only the exact value "orderlist" makes the booking, balance and Alipay callbacks refresh the
     * list fragments, and only then is backId read.
     */
    private String sourceType;
    /**
     * Set true by the first OrderDetailCallback and never cleared in this class, so only the first
     * load shows the loading message and later reloads run without it.
     */
    private boolean detailLoading;
    /**
     * Replaced as a whole by each successful detail load; the views and most click handlers read
     * from it.
     */
    private MyOrderServiceDetailsBean orderDetail;

    /**
     * orderSn and osId are copied from orderDetail when pay is tapped, so the payment requests and
     * callbacks use the order as it stood at that tap.
     */
    private String orderSn;
    public int osId;
    private PwdEditText passwordInput;
    private AlertDialog passwordDialog;
    private AliPayBean aliPayInfo;
    private WXPayBean wxPayInfo;
    private YinLianPayBean unionPayInfo;

    private TextView specText;

    private ImageView notPayImage;
    private TextView notPayText;
    private ImageView payImage;
    private TextView payText;
    private ImageView closeImage;
    private TextView closeText;
    private ImageView finishImage;
    private TextView finishText;
    private TextView orderSnText;
    private LinearLayout storeLayout;
    private TextView storeNameText;

    /**
     * Breakdown of balance, points plus coupon, and the remaining amount, shown for statuses 0 and
     * 1.
     */
    private LinearLayout andNotPayLayout;
    private TextView andYueText, andIntCouText, andPayText, needPayText;
    private TextView afterSaleButton;

    public static boolean sNeedRefresh = false;

    /**
     * selectedTime holds a yyyy-MM-dd HH:mm string and is set only after the time check passes; a
     * selectedTeacherId of -1 means no teacher is chosen yet, which blocks submitting a booking.
     */
    private String selectedTime;
    private int selectedTeacherId = -1;
    private String selectedTeacherName = "";

    private int userId;

    private String backId;

    /**
     * A new popup is built on each pay tap, and payMethodListener dismisses it before acting on
     * the chosen option.
     */
    private BalancePopupWindow payMethodPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_service);

        // Reads the launch extras before any view work; sourceType decides later whether the list
        // fragments are refreshed.
        try {
            sourceType = getIntent().getStringExtra("type");
        } catch (Exception e) {
            sourceType = "";
        }
        orderId = getIntent().getIntExtra("order_id", -1);
        if ("orderlist".equals(sourceType)) {
            try {
                backId = getIntent().getStringExtra("back_id");
            } catch (Exception e) {
                backId = "";
            }
        }
        // The header's back action only finishes this screen and sends no request.
        setHeadTitle("服务订单详情", new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Views must be found before the listeners below are attached, and the load starts last so
        // its callback binds into views that already exist.
        initViews();

        storeLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        cancelOrderButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        switchTimeText.setOnClickListener(this);
        switchTeacherText.setOnClickListener(this);
        yuyueButton.setOnClickListener(this);

        loadOrderDetail();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Finds every view once. The four progress-step icons are sized from the screen width so the
     * row of steps scales with the device.
     */
    private void initViews() {
        notPayImage = (ImageView) findViewById(R.id.image_not_pay);
        setViewSize(notPayImage, 6, 1, 1);
        notPayText = (TextView) findViewById(R.id.text_not_pay);
        payImage = (ImageView) findViewById(R.id.image_pay);
        setViewSize(payImage, 6, 1, 1);
        payText = (TextView) findViewById(R.id.text_pay);
        closeImage = (ImageView) findViewById(R.id.image_colse);
        setViewSize(closeImage, 6, 1, 1);
        closeText = (TextView) findViewById(R.id.text_colse);
        finishImage = (ImageView) findViewById(R.id.image_finish);
        setViewSize(finishImage, 6, 1, 1);
        finishText = (TextView) findViewById(R.id.text_finish);
        orderSnText = (TextView) findViewById(R.id.order_sn);
        storeLayout = (LinearLayout) findViewById(R.id.layout_store);
        storeNameText = (TextView) findViewById(R.id.store_name);
        serviceLayout = (LinearLayout) findViewById(R.id.layout);
        serviceImage = (ImageView) findViewById(R.id.image);
        serviceName = (TextView) findViewById(R.id.name);
        serviceCountText = (TextView) findViewById(R.id.num);
        priceText = (TextView) findViewById(R.id.price);
        originalPriceText = (TextView) findViewById(R.id.yuanjia);
        // The strike-through marks the original price as replaced by the charged amount shown
        // beside it.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceText.getPaint().setAntiAlias(true);
        totalPriceText = (TextView) findViewById(R.id.order_all_prices);
        awaitPayLayout = (LinearLayout) findViewById(R.id.awaitpay_layout);
        cancelOrderButton = (TextView) findViewById(R.id.order_cancel);
        payButton = (TextView) findViewById(R.id.order_pay);
        payedLayout = (LinearLayout) findViewById(R.id.payed_layout);
        refundText = (TextView) findViewById(R.id.order_tukuan);
        needPayText = (TextView) findViewById(R.id.tv_need_pay);
        finishedText = (TextView) findViewById(R.id.order_finished);
        canceledText = (TextView) findViewById(R.id.order_canceled);
        payEndInfoLayout = (LinearLayout) findViewById(R.id.pay_end_info);
        payMoneyText = (TextView) findViewById(R.id.pay_money_and_pay_type);
        couponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
        couponText = (TextView) findViewById(R.id.text_youhuiquan);
        integralLayout = (LinearLayout) findViewById(R.id.integral_layout);
        integralText = (TextView) findViewById(R.id.text_jifen);
        surplusLayout = (LinearLayout) findViewById(R.id.surplus_layout);
        surplusText = (TextView) findViewById(R.id.text_yue);
        payLayout = (LinearLayout) findViewById(R.id.pay_layout);
        payFeeText = (TextView) findViewById(R.id.text_jine);
        switchYuyueLayout = (LinearLayout) findViewById(R.id.switch_yuyue);
        switchTimeText = (TextView) findViewById(R.id.switch_time);
        switchTeacherText = (TextView) findViewById(R.id.switch_teacher);
        specText = (TextView) findViewById(R.id.tv_spec);
        afterSaleButton = (TextView) findViewById(R.id.tv_shouhou);
        yuyueDetailsLayout = (LinearLayout) findViewById(R.id.yuyue_details);
        bookListView = (MyListViewForScrollView) findViewById(R.id.list);
        // The adapter is created once here; bindOrderDetail refills or clears it on every load.
        bookAdapter = new OrderServiceCommentAdapter(context);
        bookListView.setAdapter(bookAdapter);
        yuyueButton = (Button) findViewById(R.id.btn_yuyue);
        addTimeText = (TextView) findViewById(R.id.add_time);
        payTimeText = (TextView) findViewById(R.id.pay_time);
        finishTimeText = (TextView) findViewById(R.id.finish_time);
        typeText = (TextView) findViewById(R.id.tv_type);
        upgradeText = (TextView) findViewById(R.id.tv_service);
        andNotPayLayout = (LinearLayout) findViewById(R.id.and_notpay_layout);
        andYueText = (TextView) findViewById(R.id.and_yue);
        andIntCouText = (TextView) findViewById(R.id.and_int_and_cou);
        andPayText = (TextView) findViewById(R.id.and_pay);
        // Default after-sale handler. Whenever bindOrderDetail shows the button it installs a new
        // handler, and when it hides the button this one can't be tapped.
        afterSaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ShenQingSHActivity.class)
                        .putExtra("order_id", orderId)
                        .putExtra("goods_id", orderDetail.order.service_id)
                        .putExtra("type", "service")
                        .putExtra("spec_ids", orderDetail.order.spec_item_id));
            }
        });
    }

    /**
     * Marks one progress step as reached by setting a white label over the highlighted step
     * background.
     */
    private void setStepStyle(ImageView image, TextView text) {
        text.setTextColor(Color.parseColor("#FFFFFF"));
        image.setImageResource(R.mipmap.ic_order_background_true);
    }

    /**
     * Both sides are a multiple of one num-th of the screen width: with a 1080-pixel-wide screen
     * and num 6, factors of 1 give a 180 by 180 pixel view.
     */
    private void setViewSize(View view, int num, double height, double width) {
        ViewGroup.LayoutParams LayoutParams = view.getLayoutParams();
        LayoutParams.height = (int) ((MainActivity.screenWidth / num) * height);
        LayoutParams.width = (int) ((MainActivity.screenWidth / num) * width);
        view.setLayoutParams(LayoutParams);
    }

    /**
     * Requests the order by userId and orderId; OrderDetailCallback parses the reply and rebinds
     * the screen. It runs on create and again after a booking or payment succeeds.
     */
    private void loadOrderDetail() {
        ApiRequests.loadOrderDetail(context, userId, orderId, new OrderDetailCallback(
                context));
    }

    /**
     * Routes taps on the views registered in onCreate. Every branch except switch_time reads
     * orderDetail.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout:
                startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id",
                        orderDetail.order.service_id));
                break;
            case R.id.layout_store:
                startActivity(new Intent(context, StoreDetailsActivity.class).putExtra(
                        "store_id", Integer.valueOf(orderDetail.order.store_id)));
                break;
            case R.id.order_cancel:
                showCancelDialog("确定取消订单?", orderDetail);
                break;
            case R.id.order_pay:
                // The id and serial number are cached before the popup opens, because
                // payMethodListener and the payment callbacks read these fields rather than
                // orderDetail.
                osId = orderDetail.order.os_id;
                orderSn = orderDetail.order.os_sn;
                payMethodPopup = new BalancePopupWindow("请选择支付方式", (Activity) context,
                        payMethodListener);
                payMethodPopup.hidePayOption(2);
                // Dims the window to half opacity while the popup is open; the dismiss listener
                // restores full opacity however the popup closes.
                payMethodPopup.setWindowAlpha(0.5f);
                payMethodPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        payMethodPopup.setWindowAlpha(1.0f);
                    }
                });
                payMethodPopup.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.switch_time:
                // One Calendar is shared by both pickers. The date callback writes the chosen day
                // into it, and its hour and minute, still those of the current moment, preset the
                // time picker.
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dateDialog, int year, int month, int day) {
                        calendar.set(year, month, day);

                        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                // Allowed times are 9:00 to 9:30 and 10:00 to 21:59: for example
                                // 9:45 and 22:00 are refused here, while 21:50 goes on to the
                                // future check.
                                if ((hourOfDay < 9 || hourOfDay > 21) || (hourOfDay == 9 && minute > 30)) {
                                    ToastUtils.showToast("请选择正确的时间", context);
                                } else {
                                    // Zero-pads both parts to match the HH:mm pattern, so 9 hours
                                    // and 5 minutes become 09:05.
                                    String hour, min;
                                    if (hourOfDay < 10) {
                                        hour = "0" + hourOfDay;
                                    } else {
                                        hour = "" + hourOfDay;
                                    }
                                    if (minute < 10) {
                                        min = "0" + minute;
                                    } else {
                                        min = "" + minute;
                                    }
                                    // Builds the string from the chosen date and time, then parses
                                    // it back to epoch millis to compare with now. If parsing
                                    // fails, timeInMillis stays 0, which lies in the past and is
                                    // refused below.
                                    String time = DateFormat.format("yyyy-MM-dd", calendar) + " " + hour + ":" + min;
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    Date date;
                                    long timeInMillis = 0;
                                    try {
                                        date = simpleDateFormat.parse(time);
                                        timeInMillis = date.getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    LogUtil.logError("选择时间：" + time);
                                    LogUtil.logError("选择时间：" + timeInMillis);
                                    LogUtil.logError("当前时间：" + System.currentTimeMillis());
                                    LogUtil.logError("时间差：" + (timeInMillis - System.currentTimeMillis()));
                                    // Only a moment strictly after now is accepted. selectedTime
                                    // is set only when this check passes.
                                    if (timeInMillis - System.currentTimeMillis() > 0) {
                                        selectedTime = time;
                                        switchTimeText.setText(selectedTime);
                                    } else {
                                        ToastUtils.showToast("请选择正确的时间", context);
                                    }
                                }
                            }
                        };

                        // The time picker opens only from inside the date callback, so a time is
                        // always chosen against a date already written into calendar; tag 2 keeps
                        // this fragment apart from the date picker's tag 1.
                        TimePickerDialog.newInstance(listener,
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                false,
                                false).show(getSupportFragmentManager(), "2");
                    }
                },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                // The year range limits what the picker offers; past days inside it can still be
                // picked but are then refused by the future check.
                datePickerDialog.setYearRange(1985, 2028);
                datePickerDialog.setCloseOnSingleTapDay(false);
                datePickerDialog.show(getSupportFragmentManager(), "1");

                break;
            case R.id.switch_teacher:
                // orderDetail.userName is passed as the teacher list; the dialog writes the pick
                // into selectedTeacherId and selectedTeacherName.
                showTeacherDialog(orderDetail.userName);
                break;
            case R.id.btn_yuyue:
                // Time is checked before teacher, so only the first missing choice gets a toast
                // and focus, and the method returns before any dialog appears.
                boolean hasErro = false;
                View errorView = null;
                if (TextUtils.isEmpty(selectedTime)) {
                    hasErro = true;
                    errorView = switchTimeText;
                    ToastUtils.showToast("请选择预约的时间", context);
                } else if (selectedTeacherId < 0) {
                    hasErro = true;
                    errorView = switchTeacherText;
                    ToastUtils.showToast("请选择预约的技师", context);
                }
                if (hasErro) {
                    errorView.requestFocus();
                    return;
                }
                // Only after both choices are present does a confirmation dialog appear; declining
                // just closes it.
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("确定预约?");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The confirm dialog is handed to YuyueCallback, and it is dismissed only in that
                // callback's success path.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiRequests.submitAppointment(context, userId, orderDetail.order.os_id, selectedTime, selectedTeacherId, selectedTeacherName, new YuyueCallback(context, dialog, orderDetail.order.os_id));
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * Handles the option chosen in the popup. The three external options send the orderSn cached
     * at the pay tap, and their callbacks launch the matching payment library; the balance option
     * first collects the payment password.
     */
    private OnClickListener payMethodListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing first also restores the window opacity through the popup's dismiss
            // listener.
            payMethodPopup.dismiss();
            switch (v.getId()) {
                case R.id.weixin_pay:
                    LogUtil.logError(orderSn);
                    ApiRequests.requestWxPay(context, orderSn, new WxPayCallback(context));
                    break;
                case R.id.zhifubao_pay:
                    LogUtil.logError(orderSn);
                    ApiRequests.aliPay(context, orderSn, new AliPayCallback(context));
                    break;
                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, orderSn, (new UnionPayCallback(context)));
                    break;
                case R.id.yue_pay:
                    showPasswordDialog();
                    break;
            }
        }
    };

    /**
     * Builds a new password dialog on each call; entry completes through PwdEditText's finish
     * callback rather than a button.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        passwordInput = (PwdEditText) view.findViewById(R.id.pet_pwd);
        passwordInput
                .setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
                    @Override
                    public void onInputFinished(String pwd) {
                        // With set_paypwd true, the dialog closes and the balance payment is sent
                        // with the trimmed entry and the cached osId. In the other branch the
                        // dialog stays open while the password setup screen starts.
                        if (SessionCache.getUserInfo().set_paypwd) {
                            passwordDialog.dismiss();
                            ApiRequests.payBalance(context,
                                    orderSn,
                                    passwordInput.getText().toString()
                                            .trim(),
                                    new PayBalanceCallback(context,
                                            osId));
                        } else {
                            // 未设置支付密码时先去设置
                            context.startActivity(new Intent(context,
                                    SetPayPassWordActivity.class)
                                    .putExtra("title", "设置支付密码"));
                        }
                    }
                }
                );
        // passwordDialog is assigned before any input can finish, so the finish listener above can
        // dismiss it; zero spacing lets the custom layout fill the dialog.
        passwordDialog = dialogBuilder.create();
        passwordDialog.setView(view, 0, 0, 0, 0);
        passwordDialog
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        InputMethodManager inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(passwordInput,
                                InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                );
        passwordDialog.show();
    }

    /**
     * Asks for confirmation, then cancels by os_id. The dialog goes to CancelOrderCallback, which
     * closes it and this screen on success.
     */
    private void showCancelDialog(String msg, final MyOrderServiceDetailsBean details) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiRequests.serviceCancel(context, details.order.os_id, new CancelOrderCallback(context, dialog, details.order.os_id));
            }
        });
        builder.create().show();
    }

    /**
     * Handles the detail reply: Gson maps the JSON into a new orderDetail, replacing the old one,
     * and the whole screen is rebound from it.
     */
    class OrderDetailCallback extends ApiResponseHandler {

        public OrderDetailCallback(Context context) {
            super(context);
            if (!detailLoading) {
                withLoading("正在加载,请稍候...");
                detailLoading = true;
            }
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            orderDetail = new Gson().fromJson(data, MyOrderServiceDetailsBean.class);
            LogUtil.logError(orderDetail.toString());
            bindOrderDetail();
        }
    }

    /**
     * Pushes one orderDetail into the views. The after-sale state from order_back is applied after
     * can_refund so it overrides it, and the after-sale check at the end runs after the status
     * check so a completed after-sale hides the booking controls even on a paid order.
     */
    private void bindOrderDetail() {
        orderSnText.setText("订单编号：" + orderDetail.order.os_sn);
        storeNameText.setText(orderDetail.order.store_name);
        ImageLoaderUtil.displayImage(orderDetail.order.service_thumb, serviceImage);
        serviceName.setText(orderDetail.order.service_name);
        serviceCountText.setText("可服务次数：" + orderDetail.order.service_time + "次");
        priceText.setText("¥ " + orderDetail.order.order_amount);
        originalPriceText.setText("原价:¥ " + orderDetail.order.orig_price);
        totalPriceText.setText("¥ " + orderDetail.order.order_amount);

        // can_refund shows the apply action. When it is false the button is hidden unless
        // order_back supplies a status of 1 to 4 below.
        if (orderDetail.order.can_refund) {
            afterSaleButton.setText("申请售后");
            afterSaleButton.setTextColor(Color.parseColor("#9e9e9e"));
            afterSaleButton.setVisibility(View.VISIBLE);
            afterSaleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ShenQingSHActivity.class)
                            .putExtra("order_id", orderId)
                            .putExtra("goods_id", orderDetail.order.service_id)
                            .putExtra("type", "service")
                            .putExtra("spec_ids", orderDetail.order.spec_item_id));
                }
            });
        } else {
            afterSaleButton.setVisibility(View.GONE);
        }
        // A missing order_back leaves status 0, meaning no after-sale record. A non-numeric status
        // string makes Integer.parseInt throw NumberFormatException.
        int status = 0;
        if (orderDetail.order.order_back != null) {
            status = Integer.parseInt(orderDetail.order.order_back.status);
        }
        // Statuses 1 and 2 share the pending label, 3 means completed and 4 failed. All three
        // branches differ only in label and open the same after-sale detail screen for back_id.
        if (status == 1 || status == 2) {
            afterSaleButton.setText("申请中");
            afterSaleButton.setTextColor(Color.parseColor("#5564a5"));
            afterSaleButton.setVisibility(View.VISIBLE);
            afterSaleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,
                            SHDetailsActivity.class).putExtra("back_id",
                            orderDetail.order.order_back.back_id)
                            .putExtra("type", "service"));
                }
            });
        } else if (status == 3) {
            afterSaleButton.setText("售后完成");
            afterSaleButton.setTextColor(Color.parseColor("#5564a5"));
            afterSaleButton.setVisibility(View.VISIBLE);
            afterSaleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,
                            SHDetailsActivity.class).putExtra("back_id",
                            orderDetail.order.order_back.back_id)
                            .putExtra("type", "service"));
                }
            });
        } else if(status == 4){
            afterSaleButton.setText("售后失败");
            afterSaleButton.setTextColor(Color.parseColor("#5564a5"));
            afterSaleButton.setVisibility(View.VISIBLE);
            afterSaleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,
                            SHDetailsActivity.class).putExtra("back_id",
                            orderDetail.order.order_back.back_id)
                            .putExtra("type", "service"));
                }
            });
        }


        //0-未付款;1-已付款;3-完成订单;4-取消订单
        if (orderDetail.order.status == 3) {
            // Each status lights the steps up to its own: status 2 lights the first three of four,
            // and status 4 matches no branch, so nothing is lit.
            setStepStyle(notPayImage, notPayText);
            setStepStyle(payImage, payText);
            setStepStyle(closeImage, closeText);
            setStepStyle(finishImage, finishText);
        } else if (orderDetail.order.status == 2) {
            setStepStyle(notPayImage, notPayText);
            setStepStyle(payImage, payText);
            setStepStyle(closeImage, closeText);
        } else if (orderDetail.order.status == 1) {
            setStepStyle(notPayImage, notPayText);
            setStepStyle(payImage, payText);
        } else if (orderDetail.order.status == 0) {
            setStepStyle(notPayImage, notPayText);
        }

        // Status 0 shows pay and cancel, 1 and 2 the paid area, 3 the finished label and 4 the
        // cancelled label. Any other value leaves the layout's visibility unchanged.
        if (orderDetail.order.status == 0) {
            awaitPayLayout.setVisibility(View.VISIBLE);
            payedLayout.setVisibility(View.GONE);
            finishedText.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.GONE);
            andNotPayLayout.setVisibility(View.VISIBLE);
        } else if (orderDetail.order.status == 1) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.VISIBLE);
            finishedText.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.GONE);
            andNotPayLayout.setVisibility(View.VISIBLE);
            // Status 1 reuses the pre-payment breakdown but relabels its remaining amount as
            // already paid.
            needPayText.setText("已支付");
        } else if (orderDetail.order.status == 2) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.VISIBLE);
            finishedText.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.VISIBLE);
            andNotPayLayout.setVisibility(View.GONE);
        } else if (orderDetail.order.status == 3) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            finishedText.setVisibility(View.VISIBLE);
            canceledText.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.VISIBLE);
            andNotPayLayout.setVisibility(View.GONE);
        } else if (orderDetail.order.status == 4) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            finishedText.setVisibility(View.GONE);
            canceledText.setVisibility(View.VISIBLE);
            payEndInfoLayout.setVisibility(View.GONE);
            andNotPayLayout.setVisibility(View.GONE);
        }
        // Only alipay and wxpay set a payment label; any other pay_code keeps the layout's text.
        if ("alipay".equals(orderDetail.order.pay_code))
            payMoneyText.setText("支付金额(支付宝支付)");
        else if ("wxpay".equals(orderDetail.order.pay_code))
            payMoneyText.setText("支付金额(微信支付)");
        // These rows prefix ¥ to the raw values; only the remaining amount below goes through
        // formatPrice.
        specText.setText(orderDetail.order.spec_item_title);
        couponText.setText("¥ " + orderDetail.order.coupon_fee);
        integralText.setText("¥ " + orderDetail.order.points);
        surplusText.setText("¥ " + orderDetail.order.surplus);
        payFeeText.setText("¥ " + orderDetail.order.pay_fee);

        andYueText.setText("¥ " + orderDetail.order.surplus);
        // Points and coupon are added into one figure for the combined row.
        andIntCouText.setText("¥ " + (orderDetail.order.points + orderDetail.order.coupon_fee));
        // The remaining amount is order_amount minus balance, points and coupon: 100 - 30 - 10 - 5
        // gives 55, shown as ¥ 55.00. When the deductions exceed the amount, the row shows ¥ 0
        // instead of a negative value.
        float total = (orderDetail.order.order_amount - orderDetail.order.surplus - orderDetail.order.points - orderDetail.order.coupon_fee);
        if (total < 0) {
            andPayText.setText("¥ 0");
        } else {
            andPayText.setText("¥ " + formatPrice(total));
        }

        // Each deduction row appears only for a positive amount; zero or below hides it.
        if (orderDetail.order.coupon_fee > 0) {
            couponLayout.setVisibility(View.VISIBLE);
        } else {
            couponLayout.setVisibility(View.GONE);
        }
        if (orderDetail.order.points > 0) {
            integralLayout.setVisibility(View.VISIBLE);
        } else {
            integralLayout.setVisibility(View.GONE);
        }
        if (orderDetail.order.surplus > 0) {
            surplusLayout.setVisibility(View.VISIBLE);
        } else {
            surplusLayout.setVisibility(View.GONE);
        }
        // The paid-amount row appears only for the two third-party methods, matching the label
        // chosen above.
        if ("alipay".equals(orderDetail.order.pay_code)
                || "wxpay".equals(orderDetail.order.pay_code)) {
            payLayout.setVisibility(View.VISIBLE);
        } else {
            payLayout.setVisibility(View.GONE);
        }
        // Booking controls appear only for status 1, and the check below hides them again when the
        // after-sale status is 3.
        if (orderDetail.order.status == 1) {
            switchYuyueLayout.setVisibility(View.VISIBLE);
            yuyueButton.setVisibility(View.VISIBLE);
        } else {
            switchYuyueLayout.setVisibility(View.GONE);
            yuyueButton.setVisibility(View.GONE);
        }
        if (status == 3) {
            yuyueButton.setVisibility(View.GONE);
            switchYuyueLayout.setVisibility(View.GONE);
        }

        // A null or empty book list hides the section and clears rows left from a previous load;
        // the adapter receives orderDetail either way.
        if (orderDetail.book != null && orderDetail.book.size() > 0) {
            yuyueDetailsLayout.setVisibility(View.VISIBLE);
            bookAdapter.setItems(orderDetail.book);
        } else {
            yuyueDetailsLayout.setVisibility(View.GONE);
            bookAdapter.clear();
        }
        bookAdapter.setDetails(orderDetail);
        addTimeText.setText("创建时间：" + orderDetail.order.add_time);
        // Payment time is shown for every status above 0, so a cancelled order with status 4 shows
        // it too.
        if (orderDetail.order.status > 0) {
            payTimeText.setText("付款时间：" + orderDetail.order.pay_time);
            payTimeText.setVisibility(View.VISIBLE);
        } else {
            payTimeText.setVisibility(View.GONE);
        }
        // An empty or null finsh_time hides the completion row.
        if (!TextUtils.isEmpty(orderDetail.order.finsh_time)) {
            finishTimeText.setText("完成时间：" + orderDetail.order.finsh_time);
            finishTimeText.setVisibility(View.VISIBLE);
        } else {
            finishTimeText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(orderDetail.order.service_type_name)) {
            typeText.setVisibility(View.GONE);
        } else {
            typeText.setVisibility(View.VISIBLE);
            typeText.setText("订单类型：" + orderDetail.order.service_type_name);
        }
        // upgradeText is only ever made visible here; otherwise it keeps the visibility the layout
        // gives it.
        if (orderDetail.order.upgrade_from_os_id > 0) {
            upgradeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats with two fixed decimals, at least one integer digit and no grouping: 5.5 becomes
     * 5.50 and 1234.5 becomes 1234.50.
     */
    public static String formatPrice(float price) {
        DecimalFormat format = new DecimalFormat("##0.00");
        return format.format(price);
    }

    /**
     * Shows a small list dialog of teachers and records the tapped one. The dialog is shown before
     * its window content is replaced with the inflated layout, then sized to wrap its width with a
     * fixed 200 dp height.
     */
    private void showTeacherDialog(final List<MyOrderServiceDetailsBean.OrderTeacher> teachers) {
        View layout = LayoutInflater.from(context).inflate(R.layout.altertdialog_switch_address, null);
        ListView list = (ListView) layout.findViewById(R.id.list);
        TeacherAdapter2 adapter = new TeacherAdapter2(context);
        list.setAdapter(adapter);
        adapter.setItems(teachers);
        adapter.notifyDataSetChanged();
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = DensityUtil.dpToPx(context, 200);
        dialog.getWindow().setAttributes(attributes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id and user_nickname are kept for the booking request, and the nickname also
                // labels the teacher field.
                selectedTeacherId = teachers.get(position).id;
                selectedTeacherName = teachers.get(position).user_nickname;
                switchTeacherText.setText(teachers.get(position).user_nickname);
                dialog.dismiss();
            }
        });

    }

    /**
     * Success path of a booking: it closes the confirm dialog, shows the server's reply text and
     * reloads, so the booking list and controls reflect the new state.
     */
    class YuyueCallback extends ApiResponseHandler {
        private DialogInterface dialog;
        /**
         * os_id of the booked order, captured at submit time; it shadows the activity's osId
         * field.
         */
        private int osId;

        public YuyueCallback(Context context, DialogInterface dialog, int osId) {
            super(context);
            withLoading("请稍候...");
            this.dialog = dialog;
            this.osId = osId;
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            dialog.dismiss();
            ToastUtils.showToast(data, context);
            loadOrderDetail();
            // When opened from the order list, this os_id is set as pending on the
            // awaiting-booking list and a refresh flag on the in-booking list. onResume is then
            // called directly on each fragment's static instance so the change takes effect at
            // once.
            if ("orderlist".equals(sourceType)) {
                ServiceAwaitYuyueFragment.pendingOrderId = osId;
                ServiceAwaitYuyueFragment.instance.onResume();
                ServiceYuyueingFragment.needRefresh = true;
                ServiceYuyueingFragment.instance.onResume();
            }
        }

    }

    /**
     * Success path of a cancellation: it closes the dialog, shows the server text, updates the
     * list fragments and finishes this screen.
     */
    class CancelOrderCallback extends ApiResponseHandler {
        private DialogInterface dialog;
        private int osId;

        public CancelOrderCallback(Context context, DialogInterface dialog, int osId) {
            super(context);
            withLoading("正在取消订单,请稍候...");
            this.dialog = dialog;
            this.osId = osId;
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            dialog.dismiss();
            ToastUtils.showToast(data, context);
            // This step runs whatever sourceType is. Any exception from touching the fragment
            // instances is ignored, so finish() is still reached.
            try {
                ServiceAwaitPayFragment.pendingOrderId = osId;
                ServiceAwaitPayFragment.instance.onResume();
                ServiceFinishedFragment.reloadPending = true;
                ServiceFinishedFragment.instance.onResume();
            } catch (Exception e) {
            }
            finish();
        }

    }


    /**
     * Success path of a balance payment, holding the os_id cached at the pay tap.
     */
    class PayBalanceCallback extends ApiResponseHandler {
        private int osId;

        public PayBalanceCallback(Context context, int osId) {
            super(context);
            withLoading("正在支付,请稍候...");
            this.osId = osId;
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            ToastUtils.showToast(data, context);
            // From the order list, the order leaves the awaiting-payment list and the
            // awaiting-booking list is flagged for reload. The details reload either way, so
            // status 1 then shows the booking controls.
            if ("orderlist".equals(sourceType)) {
                ServiceAwaitPayFragment.pendingOrderId = osId;
                ServiceAwaitPayFragment.instance.onResume();
                ServiceAwaitYuyueFragment.reloadPending = true;
                ServiceAwaitYuyueFragment.instance.onResume();
            }
            loadOrderDetail();
        }
    }

    /**
     * Parses the WeChat prepay reply and starts the payment, then stores pay type 10 and the osId
     * cached at the pay tap in static fields of WXPayEntryActivity.
     */
    class WxPayCallback extends ApiResponseHandler {
        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            wxPayInfo = new Gson().fromJson(data, WXPayBean.class);
            LogUtil.logError(wxPayInfo.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayInfo);
            WXPayEntryActivity.pendingPayType = 10;
            WXPayEntryActivity.pendingOrderId = osId;
        }
    }

    /**
     * Parses the Alipay reply and hands its str field to AlipayHelper.
     */
    class AliPayCallback extends ApiResponseHandler {
        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            aliPayInfo = new Gson().fromJson(data, AliPayBean.class);
            LogUtil.logError(aliPayInfo.toString());
            new AlipayHelper(aliPayInfo.str, (Activity) context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String data) {
                    // On success the list fragments are updated as in the balance path, but keyed
                    // by orderId rather than osId, and the details reload; failure leaves the
                    // screen unchanged.
                    ToastUtils.showToast("支付成功", context);
                    if ("orderlist".equals(sourceType)) {
                        ServiceAwaitPayFragment.pendingOrderId = orderId;
                        ServiceAwaitPayFragment.instance.onResume();
                        ServiceAwaitYuyueFragment.reloadPending = true;
                        ServiceAwaitYuyueFragment.instance.onResume();
                    }
                    loadOrderDetail();
                }

                @Override
                public void onPayFailure(String data) {

                }
            });
        }
    }

    /**
     * Parses the UnionPay reply and starts payment with its tn value; nothing in this callback
     * reloads the details or updates the lists.
     */
    class UnionPayCallback extends ApiResponseHandler {
        public UnionPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String data) {
            super.onInfoString(data);
            unionPayInfo = new Gson().fromJson(data, YinLianPayBean.class);
            LogUtil.logError(unionPayInfo.toString());
            UnionPayHelper.startUnionPay(unionPayInfo.tn, (Activity) context);
        }

    }
}
