package unnamed;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * A request whose body is its query string and whose params are its headers, as a GET sends them.
 */
abstract class Request<T> extends BaseRequest<T> {

    Request(String url, String method, ResponseParser<T> parser) {
        super(url, parser, method);
    }

    abstract Map<String, String> getParams();

    @Override
    Map<String, String> getHeaders() {
        return getParams();
    }

    @Override
    String getPath() {
        return super.getPath() + getBody();
    }

    @Override
    void configure(HttpURLConnection connection) {
    }

    Map<String, String> paramsFor(String bearerToken) {
        return buildHeaders(bearerToken);
    }

    Map<String, String> paramsFor(String bearerToken, String userToken) {
        return buildHeaders(bearerToken, userToken);
    }
}
