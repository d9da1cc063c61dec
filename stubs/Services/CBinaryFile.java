// Stand-in for the engine's runtime (not the runtime itself): reads an object's edit data.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile {
    private final ByteBuffer data;

    public CBinaryFile(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void skipBytes(int n) {
        data.position(data.position() + n);
    }

    public int readInt() {
        return data.getInt();
    }
}
