package com.elnovik.sdk;

import java.util.List;

/**
 * Receives the result of {@link OBTSDK#fetchUserSessions(long, long, OBTCloudListener)}.
 */
public interface OBTCloudListener
{
    void onSessionsLoaded(List<OBTSession> sessions);

    /**
     * @param errorCode the HTTP status of the reply, or -1 when the cloud could not be reached
     */
    void onFailure(int errorCode);
}
