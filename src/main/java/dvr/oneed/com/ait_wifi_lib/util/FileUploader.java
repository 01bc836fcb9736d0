package dvr.oneed.com.ait_wifi_lib.util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a file to the recorder as a multipart POST.
 */
public class FileUploader {

    public interface UploadCallback {
        /** code is the HTTP status, or -1 when the recorder was not reached; reply is its body or the error. */
        void onUploaded(int code, String reply);
    }

    /** Blocks the calling thread until the recorder answers; the callback runs on that thread. */
    public static void uploadFile(File file, String url, UploadCallback callback) {
        // The recorder gets the file in the form field "file", under the file's own name.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // execute() blocks, so Android forbids calling this on the main thread. The try closes the
        // response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            callback.onUploaded(response.code(), response.body().string());
        } catch (IOException e) {
            // String.valueOf turns a missing message into "null" rather than throwing.
            callback.onUploaded(-1, String.valueOf(e.getMessage()));
        }
    }
}
