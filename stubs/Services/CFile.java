// Stand-in for the engine's runtime (not the runtime itself): reads a file's bytes.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CFile {
    private final ByteBuffer data;

    public CFile(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int readAInt() {
        return data.getInt();
    }

    /** Throws at the end of the file. */
    public byte readAByte() {
        return data.get();
    }

    public byte readByte() {
        return data.get();
    }

    /** Reads up to b.length bytes and gives how many it read. */
    public int read(byte[] b) {
        int n = Math.min(b.length, data.remaining());
        data.get(b, 0, n);
        return n;
    }

    public void skipBytes(int n) {
        data.position(data.position() + n);
    }
}
