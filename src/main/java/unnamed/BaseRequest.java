package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A request to a path of the API that sends its body as the request's content.
 */
abstract class BaseRequest<T> extends HttpRequest<T> {

    private final String path;

    BaseRequest(String path, ResponseParser<T> parser, String method) {
        super(method, parser);
        this.path = path;
    }

    @Override
    String getPath() {
        return path;
    }

    @Override
    void configure(HttpURLConnection connection) throws IOException {
        byte[] body = getBody().getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
    }
}
