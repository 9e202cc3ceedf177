package unnamed;

import java.util.Map;

/**
 * GET /authorize with the bearer token in the headers. The reply yields a url string.
 */
class AuthorizeRequest extends ApiRequest<String> {

    private String bearerToken;

    AuthorizeRequest(String aBearerToken) {
        super("/authorize", new AuthorizeParser());
        bearerToken = aBearerToken;
    }

    @Override
    String getBody() {
        return "";
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken);
    }
}
