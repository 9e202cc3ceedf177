/*
 * Runs the SDK's HTTP requests on one background thread and hands each result back through a
 * Handler. It also holds the one listener told about user authorization. Each request method wraps
 * its arguments in a request object and passes it to execute. execute calls the request off the
 * calling thread, then posts onSuccess or onError to the handler's thread. The executor has a
 * single thread, so requests run one at a time in the order they were submitted.
 */
package unnamed;

import android.os.Handler;

import com.elnovik.sdk.OBTUserAuthorizationListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ApiClient {

    /**
     * Created eagerly when the class loads, so the no-argument Handler below binds to the Looper
     * of whichever thread first touches ApiClient. That thread needs a Looper, and every callback
     * runs on it.
     */
    private static ApiClient instance = new ApiClient();

    /* package */ Executor executor = Executors.newSingleThreadExecutor();
    /* package */ Handler handler = new Handler();

    /**
     * Only one listener is held: setting a new one replaces the old, and notifications are dropped
     * while it is null.
     */
    private OBTUserAuthorizationListener listener;

    private ApiClient() {}

    /**
     * Set authorization listener
     * @param obtUserAuthorizationListener listener
     */
    public void setListener(OBTUserAuthorizationListener obtUserAuthorizationListener) {
        this.listener = obtUserAuthorizationListener;
    }

    /**
     * Clear authorization listener
     */
    public void clearListener() {
        this.listener = null;
    }

    void notifyAuthorizationSuccess() {
        if(this.listener != null) {
            this.listener.onUserAuthorizationSuccess();
        }
    }

    public void notifyAuthorizationFailed(int errorCode) {
        if(this.listener != null) {
            this.listener.onUserAuthorizationFailed(errorCode);
        }
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void login(String appKey, String appId, ApiCallback<LoginResult> apiCallback) {
        execute(new BearerTokenRequest(appKey, appId), handler, apiCallback);
    }

    public void fetchToken(String bearer, ApiCallback<String> apiCallback) {
        execute(new AuthorizeRequest(bearer), handler, apiCallback);
    }

    /**
     * toTime is a boxed Long, so unlike fromTime it may be null.
     */
    public void fetchSessions(String bearer, String userToken, long fromTime, Long toTime, ApiCallback<List<SessionRecord>> apiCallback) {
        execute(new SessionsRequest(bearer, userToken, fromTime, toTime), handler, apiCallback);
    }

    /* package */ void uploadSessions(String bearer, String userToken, List<SessionRecord> sessions, ApiCallback<List<Long>> apiCallback) {
        execute(new SessionUploadRequest(bearer, userToken, sessions), handler, apiCallback);
    }

    /* package */ void fetchBrushes(String bearer, String userToken, ApiCallback<List<RemoteHandle>> apiCallback) {
        execute(new HandlesRequest(bearer, userToken), handler, apiCallback);
    }

    /* package */ void updateBrush(String bearer, String userToken, RemoteHandle handle, ApiCallback<Integer> apiCallback) {
        execute(new HandleRequest(bearer, userToken, handle), handler, apiCallback);
    }

    private <T> void execute(final HttpRequest<T> httpRequest, final Handler handler, final ApiCallback<T> apiCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResponse<T> response = httpRequest.execute();
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, goes to onError with the response's own error message.
                    if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                apiCallback.onSuccess(response.getBody());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                apiCallback.onError(response.getStatusCode(), response.getErrorMessage());
                            }
                        });
                    }
                } catch(final IOException e) {
                    // An IOException from the request is reported as code -1 with the exception's
                    // text, so callers can tell a transport failure from an HTTP status.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            apiCallback.onError(-1, e.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * Exactly one of the two methods is called per request, on the handler's thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(int httpCode, String reason);
    }
}
