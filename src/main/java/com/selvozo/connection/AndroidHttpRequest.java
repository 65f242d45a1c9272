/*
 * Sends GET, POST, PUT and DELETE requests through one shared OkHttp client and reports each
 * outcome to a ResultHandler. Each public fetch method first sets url and parses it with buildUrl.
 * It then schedules a runnable on TaskRunner that builds an HttpTask, stores it as currentTask and
 * starts it through executeTask. HttpTask adds headers, runs the call, follows 301, 302 and 303
 * redirects itself, and maps the status code to a DownloadStatus. It stores the code, headers,
 * content type, charset and body on the owning request before onPostExecute picks the callback.
 * All tasks share the user agent, which is built once on first use, and the cookie store from
 * CookieUtils.
 */
package com.selvozo.connection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.AbstractHttpRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.json.UrlQuery;
import com.selvozo.common.postdata.PostData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AndroidHttpRequest extends AbstractHttpRequest{
    /**
     * Guards the one-time build of userAgent in HttpTask.onPreExecute.
     */
    private static final Object lock;
    /**
     * Null until the first task's onPreExecute builds it. It is volatile so the unlocked null
     * check in the double-checked build sees a fully built string.
     */
    private static volatile String userAgent;
    /**
     * getPrimary returns a new CachingHttpRequest through createSession, and getSecondary returns
     * a plain AndroidHttpRequest.
     */
    private static final RequestSource factory;
    /**
     * Each fetch replaces this when its runnable runs, so cancel() only reaches the most recently
     * started task.
     */
    private HttpTask currentTask;

    public static RequestSource getFactory(){
        return factory;
    }

    /**
     * A new CachingHttpRequest on every call.
     */
    public static NetworkRequest createSession(){
        return new CachingHttpRequest();
    }

    static{
        lock = new Object();
        userAgent = null;
        factory = new RequestSource(){
            @Override
            public final NetworkRequest getSecondary(){
                return new AndroidHttpRequest();
            }

            @Override
            public final NetworkRequest getPrimary(){
                return AndroidHttpRequest.createSession();
            }
        };
    }

    /**
     * Any exception during the package lookup leaves the "unknownVersion" fallback.
     */
    public static String getAppVersion(){
        String ver = "unknownVersion";
        try{
            Context context = App.getContext();
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch(final Exception localException){
        }
        return ver;
    }

    /**
     * Returns null until some HttpTask has run onPreExecute.
     */
    public static String getUserAgent(){
        return userAgent;
    }

    public static boolean isNetworkAvailable(){
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. A null active network
        // counts as unavailable.
        NetworkInfo info = ((ConnectivityManager)App.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        return (info != null) && (info.isConnectedOrConnecting());
    }

    @Override
    public final void fetch(String target, ResultHandler handler){
        String source = target;
        if((params != null) && (!params.isEmpty())){
            // Query params are only appended here when params is non-null and non-empty. The POST,
            // PUT and DELETE variants never append them.
            source = UrlQuery.appendParams(target, params);
        }
        // url must be set before buildUrl, because buildUrl parses the field rather than the
        // argument.
        url = source;
        HttpUrl httpUrl = buildUrl(handler);
        // A null result means buildUrl has already queued onFailure with BAD_REQUEST_URL, so
        // nothing else is scheduled.
        if(httpUrl != null){
            final ResultHandler listener = handler;
            TaskRunner.execute(new Runnable(){
                @Override
                public final void run(){
                    // The task is created inside the runnable, so currentTask is not set until
                    // TaskRunner runs it. A cancel() before then finds no task, or finds the
                    // previous one.
                    HttpTask task = new HttpTask(listener, AndroidHttpRequest.this, redirectFilter);
                    // Only method and URL are set here. performRequest adds Accept-Language,
                    // custom headers and User-Agent just before sending.
                    task.requestBuilder = new Request.Builder().url(httpUrl).get();
                    currentTask = task;
                    executeTask(currentTask, listener, AndroidHttpRequest.this);
                }
            });
        }
    }

    @Override
    public final void fetchWithOptions(String target, ResultHandler callback, PostData requestData){
        // Unlike fetch, params are not appended to the target here.
        url = target;
        // The "ac" cookie value goes into the "ac" query parameter before each POST, PUT and
        // DELETE. The GET in fetch() skips this step.
        String authStr = CookieUtils.getCookieValue(url, "ac");
        addAccessCode(authStr);
        HttpUrl httpUrl = buildUrl(callback);
        if(httpUrl != null) {
            final ResultHandler listener = callback;
            final PostData postData = requestData;
            TaskRunner.execute(new Runnable(){
                @Override
                public final void run(){
                    HttpTask task = new HttpTask(listener, AndroidHttpRequest.this, redirectFilter);
                    // The POST body streams from requestData through RequestBodyAdapter when
                    // OkHttp writes the request.
                    task.requestBuilder = new Request.Builder().url(httpUrl).post(new RequestBodyAdapter(postData));
                    currentTask = task;
                    executeTask(currentTask, listener, AndroidHttpRequest.this);
                }
            });
        }
    }

    @Override
    public final void fetchInBackgroundWithOptions(String target, ResultHandler callback, PostData requestData){
        // Same steps as fetchWithOptions, but the request goes out as a PUT.
        url = target;
        String authStr = CookieUtils.getCookieValue(url, "ac");
        addAccessCode(authStr);
        HttpUrl httpUrl = buildUrl(callback);
        if(httpUrl != null){
            final ResultHandler listener = callback;
            final PostData postData = requestData;
            TaskRunner.execute(new Runnable(){
                @Override
                public final void run(){
                    HttpTask task = new HttpTask(listener, AndroidHttpRequest.this, redirectFilter);
                    // The PUT body comes from requestData through RequestBodyAdapter.
                    task.requestBuilder = new Request.Builder().url(httpUrl).put(new RequestBodyAdapter(postData));
                    currentTask = task;
                    executeTask(currentTask, listener, AndroidHttpRequest.this);
                }
            });
        }
    }

    @Override
    public final void fetchInBackground(String target, ResultHandler callback){
        // Same steps as the other fetch methods, but the request is a DELETE with no body.
        url = target;
        String authStr = CookieUtils.getCookieValue(url, "ac");
        addAccessCode(authStr);
        HttpUrl httpUrl = buildUrl(callback);
        if(httpUrl != null){
            final ResultHandler listener = callback;
            TaskRunner.execute(new Runnable(){
                @Override
                public final void run(){
                    HttpTask task = new HttpTask(listener, AndroidHttpRequest.this, redirectFilter);
                    // delete() with no argument sends a DELETE with an empty body.
                    task.requestBuilder = new Request.Builder().url(httpUrl).delete();
                    currentTask = task;
                    executeTask(currentTask, listener, AndroidHttpRequest.this);
                }
            });
        }
    }

    @Override
    public final void cancel(){
        // With no task started yet on this object, cancel does nothing.
        if(currentTask != null){
            // Marks the AsyncTask cancelled. performRequest checks isCancelled before sending and
            // again after execute returns, and AsyncTask then calls onCancelled rather than
            // onPostExecute.
            currentTask.cancel(true);
            final HttpTask task = currentTask;
            // task.call is only set once performRequest reaches newCall. If it is still null, the
            // isCancelled checks stop the request instead. After a redirect, call holds the newest
            // hop.
            new Thread(new Runnable(){
                @Override
                public final void run(){
                    if((task.call != null) && (!task.call.isCanceled())){
                        task.call.cancel();
                    }
                }
            }).start();
        }
    }

    private HttpUrl buildUrl(final ResultHandler listener){
        // HttpUrl.parse returns null for unparseable input and for schemes other than http and
        // https.
        HttpUrl localHttpUrl = HttpUrl.parse(url);
        if(localHttpUrl == null) {
            StringBuilder msg = new StringBuilder("Unable to perform http request, ").append(url).append(" is not a valid url");
            TaskRunner.execute(new Runnable(){
                @Override
                public final void run(){
                    // The failure reaches the listener through TaskRunner, like the result of a
                    // request that ran.
                    listener.onFailure(UrlHelper.DownloadStatus.BAD_REQUEST_URL, AndroidHttpRequest.this);
                }
            });
        }
        return localHttpUrl;
    }

    /**
     * The result is the WebView default user agent, a space, the application label, "/" and the
     * version name, for example "<webview agent> AppLabel/2.1".
     */
    private static String buildUserAgent(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(new WebView(App.getContext()).getSettings().getUserAgentString()).append(" ");
        PackageManager manager = App.getContext().getPackageManager();
        ApplicationInfo info;
        try{
            info = manager.getApplicationInfo(App.getContext().getPackageName(), 0);
        } catch(final PackageManager.NameNotFoundException localNameNotFoundException){
            Log.e("AndroidHttpRequest", localNameNotFoundException.getMessage(), localNameNotFoundException);
            // A failed lookup is logged, and the label falls back to "unknownApp".
            info = null;
        }
        CharSequence applicationName;
        if(info != null){
            applicationName = manager.getApplicationLabel(info);
        } else {
            applicationName = "unknownApp";
        }
        stringBuilder.append(applicationName).append("/");
        stringBuilder.append(getAppVersion());
        return stringBuilder.toString();
    }

    private void executeTask(HttpTask task, ResultHandler handler, AndroidHttpRequest source){
        try{
            // A RejectedExecutionException from TaskRunner is reported straight to the handler as
            // TOO_MANY_REQUESTS, and no task runs.
            TaskRunner.execute(task);
        } catch(final RejectedExecutionException e){
            Log.e("AndroidHttpRequest", "Http task for " + url + " was rejected", e);
            handler.onFailure(UrlHelper.DownloadStatus.TOO_MANY_REQUESTS, source);
        }
    }

    /**
     * Runs one request as an AsyncTask. onPreExecute records the starting URL and ensures the user
     * agent exists, doInBackground calls performRequest, and the Boolean result plus status choose
     * the callback in onPostExecute.
     */
    static final class HttpTask extends AsyncTask{
        /**
         * One client for all tasks. Its cookie jar accepts all cookies and keeps them in the
         * CookieUtils store, so the "ac" cookie read in the fetch methods comes from here.
         */
        private static final OkHttpClient client;
        private final NetworkRequest.RedirectFilter redirectHandler;
        private final AndroidHttpRequest owner;
        private final ResultHandler callback;
        /**
         * Counts followed hops across the recursive performRequest calls of this task. Each new
         * task starts again at 0.
         */
        private int redirectCount = 0;
        /**
         * Set on every return path of performRequest except the first cancelled check. On that
         * path AsyncTask calls onCancelled, which does not read it.
         */
        private UrlHelper.DownloadStatus status;
        /**
         * Set by the scheduling fetch method before the task starts. It is replaced with a GET
         * builder on each followed redirect.
         */
        Request.Builder requestBuilder;
        /**
         * The call currently running. cancel() reads it from another thread to abort a blocking
         * execute.
         */
        Call call;

        static {
            CookieManager cookieManager = new CookieManager(CookieUtils.getCookieStore(), CookiePolicy.ACCEPT_ALL);
            // Redirects are not followed by the client. performRequest handles 301, 302 and 303
            // itself, so each hop can be checked by the RedirectFilter. Each timeout is 10 seconds.
            client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
        }

        protected HttpTask(ResultHandler callback, AndroidHttpRequest owner, NetworkRequest.RedirectFilter redirectHandler){
            this.callback = callback;
            this.owner = owner;
            this.redirectHandler = redirectHandler;
        }

        private static void addHeaders(Request.Builder builder, Map<String, String> headers){
            if((headers != null) && (!headers.isEmpty())){
                for(Map.Entry<String, String> entry : headers.entrySet()){
                    // addHeader keeps duplicates, so a name repeated in requestHeaders is sent
                    // once per entry.
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params){
            return performRequest();
        }

        @Override
        protected final void onCancelled(Object parameter){
            // Reports CANCELLED however far the request had got.
            callback.onFailure(UrlHelper.DownloadStatus.CANCELLED, owner);
        }

        @Override
        public final void onPostExecute(Object object){
            // True covers every read response, including REDIRECTED, NOT_MODIFIED and
            // UNRECOGNIZED_RESPONSE. AbstractHttpRequest.respond then decides from status. False
            // always goes to onFailure.
            if(!(Boolean)object){
                callback.onFailure(status, owner);
            } else {
                AbstractHttpRequest.respond(owner, callback, status);
            }
        }

        @Override
        protected final void onPreExecute(){
            // Saves the requested URL before redirects rewrite owner.url.
            owner.originalUrl = owner.url;
            // Double-checked locking: the first check skips the lock once the agent exists, and
            // the second stops two tasks from both building it.
            if(AndroidHttpRequest.userAgent == null) {
                synchronized (lock) {
                    if (AndroidHttpRequest.userAgent == null) {
                        AndroidHttpRequest.userAgent = buildUserAgent();
                    }
                }
            }
        }

        @Override
        protected final void onProgressUpdate(final Object[] objects){
            // Progress is forwarded through onProgress. DOWNLOADING is the only value ever
            // published.
            UrlHelper.DownloadStatus[] downloadStatuses = (UrlHelper.DownloadStatus[])objects;
            callback.onProgress(downloadStatuses[0], owner);
        }

        /**
         * Returns true once a final response has been handled, or when the RedirectFilter refuses
         * a hop. It returns false on cancel, no network, connection or read errors, a missing
         * Location, or too many redirects.
         */
        private Boolean performRequest(){
            if(isCancelled()){
                return false;
            }
            // Progress is published before the network check, so onProgress fires even when the
            // result is NO_CONNECTION.
            publishProgress(new UrlHelper.DownloadStatus[] { UrlHelper.DownloadStatus.DOWNLOADING });
            if(!isNetworkAvailable()){
                status = UrlHelper.DownloadStatus.NO_CONNECTION;
                return false;
            }
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage().toLowerCase();
            // Locale en_GB gives "en-GB". A locale with an empty country, such as plain "fr",
            // sends just "fr".
            if(!country.equals("")){
                language += "-" + country;
            }
            requestBuilder.header("Accept-Language", language);
            addHeaders(requestBuilder, owner.requestHeaders);
            // Set after the custom headers, and header() replaces, so any User-Agent in
            // requestHeaders is overridden.
            requestBuilder.header("User-Agent", AndroidHttpRequest.userAgent);
            Request request = requestBuilder.build();
            call = client.newCall(request);
            Response lastResponse = null;
            try{
                try{
                    lastResponse = call.execute();
                }catch(SocketTimeoutException e){
                    Log.e("HttpTask", "Timeout whilst connecting to " + request.url(), e);
                    status = UrlHelper.DownloadStatus.TIMEOUT;
                    return false;
                }catch(FileNotFoundException e){
                    Log.e("HttpTask", "Unable to perform request, a required file was not found", e);
                    status = UrlHelper.DownloadStatus.FILE_NOT_FOUND_FOR_UPLOAD;
                    return false;
                }catch(IOException e){
                    Log.e("HttpTask", "Unable to connect to " + request.url(), e);
                    status = UrlHelper.DownloadStatus.UNABLE_TO_CONNECT;
                    return false;
                }
                // A cancel that lands while execute was blocking is caught here. The finally still
                // closes the body.
                if(isCancelled()){
                    status = UrlHelper.DownloadStatus.CANCELLED;
                    return false;
                }
                // Only 301, 302 and 303 are followed. Other 3xx codes, such as 307, fall to the
                // switch and become UNRECOGNIZED_RESPONSE.
                if((lastResponse.code() == HttpURLConnection.HTTP_MOVED_PERM) || (lastResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) || (lastResponse.code() == HttpURLConnection.HTTP_SEE_OTHER)){
                    // The redirect's body is discarded before the next hop.
                    FileUtils.closeQuietly(lastResponse.body());
                    String location = lastResponse.header("Location");
                    // A relative Location is resolved against the URL that sent the redirect.
                    HttpUrl target = (location == null) ? null : request.url().resolve(location);
                    if(target == null){
                        Log.e("HttpTask", "Bad response: redirection status code but not Location header");
                        status = UrlHelper.DownloadStatus.INVALID_RESPONSE;
                        return false;
                    }
                    location = target.toString();
                    // A refused hop ends the task as a success with REDIRECTED. owner.url stays
                    // the URL that sent the redirect.
                    if(!redirectHandler.accept(location, owner)){
                        status = UrlHelper.DownloadStatus.REDIRECTED;
                        return true;
                    }
                    // The count starts at 0, so the 11th accepted hop makes it 11 and fails with
                    // MAX_REDIRECTS. At most 10 hops are followed.
                    redirectCount++;
                    if(redirectCount > 10){
                        status = UrlHelper.DownloadStatus.MAX_REDIRECTS;
                        StringBuilder msg = new StringBuilder("Requested page: ").append(request.url()).append(" has a redirection loop");
                        return false;
                    }
                    owner.url = location;
                    // Every followed hop becomes a GET without a body, whatever the first method
                    // was. The recursive call adds the headers again.
                    requestBuilder = new Request.Builder().url(location).get();
                    // The result of the inner call becomes this call's result, and this level's
                    // finally still runs on the redirect response.
                    return performRequest();
                }
                // statusCode is only recorded for the final, non-redirect response.
                owner.statusCode = lastResponse.code();
                switch (owner.statusCode){
                    case HttpURLConnection.HTTP_OK:
                        status = UrlHelper.DownloadStatus.OK;
                        break;
                    case HttpURLConnection.HTTP_ACCEPTED:
                        status = UrlHelper.DownloadStatus.HTTP_ACCEPTED;
                        break;
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        status = UrlHelper.DownloadStatus.NOTHING_TO_DOWNLOAD;
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        status = UrlHelper.DownloadStatus.NOT_MODIFIED;
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        status = UrlHelper.DownloadStatus.NOT_LOGGED_IN;
                        break;
                    case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                        status = UrlHelper.DownloadStatus.OVER_USAGE_ALLOWANCE;
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        status = UrlHelper.DownloadStatus.PAGE_NOT_FOUND;
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        status = UrlHelper.DownloadStatus.BAD_REQUEST;
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // 401 and 403 both map to NOT_LOGGED_IN.
                        status = UrlHelper.DownloadStatus.NOT_LOGGED_IN;
                        break;
                    default:
                        status = UrlHelper.DownloadStatus.UNRECOGNIZED_RESPONSE;
                        break;
                }
                StringBuilder msg = new StringBuilder("Response of connection to ").append(request.url()).append(" is: ").append(status);
                // For 304, no headers, content type or body are stored, so the owner keeps
                // whatever values it already had.
                if(owner.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED){
                    return true;
                }
                owner.setResponseHeaders(extractHeaders(lastResponse));
                // setResponseHeaders keys the map ignoring case, so "content-type" is found too.
                String contentType = owner.responseHeaders.get("Content-Type");
                owner.parseContentType(contentType);
                owner.parseCharset(contentType);
                try{
                    // bytes() reads the whole body into memory.
                    owner.body = lastResponse.body().bytes();
                } catch(IOException e){
                    Log.e("HttpTask", "Unable to read response body from " + request.url(), e);
                    status = UrlHelper.DownloadStatus.UNDEFINED_STATUS;
                    return false;
                }
            } finally{
                // Runs on every path, including early returns, so each response body is released.
                if(lastResponse != null){
                    FileUtils.closeQuietly(lastResponse.body());
                }
            }
            return true;
        }

        /**
         * Keeps the first value of each header name as given. A repeated name, such as a second
         * Set-Cookie, is dropped. Names differing only in case stay as separate keys.
         */
        private static Map<String, String> extractHeaders(Response response){
            Map<String, String> headers = new HashMap<>();
            for(int i = 0; i < response.headers().size(); i++){
                String name = response.headers().name(i);
                String value = response.headers().value(i);
                if(headers.containsKey(name)) {
                    StringBuilder msg = new StringBuilder("Header: ").append(name).append(" is already stored for response (value: ").append(headers.get(name));
                    msg.append("), ignoring additional value: ").append(value);
                } else{
                    headers.put(name, value);
                }
            }
            return headers;
        }
    }

}
