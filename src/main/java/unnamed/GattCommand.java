package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One read, write or notification subscription on a characteristic. The device runs them one at
 * a time; each ends with the matching GATT callback.
 */
public class GattCommand {

    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int NOTIFY = 2;

    private final int kind;
    private final UUID uuid;
    private final byte[] data;

    private GattCommand(int kind, UUID uuid, byte[] data) {
        this.kind = kind;
        this.uuid = uuid;
        this.data = data;
    }

    static GattCommand read(UUID uuid) {
        return new GattCommand(READ, uuid, null);
    }

    static GattCommand write(UUID uuid, byte[] data) {
        return new GattCommand(WRITE, uuid, data);
    }

    static GattCommand enableNotifications(UUID uuid) {
        return new GattCommand(NOTIFY, uuid, null);
    }

    UUID getUuid() {
        return uuid;
    }

    /**
     * Starts the operation; false when the brush lacks the characteristic or refuses it, so that
     * no callback is to be waited for.
     */
    @SuppressWarnings("deprecation")
    boolean execute(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (characteristic == null) {
                characteristic = service.getCharacteristic(uuid);
            }
        }
        if (characteristic == null) {
            return false;
        }
        switch (kind) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            default:
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattCharacteristics.NOTIFICATION_DESCRIPTOR);
                if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }
}
