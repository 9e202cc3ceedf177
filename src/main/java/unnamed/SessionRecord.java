/*
 * Plain holder of one brushing session, as passed to ApiClient for upload or returned from
 * fetching sessions. Setters are package-private, so only code in this package fills a record,
 * while the getters are public.
 */
package unnamed;

public class SessionRecord {
    /**
     * Left at 0 by SessionUploader, which does not set it.
     */
    private long id;
    private long handleId;
    /**
     * Copied from the stored session's handle session id.
     */
    private long handleSessionId;
    private long startTime;
    private long endTime;
    /**
     * SessionUploader fills this field and brushingSeconds with the stored times divided by 1000.
     */
    private int pressureSeconds;
    private int brushingSeconds;
    private int pressureCount;
    private int brushMode;
    /**
     * Left null by SessionUploader, whose conversion from SessionEntity never sets it.
     */
    private String createDate;

    /* package */ SessionRecord() {}

    public long getId() {
        return id;
    }

    /* package */ void setId(long id) {
        this.id = id;
    }

    public long getHandleId() {
        return handleId;
    }

    /* package */ void setHandleId(long handleId) {
        this.handleId = handleId;
    }

    public long getHandleSessionId() {
        return handleSessionId;
    }

    /* package */ void setHandleSessionId(long handleSessionId) {
        this.handleSessionId = handleSessionId;
    }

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

    public int getPressureSeconds() {
        return pressureSeconds;
    }

    /* package */ void setPressureSeconds(int pressureSeconds) {
        this.pressureSeconds = pressureSeconds;
    }

    public int getBrushingSeconds() {
        return brushingSeconds;
    }

    /* package */ void setBrushingSeconds(int brushingSeconds) {
        this.brushingSeconds = brushingSeconds;
    }

    public int getPressureCount() {
        return pressureCount;
    }

    /* package */ void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    public int getBrushMode() {
        return brushMode;
    }

    /* package */ void setBrushMode(int brushMode) {
        this.brushMode = brushMode;
    }

    public String getCreateDate() {
        return createDate;
    }

    /* package */ void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
