/*
 * Requests a login result from /bearertoken, sending key and id as a URL-encoded query string and
 * returning null for headers.
 */
package unnamed;

import android.net.Uri;

import java.util.Map;

class BearerTokenRequest extends ApiRequest<LoginResult> {

    private final String key;
    private final String id;

    BearerTokenRequest(String aKey, String aId) {
        super("/bearertoken", new LoginResultParser());
        key = aKey;
        id = aId;
    }

    @Override
    Map<String, String> getHeaders() {
        return null;
    }

    @Override
    String getBody() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("id", id);

        // With key abc and id 7 this yields ?key=abc&id=7.
        return builder.build().toString();
    }
}
