/*
 * Turns a JSON array of handle objects into RemoteHandle objects in array order, reading id,
 * firmware version, type, protocol version and local handle id and skipping any other key.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class HandleListParser implements ResponseParser<List<RemoteHandle>> {

    /**
     * An empty array yields an empty list; keys absent from an object leave that field at 0 or
     * null.
     */
    public List<RemoteHandle> parseList(InputStream inputStream) throws IOException {
        List<RemoteHandle> result = new ArrayList<>();
        JsonReader r = new JsonReader(new InputStreamReader(inputStream));
        r.beginArray();

        while (r.hasNext()) {
            result.add(parseHandle(r));
        }

        r.endArray();
        r.close();
        return result;
    }
    private RemoteHandle parseHandle(JsonReader aJsonReader) throws IOException {
        RemoteHandle handle = new RemoteHandle();
        aJsonReader.beginObject();

        while (aJsonReader.hasNext()) {
            switch (aJsonReader.nextName()) {
                case "id":
                    handle.setId(aJsonReader.nextLong());
                    break;
                case "firmwareVersion":
                    handle.setFirmwareVersion(aJsonReader.nextInt());
                    break;
                case "type":
                    // A type that can't be read as an int, such as a non-numeric string, throws;
                    // the catch then consumes it with nextString and stores 0 so the rest of the
                    // object stays readable.
                    try {
                        handle.setType(aJsonReader.nextInt());
                    } catch (Exception e) {
                        aJsonReader.nextString();
                        handle.setType(0);
                    }
                    break;
                case "protocolVersion":
                    handle.setProtocolVersion(aJsonReader.nextInt());
                    break;
                case "localHandleId":
                    handle.setLocalHandleId(aJsonReader.nextString());
                    break;
                // Skipping unknown values keeps the reader positioned at the next key.
                default:
                    aJsonReader.skipValue();
                    break;
            }
        }

        aJsonReader.endObject();
        return handle;
    }

    @Override
    public List<RemoteHandle> parse(InputStream inputStream) throws IOException {
        return parseList(inputStream);
    }
}
