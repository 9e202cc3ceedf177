package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives connection, adapter, GATT and scan events for a brush; onPacketReceived delivers
 * advertisement data as this package's ScanResult. The host delivers the first group; in
 * AbstractBrushState each of them also reaches its namesake of the second group (onLeScan,
 * onGattConnectionStarted, onGattError, ...), so a state may handle an event under either name.
 */
public interface GattCallback {
    void onServicesReady();

    void onDisconnected();

    void onAdapterOff();

    void onGattConnected(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onConnectionLost();

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onTimeout();

    void onError(int errorCode, String message);

    void onReadComplete();

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor);

    void onDescriptorRead(BluetoothGattDescriptor descriptor);

    void onPacketReceived(ScanResult result);

    void onAdapterOn();

    void onAdapterTurningOff();

    void onAdapterTurningOn();

    void onAdapterUnexpectedBehavior();

    void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic);

    void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    void onGattConnectionStarted(BluetoothGatt gatt);

    void onGattConnectionStopped();

    void onGattDescriptorRead(BluetoothGattDescriptor descriptor);

    void onGattDescriptorWrite(BluetoothGattDescriptor descriptor);

    void onGattError(int errorCode, String description);

    void onGattServiceDiscovered(BluetoothGatt gatt);

    void onLeScan(ScanResult scanResult);
}
