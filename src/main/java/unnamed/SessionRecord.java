package unnamed;

/**
 * Plain value holder for one brushing session. The setters are package-private, so only this
 * package fills records. Outside callers only read them. Durations are whole seconds.
 * SessionUploader fills a record from a stored SessionEntity, and fetchSessions hands records back
 * to callers. Fields left unset keep the Java defaults 0 or null.
 */
public class SessionRecord {
    private long startTime;
    private long endTime;
    private long pressureStartTime;
    private long pressureEndTime;
    private long updatedTime;
    private int durationSeconds;
    private int highPressureSeconds;
    private int pressureCount;
    private int sessionId;
    private String label;

    /* package */ SessionRecord() {}

    public long getStartTime() {
        return startTime;
    }

    /* package */ void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /* package */ void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getPressureStartTime() {
        return pressureStartTime;
    }

    /* package */ void setPressureStartTime(long pressureStartTime) {
        this.pressureStartTime = pressureStartTime;
    }

    public long getPressureEndTime() {
        return pressureEndTime;
    }

    /* package */ void setPressureEndTime(long pressureEndTime) {
        this.pressureEndTime = pressureEndTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /* package */ void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    /* package */ void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public int getHighPressureSeconds() {
        return highPressureSeconds;
    }

    /* package */ void setHighPressureSeconds(int highPressureSeconds) {
        this.highPressureSeconds = highPressureSeconds;
    }

    public int getPressureCount() {
        return pressureCount;
    }

    /* package */ void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    public int getSessionId() {
        return sessionId;
    }

    /* package */ void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getLabel() {
        return label;
    }

    /* package */ void setLabel(String label) {
        this.label = label;
    }
}
