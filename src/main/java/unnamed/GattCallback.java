package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives connection, adapter, GATT and scan events for a brush; onPacketReceived delivers
 * advertisement data as this package's ScanResult.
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
}
