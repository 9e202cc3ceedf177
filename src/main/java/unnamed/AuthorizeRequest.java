package unnamed;

import java.util.Map;

/**
 * GET /authorize with the code as params. The reply yields a url string.
 */
class AuthorizeRequest extends ApiRequest<String> {

    private String code;

    AuthorizeRequest(String aCode) {
        super("/authorize", new AuthorizeParser());
        code = aCode;
    }

    @Override
    String getBody() {
        return "";
    }

    @Override
    Map<String, String> getParams() {
        return paramsFor(code);
    }
}
