/*
 * Shows either a remote page or an HTML string passed through intent extras. The title, data and
 * url extras are read in onCreate. When a url is given it is loaded with wide-viewport and zoom
 * settings. Otherwise the data string is passed to WebViewHelper, and with neither nothing is
 * loaded. onDestroy empties the container and then destroys the WebView.
 */
package com.ixtarex.zmyd.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.WebViewHelper;

/**
 * 显示网页/html的activity
 */
public class WebActivity extends BaseHeadActivity {

    public static final String EXTRAS_DATA = "extras_data";

    public static final String EXTRAS_TITLE = "extras_title";

    public static final String EXTRAS_URL = "extras_url";

    private TextView titleView;

    public LinearLayout containerLayout;


    private WebView webView;


    public String url, title, data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the base class field, set here before the views are created.
        context = this;
        setContentView(R.layout.activity_web);
        initViews();
        // JavaScript is turned on for both modes, url and HTML data.
        webView.getSettings().setJavaScriptEnabled(true);
        if (getIntent() != null) {
            // The header title and its back handler are only set when a title extra is present.
            if (getIntent().hasExtra(EXTRAS_TITLE)) {
                title = getIntent().getExtras().getString(EXTRAS_TITLE);
                setHeadTitle(title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                titleView.setText(title);
            }
            if (getIntent().hasExtra(EXTRAS_DATA)) {
                data = getIntent().getExtras().getString(EXTRAS_DATA);
            }
            if (getIntent().hasExtra(EXTRAS_URL)) {
                url = getIntent().getExtras().getString(EXTRAS_URL);
            }
        }

        // url takes precedence: if both url and data are given, the data string is ignored.
        if (!TextUtils.isEmpty(url)) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLightTouchEnabled(true);

            webView.loadUrl(url);
            // In url mode a missing or empty title hides the title view. In data mode it stays
            // visible even when empty.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(data)) {
            WebViewHelper webViewHelper = new WebViewHelper();
            webViewHelper.setupWebView(this, webView,
                    data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The container is emptied before destroy() so the views are detached when the WebView is
        // torn down.
        containerLayout.removeAllViews();
        webView.destroy();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        containerLayout = (LinearLayout) findViewById(R.id.ll_);
        webView = (WebView) findViewById(R.id.web);
    }

}
