/*
 * Holds one handle as the server lists it; HandleManager matches localHandleId against local
 * records and copies id into HandleRecord as the remote id.
 */
package unnamed;

class RemoteHandle {

    private long id;
    private int firmwareVersion;
    private int type;
    private int protocolVersion;
    /**
     * Stays null when the server omits it, and syncHandle skips such entries when matching.
     */
    private String localHandleId;

    RemoteHandle() {
    }

    long getId() {
        return id;
    }

    void setId(long aId) {
        id = aId;
    }

    int getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(int aFirmwareVersion) {
        firmwareVersion = aFirmwareVersion;
    }

    int getType() {
        return type;
    }

    void setType(int aType) {
        type = aType;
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
}
