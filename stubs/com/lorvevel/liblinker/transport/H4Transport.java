// Stands in for the Lorvevel SDK's H4 transport (com.lorvevel.liblinker, served by no registry). A packet is an indicator
// byte, a type byte and its length (little-endian u16 at bytes 2..3, counting the bytes after them): packets go on the
// stream as they are and are cut out of it by that length.
package com.lorvevel.liblinker.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class H4Transport extends AbstractTransport {
    private byte[] mPending = new byte[0];

    @Override
    public byte[] pack(byte[] packet) {
        return packet;
    }

    @Override
    public synchronized List<byte[]> unpack(byte[] chunk) {
        byte[] buf = Arrays.copyOf(mPending, mPending.length + chunk.length);
        System.arraycopy(chunk, 0, buf, mPending.length, chunk.length);
        List<byte[]> packets = new ArrayList<>();
        int pos = 0;
        while (buf.length - pos >= 4) {
            int size = 4 + ((buf[pos + 2] & 0xFF) | (buf[pos + 3] & 0xFF) << 8);
            if (buf.length - pos < size) break;
            packets.add(Arrays.copyOfRange(buf, pos, pos + size));
            pos += size;
        }
        mPending = Arrays.copyOfRange(buf, pos, buf.length);
        return packets;
    }
}
