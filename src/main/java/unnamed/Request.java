package unnamed;

import java.net.HttpURLConnection;

/**
 * A request whose body is its query string, as a GET sends it.
 */
abstract class Request<T> extends BaseRequest<T> {

    Request(String url, String method, ResponseParser<T> parser) {
        super(url, parser, method);
    }

    @Override
    String getPath() {
        return super.getPath() + getBody();
    }

    @Override
    void configure(HttpURLConnection connection) {
    }
}
