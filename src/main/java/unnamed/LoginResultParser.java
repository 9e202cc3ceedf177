package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads "token" from a JSON object reply; a reply without one gives a null token.
 */
class LoginResultParser implements ResponseParser<LoginResult> {

    @Override
    public LoginResult parse(InputStream inputStream) throws IOException {
        String token = null;
        JsonReader r = new JsonReader(new InputStreamReader(inputStream));
        r.beginObject();
        while (r.hasNext()) {
            if (r.nextName().equals("token")) {
                token = r.nextString();
            } else {
                r.skipValue();
            }
        }
        r.endObject();
        r.close();
        return new LoginResult(token);
    }
}
