/*
 * Shows the page given in the intent's "url" extra in a WebView, under a header whose back button
 * closes the activity.
 */
package com.ixtarex.zmyd.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;

/**
 * 物流信息
 */
public class LinkOrderActivity extends BaseHeadActivity {

	private WebView webView;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		url = getIntent().getStringExtra("url");
		setHeadTitle("物流信息", new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.web);
		// With a null or empty url nothing is loaded, and the WebView keeps its default settings.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
			// A plain WebViewClient keeps link navigation inside this WebView instead of passing
			// it to another app.
			webView.setWebViewClient(new WebViewClient());
			WebSettings mWebSettings = webView.getSettings();
			mWebSettings.setJavaScriptEnabled(true);
			mWebSettings.setDefaultTextEncodingName("utf-8");
		}
	}
}
