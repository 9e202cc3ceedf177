/*
 * Decodes whether the brush reports itself connectable from a single bit of the state data.
 */
package unnamed;

import android.util.Log;

class ConnectableFlag implements ProtocolCommand {

    static final ConnectableFlag INSTANCE = new ConnectableFlag(false);

    private boolean connectable;

    private ConnectableFlag(boolean value) {
        this.connectable = value;
    }

    /* package */ ConnectableFlag() {
        this.connectable = false;
    }

    @Override
    public int getTypeId() {
        return 38;
    }

    boolean isConnectable() {
        return connectable;
    }

    static class ConnectableParser extends ByteDecoder {

        @Override
        public ConnectableFlag parse(byte[] data) {
            byte[] connectableRaw = readBytes(data, 11, 1, GattCharacteristics.STATE);
            byte connectable = ByteUtils.toByte(connectableRaw);
            // Shift binds tighter than &, so this tests bit 5 (mask 32). For example, byte 0x24
            // gives 0x20, which is true, and 0x1F gives 0, which is false.
            boolean isConnectable = (connectable & 1 << 5) > 0;
            Log.d("TESTER", "Connectable : " + isConnectable + " byte " + connectable);
            return new ConnectableFlag(isConnectable);
        }
    }
}
