package com.dallelor.smartwear.bluetooth

import android.os.Handler
import androidx.annotation.IntDef
import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket

/**
 * devType picks the command set. t10 uses the plain commands, while t11p uses the _03 commands
 * created with the extra 0x03 argument.
 */
class InfoGaiaManager(val mListener: GaiaManagerListener,transport: Int,val devType: Int) : AGaiaManager(transport){
    @IntDef(Information.BATTERY,Information.API_VERSION)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Information{
        companion object {
            const val BATTERY = 1
            const val API_VERSION = 2
        }
    }
    /**
     * A no-argument Handler binds to the current thread's Looper, so this class must be
     * constructed on a Looper thread.
     */
    private val handler  = Handler()
    /**
     * Each battery reply reposts this, which makes battery queries repeat every 10 s until
     * stopGetBattery.
     */
    private val mRunnableBattery: Runnable  = Runnable { getInformation(Information.BATTERY) }
    // Set by a battery request, cleared by stopGetBattery: a reply that comes later posts no poll.
    private var pollBattery = false
    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {

        when(packet.command){
            COMMAND_APP_VERSION ->{
                receivePacketGetAPIVersionACK(packet)
            }
            COMMAND_APP_VERSION2_03 -> {
                receivePacketGetAPIVersionACK03(packet)
            }
            COMMAND_GET_BATTERY_PERCENT2_03,
            COMMAND_GET_BATTERY_PERCENT->{
                receivePacketBattery(packet)
            }
        }

    }



    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket) {
        // Every failure status takes the same path.
        if (packet.status != 1){
            onInformationNotSupported(packet.command)
        }else{
            onInformationNotSupported(packet.command)
        }
    }

    override fun manageReceivedPacket(packet: GaiaPacket?): Boolean {
        if (packet != null) {
            // 16387: event notification
            if (packet.command == 16387){
                return receiveEventNotification(packet)
            }
        }
        return false
    }

    override fun onSendingFailed(packet: GaiaPacket?) {

    }

    override fun hasNotReceivedAcknowledgementPacket(packet: GaiaPacket?) {

    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        return mListener.sendGAIAPacket(packet)
    }

    /**
     * Receive an Event Notification.
     *
     * @param packet packet received as an Event Notification.
     * @return True if the packet was handled, False for an event that is not handled.
     */
    private fun receiveEventNotification(packet: GaiaPacket): Boolean {
        var isEventNotification = true
        val payload = packet.payload
        // An empty payload is acknowledged with status 5. A non-empty event other than 9 returns
        // false and is not acknowledged.
        if (payload.size >= 1) { // There must be as least 1 byte in the payload: event ID (1 byte).
            when (packet.event) {
                9 -> return receiveEventChargerConnection(packet)
            }
            isEventNotification = false
        }else{
            createAcknowledgmentRequest(packet, 5, null)
        }
        return isEventNotification
    }

    /**
     * Receive the *Event Charger Connection* notification.
     *
     * @param packet packet received as an Event Notification.
     * @return always True.
     */
    private fun receiveEventChargerConnection(packet: GaiaPacket): Boolean {
        val payload = packet.payload
        if (payload.size >= 2) { // There must be as least 2 bytes of payload: event ID (1 byte) + charger state (1 byte).
            createAcknowledgmentRequest(packet, 0, null)
            // Only a charger byte of exactly 1 counts as connected.
            val isConnected = payload[1].toInt() == 1
            mListener.onChargerConnected(isConnected)
        }else{
            createAcknowledgmentRequest(packet, 5, null)
        }
        return true
    }

    /**
     * Receive the result of getting the API Version of the device.
     *
     * This acknowledgment packet must contain:
     * - Major version ID (1 byte).
     * - Minor version ID (1 byte).
     * - Patch version ID (1 byte).
     *
     * @param packet packet received as result of getting the API version of the device.
     */
    private fun receivePacketGetAPIVersionACK(packet: GaiaPacket) {
        val payload = packet.payload
        // Byte 0 is skipped, so 4 bytes are needed. For example, [s,1,2,3] reports 1.2.3. Bytes
        // are signed, so values above 127 come out negative.
        if (payload.size < 4) {
            return
        }
        val major = payload[1].toInt()
        val minor = payload[2].toInt()
        val patch = payload[3].toInt()
        mListener.onGetAPIVersion(major, minor, patch)
    }

    private fun receivePacketGetAPIVersionACK03(packet : GaiaPacket){
        val payload = packet.payload
        // The whole payload, including the first byte, is decoded with no length check. An empty
        // payload gives "".
        val version = String(payload,Charsets.US_ASCII)
        mListener.onGetAPIVersion(version)
    }



    private fun receivePacketBattery(packet: GaiaPacket){

        val payload = packet.payload
        if (payload.size < 2){
            return
        }
        // The last two bytes are left and right, so [..,80,65] reports left 80 and right 65. The
        // values are signed bytes.
        mListener.onGetBatteryLevel(payload[payload.size - 2].toInt(),payload[payload.size - 1].toInt())
        // The pending poll is replaced, so a manual BATTERY request adds no second polling chain.
        handler.removeCallbacks(mRunnableBattery)
        if (pollBattery) handler.postDelayed(mRunnableBattery, 10 * 1000L)
    }

    private fun onInformationNotSupported(command: Int) {
        when(command){
            // Only the plain commands are mapped here, so failures of the _03 commands produce no
            // callback.
            COMMAND_GET_BATTERY_PERCENT->{
                mListener.onInformationNotSupported(Information.BATTERY)
            }
            COMMAND_APP_VERSION->{
                mListener.onInformationNotSupported(Information.API_VERSION)
            }
        }
    }

    /**
     * Get an information of the device.
     *
     * @param id Identifier of the information required.
     */
    fun getInformation(@Information id: Int) {
        when (id) {
            Information.BATTERY -> {
                pollBattery = true
                when(devType){
                    DevType.t10->{
                        createRequest(createPacket(COMMAND_GET_BATTERY_PERCENT))
                    }
                    DevType.t11p->{
                        createRequest(createPacket(COMMAND_GET_BATTERY_PERCENT_03, 0x03))
                    }
                }

            }
            Information.API_VERSION -> {
                when(devType){
                    DevType.t10->{
                        createRequest(createPacket(COMMAND_APP_VERSION))
                    }
                    DevType.t11p->{
                        createRequest(createPacket(COMMAND_APP_VERSION_03, 0x03))
                    }
                }
            }
        }
    }

    fun stopGetBattery(){
        // This removes all pending polls, and a reply already in flight posts none.
        pollBattery = false
        handler.removeCallbacks(mRunnableBattery)
    }

    interface GaiaManagerListener{
        fun sendGAIAPacket(packet: ByteArray?): Boolean
        fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int)
        fun onGetAPIVersion(version : String)
        fun onInformationNotSupported(@InfoGaiaManager.Information information: Int)
        fun onChargerConnected(isConnected: Boolean)
        fun onGetBatteryLevel(left: Int, right: Int)
    }

}
