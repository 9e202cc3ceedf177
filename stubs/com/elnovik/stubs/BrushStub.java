/*
 * Stand-in for a Bluetooth LE toothbrush, which can't be had here. It runs under Robolectric's
 * Bluetooth shadows: it advertises its values in the byte layout the SDK decodes (delivering
 * Android ScanResults to the scan callbacks the SDK registered), accepts GATT connections, answers
 * reads and writes of its characteristics from its own state, and notifies changes. Used by the
 * tests and the README's example; it is not part of the SDK.
 */
package com.elnovik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BrushStub {

    // The brush's characteristics (the SDK's data classes name the same UUIDs).
    public static final UUID SERVICE = uuid(0x00);
    static final UUID STATE = uuid(0x04);
    static final UUID TYPE = uuid(0x02);
    static final UUID BRUSHING_TIME = uuid(0x08);
    static final UUID SECTOR = uuid(0x09);
    static final UUID HANDLE_INDEX = uuid(0x0e);
    static final UUID CONTROL = uuid(0x21);
    static final UUID TIME = uuid(0x22);
    static final UUID CYCLE = uuid(0x29);
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int COMPANY_ID = 0x00dc;
    static final long ADVERTISING_INTERVAL = 500;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<byte[]> sessions = new ArrayList<>();

    private byte type;
    private byte protocol;
    private short firmware = 0x0102;
    private byte battery = 80;
    private byte status = 2;
    private byte mode = 1;
    private int sector;
    private int brushingSeconds;
    private int pressureSeconds;
    private int pressureCount;
    private boolean pressure;
    private boolean connectable = true;
    private byte handleIndex;
    private long clockOffsetSeconds;
    private long brushingStart;
    private int selectedSlot;
    private int rssi = -60;
    private boolean advertising;
    private BluetoothGatt link;

    /**
     * A brush of the given type byte and protocol version, idle, with no handle index, whose clock
     * starts at 0 (2000-01-01) until the SDK sets it.
     */
    public BrushStub(Context context, String macAddress, int type, int protocol) {
        this.context = context;
        this.type = (byte) type;
        this.protocol = (byte) protocol;
        this.clockOffsetSeconds = -secondsSince2000();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        add(STATE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(TYPE, BluetoothGattCharacteristic.PROPERTY_READ);
        add(BRUSHING_TIME, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(SECTOR, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(HANDLE_INDEX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(CONTROL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(TIME, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(CYCLE, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    private static UUID uuid(int id) {
        return new UUID(0xa0f0ff0050474d53L | (long) id << 32, 0x82084f72616c2d42L);
    }

    private void add(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0) {
            @Override
            public byte[] getValue() {
                return read(getUuid());
            }

            @Override
            public boolean setValue(byte[] value) {
                write(getUuid(), value);
                return true;
            }
        };
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristics.put(uuid, characteristic);
    }

    // ---- advertising

    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            handler.post(this::advertiseTick);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void advertiseTick() {
        if (!advertising) {
            return;
        }
        // A linked brush is silent; once the link is gone, whichever side ended it, it advertises.
        if (!isLinked()) {
            advertise();
        }
        handler.postDelayed(this::advertiseTick, ADVERTISING_INTERVAL);
    }

    /**
     * Sends one advertisement to every scan that is running.
     */
    public void advertise() {
        byte[] data = new byte[18];
        data[2] = protocol;
        data[5] = (byte) firmware;
        data[6] = (byte) (firmware >> 8);
        data[7] = battery;
        data[8] = type;
        data[10] = status;
        data[11] = (byte) (connectable ? 0x20 : 0);
        data[12] = (byte) (brushingSeconds / 60);
        data[13] = (byte) (brushingSeconds % 60);
        // Sectors are advertised from 1, with 7 for the last one.
        data[15] = (byte) (sector == 0xff ? 7 : sector + 1);
        data[16] = (byte) (pressure ? 1 : 0);
        byte[] record = new byte[3 + 4 + data.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (data.length + 3);
        record[4] = (byte) 0xff;
        record[5] = (byte) COMPANY_ID;
        record[6] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(data, 0, record, 7, data.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- GATT

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        if (connectable) {
            // The link comes up a moment later, as it would over the air.
            handler.post(() -> {
                link = gatt;
                gatt.connect();
            });
        }
    }

    /**
     * Whether the SDK holds a GATT link to this brush.
     */
    public boolean isLinked() {
        return link != null && shadowOf(link).isConnected();
    }

    /**
     * The brush ends its link. The phone hears that with status 0x13 (ended by the peer), not as
     * its own disconnect (status 0), so the link is closed without the shadow's own callback.
     */
    public void dropLink() {
        BluetoothGatt gatt = link;
        link = null;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(null);
            gatt.disconnect();
            shadowOf(gatt).setGattCallback(callback);
            callback.onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void notifyChanged(UUID uuid) {
        if (isLinked()) {
            shadowOf(link).getGattCallback().onCharacteristicChanged(link, characteristics.get(uuid));
        }
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(STATE)) {
            return new byte[]{status, mode};
        } else if (uuid.equals(TYPE)) {
            return new byte[]{type};
        } else if (uuid.equals(BRUSHING_TIME)) {
            return new byte[]{(byte) (brushingSeconds / 60), (byte) (brushingSeconds % 60)};
        } else if (uuid.equals(SECTOR)) {
            return new byte[]{(byte) sector};
        } else if (uuid.equals(HANDLE_INDEX)) {
            return new byte[]{handleIndex};
        } else if (uuid.equals(TIME)) {
            return littleEndian(brushClock(), 4);
        } else if (uuid.equals(CYCLE)) {
            return selectedSlot < sessions.size() ? sessions.get(selectedSlot) : new byte[16];
        }
        return new byte[2];
    }

    private void write(UUID uuid, byte[] value) {
        if (uuid.equals(HANDLE_INDEX)) {
            handleIndex = value[0];
        } else if (uuid.equals(CONTROL) && value[0] == 2) {
            selectedSlot = value[1] & 0xff;
        } else if (uuid.equals(TIME)) {
            long seconds = (value[0] & 0xff) | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (long) (value[3] & 0xff) << 24;
            clockOffsetSeconds = seconds - secondsSince2000();
        }
    }

    // ---- the brush's own life

    /**
     * Stores a finished session that ended the given number of seconds ago on the brush's clock.
     */
    public void addSession(int secondsAgo, int durationSeconds, int highPressureSeconds, int pressureEvents, int brushMode) {
        store(brushClock() - secondsAgo - durationSeconds, durationSeconds, highPressureSeconds, pressureEvents, brushMode);
    }

    /**
     * Keeps a session in the layout of the brush's protocol: the end time in the basic one, the
     * session's indices and id in the extended one (from protocol 2 on).
     */
    private void store(long start, int durationSeconds, int highPressureSeconds, int pressureEvents, int brushMode) {
        byte[] cycle = new byte[16];
        put(cycle, 0, start, 4);
        put(cycle, 4, durationSeconds, 2);
        cycle[7] = (byte) brushMode;
        put(cycle, 8, highPressureSeconds, 2);
        cycle[10] = (byte) pressureEvents;
        if (protocol < 2) {
            put(cycle, 12, start + durationSeconds, 4);
        } else {
            put(cycle, 12, sessions.size() + 1, 2);
            put(cycle, 14, sessions.size() + 1, 2);
        }
        sessions.add(0, cycle);
    }

    /**
     * Starts brushing: the brush can't take a link while brushing, so it drops it and advertises.
     */
    public void startBrushing() {
        status = 3;
        brushingSeconds = 0;
        pressureSeconds = 0;
        pressureCount = 0;
        sector = 0;
        brushingStart = brushClock();
        notifyChanged(STATE);
        connectable = false;
        dropLink();
    }

    /**
     * Brushes on for the given seconds, with or without high pressure, moving to the next sector
     * every 30 seconds.
     */
    public void brush(int seconds, boolean highPressure) {
        if (highPressure && !pressure) {
            pressureCount++;
        }
        pressure = highPressure;
        brushingSeconds += seconds;
        pressureSeconds += highPressure ? seconds : 0;
        sector = Math.min(brushingSeconds / 30, 7);
        notifyChanged(BRUSHING_TIME);
        notifyChanged(SECTOR);
    }

    /**
     * Ends brushing: the session is stored and the brush is idle and connectable again.
     */
    public void stopBrushing() {
        store(brushingStart, brushingSeconds, pressureSeconds, pressureCount, mode);
        status = 2;
        pressure = false;
        connectable = true;
        notifyChanged(STATE);
    }

    public void setMode(int mode) {
        this.mode = (byte) mode;
        notifyChanged(STATE);
    }

    public void setStatus(int status) {
        this.status = (byte) status;
        notifyChanged(STATE);
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void setBattery(int battery) {
        this.battery = (byte) battery;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getHandleIndex() {
        return handleIndex & 0xff;
    }

    public void setHandleIndex(int handleIndex) {
        this.handleIndex = (byte) handleIndex;
    }

    /**
     * The brush's clock, in seconds from 2000-01-01 in the phone's time zone.
     */
    public long brushClock() {
        return secondsSince2000() + clockOffsetSeconds;
    }

    private static long secondsSince2000() {
        Calendar base = Calendar.getInstance();
        base.set(2000, 0, 1, 0, 0, 0);
        base.set(Calendar.MILLISECOND, 0);
        return (System.currentTimeMillis() - base.getTimeInMillis()) / 1000;
    }

    private static void put(byte[] bytes, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] littleEndian(long value, int length) {
        byte[] bytes = new byte[length];
        put(bytes, 0, value, length);
        return bytes;
    }
}
