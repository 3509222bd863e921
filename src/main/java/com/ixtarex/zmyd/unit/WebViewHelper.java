/*
 * Wraps an HTML fragment in a minimal page and loads it into a WebView, and routes link taps to
 * WebActivity.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtarex.zmyd.ui.activity.WebActivity;

/**
 * Shows an HTML text, such as a goods or service introduction, in a WebView.
 */
public class WebViewHelper {

    /**
     * Pictures are shrunk to the view's width. A tapped link opens in WebActivity instead of
     * replacing the text.
     */
    public void setupWebView(final Activity activity, WebView webView, String html) {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                activity.startActivity(new Intent(activity, WebActivity.class).putExtra(WebActivity.EXTRAS_URL, url));
                // Returning true stops the WebView from loading the link itself, so the shown text
                // stays in place.
                return true;
            }
        });
        // The viewport meta makes the page as wide as the device, and the img rule scales wider
        // pictures down while keeping their aspect ratio.
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>" + html + "</body></html>";
        // With a null base URL, relative links and image paths in the text have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }
}
