/*
 * Parses a sessions response: a JSON object whose "sessions" array holds one object per session,
 * each turned into a SessionRecord. Times are parsed with the same pattern SessionsRequest uses to
 * send them and stored as epoch milliseconds; durations and counts are stored as ints. Unknown
 * keys are skipped at every level.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class SessionsParser implements ResponseParser<List<SessionRecord>> {

    public List<SessionRecord> parseSessions(InputStream inputStream) throws IOException {
        JsonReader r = new JsonReader(new InputStreamReader(inputStream));
        // Stays an immutable empty list when the object has no "sessions" key; a repeated key
        // keeps the last array.
        List<SessionRecord> result = Collections.emptyList();

        r.beginObject();

        while (r.hasNext()) {
            String name = r.nextName();

            if ("sessions".equals(name)) {
                result = parseSessionList(r);
            } else {
                r.skipValue();
            }
        }

        // endObject confirms the top-level object closed before the reader is closed.
        r.endObject();
        r.close();
        return result;
    }

    private List<SessionRecord> parseSessionList(JsonReader aJsonReader) throws IOException {
        List<SessionRecord> result = new ArrayList<>();
        // An empty array gives an empty, modifiable list.
        aJsonReader.beginArray();

        while (aJsonReader.hasNext()) {
            result.add(parseSession(aJsonReader));
        }

        aJsonReader.endArray();
        return result;
    }

    private SessionRecord parseSession(JsonReader aJsonReader) throws IOException {
        SessionRecord session = new SessionRecord();
        // A new format per session; the pattern expects milliseconds and a numeric zone offset
        // such as +0100, in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        aJsonReader.beginObject();

        while (aJsonReader.hasNext()) {
            String name = aJsonReader.nextName();

            // Any key whose value is JSON null is skipped here, since the NULL token's name
            // matches "null" ignoring case, leaving that field at its default.
            if (aJsonReader.peek().name().equalsIgnoreCase("null")) {
                aJsonReader.skipValue();
                continue;
            }

            // Each case consumes exactly one value so the loop stays aligned on names.
            switch (name) {
                case "id":
                    session.setId(aJsonReader.nextLong());
                    break;
                case "handleId":
                    if (aJsonReader.peek() != JsonToken.NULL) {
                        session.setHandleId(aJsonReader.nextLong());
                    } else {
                        aJsonReader.skipValue();
                        session.setHandleId(-1L);
                    }
                    break;
                case "handleSessionId":
                    session.setHandleSessionId(aJsonReader.nextLong());
                    break;
                // Text that doesn't match the pattern logs a stack trace and stores 0 instead of
                // failing the whole response.
                case "timeStart":
                    String timeStartText = aJsonReader.nextString();
                    try {
                        session.setStartTime(format.parse(timeStartText).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        session.setStartTime(0L);
                    }
                    break;
                case "timeEnd":
                    String timeEndText = aJsonReader.nextString();
                    try {
                        session.setEndTime(format.parse(timeEndText).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        session.setEndTime(0L);
                    }
                    break;
                case "pressureTime":
                    session.setPressureSeconds(aJsonReader.nextInt());
                    break;
                case "brushingDuration":
                    session.setBrushingSeconds(aJsonReader.nextInt());
                    break;
                case "pressureCount":
                    session.setPressureCount(aJsonReader.nextInt());
                    break;
                case "preferredBrushMode":
                    session.setBrushMode(aJsonReader.nextInt());
                    break;
                // createDate is kept as raw text, unlike the two parsed times.
                case "createDate":
                    session.setCreateDate(aJsonReader.nextString());
                    break;
                default:
                    aJsonReader.skipValue();
                    break;

            }
        }

        aJsonReader.endObject();
        return session;
    }

    @Override
    public List<SessionRecord> parse(InputStream inputStream) throws IOException {
        return parseSessions(inputStream);
    }
}
