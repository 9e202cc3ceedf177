/*
 * Keeps one process-wide BluetoothManager that owns the adapter, the LE scan, the nearby brushes
 * and the current IBrushState, and serves as the BrushConnectionHost the states drive. Scan
 * results, adapter broadcasts and GATT callbacks are all forwarded to the current state; GATT
 * callbacks are first reposted to the main-looper handler and dropped unless they come from the
 * link of the state's handle. States change through setBrushState, which gives each new state its
 * listener, re-evaluates the scan and reports connection changes to the app. After a brush is
 * read, its handle is resolved, its cycles are stored as sessions, the handle is synced and
 * pending sessions are uploaded.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.elnovik.sdk.IBrushState;
import com.elnovik.sdk.OBTBrush;
import com.elnovik.sdk.OBTBrushListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's one door to Bluetooth: adapter control, the LE scan, and the host that runs the
 * current brush state. Android's adapter, scan and GATT events reach the current state on the
 * main thread.
 */
@SuppressWarnings("deprecation")
public class BluetoothManager implements BrushConnectionHost {

    /**
     * Built lazily by the synchronized getInstance, which needs StorageInitializer's context to be
     * set before the first call.
     */
    private static BluetoothManager instance;

    /**
     * Created on first use with the context StorageInitializer keeps.
     */
    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager(StorageInitializer.getContext());
        }
        return instance;
    }

    /**
     * Hears how a connection started through {@link #connect(OBTBrush)} goes.
     */
    public interface ConnectionListener {
        void onConnecting();

        /**
         * The brush is connected, read, and known to the SDK.
         */
        void onConnected();

        void onConnectionFailed();
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC address. A LinkedHashMap keeps brushes in the order they were first found, and
     * putting a MAC that is already present replaces the device but keeps its place.
     */
    private final Map<String, BrushDevice> nearby = new LinkedHashMap<>();
    /**
     * Set in the constructor and never set to null afterwards, so the callbacks and methods call
     * it without a null check.
     */
    private IBrushState state;
    private OBTBrushListener listener;
    private ConnectionListener connectionListener;
    /**
     * scanRequested is what the app asked for; scanRunning is whether this class started the
     * scanner and has not stopped it yet.
     */
    private boolean scanRequested;
    private boolean scanRunning;
    /**
     * The connection value last reported to the app, so onConnectionChanged fires only when
     * isConnected changes.
     */
    private boolean connected;
    /**
     * Cleared by shutdown; once false, the scan stays off and isActive reports false.
     */
    private boolean active = true;

    private final BrushStateListener stateListener = new BrushStateListener() {
        @Override
        public void onBrushFound(BrushDevice device) {
            nearby.put(device.getMacAddress(), device);
            if (listener != null) {
                listener.onBrushFound(new OBTBrush(device));
            }
        }

        @Override
        public void onBrushLost(String address) {
            // A lost address is only reported when it was in the nearby list, so unknown or
            // repeated losses stay silent.
            if (nearby.remove(address) != null && listener != null) {
                listener.onBrushLost(address);
            }
        }

        @Override
        public void onConnectionTimeout() {
            // A timeout reaches both the app's brush listener and the connection listener, which
            // sees it as a failure.
            if (listener != null) {
                listener.onConnectionTimeout();
            }
            if (connectionListener != null) {
                connectionListener.onConnectionFailed();
            }
        }

        @Override
        public void close() {
            Logger.debug("ICM:BRUSH : GATT session closed");
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // from returns null for results it does not take, and those never reach the state.
            ScanResult packet = ScanResult.from(result);
            if (packet != null) {
                state.onPacketReceived(packet);
            }
        }
    };

    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default, so a broadcast without a state extra goes to the
            // unexpected-behavior branch.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    // On STATE_ON the state hears both that the adapter is on and that services
                    // are ready, and updateScan then restarts the scan if it is wanted.
                    state.onAdapterOn();
                    state.onServicesReady();
                    updateScan();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    state.onAdapterTurningOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    state.onAdapterTurningOff();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    state.onAdapterOff();
                    // The scanner goes away with the adapter, so the flag is cleared without
                    // calling stopScan; this lets the next STATE_ON start the scan again.
                    scanRunning = false;
                    setBrushState(new AdapterOffState(BluetoothManager.this));
                    break;
                default:
                    state.onAdapterUnexpectedBehavior();
                    break;
            }
        }
    };

    /**
     * Android's GATT events reach the current state on the main thread, and only while they come
     * from the link of the brush it holds; a link already dropped is not heard.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    // Any non-success status goes to onError, whatever newState is; on success
                    // only connected and disconnected are passed on, and other states are dropped.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        state.onError(status, "GATT status " + status);
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        state.onGattConnected(gatt);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        state.onGattDisconnected(gatt);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    state.onGattServiceDiscovered(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    state.onCharacteristicRead(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    state.onCharacteristicWrite(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    state.onCharacteristicChanged(characteristic);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    state.onDescriptorWrite(descriptor);
                }
            });
        }
    };

    /**
     * Every GATT event is handled on the main thread. After each one, checkReadComplete looks for
     * the end of attachGatt's queue, so the last read is noticed right after its callback.
     */
    private void deliver(final BluetoothGatt gatt, final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state and its handle are looked up when the task runs, not when it is
                // posted, so an event from a link that was replaced or dropped in between is
                // discarded.
                BrushDevice device = state.getHandle();
                if (device != null && device.isLink(gatt)) {
                    event.run();
                    checkReadComplete();
                }
            }
        });
    }

    /**
     * The adapter is null when the system has no Bluetooth service, and every adapter method
     * checks for that. The first state is AdapterOffState; if the adapter is already on it hears
     * onServicesReady now, otherwise the STATE_ON broadcast tells it later.
     */
    private BluetoothManager(Context context) {
        this.context = context;
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setBrushState(new AdapterOffState(this));
        if (isBluetoothEnabled()) {
            state.onServicesReady();
        }
    }

    BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public boolean isBleSupported() {
        // Needs both an adapter and the system's BLE feature flag.
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void disableBluetooth() {
        if (adapter != null) {
            adapter.disable();
        }
    }

    /**
     * Asks the user, through the system's dialog, to turn Bluetooth on.
     */
    public void requestBluetoothActivation() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void startScanning() {
        scanRequested = true;
        updateScan();
    }

    public void stopScanning() {
        scanRequested = false;
        updateScan();
    }

    public boolean isScanning() {
        // A scan kept running only to follow a brush, without an app request, reports false.
        return scanRequested && scanRunning;
    }

    /**
     * The LE scan runs while the app asks for it, and while a brush is followed, whose
     * advertisements the states need.
     */
    private void updateScan() {
        // The scan is wanted when the app asked for it or the state holds a brush, and only while
        // this class is active and the adapter is on. For example, after stopScanning with a brush
        // still followed, the scan keeps running.
        boolean wanted = active && (scanRequested || state.getHandle() != null) && isBluetoothEnabled();
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (wanted && !scanRunning && scanner != null) {
            scanner.startScan(scanCallback);
            scanRunning = true;
        } else if (!wanted && scanRunning) {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanRunning = false;
        }
    }

    public void setListener(OBTBrushListener listener) {
        this.listener = listener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Starts connecting the brush; false when a connection is already being made.
     */
    public boolean connect(OBTBrush brush) {
        // The current state decides whether to take the brush; the connection listener hears the
        // outcome right away, as onConnecting or onConnectionFailed.
        boolean accepted = state.acceptHandle(brush.getHandle());
        if (connectionListener != null) {
            if (accepted) {
                connectionListener.onConnecting();
            } else {
                connectionListener.onConnectionFailed();
            }
        }
        // The state may now hold a brush, which makes the scan wanted even when the app did not
        // ask for it.
        updateScan();
        return accepted;
    }

    public void disconnect() {
        // Only AbstractBrushState subclasses have a connection to abort; every state is reset
        // afterwards.
        if (state instanceof AbstractBrushState) {
            ((AbstractBrushState) state).abortConnection();
        }
        state.reset();
    }

    /**
     * Connected means a brush is followed, over GATT or through its advertisements.
     */
    public boolean isConnected() {
        // A ScanningState that holds a handle does not count as connected; any other state holding
        // a handle does.
        return state.getHandle() != null && !(state instanceof ScanningState);
    }

    public BrushDevice getConnectedBrush() {
        return isConnected() ? state.getHandle() : null;
    }

    public List<OBTBrush> getNearbyBrushes() {
        // Each call wraps the devices in new OBTBrush objects, in the order they were first found.
        List<OBTBrush> brushes = new ArrayList<>(nearby.size());
        for (BrushDevice device : nearby.values()) {
            brushes.add(new OBTBrush(device));
        }
        return brushes;
    }

    /**
     * Disconnects, stops scanning and stops listening to the adapter.
     */
    public void shutdown() {
        // A second call returns here, so the receiver is never unregistered twice, which Android
        // would reject with an IllegalArgumentException.
        if (!active) {
            return;
        }
        disconnect();
        // active has to be false before updateScan so the scan counts as unwanted and is stopped.
        active = false;
        updateScan();
        // Setting the new state can report a disconnection to the app through setBrushState.
        setBrushState(new AdapterOffState(this));
        nearby.clear();
        context.unregisterReceiver(adapterReceiver);
    }

    private void checkReadComplete() {
        BrushDevice device = state.getHandle();
        // takeReadComplete is true only once per attachGatt, so onReadComplete and onBrushRead run
        // once for each completed read.
        if (device != null && device.takeReadComplete()) {
            state.onReadComplete();
            onBrushRead(device);
        }
    }

    /**
     * A connected brush has been read: it gets its handle record, its sessions are kept, its
     * handle is registered with the cloud, and the sessions are uploaded.
     */
    private void onBrushRead(final BrushDevice device) {
        HandleManager.getInstance().resolveHandleId(device, new HandleManager.IdCallback() {
            @Override
            public void onId(long id) {
                // The handle record's remote id is stored with each session, next to the local
                // handle id.
                long remoteId = Dao.getHandleDao().findById(id).getRemoteId();
                for (BrushCycle cycle : device.getCycles()) {
                    Dao.getSessionDao().insert(new SessionEntity(cycle, id, remoteId));
                }
                // The session upload and the onConnected call both wait for syncHandle's callback,
                // so the connection listener hears of success only after the handle is synced.
                HandleManager.getInstance().syncHandle(id, new HandleManager.Done() {
                    @Override
                    public void onDone() {
                        SessionUploader.getInstance().uploadPendingSessions();
                        if (connectionListener != null) {
                            connectionListener.onConnected();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancelPending(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean isActive() {
        // Both conditions must hold: not shut down, and the adapter on.
        return active && isBluetoothEnabled();
    }

    @Override
    public void setBrushState(IBrushState brushState) {
        Logger.debug("ICM:BRUSH : state " + brushState.getState());
        // The listener is set before the state becomes current, so any event the state raises from
        // then on reaches this manager.
        brushState.setListener(stateListener);
        state = brushState;
        // The scan is re-evaluated after the new state is in place, because whether it is wanted
        // depends on that state's handle.
        updateScan();
        // Moving from a state without a brush to one that follows a brush reports true once;
        // moving between two connected states reports nothing.
        if (connected != isConnected()) {
            connected = isConnected();
            if (listener != null) {
                listener.onConnectionChanged(connected);
            }
        }
    }
}
