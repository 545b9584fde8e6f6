/*
 * Blocking counterpart of BAAsyncHttpClient. Each post reads the "is_stage" preference from the
 * Activity's "appSettings", rewrites the URL through WSDefs.getStageURL when the preference is
 * set, and attaches a persistent cookie store before sending.
 */
package com.britedor.baseapplet.connection.structs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.britedor.baseapplet.connection.network.WSDefs;

public class BASyncHttpClient extends SyncHttpClient {
    private final Activity activity;

    public BASyncHttpClient(Activity activity) {
        super();

        this.activity = activity;
    }

    /**
     * The staging check is repeated on every call, so a change to the preference takes effect on
     * the next post.
     */
    @Override
    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        SharedPreferences settings = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        boolean is_stage = settings.getBoolean("is_stage", false);
        if (is_stage) {
            url = WSDefs.getStageURL(url);
        }

        // A new persistent store is installed on each post but is never cleared. Cookies that the
        // store has already persisted for this context are therefore sent again with the request.
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
        setCookieStore(myCookieStore);

        return super.post(url, params, responseHandler);
    }
}
