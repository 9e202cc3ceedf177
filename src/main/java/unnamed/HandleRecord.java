/*
 * Holds one Handle table row: localId is the row _id returned by getId, and remoteId the server
 * id, with 0 meaning not yet synced.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.OBTBrush;

public class HandleRecord implements Identifiable {

    private long remoteId;
    private long localId;
    private int firmwareVersion;
    private int handleType;
    private int protocolVersion;
    private String localHandleId;
    private boolean preferred;
    private String macAddress;

    HandleRecord() {
    }

    /**
     * Copies firmware, type, protocol and MAC from the brush, then looks up an existing row by MAC
     * so the record keeps its row id, server id and preferred flag; this reads the database during
     * construction.
     */
    HandleRecord(@NonNull BrushDevice brushDevice) {
        this.firmwareVersion = brushDevice.getFirmware().getValue();
        // The brush's handle type goes through the SDK's conversion before being stored.
        this.handleType = OBTBrush.toBrushType(brushDevice.getHandleType());
        this.protocolVersion = brushDevice.getProtocol().getValue();
        this.macAddress = brushDevice.getMacAddress();
        // Below protocol 3 the id is the unsigned handle index, e.g. byte 0x80 gives "128"; from
        // protocol 3 on it is the MAC address.
        this.localHandleId = protocolVersion < 3 ? String.valueOf(brushDevice.getHandleIndex().getValue() & 0xff) : brushDevice.getMacAddress();

        HandleRecord record = Dao.getHandleDao().findByMac(macAddress);
        if (record != null) {
            localId = record.getId();
            remoteId = record.getRemoteId();
            preferred = record.isPreferred();
        }
    }

    void setId(long aId) {
        localId = aId;
    }

    int getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(int aFirmwareVersion) {
        firmwareVersion = aFirmwareVersion;
    }

    int getHandleType() {
        return handleType;
    }

    void setHandleType(int aHandleType) {
        handleType = aHandleType;
    }

    int getProtocolVersion() {
        return protocolVersion;
    }

    void setProtocolVersion(int aProtocolVersion) {
        protocolVersion = aProtocolVersion;
    }

    String getLocalHandleId() {
        return localHandleId;
    }

    void setLocalHandleId(String aLocalHandleId) {
        localHandleId = aLocalHandleId;
    }

    @Override
    public long getId() {
        return localId;
    }

    boolean isPreferred() {
        return preferred;
    }

    void setPreferred(boolean aPreferred) {
        preferred = aPreferred;
    }

    public long getRemoteId() {
        return remoteId;
    }

    void setRemoteId(long aId) {
        remoteId = aId;
    }

    String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String aMacAddress) {
        macAddress = aMacAddress;
    }
}
