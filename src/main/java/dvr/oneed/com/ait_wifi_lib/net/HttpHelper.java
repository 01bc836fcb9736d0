/*
 * Sends the app's HTTP calls in two styles. Asynchronous requests go through OkHttpUtils and
 * report to a StringCallback or FileCallBack. Blocking calls return an HttpResult. The
 * category-based methods turn a ReqCategory into an endpoint through buildUrl, which reads it from
 * ApiUrls under a shared lock. Each blocking method builds a fresh OkHttpClient and hands the
 * request to execute, which fills in the HttpResult's status code and body text, and sign produces
 * a salted digest over a list of values.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFileBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import com.fenviMex.dvr.constant.ReqCategory;

import dvr.oneed.com.ait_wifi_lib.config.ApiUrls;
import dvr.oneed.com.ait_wifi_lib.util.DigestUtils;
import org.m4m.controls.Logger;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpHelper
{
  /**
   * Shared monitor for buildUrl, so only one thread at a time runs the ApiUrls getters through it.
   */
  private static Object lock = new Object();

  /**
   * Asynchronous GET to the category's endpoint, with params handed to the GetBuilder. The outcome
   * reaches callback, not the caller.
   */
  public static void getRequest(ReqCategory category, Map<String, String> params, StringCallback callback)
  {
    GetBuilder builder = OkHttpUtils.get();
    builder.url(buildUrl(category));
    builder.params(params);
    builder.build().execute(callback);
  }

  /**
   * Logs the full URL and issues an asynchronous GET with no tag, so the request has no tag to
   * cancel it by.
   */
  public static void getUrl(URL url, StringCallback callback)
  {
    Logger.info("send command url:" + url.toString());

    OkHttpUtils.get().url(url.toString()).build().execute(callback);


  }

  public static void getUrlWithTimeout(URL url, String tag,int timeout, StringCallback callback)
  {
    Logger.info("send command url:" + url.toString());
    // The timeout argument is the read timeout in ms. The tag lets callers cancel the request
    // through OkHttpUtils.
    OkHttpUtils.get().url(url.toString()).tag(tag).build().readTimeOut(timeout).execute(callback);


  }

  /**
   * Like getUrlWithTimeout but without the read-timeout override, so the library's default timeout
   * applies.
   */
  public static void getUrlWithTag(URL url, String tag, StringCallback callback)
  {
    Logger.info("send command url:" + url.toString());


    OkHttpUtils.get().url(url.toString()).tag(tag).build().execute(callback);


  }
  /**
   * Asynchronous GET whose response is delivered to the FileCallBack instead of a string callback.
   */
  public static void downloadFile(URL url, FileCallBack  pFileCallBack)
  {
    Logger.info("send getFile url:" + url.toString());
    OkHttpUtils.get().url(url.toString()).build().execute(pFileCallBack);


  }

  public static void postRequest(ReqCategory category, Map<String, String> params, StringCallback callback)
  {
    // buildUrl runs twice here, once for this log line and once for the request, taking the lock
    // each time.
    Logger.infoTagged("TAG", "url == " + buildUrl(category));
    PostFormBuilder builder = OkHttpUtils.post();
    builder.url(buildUrl(category));
    builder.params(params);
    builder.build().execute(callback);
  }

  public static void uploadFile(ReqCategory category, Map<String, String> params, StringCallback callback, File file)
  {
    // Posts the file itself as the request body to the category's endpoint.
    PostFileBuilder builder = OkHttpUtils.postFile();
    builder.url(buildUrl(category));
    builder.file(file);
    builder.build().execute(callback);
  }

  // Joins the values with commas, appends the salt and digests the result
  public static String sign(String... values)
  {
    StringBuilder signBuilder = new StringBuilder();
    int i;
    String value;
    String signature;
    // A null array yields null rather than a digest.
    if ( values != null) {
      int j = values.length;
      i = 0;
      while (i < j)
      {
        value = values[i];
        // Each value is followed by a comma, so sign("a", "b") digests "a,b," plus the salt. An
        // empty array digests the salt alone, and a null element is appended as the text "null".
        signBuilder.append(value + ",");
        i++;
      }
      signature = DigestUtils.digest(signBuilder.append("YOUR_SIGN_SALT").toString());
    }
    else
    {
      signature =null;
    }
    return signature;
  }

  /**
   * Maps a category to its ApiUrls endpoint. A category with no case leaves url null, and that
   * null is returned. A null category makes the enum switch throw NullPointerException.
   */
  private static String buildUrl(ReqCategory category)
  {
    synchronized (lock)
    {
      String url = null;
      switch (category)
      {
        case FRIEND_ADD:
          url = ApiUrls.friendAddUrl();
          break;

        case FRIEND_DEL:
          url = ApiUrls.friendDelUrl();
          break;
        case FRIEND_QUREY:
          url = ApiUrls.friendQueryUrl();
          break;
        case  FRIEND_UPDATE:
          url = ApiUrls.friendUpdateUrl();
          break;
        case QUREY_ALL_FRIEND:
          url=  ApiUrls.queryAllFriendUrl();
          break;
        case MIE:
          url=  ApiUrls.mieUrl();
          break;
        case  USER_AUTH:
          url=  ApiUrls.userAuthUrl();
          break;
        case  USER_DEFAULT_USER_REG:
          url=  ApiUrls.defaultUserRegUrl();
          break;
        case  USER_DID_LOG_OUT:
          url=  ApiUrls.logOutUrl();
          break;
        case  USER_QUERY_USER_INFO:
          url=  ApiUrls.queryUserInfoUrl();
          break;
        case   USER_UPDATE_USER_INFO:
          url=  ApiUrls.updateUserInfoUrl();
          break;

        case  UPLOAD_PIC:
          url=  ApiUrls.uploadPicUrl();
          break;
        case  GETCAPTCAPIC:
          url=  ApiUrls.captchaPicUrl();
          break;
        case IM_ADD:
          url=  ApiUrls.imAddUrl();
          break;
        case  IM_UPDATE:
          url=  ApiUrls.imUpdateUrl();
          break;
        case  IM_QUEYR:
          url=  ApiUrls.imQueryUrl();
          break;
        case IM_DEL:
          url=  ApiUrls.imDelUrl();
          break;
        case  IMFRIEND_ADD:
          url=  ApiUrls.imFriendAddUrl();
          break;
        case IMFRIEND_DEL:
          url=  ApiUrls.imFriendDelUrl();
          break;
        case  IMFRIEND_QUERY:
          url=  ApiUrls.imFriendQueryUrl();
          break;
        case IMFRIEND_UPDATE:
          url=  ApiUrls.imFriendUpdateUrl();
          break;
        case IMWEBEX_ADD:
          url=  ApiUrls.imWebexAddUrl();
          break;
        case IMWEBEX_QUERY:
          url=  ApiUrls.imWebexQueryUrl();
          break;
        case IMWEBEX_DEL:
          url=  ApiUrls.imWebexDelUrl();
          break;
        case IMWEBEX_UPDATE:
          url=  ApiUrls.imWebexUpdateUrl();
          break;
        case  PK_ADD:
          url=  ApiUrls.pkAddUrl();
          break;
        case  PK_DEL:
          url=  ApiUrls.pkDelUrl();
          break;
        case  PK_QUERY:
          url=  ApiUrls.pkQueryUrl();
          break;
        case PK_UPDATE:
          url=  ApiUrls.pkUpdateUrl();
          break;
        case  PK_QUERY_ALL:
          url=  ApiUrls.pkQueryAllUrl();
          break;
        case  IMFRIEND_QUERY_ALL:
          url=  ApiUrls.imFriendQueryAllUrl();
          break;
        case  DEVICE_ADD:
          url=  ApiUrls.deviceAddUrl();
          break;
        case  DEVICE_QUERY:
          url=  ApiUrls.deviceQueryUrl();
          break;
        case  DEFAULT_ACCOUNT_FIRST_FILL_PWD:
          url=  ApiUrls.firstFillPwdUrl();
          break;
        case  CREATE_VIDEO_ROOT:
          url=  ApiUrls.createVideoRootUrl();
          break;
        case  CURRENT_WBX_VERSION:
          url=  ApiUrls.currentWbxVersionUrl();
          break;
        case  ORDER_LIST:
          url=  ApiUrls.orderListUrl();
          break;
      }


      return url;
    }
  }
  /**
   * Blocking GET: the call runs on the calling thread and returns only when a response or an error
   * arrives, so on Android it has to run off the main thread.
   */
  public static HttpResult fetch(URL pURL){
    HttpResult record = new HttpResult();
    // A new client per call means no connection pool or settings are shared between fetches.
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder()
            .url(pURL)
            .build();
    execute(client,request,record);
    return record;
  }
  /**
   * Runs the call synchronously and records the status code for any response. The body text is
   * stored only for 2xx responses. Other statuses store a fixed failure message instead.
   */
  private static  void execute(OkHttpClient client,Request request,HttpResult record) {


    try {
      Response response = client.newCall(request).execute();
      record.responseCode = response.code();
      ResponseBody body = response.body();
      if (response.isSuccessful())
      {
        // string() reads the whole body into memory and closes it, so this branch needs no
        // separate close.
        record.responseData = body.string();
      }else{
        record.responseData = "网络请求失败";

        // The unread body of a failed response is closed here to release its connection.
        response.body().close();
      }

    } catch (IOException e ) {

      e.printStackTrace();
      Logger.info(e.getMessage()==null?" ":e.getMessage());
      // -1 is never an HTTP status, so callers can tell a transport failure from a server reply.
      // responseData then holds the exception message, which may be null.
      record.responseCode = -1;

      record.responseData = e.getMessage();

    }

  }
  /**
   * Blocking PUT of json as a UTF-8 application/json body. The result is filled in by execute, the
   * same way as for fetch.
   */
  public static HttpResult putJson( String pURL, String json) {
    HttpResult record = new HttpResult();
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    OkHttpClient client = new OkHttpClient();
    RequestBody body = RequestBody.create(JSON, json);
    Request request = new Request.Builder()
            .url(pURL)
            .put(body)
            .build();

    execute(client,request,record);

    return record;
  }
  public static HttpResult postForm( String pURL, Map<String,String> infos){
    // A null or empty map returns null and sends no request, so callers must null-check before
    // reading the result.
    if(infos==null|| infos.size()==0){
      return null;
    }
    HttpResult record = new HttpResult();
    OkHttpClient client = new OkHttpClient();

    FormBody.Builder   form= new FormBody.Builder();
    // Each map entry becomes one form field, added in the map's iteration order.
    for(Map.Entry<String,String> entry:infos.entrySet()){
      form.add(entry.getKey(),entry.getValue());
    }
    FormBody body = form.build();

    Request request = new Request.Builder()
            .url(pURL)
            .post(body)
            .build();
    execute(client,request,record);
    return record;
  }

}
