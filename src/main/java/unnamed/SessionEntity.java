package unnamed;

/**
 * A brushing session read from a brush and kept until it is uploaded. The getters carry the names
 * SessionUploader reads; each returns the value that the upload sends in that place:
 * getEndTime() is the server handle id, getPressureStartTime() the brush's own session id,
 * getPressureEndTime() and getUpdatedTime() the start and end in ms, getHighPressureTime() the
 * brushing time in ms, getDuration() the high-pressure time in ms, getSessionId() the brush mode.
 */
class SessionEntity implements Identifiable {

    private long id;
    private long localHandleId;
    private long endTime;
    private long pressureStartTime;
    private long pressureEndTime;
    private long updatedTime;
    private long duration;
    private long highPressureTime;
    private int pressureCount;
    private int sessionId;

    SessionEntity() {
    }

    SessionEntity(BrushCycle cycle, long localHandleId, long remoteHandleId) {
        this.localHandleId = localHandleId;
        this.endTime = remoteHandleId;
        this.pressureStartTime = cycle.getSessionId();
        this.pressureEndTime = cycle.getStartTime();
        this.updatedTime = cycle.getStartTime() + cycle.getDurationSeconds() * 1000L;
        this.highPressureTime = cycle.getDurationSeconds() * 1000L;
        this.duration = cycle.getHighPressureSeconds() * 1000L;
        this.pressureCount = cycle.getPressureCount();
        this.sessionId = cycle.getIntensity();
    }

    @Override
    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    long getLocalHandleId() {
        return localHandleId;
    }

    void setLocalHandleId(long localHandleId) {
        this.localHandleId = localHandleId;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getPressureStartTime() {
        return pressureStartTime;
    }

    void setPressureStartTime(long pressureStartTime) {
        this.pressureStartTime = pressureStartTime;
    }

    long getPressureEndTime() {
        return pressureEndTime;
    }

    void setPressureEndTime(long pressureEndTime) {
        this.pressureEndTime = pressureEndTime;
    }

    long getUpdatedTime() {
        return updatedTime;
    }

    void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    long getHighPressureTime() {
        return highPressureTime;
    }

    void setHighPressureTime(long highPressureTime) {
        this.highPressureTime = highPressureTime;
    }

    int getPressureCount() {
        return pressureCount;
    }

    void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    int getSessionId() {
        return sessionId;
    }

    void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
