/*
 * Base for the T7P managers. A subclass supplies the byte transport and the reply handling, and
 * this class builds and parses T7PGaiaPacket frames. Outgoing data goes createPacket →
 * createRequest → sendGAIAPacket. Incoming data enters through onReceiveData, which wraps the
 * buffer and hands it to receiveSuccessfulAcknowledgement. Exceptions on either path are printed
 * and dropped, so callers never get an error back.
 */
package com.dallelor.smartwear.bluetooth.t7p;

public abstract  class T7PGAIADataManager {
    public final static int SUCCESS = 0;

    public void onReceiveData(byte[] buffer) {
        try {
            // A leading 0x05 selects the flag constructor, which keeps the whole buffer as payload
            // without reading a command ID. Any other first byte is parsed as an 8-byte header
            // plus payload. An empty buffer throws here and is swallowed by the catch.
            if (buffer[0] == 0x05) {
                T7PGaiaPacket response = new T7PGaiaPacket(buffer, true);
                receiveSuccessfulAcknowledgement(response);
            }else {
                T7PGaiaPacket responsePacket = new T7PGaiaPacket(buffer);
                receiveSuccessfulAcknowledgement(responsePacket);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract boolean sendGAIAPacket(byte[] request);

    protected abstract void receiveSuccessfulAcknowledgement(T7PGaiaPacket response);
    protected abstract void receiveUnsuccessfulAcknowledgement(T7PGaiaPacket response);

    /**
     * The boolean from sendGAIAPacket is discarded, so a failed send is silent.
     */
    protected void createRequest(byte[] request) {
        try {
            sendGAIAPacket(request);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected void createRequest(T7PGaiaPacket request) {
        try {
            sendGAIAPacket(request.buildBytes());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected T7PGaiaPacket createPacket(final int requestedCommandID) {
        return new T7PGaiaPacket(requestedCommandID);
    }
    protected T7PGaiaPacket createPacket(final int requestedCommandID, byte[] payload) {
        return new T7PGaiaPacket(requestedCommandID,payload);
    }
}
