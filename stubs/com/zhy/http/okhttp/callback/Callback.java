// Stand-in for the okhttputils HTTP helper (not served): the callback base, not generic, so a
// subclass may take the reply as onResponse(Object) or in its typed form.
package com.zhy.http.okhttp.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback {

    /** On the main thread, before the request goes out. */
    public void onBefore(Request request) {
    }

    /** Progress of a download: fraction from 0 to 1 of total bytes. */
    public void inProgress(float progress, long total) {
    }

    public void onResponse(Object response) {
    }

    /** An I/O failure or a cancel; e is never null. */
    public abstract void onError(Call call, Exception e);

    /** After onResponse or onError, whichever came. */
    public void onAfter() {
    }

    // Package-private, so the app's subclasses (other packages) neither see nor inherit it.
    abstract Object parse(Response response) throws IOException;
}
