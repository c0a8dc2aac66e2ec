package com.dallelor.eqlibrary.gaiamanager;

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

/**
 * Equalizer of a GAIA v2 device: the current preset and the activation state of the controls
 * 1 (3D enhancement), 2 (bass boost) and 3 (presets). A get command is its set command | 0x80 and
 * its acknowledgement carries [status, value...].
 */
public class EqualizerGaiaManager extends AGaiaManager {
    /** [preset]; get: ack [status, preset]. */
    public static final int COMMAND_SET_PRESET = 0x0238;
    public static final int COMMAND_GET_PRESET = 0x02B8;
    /** [control, 0/1]; get [control]: ack [status, control, 0/1]; either refused: ack [status, control]. */
    public static final int COMMAND_SET_CONTROL_ACTIVATION = 0x0239;
    public static final int COMMAND_GET_CONTROL_ACTIVATION = 0x02B9;
    /** Status of a command the device does not support. */
    public static final int NOT_SUPPORTED = 1;

    private final GaiaManagerListener mListener;

    public EqualizerGaiaManager(GaiaManagerListener listener, int transport) {
        super(transport);
        mListener = listener;
    }

    public void setPreset(int preset) {
        createRequest(createPacket(COMMAND_SET_PRESET, new byte[]{(byte) preset}));
    }

    public void getPreset() {
        createRequest(createPacket(COMMAND_GET_PRESET));
    }

    public void getActivationState(int control) {
        createRequest(createPacket(COMMAND_GET_CONTROL_ACTIVATION, new byte[]{(byte) control}));
    }

    public void setActivationState(int control, boolean activate) {
        createRequest(createPacket(COMMAND_SET_CONTROL_ACTIVATION, new byte[]{(byte) control, (byte) (activate ? 1 : 0)}));
    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        return mListener.sendGAIAPacket(packet);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        if (packet.getCommand() == COMMAND_GET_PRESET && payload.length >= 2) {
            mListener.onGetPreset(payload[1] & 0xFF);
        } else if (packet.getCommand() == COMMAND_GET_CONTROL_ACTIVATION && payload.length >= 3) {
            mListener.onGetControlActivationState(payload[1] & 0xFF, payload[2] == 1);
        }
    }

    /** The control of a refused request is told to the listener when the device does not support it. */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        if (packet.getStatus() != NOT_SUPPORTED) {
            return;
        }
        int command = packet.getCommand();
        byte[] payload = packet.getPayload();
        if (command == COMMAND_SET_PRESET || command == COMMAND_GET_PRESET) {
            mListener.onControlNotSupported(3);
        } else if ((command == COMMAND_GET_CONTROL_ACTIVATION || command == COMMAND_SET_CONTROL_ACTIVATION) && payload.length >= 2) {
            mListener.onControlNotSupported(payload[1] & 0xFF);
        }
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        return false;
    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
    }

    public interface GaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onControlNotSupported(int control);

        void onGetPreset(int preset);

        void onGetControlActivationState(int control, boolean activated);
    }
}
