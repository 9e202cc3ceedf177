package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON array of the ids the server gave the uploaded sessions.
 */
class SessionIdParser implements ResponseParser<List<Long>> {

    @Override
    public List<Long> parse(InputStream inputStream) throws IOException {
        List<Long> ids = new ArrayList<>();
        JsonReader r = new JsonReader(new InputStreamReader(inputStream));
        r.beginArray();
        while (r.hasNext()) {
            ids.add(r.nextLong());
        }
        r.endArray();
        r.close();
        return ids;
    }
}
