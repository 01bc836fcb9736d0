// Stand-in for the okhttputils HTTP helper (not served): one request, run by okhttp3, its callbacks
// posted to the main thread in order: onBefore, inProgress..., onResponse or onError, onAfter.
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Request request;
    private OkHttpClient client = CLIENT;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall readTimeOut(long millis) {
        client = CLIENT.newBuilder().readTimeout(millis, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public void execute(final Callback callback) {
        // onBefore is posted to the main thread here, while okhttputils calls it directly inside
        // execute. A null callback also fails here, whereas okhttputils falls back to a default
        // callback.
        new Handler(Looper.getMainLooper()).post(() -> callback.onBefore(request));
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    deliver(callback, call, callback.parse(response), null);
                } catch (IOException | RuntimeException e) {
                    deliver(callback, call, null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final Callback callback, final Call call, final Object result, final Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (e == null) {
                callback.onResponse(result);
            } else {
                callback.onError(call, e);
            }
            callback.onAfter();
        });
    }

    /** Cancels every queued or running request with this tag; a tag no request carries does nothing. */
    public static void cancelTag(Object tag) {
        for (Call call : CLIENT.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
