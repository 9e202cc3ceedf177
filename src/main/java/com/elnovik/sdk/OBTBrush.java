/*
 * Wraps a BrushDevice seen over Bluetooth and translates its raw codes for status, type level,
 * mode and sector into the int constants of the nested Type, Mode, State and Sector interfaces.
 * The public constructor snapshots versions, mac address, local id and type, and looks up a stored
 * record by mac to pick up ids. Live getters read through the handle when one is set and otherwise
 * fall back to -1 or the snapshot values. Equality and hashing rest on the local handle id, and
 * connection status is checked against the BluetoothManager's connected brush.
 */
package com.elnovik.sdk;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import unnamed.BluetoothManager;
import unnamed.BrushDevice;
import unnamed.BrushModeCode;
import unnamed.BrushStatus;
import unnamed.ByteLevel;
import unnamed.Dao;
import unnamed.HandleRecord;
import unnamed.SectorRecord;

/**
 * Basically a data object that store informations about
 * a toothbrush
 *
 */
public class OBTBrush
{
    /**
     * Type constant computed once in the public constructor; getName and getAvailableModes use
     * this snapshot, whereas getHandleType recomputes from the live handle.
     */
    @Type.Values private int handleType;
    private int firmwareVersion;
    private int protocolVersion;
    /**
     * Remote id from the stored record; it stays 0 when no record matches the mac address.
     */
    private long handleId;
    /**
     * Local record id; -1 from the package constructor, 0 from the public one when no record is
     * found.
     */
    private long knownBrushId;
    /**
     * Identity key used by equals and hashCode; the package constructor sets it to null.
     */
    private String localHandleId;
    private String macAddress;

    private BrushDevice handle;

    /**
     * Maps the device status code: 2 is IDLE, 3 is BRUSHING, 4 is CHARGER, and anything else is
     * UNKNOWN (-1). The State constants share the raw values, so a known code passes through
     * unchanged.
     */
    public static int toBrushState(BrushStatus status){
        switch(status.getStatus())
        {
            case 2:
                return OBTBrush.State.IDLE;
            case 3:
                return OBTBrush.State.BRUSHING;
            case 4:
                return OBTBrush.State.CHARGER;
            default:
                return OBTBrush.State.UNKNOWN;
        }
    }

    /**
     * Maps the handle type level to a Type constant: levels 0x41 to 0x46 select the D21 variants,
     * 1 and 2 select the D36 variants, and any other level gives UNKNOWN. For example, level 0x43
     * gives D21_2A_MODE, whose value is 43, so the raw and mapped numbers differ here.
     */
    public static int toBrushType(ByteLevel level){
        switch(level.getLevel())
        {
            case 0x41:
                return Type.D21_4_MODE;
            case 0x42:
                return Type.D21_3_MODE;
            case 0x43:
                return Type.D21_2A_MODE;
            case 0x44:
                return Type.D21_2B_MODE;
            case 0x45:
                return Type.D21_3_MODE_WHITENING;
            case 0x46:
                return Type.D21_1_MODE;
            case 1:
                return Type.D36_6_MODE;
            case 2:
                return Type.D36_5_MODE;
            default:
                return Type.UNKNOWN;
        }
    }

    /**
     * Mode codes 0 to 6 map to the Mode constant of equal value; -1 and every code outside 0 to 6
     * give UNKNOWN.
     */
    public static int toBrushMode(BrushModeCode modeCode){
        switch (modeCode.getCode())
        {
            case -1:
                return Mode.UNKNOWN;
            case 0:
                return Mode.OFF;
            case 1:
                return Mode.DAILY_CLEAN;
            case 2:
                return Mode.SENSITIVE;
            case 3:
                return Mode.MASSAGE;
            case 4:
                return Mode.WHITENING;
            case 5:
                return Mode.DEEP_CLEAN;
            case 6:
                return Mode.TONGUE_CLEANING;
        }
        return Mode.UNKNOWN;
    }

    /**
     * Package-private constructor without a device: the handle-based getters then return -1 or
     * false, and the version getters return the -1 snapshots.
     */
    OBTBrush()
    {
        this.localHandleId = null;
        this.knownBrushId = -1;
        this.handle = null;
        this.firmwareVersion = -1;
        this.protocolVersion = -1;
        this.handleType = -1;
    }

    public OBTBrush(@NonNull BrushDevice handle)
    {
        this.firmwareVersion = handle.getFirmware().getValue();
        this.protocolVersion = handle.getProtocol().getValue();
        this.macAddress = handle.getMacAddress();
        // Below protocol 3 the local id is the handle index masked to its low 8 bits as a decimal
        // string, so an index value of -1 becomes "255"; from protocol 3 on it is the mac address.
        this.localHandleId = this.protocolVersion < 3 ? String.valueOf(handle.getHandleIndex().getValue() & 0xff) : handle.getMacAddress();
        this.handleType = toBrushType(handle.getHandleType());
        // Looks the mac up in the local handle store; only a match supplies the local and remote
        // ids.
        HandleRecord record = Dao.getHandleDao().findByMac(this.macAddress);
        if (record != null)
        {
            this.knownBrushId = record.getId();
            this.handleId = record.getRemoteId();
        }
        this.handle = handle;
    }

    /**
     * Returns the brush name.
     * Based on its type the corresponding name is returned
     *
     * @return the brush name, never <code>Null</code>
     */
    public String getName()
    {
        return typeName(handleType);
    }

    /**
     * The mac address of the brush.
     *
     * @return mac address
     */
    public String getMacAddress()
    {
        return macAddress;
    }

    /**
     * Returns <i>true</i>, if and only if this brush is the currently connected one.
     *
     * @return <i>true</i>, when this brush is connected
     */
    public boolean isConnected()
    {
        // True only when this brush has a handle and the manager's connected brush has the same
        // mac address, compared ignoring case.
        return this.handle != null && BluetoothManager.getInstance().getConnectedBrush() != null &&
                BluetoothManager.getInstance().getConnectedBrush().getMacAddress().equalsIgnoreCase(handle.getMacAddress());
    }

    /**
     * Received signal strength of the handle.
     *
     * @return rssi or -1 if no handle is available
     */
    public int getRSSI()
    {
        return handle != null ? handle.getRssi() : -1;
    }

    /**
     * Unique id of the handle. This id does not correspond with the mac address or the local
     * id of the handle.
     *
     * @return handle id
     */
    public long getHandleId()
    {
        return handleId;
    }

    /**
     * Local id of the handle: the local id byte for protocol versions below 3, otherwise the
     * mac address.
     *
     * @return local id
     */
    public String getLocalHandleId()
    {
        return localHandleId;
    }

    /**
     * Battery level.
     *
     * @return battery level or -1 in case of unknown
     */
    public float getBatteryLevel()
    {
        return handle != null ? handle.getBattery().getValue() : -1f;
    }

    /**
     * Returns the currently accumulated brushing time.
     *
     * @return the brushing time
     */
    public long getBrushingTime()
    {
        // The device reports whole seconds, converted here to milliseconds: 120 seconds give
        // 120000; without a handle the result is -1.
        return handle != null ? TimeUnit.SECONDS.toMillis(handle.getBrushingSeconds().getBrushingSeconds()) : -1L;
    }

    /**
     * @return returns the protocol version
     */
    public int getProtocolVersion()
    {
        // With a handle, the live value wins over the constructor snapshot, so this can differ
        // from the value read at construction.
        return handle != null ? handle.getProtocol().getValue() : protocolVersion;
    }

    /**
     * @return returns the firmware version
     */
    public int getFirmwareVersion()
    {
        return handle != null ? handle.getFirmware().getValue() : firmwareVersion;
    }

    /**
     * Returns the handle type
     *
     * @return type of the handle or -1 if unsupported
     */
    @Type.Values
    public int getHandleType()
    {
        // Recomputed from the live handle on each call rather than read from the stored type
        // field.
        return handle != null ? toBrushType(handle.getHandleType()) : -1;
    }

    /**
     * Returns the current brush mode or <code>-1</code> if no values are received from the handle.
     *
     * @return the current brush mode
     */
    @Mode.Values
    public int getCurrentBrushMode()
    {
        return handle != null ? toBrushMode(handle.getMode()) : -1;
    }

    /**
     * Returns the current brush state or <code>-1</code> if no values are received from the handle.
     *
     * @return the current brush state
     */
    @State.Values
    public int getCurrentBrushState()
    {
        return handle != null ? toBrushState(handle.getStatus()) : -1;
    }

    /**
     * returns if user uses high pressure
     *
     * @return <i>true</i> if the user uses high pressure otherwise false.
     */
    public boolean isHighPressure()
    {
        return handle != null && handle.getPressure().getValue();
    }

    @Sector.Values
    public int getCurrentSector()
    {
        // Sector ids pass through toSectorIndex, so an id outside LAST_SECTOR and SECTOR_1 to
        // SECTOR_8 reports NO_SECTOR, the same -1 as having no handle.
        return handle != null ? toSectorIndex(handle.getSector().getSector()) : -1;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality uses only the local id, compared ignoring case; the other fields are not
        // consulted.
        return obj instanceof OBTBrush && localHandleId.equalsIgnoreCase(((OBTBrush) obj).getLocalHandleId());
    }

    @Override
    public int hashCode()
    {
        return this.localHandleId.hashCode();
    }

    /**
     * Maps each listed sector id to the Sector constant with the same number and LAST_SECTOR to 0;
     * ids not listed fall through to NO_SECTOR (-1).
     */
    public static int toSectorIndex(SectorRecord.SectorId id)
    {
        switch (id)
        {
            case LAST_SECTOR:
                return Sector.LAST_SECTOR;
            case SECTOR_1:
                return Sector.SECTOR1;
            case SECTOR_2:
                return Sector.SECTOR2;
            case SECTOR_3:
                return Sector.SECTOR3;
            case SECTOR_4:
                return Sector.SECTOR4;
            case SECTOR_5:
                return Sector.SECTOR5;
            case SECTOR_6:
                return Sector.SECTOR6;
            case SECTOR_7:
                return Sector.SECTOR7;
            case SECTOR_8:
                return Sector.SECTOR8;
        }
        return Sector.NO_SECTOR;
    }

    @Mode.Values
    public int[] getAvailableModes(){
        // Derived from the stored type: a D36_5_MODE brush yields five modes starting with
        // DAILY_CLEAN, and an unknown type still yields DAILY_CLEAN alone.
        return modesForType(this.handleType);
    }

    @Mode.Values
    private static int[] modesForType(int type){
        switch (type){
            case Type.D21_1_MODE:
                return new int[]{Mode.DAILY_CLEAN};
            case Type.D21_2A_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.SENSITIVE};
            case Type.D21_2B_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.MASSAGE};
            case Type.D21_3_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.SENSITIVE, Mode.MASSAGE};
            case Type.D21_3_MODE_WHITENING:
                return new int[]{Mode.DAILY_CLEAN, Mode.SENSITIVE, Mode.WHITENING};
            case Type.D21_4_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.SENSITIVE, Mode.WHITENING, Mode.MASSAGE};
            case Type.D36_5_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.DEEP_CLEAN, Mode.SENSITIVE, Mode.WHITENING, Mode.MASSAGE};
            case Type.D36_6_MODE:
                return new int[]{Mode.DAILY_CLEAN, Mode.DEEP_CLEAN, Mode.SENSITIVE, Mode.WHITENING, Mode.MASSAGE, Mode.TONGUE_CLEANING};
            default:
                return new int[]{Mode.DAILY_CLEAN};
        }
    }

    /**
     * Both two-mode variants share one name, as do the two three-mode variants; any other type,
     * including UNKNOWN, is named "Unknown", so getName never returns null.
     */
    private static String typeName(int type){
        switch (type){
            case Type.D21_1_MODE:
                return "BRUSHWORKS SmartSeries (1 Mode)";
            case Type.D21_2A_MODE:
            case Type.D21_2B_MODE:
                return "BRUSHWORKS SmartSeries (2 Modes)";
            case Type.D21_3_MODE:
            case Type.D21_3_MODE_WHITENING:
                return "BRUSHWORKS SmartSeries (3 Modes)";
            case Type.D21_4_MODE:
                return "BRUSHWORKS SmartSeries (4 Modes)";
            case Type.D36_5_MODE:
                return "BRUSHWORKS SmartSeries (5 Modes)";
            case Type.D36_6_MODE:
                return "BRUSHWORKS SmartSeries (6 Modes)";
            default:
                return "Unknown";
        }
    }

    public BrushDevice getHandle()
    {
        return handle;
    }

    /**
     * For D21 variants the Type value repeats the hex digits of the raw level as a decimal number
     * (raw 0x41 becomes 41); for D36 variants it equals the raw level.
     */
    public interface Type
    {
        int UNKNOWN = -1;
        int D36_6_MODE = 1;
        int D36_5_MODE = 2;
        int D21_4_MODE = 41;
        int D21_3_MODE = 42;
        int D21_2A_MODE = 43;
        int D21_2B_MODE = 44;
        int D21_3_MODE_WHITENING = 45;
        int D21_1_MODE = 46;

        @IntDef({D21_1_MODE, D21_2A_MODE, D21_2B_MODE, D21_3_MODE, D21_3_MODE_WHITENING, D21_4_MODE, D36_5_MODE, D36_6_MODE})
        @Retention(RetentionPolicy.SOURCE)
        @interface Values {}
    }

    public interface Sector
    {
        int SECTOR1 = 1;
        int SECTOR2 = 2;
        int SECTOR3 = 3;
        int SECTOR4 = 4;
        int SECTOR5 = 5;
        int SECTOR6 = 6;
        int SECTOR7 = 7;
        int SECTOR8 = 8;
        int NO_SECTOR = -1;
        /**
         * LAST_SECTOR is 0 and NO_SECTOR is -1; both are inside the annotated set, so
         * getCurrentSector may return either.
         */
        int LAST_SECTOR = 0;

        @IntDef({SECTOR1, SECTOR2, SECTOR3, SECTOR4, SECTOR5, SECTOR6, SECTOR7, SECTOR8, NO_SECTOR, LAST_SECTOR})
        @Retention(RetentionPolicy.SOURCE)
        @interface Values {}
    }

    /**
     * Constant values equal the device mode codes that toBrushMode accepts, so a known code and
     * its constant are the same number.
     */
    public interface Mode
    {
        int UNKNOWN = -1;
        int OFF = 0;
        int DAILY_CLEAN = 1;
        int MASSAGE = 3;
        int SENSITIVE = 2;
        int WHITENING = 4;
        int DEEP_CLEAN = 5;
        int TONGUE_CLEANING = 6;

        @IntDef({OFF, DAILY_CLEAN, SENSITIVE, MASSAGE, WHITENING, DEEP_CLEAN, TONGUE_CLEANING})
        @Retention(RetentionPolicy.SOURCE)
        @interface Values {}
    }

    /**
     * State values equal the raw device status codes handled in toBrushState.
     */
    public interface State
    {
        int UNKNOWN = -1;
        int IDLE = 2;
        int BRUSHING = 3;
        int CHARGER = 4;

        @IntDef({IDLE, BRUSHING, CHARGER})
        @Retention(RetentionPolicy.SOURCE)
        @interface Values {}
    }
}
