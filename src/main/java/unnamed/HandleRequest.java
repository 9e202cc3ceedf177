/*
 * POST to /handles whose JSON body carries the four fields of a RemoteHandle and whose successful
 * response HandleIdParser turns into an Integer.
 */
package unnamed;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HandleRequest extends PostRequest<Integer> {
    private final String bearerToken;
    private final String userToken;
    private final RemoteHandle handleInfo;

    HandleRequest(String bearerToken, String userToken, RemoteHandle handleInfo) {
        super("/handles", new HandleIdParser());
        this.bearerToken = bearerToken;
        this.userToken = userToken;
        this.handleInfo = handleInfo;
    }

    @Override
    Map<String, String> getHeaders() {
        // Both tokens go into the headers; a null user token leaves out X-User-Token.
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getBody() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("firmwareVersion", handleInfo.getFirmwareVersion());
            payload.put("type", handleInfo.getType());
            payload.put("protocolVersion", handleInfo.getProtocolVersion());
            payload.put("localHandleId", handleInfo.getLocalHandleId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

}
