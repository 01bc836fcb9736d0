// Stand-in for the okhttputils HTTP helper (not served): a POST whose body is one file.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.callback.RequestCall;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileBuilder {
    private String url;
    private File file;

    public PostFileBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    public RequestCall build() {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        return new RequestCall(new Request.Builder().url(url).post(body).build());
    }
}
