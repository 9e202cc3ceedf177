/*
 * Sends stored sessions not yet uploaded to the server, one batch at a time. uploadPendingSessions
 * checks the network, both saved tokens and the uploading flag, then loads pending rows from the
 * session DAO, converts them to SessionRecord objects and passes them to ApiClient. The flag is
 * set before the request and cleared in either callback. On success every session in the batch is
 * marked uploaded; on error nothing is marked, so those rows are picked up again on the next call.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SessionUploader {

    private static SessionUploader instance;

    /**
     * Must be called once; a second call throws IllegalStateException.
     */
    public static void initialize(Context context) {
        if(instance != null) {
            throw new IllegalStateException("Instance was already initialized. Call getInstance to get it.");
        }
        instance = new SessionUploader(context);
    }

    /* package */ static SessionUploader getInstance() {
        if(instance == null) {
            throw new IllegalStateException("Instance wasn't initialized yet. Call createInstance first.");
        }
        return instance;
    }

    private Context context;
    /**
     * True from the start of a request until its callback runs; calls in between do nothing.
     */
    private boolean uploading = false;

    private SessionUploader(Context context) {
        this.context = context;
    }

    /* package */ void uploadPendingSessions() {
        boolean isNetworkAvailable = NetworkUtils.isNetworkConnected(context);
        // A token that is null or empty blocks the upload, as do an active upload and no network.
        if(!uploading && isNetworkAvailable && hasBearerToken() && hasUserToken()) {

            Preferences preferences = Preferences.getInstance();
            String bearerToken = preferences.getString(PreferenceKey.BEARER_TOKEN);
            String userToken = preferences.getString(PreferenceKey.USER_TOKEN);
            List<SessionEntity> records = Dao.getSessionDao().getNotUploadedSessions();
            // An empty list sends nothing and leaves uploading false.
            if(records.size() > 0) {
                uploadSessions(bearerToken, userToken, records);
            }
        }
    }

    private boolean hasBearerToken() {
        String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        return bearerToken != null && bearerToken.length() > 0;
    }

    private boolean hasUserToken() {
        String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        return userToken != null && userToken.length() > 0;
    }

    private void uploadSessions(String bearerToken, String userToken, final List<SessionEntity> sessions) {
        uploading = true;

        List<SessionRecord> records = toSessionRecords(sessions);
        ApiClient.getInstance().uploadSessions(bearerToken, userToken, records, new ApiClient.ApiCallback<List<Long>>(){

            @Override
            public void onSuccess(List<Long> response) {
                uploading = false;
                // Marks the whole batch that was sent; the ids in the response are not consulted.
                markUploaded(sessions);
            }

            @Override
            public void onError(int httpCode, String reason) {
                uploading = false;
            }
        });
    }

    private void markUploaded(List<SessionEntity> list) {
        for(SessionEntity entity : list) {
            Dao.getSessionDao().markUploaded(entity);
        }
    }

    private List<SessionRecord> toSessionRecords(List<SessionEntity> entities) {
        List<SessionRecord> records = new ArrayList<>(entities.size());

        for(SessionEntity entity : entities) {
            SessionRecord record = new SessionRecord();
            record.setHandleId(entity.getHandleId());
            record.setHandleSessionId(entity.getHandleSessionId());
            record.setStartTime(entity.getStartTime());
            record.setEndTime(entity.getEndTime());
            // Integer division truncates; for example, 125500 becomes 125.
            record.setPressureSeconds((int) (entity.getPressureTime() / 1000));
            record.setBrushingSeconds((int) (entity.getBrushingTime() / 1000));
            record.setPressureCount(entity.getPressureCount());
            record.setBrushMode(entity.getBrushMode());
            records.add(record);
        }

        return records;
    }

}
