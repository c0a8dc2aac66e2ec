/*
 * Turns key-setting reads and writes into GAIA requests and hands the replies to a
 * KeyManagerListener, which also owns the transport through sendGAIAPacket. The outgoing command,
 * and for t11p the extra 0x03 argument, are chosen from devType. Acknowledgements come back
 * through receiveSuccessfulAcknowledgement, which dispatches on the command id. Failed
 * acknowledgements, sending failures and unsolicited packets are dropped without telling the
 * listener.
 */
package com.dallelor.smartwear.bluetooth

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket

/**
 * Requests are sent only for t10 and t11p. For any other devType, getUISetting and setUISetting send
 * nothing.
 */
class KeysetGaiaManager(val mListener: KeyManagerListener,transport: Int,val devType: Int):AGaiaManager(transport) {

    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {

        // Replies from t11p are matched on the 2_03 ids, not on the _03 ids used when sending.
        when(packet.command){
            COMMAND_SET_KEYBOARD_SETTING -> {
                receivePacketSetKeyboard(packet)
            }
            COMMAND_SET_KEYBOARD_SETTING2_03 -> {
                receiveT11PSetKeyboard(packet)
            }
            COMMAND_GET_KEYBOARD_SETTING,
            COMMAND_GET_KEYBOARD_SETTING2_03->{
                receivePacketGetKeyboardSet(packet)
            }
        }

    }

    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket?) {

    }

    override fun manageReceivedPacket(packet: GaiaPacket?): Boolean {
        return false
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mListener.sendGAIAPacket(packet)
    }

    override fun onSendingFailed(packet: GaiaPacket?) {

    }

    override fun hasNotReceivedAcknowledgementPacket(packet: GaiaPacket?) {

    }

    interface KeyManagerListener{
        fun sendGAIAPacket(packet: ByteArray?): Boolean
        fun onGetKeyboardSet(data : ByteArray)
        fun onSetKeyboard(data : ByteArray?)
    }

    /**
     * Get the key setting of the device
     */
    fun getUISetting(){
        when(devType){
            DevType.t10->{
                createRequest(createPacket(COMMAND_GET_KEYBOARD_SETTING))
            }
            DevType.t11p->{
                createRequest(createPacket(COMMAND_GET_KEYBOARD_SETTING_03, 0x03))
            }
        }
    }

    /**
     * The payload is sent as given, with no length or content check.
     */
    fun setUISetting(payload : ByteArray){
        when(devType){
            DevType.t10->{
                createRequest(createPacket(COMMAND_SET_KEYBOARD_SETTING,payload))
            }
            DevType.t11p->{
                createRequest(createPacket(COMMAND_SET_KEYBOARD_SETTING_03,payload,0x03))
            }
        }
    }

    /**
     * The payload is passed on unparsed for both device families.
     */
    private fun receivePacketGetKeyboardSet(packet : GaiaPacket){
        val payload = packet.payload
        mListener.onGetKeyboardSet(payload)
    }


    private fun receivePacketSetKeyboard(packet: GaiaPacket){
        val payload = packet.payload
        mListener.onSetKeyboard(payload)
    }

    private fun receiveT11PSetKeyboard(packet: GaiaPacket){
        try {
            val payload = packet.payload
            // Only a reply whose first byte is 0 reaches the listener; an empty payload throws
            // here, is caught below and only printed, so no callback fires either way.
            if (payload[0].toInt() == 0){
                mListener.onSetKeyboard(payload)
            }
        }catch (e : Exception){
            e.printStackTrace()
        }

    }
}
