/*
 * Base of the HTTP calls. execute opens a connection to baseUrl plus the subclass path with the
 * method and headers, lets the subclass configure it, connects and reads the status. A 200
 * response goes to the parser as the body; any other status yields the error stream's text as a
 * message, and both return in an HttpResponse. Subclasses supply path, body, headers and
 * configure, and buildHeaders gives the shared JSON and bearer headers.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

 abstract class HttpRequest<T> {

    /**
     * May be null, in which case a 200 response carries no body.
     */
    ResponseParser<T> parser;

    private String method;

    private final static HostnameVerifier certVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    HttpRequest(String method, ResponseParser<T> parser) {
        this.method = method;
        this.parser = parser;
    }

    /* Abstract methods */
    abstract String getPath();

    abstract String getBody();

    abstract Map<String, String> getHeaders();

    abstract void configure(HttpURLConnection connection) throws IOException;

    /* Execute HTTP request */
    HttpResponse<T> execute() throws IOException {
        HttpURLConnection connection = openConnection();
        // configure runs after the method and headers are set but before connect, while the
        // request can still be changed.
        configure(connection);
        connection.connect();
        int statusCode = connection.getResponseCode();
        HttpResponse<T> response = new HttpResponse<>();
        response.setStatusCode(statusCode);
        InputStream in = null;
        try {
            // Only exactly 200 counts as success and reaches the parser.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (parser != null) {
                    in = connection.getInputStream();
                    response.setBody(parser.parse(in));
                }
            } else {
                in = connection.getErrorStream();
                // Below 400 (201, 204) there is no error stream, and so no message.
                String message = in != null ? readStream(in) : null;
                response.setErrorMessage(message);
            }
        } finally {
            // Closing in finally also covers a parser or read that throws.
            if (in != null) {
                in.close();
            }
        }
        return response;
    }

    /* Open connection */
    HttpURLConnection openConnection() throws IOException {
        // getPath is appended with no separator added, so paths carry their own leading slash, as
        // "/handles" does.
        String url = baseUrl + getPath();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        Map<String, String> headers = getHeaders();
        // A null or empty map sets no request properties.
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        return connection;
    }

    /* Helper methods */
    protected String readStream(InputStream in) throws IOException {
        // Lines are joined with no separators, so a multi-line error body comes back as one line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String str;
        while ((str = reader.readLine()) != null) {
            builder.append(str);
        }
        reader.close();
        return builder.toString();
    }


    /**
     * Same headers without X-User-Token.
     */
    Map<String, String> buildHeaders(@NonNull String bearerToken) {
        return buildHeaders(bearerToken, null);
    }

    /**
     * Returns a new mutable map on each call: JSON Accept and Content-Type, an Authorization of
     * "Bearer " plus the token, and X-User-Token only when userToken is non-null.
     */
    Map<String, String> buildHeaders(@NonNull String bearerToken, @Nullable String userToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + bearerToken);
        if (userToken != null) {
            headers.put("X-User-Token", userToken);
        }
        return headers;
    }


    /**
     * The system property com.elnovik.sdk.api, read once, points the SDK at another server.
     */
    protected static String baseUrl = System.getProperty("com.elnovik.sdk.api", "https://api.brushdata.example/v1");

}
