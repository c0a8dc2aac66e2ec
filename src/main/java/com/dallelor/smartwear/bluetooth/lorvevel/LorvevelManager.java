package com.dallelor.smartwear.bluetooth.lorvevel;

import com.dallelor.smartwear.utils.DigitalTrans;

/**
 * Base of the Lorvevel earbud managers. Frames starting with 0xEF are the managers' own (LorvevelPacket); any other
 * frame is kept whole for the update library. A reply with state 0 is a successful acknowledgement.
 */
public abstract class LorvevelManager {
    /**
     * Wire command ids, the one list for the managers and a device stand-in: a manager's group plus the selector the
     * screens pass to sendLorvevelRequest (e.g. INFO | 3 = 0x0103, battery). A reply carries its request's id.
     */
    public static final int INFO = 0x0100, DATA = 0x0200, ANC = 0x0300, OTHER = 0x0400, KEY = 0x0500;

    public void onReceiveData(byte[] buffer) {
        try {
            LorvevelPacket packet = buffer[0] == (byte) 0xEF ? new LorvevelPacket(buffer) : new LorvevelPacket(buffer, true);
            if (packet.getBean() == null) {
                return;
            }
            if (packet.getBean().state == 0) {
                receiveSuccessfulAcknowledgement(packet);
            } else {
                receiveUnsuccessfulAcknowledgement(packet);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void receiveSuccessfulAcknowledgement(LorvevelPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(LorvevelPacket packet);

    protected abstract boolean sendLorvevelPacket(byte[] packet);

    protected void createRequest(byte[] request) {
        try {
            sendLorvevelPacket(request);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected void createRequest(LorvevelPacket request) {
        createRequest(request.buildBytes());
    }

    protected LorvevelPacket createPacket(int cmdId) {
        return new LorvevelPacket(cmdId);
    }

    protected LorvevelPacket createPacket(int cmdId, byte[] payload) {
        return new LorvevelPacket(cmdId, payload);
    }

    /**
     * Sends the request of a selector of this manager's group, with no payload when it is null.
     */
    protected void sendRequest(int group, int selector, byte[] payload) {
        createRequest(payload == null ? createPacket(group | selector) : createPacket(group | selector, payload));
    }

    /**
     * The selector a reply answers, or -1 for a reply of another group (every manager sees every reply).
     */
    protected static int selectorOf(LorvevelPacket packet, int group) {
        String cmdId = packet.getBean().cmdID;
        if (cmdId == null) {
            return -1;
        }
        int id = DigitalTrans.hexStringToInt(cmdId);
        return (id & 0xFF00) == group ? id & 0xFF : -1;
    }
}
