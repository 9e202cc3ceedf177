/*
 * Asks /sessions for sessions in a time range, sending both tokens as headers and the range as a
 * query string.
 */
package unnamed;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SessionsRequest extends ApiRequest<List<SessionRecord>> {

    private String bearerToken;
    private String userToken;
    private long fromTime;
    private Long toTime;

    SessionsRequest(String aBearerToken, String aUserToken, long aFromTime, @Nullable Long aToTime) {
        super("/sessions", new SessionsParser());
        bearerToken = aBearerToken;
        userToken = aUserToken;
        fromTime = aFromTime;
        toTime = aToTime;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getBody() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

        Uri.Builder builder = new Uri.Builder();
        // fromTime is epoch milliseconds, formatted with the pattern SessionsParser reads; a null
        // toTime leaves "to" out so only "from" is sent.
        builder.appendQueryParameter("from", format.format(fromTime));

        if (toTime != null) {
            builder.appendQueryParameter("to", format.format(toTime));
        }

        return builder.build().toString();
    }
}
