/*
 * Walks BLE advertising data as a chain of length-prefixed fields and collects the service UUIDs
 * in it. parseFromBytes does the walk and passes each UUID slice to parseUuid, which widens 16-
 * and 32-bit values onto the Bluetooth base UUID. The resulting object only exposes the collected
 * list.
 */
package com.sl.fdq.utils;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parses BLE advertising data (length, type, value fields) for the service UUIDs it lists.
 */
public class ScanRecordUtil {
    /**
     * High and low halves of the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; a short
     * UUID goes into bits 32 to 63 of the high half.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private List<ParcelUuid> serviceUuids;

    private ScanRecordUtil(List<ParcelUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /**
     * The service UUIDs of types 0x02-0x07, 16/32-bit ones expanded on the Bluetooth base UUID;
     * null when the record lists none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Null when the data is malformed (a field running past the end, or a UUID list whose length
     * is not a whole number of UUIDs). A zero length ends the data.
     */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte counts the type byte plus the data. It is read unsigned, so values
            // 0x80 to 0xFF stay positive.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // Example: in a 20-byte record, a length of 5 read at index 17 leaves pos at 18 and
            // needs bytes 18 to 22. That runs past the end, so parsing fails.
            if (pos + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos] & 0xFF;
            int dataPos = pos + 1;
            // The data length excludes the type byte.
            int dataLength = length - 1;
            int uuidSize = 0;
            switch (type) {
                case 0x02:
                case 0x03:
                    uuidSize = 2;
                    break;
                case 0x04:
                case 0x05:
                    uuidSize = 4;
                    break;
                case 0x06:
                case 0x07:
                    uuidSize = 16;
                    break;
                default:
                    break;
            }
            if (uuidSize > 0) {
                // Example: type 0x03 with 5 data bytes is not a whole number of 2-byte UUIDs, so
                // the whole record is rejected.
                if (dataLength % uuidSize != 0) {
                    return null;
                }
                for (int i = dataPos; i < dataPos + dataLength; i += uuidSize) {
                    uuids.add(parseUuid(scanRecord, i, uuidSize));
                }
            }
            // pos still points at the type byte, so adding length lands on the next field's length
            // byte.
            pos += length;
        }
        // An empty list becomes null, and getServiceUuids returns that null.
        return new ScanRecordUtil(uuids.isEmpty() ? null : uuids);
    }

    // UUIDs are little-endian in advertising data.
    private static ParcelUuid parseUuid(byte[] data, int offset, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 16) {
            // A 128-bit UUID is stored fully byte-reversed, so the first eight bytes, read
            // little-endian, form the low half.
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new ParcelUuid(new UUID(msb, lsb));
        }
        // The masks keep the values unsigned. Example: bytes 0x0D 0x18 read as 0x180D, and
        // shifting that into the base gives the high half 0x0000180D00001000.
        long value = size == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
        return new ParcelUuid(new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB));
    }
}
