package unnamed;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

/**
 * One advertisement of a brush: Android's scan result and the brush's manufacturer data.
 */
public class ScanResult {

    /**
     * The advertised values end with the pressure byte at offset 16.
     */
    static final int MIN_DATA_LENGTH = 17;

    private final android.bluetooth.le.ScanResult result;
    private final byte[] data;

    private ScanResult(android.bluetooth.le.ScanResult result, byte[] data) {
        this.result = result;
        this.data = data;
    }

    /**
     * Null when the advertisement carries no brush data.
     */
    static ScanResult from(android.bluetooth.le.ScanResult result) {
        SparseArray<byte[]> manufacturerData = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData();
        if (manufacturerData == null || manufacturerData.size() == 0 || manufacturerData.valueAt(0).length < MIN_DATA_LENGTH) {
            return null;
        }
        return new ScanResult(result, manufacturerData.valueAt(0));
    }

    BluetoothDevice getDevice() {
        return result.getDevice();
    }

    String getMacAddress() {
        return result.getDevice().getAddress();
    }

    int getRssi() {
        return result.getRssi();
    }

    byte[] getData() {
        return data;
    }
}
