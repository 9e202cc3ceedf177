/*
 * A brushing session row. SessionDao fills it through the no-argument constructor and the setters.
 * The BrushCycle constructor builds one from data read off a brush, turning its second counts into
 * milliseconds. Its getters feed SessionDao.toContentValues.
 */
package unnamed;

/**
 * A brushing session read from a brush and kept until it is uploaded. handleId is the server's
 * id of its handle, handleSessionId the brush's own id of the session; times are in ms.
 */
class SessionEntity implements Identifiable {

    /**
     * Row _id; stays 0 for a session built from a BrushCycle.
     */
    private long id;
    private long localHandleId;
    /**
     * 0 here keeps the session out of SessionDao.getNotUploadedSessions until SessionDao.link sets
     * it.
     */
    private long handleId;
    private long handleSessionId;
    private long startTime;
    private long endTime;
    private long pressureTime;
    private long brushingTime;
    private int pressureCount;
    private int brushMode;

    /**
     * Used by SessionDao.fromCursor, which then sets every field but the Uploaded flag.
     */
    SessionEntity() {
    }

    SessionEntity(BrushCycle cycle, long localHandleId, long remoteHandleId) {
        this.localHandleId = localHandleId;
        this.handleId = remoteHandleId;
        this.handleSessionId = cycle.getSessionId();
        this.startTime = cycle.getStartTime();
        // Start 1,000,000 ms with 120 s of brushing gives endTime 1,120,000. The 1000L factor
        // makes the product long.
        this.endTime = cycle.getStartTime() + cycle.getDurationSeconds() * 1000L;
        // 120 s gives 120,000 ms.
        this.brushingTime = cycle.getDurationSeconds() * 1000L;
        // High-pressure seconds become ms the same way, while pressureCount stays a plain count.
        this.pressureTime = cycle.getHighPressureSeconds() * 1000L;
        this.pressureCount = cycle.getPressureCount();
        // The cycle's intensity is stored as the brush mode.
        this.brushMode = cycle.getIntensity();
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

    long getHandleId() {
        return handleId;
    }

    void setHandleId(long handleId) {
        this.handleId = handleId;
    }

    long getHandleSessionId() {
        return handleSessionId;
    }

    void setHandleSessionId(long handleSessionId) {
        this.handleSessionId = handleSessionId;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getPressureTime() {
        return pressureTime;
    }

    void setPressureTime(long pressureTime) {
        this.pressureTime = pressureTime;
    }

    long getBrushingTime() {
        return brushingTime;
    }

    void setBrushingTime(long brushingTime) {
        this.brushingTime = brushingTime;
    }

    int getPressureCount() {
        return pressureCount;
    }

    void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    int getBrushMode() {
        return brushMode;
    }

    void setBrushMode(int brushMode) {
        this.brushMode = brushMode;
    }
}
