/*
 * Checks HttpHelper against a MockWebServer whose /api URL is saved as the api_base_url preference
 * before each test. Category requests map a ReqCategory to a path under that base, GET putting the
 * parameters in the query and POST in a form body, and reply through a StringCallback polled with
 * waitFor. The blocking fetch, putJson and postForm return an HttpResult of code and body, and
 * sign yields a fixed digest.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.fenviMex.dvr.constant.ReqCategory;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Backend calls by request category, and the blocking fetch, postForm and putJson. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Rule
    public MockWebServer server = new MockWebServer();
    private String reply;

    /**
     * Category requests resolve their path against api_base_url, so the context and the base URL
     * are both set before each test.
     */
    @Before
    public void pointAtServer() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setContext(app);
        SharedPrefs.putString(app, "api_base_url", server.url("/api").toString());
    }

    private StringCallback callback() {
        return new StringCallback() {
            @Override
            public void onResponse(String response) {
                reply = response;
            }

            @Override
            public void onError(Call call, Exception e) {
                reply = "error " + e;
            }
        };
    }

    @Test
    public void aCategoryRequestReachesItsPathWithItsParameters() throws Exception {
        // The space in "R 1" checks encoding: it goes out as %20 in both the query and the form
        // body.
        Map<String, String> params = Collections.singletonMap("sn", "R 1");
        server.enqueue(new MockResponse().setBody("listed"));
        HttpHelper.getRequest(ReqCategory.DEVICE_QUERY, params, callback());
        waitFor(() -> reply != null);
        assertEquals("listed", reply);
        // DEVICE_QUERY resolves to /device/query under the base.
        assertEquals("/api/device/query?sn=R%201", server.takeRequest().getPath());

        reply = null;
        server.enqueue(new MockResponse().setBody("deleted"));
        HttpHelper.postRequest(ReqCategory.IM_DEL, params, callback());
        waitFor(() -> reply != null);
        assertEquals("deleted", reply);
        RecordedRequest post = server.takeRequest();
        // IM_DEL resolves to /im/del, with the parameters in the body rather than the query.
        assertEquals("/api/im/del", post.getPath());
        assertEquals("sn=R%201", post.getBody().readUtf8());
    }

    @Test
    public void blockingCallsReportCodeAndBodyOrTheFailure() throws Exception {
        String url = server.url("/api/x").toString();
        server.enqueue(new MockResponse().setBody("fetched"));
        HttpResult fetched = HttpHelper.fetch(server.url("/api/x").url());
        assertEquals(200, fetched.responseCode);
        assertEquals("fetched", fetched.responseData);

        // A 201 still counts as success, and its body comes back as responseData.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("put"));
        assertEquals("put", HttpHelper.putJson(url, "{\"a\":1}").responseData);
        // Takes the request left by the earlier fetch, so the next take is the PUT.
        server.takeRequest();
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT {\"a\":1}", put.getMethod() + " " + put.getBody().readUtf8());

        server.enqueue(new MockResponse().setResponseCode(404));
        // On a 404 postForm keeps the code but returns a fixed failure text instead of the body.
        HttpResult refused = HttpHelper.postForm(url, Collections.singletonMap("k", "v"));
        assertEquals(404, refused.responseCode);
        assertEquals("网络请求失败", refused.responseData);
        // An empty parameter map makes postForm return null.
        assertNull(HttpHelper.postForm(url, Collections.<String, String>emptyMap()));

        server.shutdown();
        // With the server down, fetch reports responseCode -1 rather than throwing.
        assertEquals(-1, HttpHelper.fetch(server.url("/api/x").url()).responseCode);
    }

    @Test
    public void signDigestsTheCommaJoinedValuesWithTheSalt() {
        assertEquals("1c5d685c23d8cf1077ee5f5b7a135659", HttpHelper.sign("a", "b"));
        // A null values array yields null rather than an exception.
        assertNull(HttpHelper.sign((String[]) null));
    }
}
