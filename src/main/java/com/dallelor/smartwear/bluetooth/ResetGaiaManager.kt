/*
 * Sends a device reset request over GAIA and passes the device's reply back to a listener.
 * resetAllSetting builds a packet with command 514 and queues it through createRequest. The
 * listener carries outgoing bytes through sendGAIAPacket and receives the outcome. A successful
 * acknowledgement for 514 delivers its payload to onResetResult, and any failed acknowledgement
 * reports its command to onInformationNotSupported.
 */
package com.dallelor.smartwear.bluetooth

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket

class ResetGaiaManager(val mListener: GaiaManagerListener, transport: Int) :
        AGaiaManager(transport) {

    interface GaiaManagerListener {
        fun onResetResult(payload: ByteArray)

        fun sendGAIAPacket(data: ByteArray?): Boolean
        fun onInformationNotSupported(command: Int)
    }

    /**
     * Only command 514 is handled; successful acknowledgements for any other command are dropped.
     */
    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {
        when (packet.command) {
            // 514: 复位命令
            514 -> receivePacketReset(packet)
        }
    }

    /**
     * Called for every failed acknowledgement, not just for the reset command.
     */
    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket) {
        mListener.onInformationNotSupported(packet.command)
    }

    /**
     * Handle processing actions when sendingFailed
     * @param packet packet not send
     */
    override fun onSendingFailed(packet: GaiaPacket?) {
    }

    override fun manageReceivedPacket(packet: GaiaPacket?): Boolean {
        return false
    }

    /**
     * Handle what to do when an acknowledgement packet is not received after too many timeouts.
     * @param packet The packet that has not been acknowledged.
     */
    override fun hasNotReceivedAcknowledgementPacket(packet: GaiaPacket?) {
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mListener.sendGAIAPacket(packet)
    }

    private fun receivePacketReset(packet: GaiaPacket) {

        val payload = packet.payload
        mListener.onResetResult(payload)

    }

    /**
     * Any value other than Information.RESET sends nothing.
     */
    fun resetAllSetting(information: Int) {
        when (information) {
            Information.RESET -> {
                createRequest(createPacket(514))
            }
            else -> { }
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Information {
        companion object {
            const val RESET = 1
        }
    }
}
