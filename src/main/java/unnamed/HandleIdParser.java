/*
 * Reads a JSON object from the stream and returns its integer handleId, skipping every other key.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

 class HandleIdParser implements ResponseParser<Integer> {

    public Integer parseHandleId(InputStream in) throws IOException {
        // Stays -1 when the object has no handleId; if the key repeats, the last value wins.
        int handleId = -1;
        JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if (key.equals("handleId")) {
                handleId = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        // Closing the JsonReader also closes the stream passed in.
        jsonReader.close();
        return handleId;
    }

    @Override
    public Integer parse(InputStream in) throws IOException {
        return parseHandleId(in);
    }
}
