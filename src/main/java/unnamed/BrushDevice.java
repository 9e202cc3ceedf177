/*
 * Holds one brush's latest decoded values, filled from advertisements by applyPacket and from GATT
 * replies by applyCharacteristic, together with its current GATT link. GATT work goes through a
 * FIFO queue with at most one command in flight: runNext starts the next command, and complete
 * clears it when a characteristic or descriptor callback with the same UUID arrives. attachGatt
 * queues the reads for a link whose services are known and sets readPending, and takeReadComplete
 * reports the end of that read once. handleDisconnect clears the queue and the pending read only
 * for the link this device currently holds.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.elnovik.sdk.BuildConfig;
import com.elnovik.sdk.IGattData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A brush: the values it advertised or sent over GATT, and its GATT link. Commands to the brush
 * run one at a time, each after the previous one's callback.
 */
public class BrushDevice {

    /**
     * Decoders for the advertisement's bytes; each reads one value out of the same packet data.
     */
    private static final ByteDecoder ADV_STATUS = new BrushStatus.StatusParser();
    private static final ByteDecoder ADV_TYPE = new ByteLevel.Offset8Parser();
    private static final ByteDecoder ADV_BRUSHING_TIME = new BrushingTimeData.Offset12Parser();
    private static final ByteDecoder ADV_SECTOR = new SectorRecord.SectorParserAlt();
    private static final ByteDecoder ADV_PRESSURE = new PressureRecord.PressureParser();
    private static final ByteDecoder ADV_BATTERY = new TimerRecord.TimerParser();
    private static final ByteDecoder ADV_FIRMWARE = new ShortValue.ShortValueParser();
    private static final ByteDecoder ADV_PROTOCOL = new ByteCommand.Decoder();
    private static final ByteDecoder ADV_CONNECTABLE = new ConnectableFlag.ConnectableParser();
    /**
     * Decoders for GATT characteristic values; status and mode both come from the status
     * characteristic.
     */
    private static final ByteDecoder GATT_STATUS = new BrushStatus.StatusAndModeParser();
    private static final ByteDecoder GATT_MODE = new ModeByte.ModeByteParser();
    private static final ByteDecoder GATT_TYPE = new ByteLevel.Offset0Parser();
    private static final ByteDecoder GATT_SECTOR = new SectorRecord.SectorParser();
    private static final ByteDecoder GATT_BRUSHING_TIME = new BrushingTimeData.Offset0Parser();
    private static final ByteDecoder GATT_HANDLE_INDEX = new HandleIndexCommand.HandleIndexParser();
    /**
     * The cycle decoder is chosen by protocol version: below 2 uses CYCLE_V001, otherwise
     * CYCLE_V002.
     */
    private static final ByteDecoder CYCLE_V001 = new BrushCycle.CycleParser();
    private static final ByteDecoder CYCLE_V002 = new BrushCycle.ExtendedCycleParser();

    private final BluetoothDevice device;
    private final String macAddress;
    private int rssi;

    /**
     * These defaults last only until the first packet. mode and handleIndex are set over GATT
     * alone, so they keep their defaults until a GATT read.
     */
    private BrushStatus status = BrushStatus.INSTANCE;
    private ByteLevel type = ByteLevel.INSTANCE;
    private ModeByte mode = ModeByte.INSTANCE;
    private SectorRecord sector = SectorRecord.INSTANCE;
    private BrushingTimeData brushingTime = BrushingTimeData.INSTANCE;
    private PressureRecord pressure = PressureRecord.INSTANCE;
    private TimerRecord battery = TimerRecord.INSTANCE;
    private ShortValue firmware = ShortValue.INSTANCE;
    private ByteCommand protocol = ByteCommand.ZERO;
    private ConnectableFlag connectable = ConnectableFlag.INSTANCE;
    private HandleIndexCommand handleIndex = new HandleIndexCommand((byte) 0);
    /**
     * The value decoded most recently from either source; each advertisement resets it to the
     * status.
     */
    private Command lastPacket = status;
    private final List<BrushCycle> cycles = new ArrayList<>();

    private BluetoothGatt gatt;
    private final ArrayDeque<GattCommand> queue = new ArrayDeque<>();
    /**
     * The command in flight; while it is set, runNext starts nothing else.
     */
    private GattCommand current;
    /**
     * Set by attachGatt and cleared by takeReadComplete or a disconnect of the held link.
     */
    private boolean readPending;
    private BrushStateListener listener;

    BrushDevice(ScanResult scanResult) {
        device = scanResult.getDevice();
        macAddress = scanResult.getMacAddress();
        // Values start out from the advertisement that found the brush.
        applyPacket(scanResult);
    }

    void setListener(BrushStateListener listener) {
        this.listener = listener;
    }

    /**
     * Opens a GATT link; its events reach the host's current state.
     */
    void connect() {
        // Any previous link is dropped first, so a device holds at most one link. autoConnect is
        // false, so Android tries to connect once instead of waiting for the brush.
        disconnect();
        gatt = device.connectGatt(StorageInitializer.getContext(), false, BluetoothManager.getInstance().getGattCallback());
    }

    void disconnect() {
        BluetoothGatt link = gatt;
        if (link != null) {
            link.disconnect();
            // Cleanup runs at once instead of waiting for Android's disconnect callback; that
            // callback is then dropped, because the device no longer holds the link.
            handleDisconnect(link);
        }
    }

    boolean isLink(BluetoothGatt link) {
        // Compares by identity; null never matches, even when no link is held.
        return link != null && link == gatt;
    }

    /**
     * Drops the link and everything read over it.
     */
    void reset() {
        disconnect();
        // The cycles go too, since they were read over the link.
        cycles.clear();
    }

    void handleDisconnect(BluetoothGatt link) {
        // A link is always closed, but the queue and state are cleared only when it is the one
        // held now, so closing an older link leaves the current one alone.
        link.close();
        if (link == gatt) {
            gatt = null;
            queue.clear();
            current = null;
            readPending = false;
            if (listener != null) {
                listener.close();
            }
        }
    }

    /**
     * Takes a link whose services are known and reads what the brush holds: its values, its handle
     * index and its stored sessions, after setting its clock.
     */
    void attachGatt(BluetoothGatt link) {
        // The link is stored before the queue runs, because runNext only starts commands while
        // gatt is set. Clearing cycles keeps only this read's sessions.
        gatt = link;
        cycles.clear();
        List<GattCommand> commands = new ArrayList<>();
        // Commands run in queue order: status, handle type, sector, brushing time and handle index
        // are read, then the clock is written, then the session slots are read.
        BrushStatus.INSTANCE.getReadCommands(commands);
        ByteLevel.INSTANCE.getReadCommands(commands);
        SectorRecord.INSTANCE.getReadCommands(commands);
        BrushingTimeData.INSTANCE.getReadCommands(commands);
        handleIndex.getReadCommands(commands);
        new TimeRecord(System.currentTimeMillis()).getWriteCommands(commands);
        // Uses the protocol from the last advertisement; a value below 2 reads
        // SESSIONS_TO_SYNC_FOR_V001 slots, otherwise SESSIONS_TO_SYNC_FOR_V002.
        int sessions = protocol.getValue() < 2 ? BuildConfig.SESSIONS_TO_SYNC_FOR_V001 : BuildConfig.SESSIONS_TO_SYNC_FOR_V002;
        for (int i = 0; i < sessions; i++) {
            new BrushCycle((byte) i).getReadCommands(commands);
        }
        // Set before the queue is filled so takeReadComplete waits for the whole batch.
        readPending = true;
        queue.addAll(commands);
        runNext();
    }

    void write(IGattData.Writable data) {
        List<GattCommand> commands = new ArrayList<>();
        data.getWriteCommands(commands);
        queue.addAll(commands);
        runNext();
    }

    private void runNext() {
        // A command whose execute returns false is dropped and the loop takes the next one, so one
        // failed start does not stall the queue. The identity check leaves current alone if it was
        // replaced while execute ran.
        while (current == null && gatt != null && !queue.isEmpty()) {
            GattCommand command = queue.poll();
            current = command;
            if (!command.execute(gatt) && current == command) {
                current = null;
            }
        }
    }

    private void complete(UUID uuid) {
        // Only a callback for the UUID in flight frees the queue; any other callback just updates
        // values.
        if (current != null && current.getUuid().equals(uuid)) {
            current = null;
            runNext();
        }
    }

    /**
     * True once, when the reads started by attachGatt are all done.
     */
    boolean takeReadComplete() {
        // Needs the read batch pending, nothing in flight and an empty queue; readPending is
        // cleared so later calls return false.
        if (readPending && current == null && queue.isEmpty()) {
            readPending = false;
            return true;
        }
        return false;
    }

    /**
     * Takes a value the brush sent, as a read, a write's echo or a notification.
     */
    @SuppressWarnings("deprecation")
    void applyCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // A null value updates nothing, yet still completes the command in flight.
        if (value != null) {
            // Values shorter than their decoder needs are skipped, but complete still runs.
            if (uuid.equals(BrushStatus.CHARACTERISTIC_UUID) && value.length >= 2) {
                status = (BrushStatus) GATT_STATUS.parse(value);
                mode = (ModeByte) GATT_MODE.parse(value);
                lastPacket = status;
            } else if (uuid.equals(ByteLevel.CHARACTERISTIC_UUID) && value.length >= 1) {
                lastPacket = type = (ByteLevel) GATT_TYPE.parse(value);
            } else if (uuid.equals(SectorRecord.UUID_SECTOR) && value.length >= 1) {
                lastPacket = sector = (SectorRecord) GATT_SECTOR.parse(value);
            } else if (uuid.equals(BrushingTimeData.CHARACTERISTIC_UUID) && value.length >= 2) {
                lastPacket = brushingTime = (BrushingTimeData) GATT_BRUSHING_TIME.parse(value);
            } else if (uuid.equals(HandleIndexCommand.CHARACTERISTIC_UUID) && value.length >= 1) {
                lastPacket = handleIndex = (HandleIndexCommand) GATT_HANDLE_INDEX.parse(value);
            } else if (uuid.equals(BrushCycle.CHARACTERISTIC_UUID) && value.length >= 16) {
                // Cycle values need at least 16 bytes; the parser follows the protocol from the
                // last advertisement.
                BrushCycle cycle = (BrushCycle) (protocol.getValue() < 2 ? CYCLE_V001 : CYCLE_V002).parse(value);
                lastPacket = cycle;
                // An empty slot reads as zeros.
                if (cycle.getDurationSeconds() > 0) {
                    cycles.add(cycle);
                }
            }
        }
        // Runs for every characteristic, so a read reply or a write echo frees the queue for the
        // next command.
        complete(uuid);
    }

    void applyDescriptor(BluetoothGattDescriptor descriptor) {
        // A descriptor write is matched by the UUID of the characteristic it belongs to.
        complete(descriptor.getCharacteristic().getUuid());
    }

    /**
     * Takes the values of an advertisement of this brush.
     */
    void applyPacket(ScanResult packet) {
        byte[] data = packet.getData();
        // The RSSI is replaced by each new advertisement's value.
        rssi = packet.getRssi();
        status = (BrushStatus) ADV_STATUS.parse(data);
        type = (ByteLevel) ADV_TYPE.parse(data);
        brushingTime = (BrushingTimeData) ADV_BRUSHING_TIME.parse(data);
        sector = (SectorRecord) ADV_SECTOR.parse(data);
        pressure = (PressureRecord) ADV_PRESSURE.parse(data);
        battery = (TimerRecord) ADV_BATTERY.parse(data);
        firmware = (ShortValue) ADV_FIRMWARE.parse(data);
        protocol = (ByteCommand) ADV_PROTOCOL.parse(data);
        connectable = (ConnectableFlag) ADV_CONNECTABLE.parse(data);
        lastPacket = status;
    }

    Command getLastPacket() {
        return lastPacket;
    }

    List<BrushCycle> getCycles() {
        // Returns the list itself; attachGatt and reset clear it.
        return cycles;
    }

    boolean isConnectable() {
        // Follows the connectable flag of the last advertisement.
        return connectable.isConnectable();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public BrushStatus getStatus() {
        return status;
    }

    public ByteLevel getHandleType() {
        return type;
    }

    public BrushModeCode getMode() {
        return mode;
    }

    public SectorRecord getSector() {
        return sector;
    }

    public BrushingTimeData getBrushingSeconds() {
        return brushingTime;
    }

    public PressureRecord getPressure() {
        return pressure;
    }

    public TimerRecord getBattery() {
        return battery;
    }

    public ShortValue getFirmware() {
        return firmware;
    }

    public ByteCommand getProtocol() {
        return protocol;
    }

    public HandleIndexCommand getHandleIndex() {
        return handleIndex;
    }
}
