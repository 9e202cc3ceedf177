/*
 * Feeds JSON text straight to the SDK's session and handle-id response parsers and checks the
 * values they produce.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Test
    public void sessionsParserSkipsNullsUnknownFieldsAndBadDates() throws Exception {
        // The single session mixes null ids and date, an unparseable timeStart, and an unknown
        // nested object, followed by two real fields. The nulls and the bad date come out as 0 or
        // null, and the fields after the nested object are still read.
        List<SessionRecord> sessions = new SessionsParser().parseSessions(json("{\"total\":1,\"sessions\":[{"
                + "\"id\":null,\"handleId\":null,\"createDate\":null,\"timeStart\":\"yesterday\","
                + "\"extra\":{\"a\":[1,2]},\"handleSessionId\":5,\"pressureCount\":3}]}"));

        assertEquals(1, sessions.size());
        SessionRecord s = sessions.get(0);
        // The generic null check runs before the "handleId" case, so its -1 branch is never reached.
        assertEquals(0, s.getHandleId());
        assertEquals(0, s.getId());
        assertNull(s.getCreateDate());
        assertEquals(0, s.getStartTime());
        assertEquals(5, s.getHandleSessionId());
        assertEquals(3, s.getPressureCount());

        // A body with no sessions array gives an empty list, not null.
        assertTrue(new SessionsParser().parseSessions(json("{\"total\":0}")).isEmpty());
    }

    @Test
    public void handleIdParserReadsTheIdAmongOtherFields() throws Exception {
        // The id is found even though another field follows it.
        assertEquals(Integer.valueOf(7), new HandleIdParser().parseHandleId(json("{\"handleId\":7,\"type\":2}")));
    }

    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
