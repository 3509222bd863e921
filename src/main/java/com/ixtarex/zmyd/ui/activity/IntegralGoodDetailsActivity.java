/*
 * Shows one points-exchange gift, chosen by the id passed in the intent: the details are requested
 * after the views are bound, and the callback fills the gift number, name, introduction web view
 * and per-unit points. A quantity stepper keeps the count at 1 or more, never raises it past the
 * stock, and shows count times the unit points. The commit button passes the id, the count and the
 * details as JSON to ConfirmOrderIntegralGood.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.IntegralGoodDetailsBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.WebViewHelper;

public class IntegralGoodDetailsActivity extends BaseHeadActivity {

    /**
     * Is -1 when the intent has no "id" extra; the value is still sent with the details request
     * and forwarded on commit.
     */
    private int goodId;

    private TextView numberText;
    private TextView nameText;

    private WebView webView;

    private TextView needjfText;

    private ImageView downButton;
    private ImageView upButton;
    private TextView numText;

    private Button commitButton;
    /**
     * The chosen quantity, starting at 1.
     */
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_good_details);

        setHeadTitle("礼品详情", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntegralGoodDetailsActivity.this.finish();
            }
        });

        goodId = getIntent().getIntExtra("id", -1);

        // Views are bound before the request goes out, so the callback can fill them.
        bindViews();

        // 请求网络详情数据

        initViews();
    }

    /**
     * Null until the details response is parsed; the up button, and with it the whole stepper,
     * waits for it.
     */
    private IntegralGoodDetailsBean goodDetails;

    private RelativeLayout rootLayout;
    private TextView showWebText;

    private void initViews() {
        ApiRequests.getIntegralGoodDetails(context, goodId, new DetailsCallback(context));
    }

    private class DetailsCallback extends ApiResponseHandler {

        public DetailsCallback(Context context) {
            super(context);
            // The loading indicator appears as soon as the callback is created, which is just
            // before the request is sent.
            showLoading();

        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);

            goodDetails = new Gson().fromJson(infoString, IntegralGoodDetailsBean.class);
            LogUtil.logError(goodDetails.toString());

            numberText.setText("礼品编号：" + goodDetails.id);
            nameText.setText(goodDetails.goods_name);

            // When the introduction text is empty, a placeholder line is shown and the web view is
            // hidden.
            if (!TextUtils.isEmpty(goodDetails.intruduction.toString())) {
            } else {
                showWebText.setText("简介：商家尚未添加简介");
                webView.setVisibility(View.GONE);
            }

            // The web view still receives the introduction text even when it was hidden above.
            new WebViewHelper().setupWebView(IntegralGoodDetailsActivity.this, webView, goodDetails.intruduction.toString());
            // Shows the points for a single unit; the stepper rescales this text later.
            needjfText.setText(goodDetails.needjf + "分");
        }
    }

    private void bindViews() {

        numberText = (TextView) findViewById(R.id.integral_good_number);
        nameText = (TextView) findViewById(R.id.integral_good_name);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_);

        showWebText = (TextView) findViewById(R.id.show_webview);
        webView = (WebView) findViewById(R.id.webview);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        needjfText = (TextView) findViewById(R.id.integral_good_needjf);

        downButton = (ImageView) findViewById(R.id.dowm);
        downButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // count can only exceed 1 after the up button, which returns early while
                // goodDetails is null, so goodDetails is set whenever this branch reads it; for
                // example, needjf 200 with count 3 steps down to 2 and shows 400分.
                if (count <= 1) {
                    ToastUtils.showToast("数量不能低于1", context);
                } else {
                    count--;
                    numText.setText(String.valueOf(count));
                    needjfText.setText((goodDetails.needjf * count) + "分");
                }
                LogUtil.logError(String.valueOf(count));
            }
        });

        numText = (TextView) findViewById(R.id.num);

        upButton = (ImageView) findViewById(R.id.up);
        upButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (goodDetails == null) {
                    return;
                }
                // Stock caps the count: with stock 5 and count 5, a tap only shows the sold-out
                // toast, and with stock 0 or 1 the count stays at 1.
                if (count >= goodDetails.stock) {
                    ToastUtils.showToast("已售罄", context);
                } else {
                    count++;
                    numText.setText(String.valueOf(count));
                    needjfText.setText((goodDetails.needjf * count) + "分");
                }
                LogUtil.logError(String.valueOf(count));
            }
        });

        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends the chosen count under "number" and the whole details object, serialized
                // by Gson, under "conn".
                startActivity(new Intent(context, ConfirmOrderIntegralGood.class)
                        .putExtra("id", goodId)
                        .putExtra("number", count)
                        .putExtra("conn", new Gson().toJson(goodDetails)));

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The root layout's children are removed before the WebView is destroyed.
        rootLayout.removeAllViews();
        webView.destroy();
    }
}
