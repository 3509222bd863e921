/*
 * Lazily builds one AsyncHttpClient per ApiClient and routes its get and post helpers through it.
 * The first getClient call adds os, version and TOK headers, a 20-second timeout and a persistent
 * cookie store. Later calls return that same client, so TOK is read only once, when the client is
 * built.
 */
package com.ixtarex.zmyd.net;

import android.content.Context;

import com.ixtarex.zmyd.MyApplication;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

public class ApiClient {
    public AsyncHttpClient client;

    public AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.addHeader("os", "Android");
            client.addHeader("version",String.valueOf(DensityUtil.getVersionCode(MyApplication.getInstance())));
            try {
                // A failure reading the stored TOK is swallowed, so the client is still built,
                // just without that header.
                client.addHeader("TOK", SharedPrefsHelper.getString("TOK"));
            } catch (Exception e) {
            }
            client.setTimeout(20 * 1000);
            PersistentCookieStore myCookieStore = new PersistentCookieStore(MyApplication.getInstance());
            client.setCookieStore(myCookieStore);
        }
        return client;
    }


    public RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return  getClient().get(url, params, handler);
    }

    public RequestHandle post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return  getClient().post(url, params, handler);
    }

    /**
     * These overloads hand the Context to the library along with the request; the two above send
     * none.
     */
    public RequestHandle get(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return  getClient().get(context, url, params, handler);
    }

    public RequestHandle post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return  getClient().post(context, url, params, handler);
    }
}
