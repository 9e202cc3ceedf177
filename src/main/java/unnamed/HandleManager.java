/*
 * Keeps local handle records in step with the server and gives brushes without a handle index a
 * new one. resolveHandleId stores the index a brush already reports, or picks one unused in the
 * merged server and local lists, writes it to the brush and saves it; syncHandle then gives a
 * saved record its server id, registering the brush if the server has no match. Requests are made
 * only when connected and both tokens from Preferences are non-empty. createInstance must run
 * before getInstance.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HandleManager {

    private static HandleManager instance;

    private Context context;

    /**
     * Each call replaces the stored instance with a new one.
     */
    public static HandleManager createInstance(Context aContext) {
        instance = new HandleManager(aContext);
        return instance;
    }

    static HandleManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No Instance found! Please be sure to call createInstance before");
        }

        return instance;
    }

    private HandleManager(Context aContext) {
        context = aContext;
    }

    /**
     * Calls aCallback.onDone on every path, whether the sync succeeded, failed or was skipped.
     */
    void syncHandle(long handleId, final Done aCallback) {
        final HandleRecord record = Dao.getHandleDao().findById(handleId);

        // Skips records that are missing, already carry a non-zero server id or have local handle
        // id "0", which saveHandle stores when no index could be assigned, and skips when offline.
        if (record == null
                || record.getRemoteId() != 0
                || record.getLocalHandleId().equals(String.valueOf(0))
                || !NetworkUtils.isNetworkConnected(context)) {
            aCallback.onDone();
            return;
        }

        final String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        final String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);

        // Either token being empty stops the sync before any request is made.
        if (bearerToken.equals("") || userToken.equals("")) {
            aCallback.onDone();
            return;
        }

        final String localHandleId = record.getLocalHandleId();

        ApiClient.getInstance().fetchBrushes(bearerToken, userToken, new ApiClient.ApiCallback<List<RemoteHandle>>() {
            @Override
            public void onSuccess(List<RemoteHandle> response) {
                for (RemoteHandle handle : response) {
                    if (handle.getLocalHandleId() == null) {
                        continue;
                    }

                    // Ids are matched ignoring case; on a match the record takes the server id and
                    // SessionDao.link receives the local and server ids.
                    if (handle.getLocalHandleId().equalsIgnoreCase(localHandleId)) {
                        record.setRemoteId(handle.getId());
                        Dao.getHandleDao().update(record);
                        Dao.getSessionDao().link(record.getId(), handle.getId());
                        aCallback.onDone();
                        return;
                    }
                }

                // No server entry matched, so a new handle built from the record's type, firmware,
                // local id and protocol is sent; the returned Integer becomes the remote id.
                RemoteHandle handle = new RemoteHandle();
                handle.setType(record.getHandleType());
                handle.setFirmwareVersion(record.getFirmwareVersion());
                handle.setLocalHandleId(record.getLocalHandleId());
                handle.setProtocolVersion(record.getProtocolVersion());

                // We need to tell the server about this brush
                ApiClient.getInstance().updateBrush(bearerToken, userToken, handle, new ApiClient.ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer response) {
                        record.setRemoteId(response);
                        Dao.getHandleDao().update(record);
                        Dao.getSessionDao().link(record.getId(), response);
                        aCallback.onDone();
                    }

                    @Override
                    public void onError(int code, String error) {
                        aCallback.onDone();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                aCallback.onDone();
            }
        });
    }

    /**
     * Reports a local row id through aCallback, either at once or after the handle list callback
     * runs.
     */
    void resolveHandleId(final BrushDevice aBrushDevice, final IdCallback aCallback) {
        final byte handleIndex = aBrushDevice.getHandleIndex().getValue();

        // If we already have a handle index
        if ((handleIndex & 0xff) != 0) {
            HandleRecord record = Dao.getHandleDao().findByMac(aBrushDevice.getMacAddress());

            long id;
            if (record != null) {
                id = record.getId();
                record.setLocalHandleId(String.valueOf(handleIndex & 0xff));
                Dao.getHandleDao().update(record);
            } else {
                record = new HandleRecord(aBrushDevice);
                record.setLocalHandleId(String.valueOf(handleIndex & 0xff));
                id = Dao.getHandleDao().insert(record);
            }

            aCallback.onId(id);
            return;
        }

        fetchHandleList(new ListCallback() {
            @Override
            public void onList(List<String> response) {
                // A null list (offline, empty token or request error) saves index 0 without
                // writing to the brush.
                if (response == null) {
                    saveHandle(aBrushDevice, 0, aCallback);
                    return;
                }

                Random random = new Random();

                // nextInt(254) + 1 gives 1 to 254, keeping 0 free as the unset value; draws repeat
                // until the string form is not in the list.
                int nextIndex = random.nextInt(254) + 1;

                while (response.contains(String.valueOf(nextIndex))) {
                    nextIndex = random.nextInt(254) + 1;
                }


                // The index is written to the brush before the record is saved, so both hold the
                // same value.
                aBrushDevice.write(new HandleIndexCommand((byte) nextIndex));
                saveHandle(aBrushDevice, nextIndex, aCallback);
            }
        });
    }

    /**
     * Reuses the row with this MAC if there is one, otherwise inserts a new row and reports the id
     * insert returned.
     */
    private void saveHandle(BrushDevice aBrushDevice, int aIndex, IdCallback aCallback) {
        HandleRecord record = Dao.getHandleDao().findByMac(aBrushDevice.getMacAddress());

        if (record == null) {
            record = new HandleRecord(aBrushDevice);
            record.setLocalHandleId(String.valueOf(aIndex));
            aCallback.onId(Dao.getHandleDao().insert(record));
            return;
        }

        record.setLocalHandleId(String.valueOf(aIndex));
        Dao.getHandleDao().update(record);
        aCallback.onId(record.getId());
    }

    /**
     * Passes null to aCallback when offline, when a token is empty or when the request fails;
     * otherwise the merged id list.
     */
    void fetchHandleList(final ListCallback aCallback) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            aCallback.onList(null);
            return;
        }

        String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);

        if (bearerToken.equals("") || userToken.equals("")) {
            aCallback.onList(null);
            return;
        }

        ApiClient.getInstance().fetchBrushes(bearerToken, userToken, new ApiClient.ApiCallback<List<RemoteHandle>>() {
            @Override
            public void onSuccess(List<RemoteHandle> response) {
                List<String> localList = new ArrayList<>();

                for (RemoteHandle entry : response) {
                    localList.add(entry.getLocalHandleId());
                }

                mergeHandles(localList, aCallback);
            }

            @Override
            public void onError(int code, String error) {
                aCallback.onList(null);
            }
        });
    }

    /**
     * Adds each local record's handle id not already present, changing aList in place; server
     * entries keep their order and come first.
     */
    private void mergeHandles(List<String> aList, ListCallback aCallback) {
        List<HandleRecord> allHandles = Dao.getHandleDao().getAll();

        for (HandleRecord handle : allHandles) {
            if (!aList.contains(handle.getLocalHandleId())) {
                aList.add(handle.getLocalHandleId());
            }
        }

        aCallback.onList(aList);
    }

    interface IdCallback {
        void onId(long aId);
    }

    interface ListCallback {
        void onList(List<String> aList);
    }

    interface Done {
        void onDone();
    }
}
