package com.calmetro.bangtabs.tools;

import com.calmetro.bangtabs.BangtabsApplication;
import com.calmetro.bangtabs.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Sends the app's requests to its API server. The base address is the string api_base_url, and
 * each call gives only the path after it. setHttpClient sets the client that every later call
 * uses.
 */
public class ApiHttpClient {
    private static AsyncHttpClient client;

    public void setHttpClient(AsyncHttpClient httpClient) {
        client = httpClient;
    }

    public static void get(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.get(getAbsoluteUrl(path), params, handler);
    }

    public static void post(String path, RequestParams params, ResponseHandlerInterface handler) {
        client.post(getAbsoluteUrl(path), params, handler);
    }

    private static String getAbsoluteUrl(String path) {
        return BangtabsApplication.getInstance().getString(R.string.api_base_url) + path;
    }
}
