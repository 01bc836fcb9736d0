// Stand-in for the okhttputils HTTP helper (not served): the reply body as text, whatever the HTTP status.
package com.zhy.http.okhttp.callback;

import java.io.IOException;

import okhttp3.Response;

public abstract class StringCallback extends Callback {

    @Override
    public void onResponse(Object response) {
        onResponse((String) response);
    }

    public void onResponse(String response) {
    }

    @Override
    Object parse(Response response) throws IOException {
        // Any status gives the body, unlike okhttputils, which reports non-2xx through onError.
        return response.body().string();
    }
}
