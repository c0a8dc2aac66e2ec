// Stands in for the Lorvevel SDK's transport base (com.lorvevel.liblinker, served by no registry): how packets are put on
// a byte stream and cut out of it again.
package com.lorvevel.liblinker.transport;

import java.util.List;

public abstract class AbstractTransport {
    public enum Type {
        H4
    }

    public static AbstractTransport create(Type type) {
        return new H4Transport();
    }

    public abstract byte[] pack(byte[] packet);

    /** The whole packets completed by this chunk of the stream, in order; a partial one waits for the next chunk. */
    public abstract List<byte[]> unpack(byte[] chunk);
}
