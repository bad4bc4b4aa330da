package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Reads big-endian values one after another from a byte array.
 */
public final class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    /**
     * A 2-byte unsigned length, then that many bytes of UTF-8.
     */
    public final String readString() {
        int length = readInt(2);
        String text;
        try {
            text = new String(data, pos, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data, pos, length);
        }
        pos += length;
        return text;
    }

    /**
     * nBytes big-endian bytes. Fewer than 4 bytes come out unsigned (readInt(1) is 0..255); 4 bytes
     * give a signed int.
     */
    public final int readInt(int nBytes) {
        int value = 0;
        for (int i = 0; i < nBytes; i++) {
            value = value << 8 | data[pos++] & 0xFF;
        }
        return value;
    }

    public final byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        System.arraycopy(data, pos, bytes, 0, count);
        pos += count;
        return bytes;
    }
}
