/*
 * Fetches the handle list from /handles with both bearer and user tokens as headers and an empty
 * body; HandleListParser turns the reply into RemoteHandle objects.
 */
package unnamed;

import java.util.List;
import java.util.Map;

class HandlesRequest extends ApiRequest<List<RemoteHandle>> {

    private final String bearerToken;
    private final String userToken;

    HandlesRequest(String aBearerToken, String aUserToken) {
        super("/handles", new HandleListParser());
        bearerToken = aBearerToken;
        userToken = aUserToken;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getBody() {
        return "";
    }
}
