/*
 * Reads a JSON object from the response stream and returns its "url" string, or an empty string
 * when no such key is present.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AuthorizeParser implements ResponseParser<String> {
    public String parseUrl(InputStream inputStream) throws IOException {
        String url = "";
        JsonReader r = new JsonReader(new InputStreamReader(inputStream));

        r.beginObject();
        while (r.hasNext()) {
            String name = r.nextName();
            if (name.equals("url")) {
                url = r.nextString();
                // Stops at the first url key, so later keys are never read before the reader
                // closes.
                break;
            } else {
                r.skipValue();
            }
        }

        r.close();
        return url;
    }

    @Override
    public String parse(InputStream inputStream) throws IOException {
        return parseUrl(inputStream);
    }
}
