package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.elnovik.sdk.IBrushState;

/**
 * Represents abstract state for brush device. It allows to encapsulate behaviour in the concrete implementation for particular brush state.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class AbstractBrushState implements IBrushState {

    /**
     * Host which executes this state
     */
    BrushConnectionHost host;

    /**
     * Abstraction for Gatt device
     */
    BrushDevice device;

    /**
     * Gatt event listener
     */
    BrushStateListener listener;

    /**
     * The device may be null: ScanningState passes null here. listener stays null until
     * setListener is called.
     */
    AbstractBrushState(BrushConnectionHost host, BrushDevice device) {
		this.host = host;
		this.device = device;
	}

    /**
     * The base state logs and rejects every handle. Only a state that can begin a connection
     * overrides this to take one.
     */
    @Override
	public boolean acceptHandle(BrushDevice handle) {
		Logger.debug("ICM:BRUSH : connect "+ this.getClass().getName());
		return false;
	}

    /**
     * Disconnects before switching, so the link is closed before this state is dropped. The host
     * always ends up in a fresh ScanningState, whatever state it was in. ScanningState overrides
     * this to only clear its flag.
     */
    @Override
	public void reset() {
		if (device != null) {
			device.disconnect();
		}
		Logger.debug("ICM:BRUSH : disconnect "+ this.getClass().getName());
		host.setBrushState(new ScanningState(host));
	}

    /**
     * Ends this state: back to scanning while the host is active, else to waiting for the adapter.
     */
    void finish() {
        host.setBrushState(host.isActive() ? new ScanningState(host) : new AdapterOffState(host));
    }

    /*
     * GattCallback events. Each one that has a namesake among the callbacks below hands on to it,
     * so a state may handle an event under either name.
     */

    @Override
    public void onServicesReady() {
        Logger.debug("ICM:BRUSH : onServicesReady " + this.getClass().getName());
    }

    @Override
    public void onDisconnected() {
        Logger.debug("ICM:BRUSH : onDisconnected " + this.getClass().getName());
    }

    @Override
    public void onConnectionLost() {
        Logger.debug("ICM:BRUSH : onConnectionLost " + this.getClass().getName());
    }

    @Override
    public void onTimeout() {
        Logger.debug("ICM:BRUSH : onTimeout " + this.getClass().getName());
    }

    @Override
    public void onReadComplete() {
        Logger.debug("ICM:BRUSH : onReadComplete " + this.getClass().getName());
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt) {
        onGattConnectionStarted(gatt);
    }

    @Override
    public void onGattDisconnected(BluetoothGatt gatt) {
        onGattConnectionStopped();
    }

    @Override
    public void onError(int errorCode, String message) {
        onGattError(errorCode, message);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        onGattCharacteristicChanged(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        onGattCharacteristicRead(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        onGattCharacteristicWrite(characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor) {
        onGattDescriptorRead(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        onGattDescriptorWrite(descriptor);
    }

    @Override
    public void onPacketReceived(ScanResult result) {
        onLeScan(result);
    }

    /**
     * Does nothing here. ScanningState overrides it to drop its scan bookkeeping and disconnect
     * while staying the current state.
     */
    public void abortConnection() {}

    /**
     * Called when bluetooth adapter state is changed to OFF
     */
    @Override
	public void onAdapterOff() {
		Logger.debug("ICM:BRUSH : onAdapterOff");
	}

    /**
     * Called when bluetooth adapter state is changed to ON
     */
    @Override
    public void onAdapterOn() {
		Logger.debug("AbstractBrushState : onAdapterOn");
	}

    /**
     * Called when bluetooth adapter state is changed to TURNING_OFF
     */
    @Override
    public void onAdapterTurningOff() {
		Logger.debug("ICM:BRUSH : onAdapterTurningOff");
		// The reset runs at TURNING_OFF rather than OFF, so the disconnect and the switch to
		// scanning are issued before the adapter is fully off.
		reset();
	}

    /**
     * Called when bluetooth adapter state is changed to TURNING_ON
     */
    @Override
    public void onAdapterTurningOn() {
		Logger.debug("ICM:BRUSH : onAdapterTurningOn");
	}

    /**
     * Called when bluetooth adapter state is changed to UNKNOWN or unexpected
     */
    @Override
    public void onAdapterUnexpectedBehavior() {
		Logger.debug("ICM:BRUSH : onAdapterUnexpectedBehavior");
	}

    /**
     * Called when GATT peer device sends notification for this characteristic
     * @param characteristic Notified characteristic
     */
    @Override
    public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		Logger.debug("ICM:BRUSH : onGattCharacteristicChanged -> " + characteristic.getUuid());
	}

    /**
     * Called as response to readCharacteristic request
     * @param characteristic Read characteristic
     */
    @Override
    public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
		Logger.debug("ICM:BRUSH : onGattCharacteristicRead -> " + characteristic.getUuid());
	}

    /**
     * Called as response to writeCharacteristic request
     * @param characteristic Written characteristic
     */
    @Override
    public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
		Logger.debug("ICM:BRUSH : onGattCharacteristicWrite -> " + characteristic.getUuid());
	}

    /**
     * Called when GATT peer connects to brush
     */
    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
		Logger.debug("ICM:BRUSH : onGattConnectionStarted " + this.getClass().getName());
	}

    /**
     * Called when GATT peer disconnected from brush
     */
    @Override
    public void onGattConnectionStopped() {
		Logger.debug("ICM:BRUSH : onGattConnectionStopped " + this.getClass().getName());
	}

    /**
     * Called as response to readDescriptor request
     */
    @Override
    public void onGattDescriptorRead(BluetoothGattDescriptor descriptor) {
		Logger.debug("ICM:BRUSH : onGattDescriptorRead");
	}

    /**
     * Called as response to writeDescriptor request
     */
    @Override
    public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
		Logger.debug("ICM:BRUSH : onGattDescriptorWrite");
	}

    /**
     * Called when an error is detected by GATT server
     * @param errorCode code of error
     * @param description description of error
     */
    @Override
    public void onGattError(int errorCode, String description) {
        Logger.debug("ICM:BRUSH : onGattError -> " + description + " " + this.getClass().getName());
    }

    /**
     * Called when GATT server discovers services
     */
    @Override
    public void onGattServiceDiscovered(BluetoothGatt gatt) {
        Logger.debug("ICM:BRUSH : onGattServiceDiscovered " + this.getClass().getName());
    }

    @Override
	public BrushDevice getHandle() {
		// Returns null for a state built without a device, such as a ScanningState that has not
		// accepted a handle yet.
		return device;
	}

    /**
     * Sets listener for GATT session of this state
     */
    @Override
    public void setListener(BrushStateListener listener) {
        // The listener is always kept on the state. It is passed to the device only if one is
        // already attached, so a device assigned later does not get it from this call.
        this.listener = listener;
        if (device != null) {
            device.setListener(listener);
        }
    }

    /**
     * Called when new device is appeared in radioscan
     * @param scanResult returned device
     */
    @Override
    public void onLeScan(ScanResult scanResult) {
        Logger.debug("ICM:BRUSH : onLeScan " + this.getClass().getName());
    }



}
