/*
 * Wraps the asynchronous HTTP client so that every post can be redirected to staging hosts and can
 * optionally start with no cookies. The Activity passed to the constructor supplies both the
 * "appSettings" preferences and the context for the persistent cookie store. The clearCookies flag
 * is fixed at construction and is checked again on each post.
 */
package com.britedor.baseapplet.connection.structs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.britedor.baseapplet.connection.network.WSDefs;

public class BAAsyncHttpClient extends AsyncHttpClient {
    private final Activity activity;
    /**
     * When true, each post replaces the cookie store with a freshly cleared persistent one before
     * sending.
     */
    private final boolean clearCookies;

    public BAAsyncHttpClient(Activity activity) {
        this(activity, false);
    }

    public BAAsyncHttpClient(Activity activity, boolean clearCookies) {
        super();

        this.activity = activity;
        this.clearCookies = clearCookies;
    }

    /**
     * Only post is overridden here, so other request methods inherited from AsyncHttpClient get
     * neither the staging rewrite nor the cookie handling. The stage flag is read from preferences
     * on every call, so toggling "is_stage" affects the next post without rebuilding the client.
     */
    @Override
    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        SharedPreferences settings = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        boolean is_stage = settings.getBoolean("is_stage", false);
        if (is_stage) {
            url = WSDefs.getStageURL(url);
        }

        // start from an empty persistent cookie store so no previous session is reused
        if (clearCookies) {
            final PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
            myCookieStore.clear();
            setCookieStore(myCookieStore);
        }

        return super.post(url, params, responseHandler);
    }
}
