/*
 * Read-only session value built by OBTSDK.fetchUserSessions, one for each SessionRecord returned
 * from the cloud; only the package can construct it.
 */
package com.elnovik.sdk;

import unnamed.SessionRecord;

public class OBTSession
{
    private long id;
    private long brushingTime;
    private long start;
    private long end;
    private int pressureEventCount;
    private long pressureDuration;
    private float batteryLevel;
    private int preferredBrushMode;
    private long sessionTag;
    private long handleId;
    private long handleSessionId;
    private String createDate;

    /**
     * Leaves every field at its Java default: zero, or null for createDate.
     */
    OBTSession()
    {
    }

    /**
     * Copies ten values straight from the record without unit conversion; the record's id is kept
     * in sessionTag.
     */
    OBTSession(SessionRecord sessionRecord)
    {
        this.brushingTime = sessionRecord.getBrushingSeconds();
        this.start = sessionRecord.getStartTime();
        this.end = sessionRecord.getEndTime();
        this.pressureEventCount = sessionRecord.getPressureCount();
        this.preferredBrushMode = sessionRecord.getBrushMode();
        this.pressureDuration = sessionRecord.getPressureSeconds();
        this.sessionTag = sessionRecord.getId();
        this.createDate = sessionRecord.getCreateDate();
        this.handleId = sessionRecord.getHandleId();
        this.handleSessionId = sessionRecord.getHandleSessionId();
    }

    /**
     * The brushing duration in seconds, as the cloud reports it.
     */
    public long getBrushingTime()
    {
        return brushingTime;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public float getBatteryLevel()
    {
        return batteryLevel;
    }

    public long getId()
    {
        return id;
    }

    public int getPressureEventCount()
    {
        return pressureEventCount;
    }

    /**
     * Taken from the record's pressure seconds, so the unit is seconds.
     */
    public long getPressureDuration()
    {
        return pressureDuration;
    }

    /**
     * Holds the raw mode code from the record; OBTBrush.toBrushMode maps such codes to Mode
     * constants.
     */
    public int getPreferredBrushMode()
    {
        return preferredBrushMode;
    }

    /**
     * Passed through as the record's string, unparsed.
     */
    public String getCreateDate()
    {
        return createDate;
    }

    public long getHandleId()
    {
        return handleId;
    }

    public long getHandleSessionId()
    {
        return handleSessionId;
    }
}
