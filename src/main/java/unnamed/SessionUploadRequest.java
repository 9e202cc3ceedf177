/*
 * POST to /sessions that sends all given sessions as one JSON array, one object per SessionRecord,
 * and parses the reply into a list of longs with SessionIdParser.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 class SessionUploadRequest extends PostRequest<List<Long>> {
    private String bearerToken;
    private String userToken;
    private List<SessionRecord> sessions;

    SessionUploadRequest(String bearerToken, String userToken, List<SessionRecord> sessions) {
        super("/sessions", new SessionIdParser());
        this.bearerToken = bearerToken;
        this.userToken = userToken;
        this.sessions = sessions;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getBody() {
        JSONArray payload = new JSONArray();
        // Times use the default time zone, and the trailing Z pattern writes a numeric offset such
        // as +0200.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            // An empty list yields the body "[]".
            for (SessionRecord session : sessions) {
                JSONObject j = new JSONObject();
                j.put("handleId", session.getHandleId());
                j.put("handleSessionId", session.getHandleSessionId());
                j.put("timeStart", formatter.format(new Date(session.getStartTime())));
                j.put("timeEnd", formatter.format(new Date(session.getEndTime())));
                j.put("brushingDuration", session.getBrushingSeconds());
                j.put("pressureTime", session.getPressureSeconds());
                j.put("pressureCount", session.getPressureCount());
                j.put("preferredBrushMode", session.getBrushMode());
                // Every uploaded session is sent with hidden set to false.
                j.put("hidden", false);
                payload.put(j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

}
