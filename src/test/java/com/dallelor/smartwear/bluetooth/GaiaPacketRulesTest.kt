/*
 * Robolectric tests pinning down how GAIA frames are built, measured and routed: GaiaPacket's byte
 * layout and GaiaLinkService.frameSize, how AGaiaManager sorts received frames (second byte 1, or
 * 3 and 4) into acknowledgements and events, what InfoGaiaManager acknowledges and how its battery
 * polling chain behaves, and which ANCGaiaManager callbacks two replies reach. Frames are written
 * out byte by byte with frame() so each expected layout stays visible.
 */
package com.dallelor.smartwear.bluetooth

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GaiaPacketRulesTest {
    /**
     * Turns int literals into bytes, so values above 0x7F such as 0xFF can be written as they read
     * and wrap into Kotlin's signed Byte.
     */
    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** Records where AGaiaManager routes what the device sends. */
    private class Recorder : AGaiaManager(1) {
        val got = mutableListOf<String>()
        override fun sendGAIAPacket(packet: ByteArray) = true
        override fun receiveSuccessfulAcknowledgement(p: GaiaPacket) { got += "ok ${p.command} ${p.status}" }
        override fun receiveUnsuccessfulAcknowledgement(p: GaiaPacket) { got += "fail ${p.command} ${p.status}" }
        override fun manageReceivedPacket(p: GaiaPacket): Boolean { got += "event ${p.event}"; return true }
        override fun onSendingFailed(p: GaiaPacket) {}
        override fun hasNotReceivedAcknowledgementPacket(p: GaiaPacket) {}
    }

    @Test
    fun framingShortAndLongLengthsAndSplitReads() {
        // GaiaPacket(3, 0x0105, payload) lays out as 0xFF, 3, flags 0, one length byte 5, bytes
        // 0x00 0x1D, command 0x01 0x05, then the five payload bytes.
        val short = GaiaPacket(3, 0x0105, "0.9.0".toByteArray()).bytes
        assertArrayEquals(frame(0xFF, 3, 0, 5, 0x00, 0x1D, 0x01, 0x05) + "0.9.0".toByteArray(), short)
        // With 300 payload bytes the frame takes the two-byte length form, so frameSize counts a
        // 9-byte header plus 300 = 309, one byte more than the 8-byte header of the short form.
        val long = GaiaPacket(4, 2, ByteArray(300) { it.toByte() }).bytes
        assertEquals(2, long[2].toInt()) // long length flag, 2 length bytes
        assertEquals(309, GaiaLinkService.frameSize(long, 0))
        assertEquals(300, GaiaPacket(long).payload.size)
        assertEquals(0, GaiaLinkService.frameSize(long.copyOf(3), 0)) // header not complete yet
        // frameSize reads from the given offset: two leftover bytes come first, and from offset 2
        // it measures the short frame as 8 + 5 = 13.
        assertEquals(13, GaiaLinkService.frameSize(long.copyOf(2) + short, 2))
        // -1 when the byte at the offset is not 0xFF, as opposed to 0 for a frame still arriving.
        assertEquals(-1, GaiaLinkService.frameSize(frame(0x05, 1), 0))
    }

    @Test
    fun v2AcknowledgementsGoByStatusAndEventsAreAcknowledged() {
        val r = Recorder()
        // Command bytes 0x82 0xB5 are reported as command 693 (0x02B5), and the first payload byte
        // decides the route: status 0 succeeds, 0x82 0x36 with status 3 fails as 566, and 0x40
        // 0x03 goes to manageReceivedPacket with event 9, its first payload byte.
        r.onReceiveGAIAPacket(frame(0xFF, 1, 0, 3, 0, 0x0A, 0x82, 0xB5, 0, 80, 70))
        r.onReceiveGAIAPacket(frame(0xFF, 1, 0, 1, 0, 0x0A, 0x82, 0x36, 3))
        r.onReceiveGAIAPacket(frame(0xFF, 1, 0, 2, 0, 0x0A, 0x40, 0x03, 9, 1))
        assertEquals(listOf("ok 693 0", "fail 566 3", "event 9"), r.got)
        val sent = mutableListOf<ByteArray>()
        var charger = false
        val info = InfoGaiaManager(object : InfoGaiaManager.GaiaManagerListener {
            override fun sendGAIAPacket(packet: ByteArray?) = sent.add(packet!!)
            override fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int) {}
            override fun onGetAPIVersion(versionPart1: String) {}
            override fun onInformationNotSupported(information: Int) {}
            override fun onChargerConnected(isConnected: Boolean) { charger = isConnected }
            override fun onGetBatteryLevel(left: Int, right: Int) {}
        }, 1, 1)
        // InfoGaiaManager answers each event itself: payload 9, 1 reports a connected charger and
        // is acknowledged with 0xC0 0x03 and status 0, while the one-byte payload 9 gets status 5.
        info.onReceiveGAIAPacket(frame(0xFF, 1, 0, 2, 0, 0x0A, 0x40, 0x03, 9, 1))
        info.onReceiveGAIAPacket(frame(0xFF, 1, 0, 1, 0, 0x0A, 0x40, 0x03, 9))
        assertTrue(charger)
        assertArrayEquals(frame(0xFF, 1, 0, 1, 0, 0x0A, 0xC0, 0x03, 0), sent[0])
        assertArrayEquals(frame(0xFF, 1, 0, 1, 0, 0x0A, 0xC0, 0x03, 5), sent[1]) // too short: bad length
    }

    @Test
    fun v3ResponsesAndNotificationsAreSuccessesAndErrorsFailures() {
        val r = Recorder()
        // With byte 1 at 3 or 4, success or failure follows the command word, not the payload:
        // 0x0113 with payload 1 still counts as ok with status 0, 0x0080 is ok too, and 0x0193
        // fails with status 1.
        r.onReceiveGAIAPacket(frame(0xFF, 3, 0, 1, 0, 0x1D, 0x01, 0x13, 1))
        r.onReceiveGAIAPacket(frame(0xFF, 4, 0, 2, 0, 0x1D, 0x00, 0x80, 3, 0))
        r.onReceiveGAIAPacket(frame(0xFF, 3, 0, 1, 0, 0x1D, 0x01, 0x93, 1))
        assertEquals(listOf("ok 275 0", "ok 128 0", "fail 403 1"), r.got)
    }

    @Test
    fun batteryPollingIsOneChainAndStaysStoppedWhenAReplyComesLate() {
        var asked = 0
        val info = InfoGaiaManager(object : InfoGaiaManager.GaiaManagerListener {
            override fun sendGAIAPacket(packet: ByteArray?) = true.also { asked++ }
            override fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int) {}
            override fun onGetAPIVersion(versionPart1: String) {}
            override fun onInformationNotSupported(information: Int) {}
            override fun onChargerConnected(isConnected: Boolean) {}
            override fun onGetBatteryLevel(left: Int, right: Int) {}
        }, 1, 1)
        // The same acknowledgement frame as above serves as the reply to every information request
        // here.
        val reply = frame(0xFF, 1, 0, 3, 0, 0x0A, 0x82, 0xB5, 0, 80, 70)
        fun wait(s: Long) = ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS)
        info.getInformation(1); wait(5); info.onReceiveGAIAPacket(reply) // poll chain running
        info.getInformation(1); info.onReceiveGAIAPacket(reply) // a manual request joins it
        // asked counts requests: the first one (1), the manual one at the five-second mark (2),
        // and within the next ten seconds a single scheduled poll (3); a second chain would have
        // sent a fourth.
        wait(10)
        assertEquals(3, asked) // one poll, not two
        info.stopGetBattery() // the poll sent is still awaiting its reply
        info.onReceiveGAIAPacket(reply)
        // Thirty seconds after the late reply asked is still 3, so a reply arriving after
        // stopGetBattery does not restart the chain.
        wait(30)
        assertEquals(3, asked)
    }

    @Test
    fun t11pSetModelAndSetLoopRepliesReachTheirSetCallbacks() {
        val got = mutableListOf<String>()
        val anc = ANCGaiaManager(object : ANCGaiaManager.MainGaiaManagerListener {
            override fun sendGAIAPacket(packet: ByteArray) = true
            override fun onGetANCModel(data: ByteArray) {}
            override fun onGetANCGainValue(gain: ByteArray) {}
            override fun setANCModel(data: ByteArray) { got += "set model" }
            override fun setANCGainValue(gain: ByteArray) {}
            override fun writeANCGainValue(gain: ByteArray) {}
            override fun getConfigVersion(version: ByteArray) {}
            override fun getFirmwareVersion(version: ByteArray) {}
            override fun onGetKeyboardSet(data: ByteArray) {}
            override fun onChargerConnected(isConnected: Boolean) {}
            override fun setMuteFF(data: ByteArray) {}
            override fun setMuteFB(data: ByteArray) {}
            override fun setANCLoop(packet: GaiaPacket) { got += "set loop" }
            override fun getANCLoop(data: ByteArray) { got += "get loop" }
            override fun getTemp(data: ByteArray) {}
        }, 1, 6)
        // Built with 1, 6, ANCGaiaManager routes reply 0x0111 to setANCModel and 0x0113 to
        // setANCLoop, and getANCLoop is not called.
        anc.onReceiveGAIAPacket(frame(0xFF, 3, 0, 1, 0, 0x1D, 0x01, 0x11, 0))
        anc.onReceiveGAIAPacket(frame(0xFF, 3, 0, 1, 0, 0x1D, 0x01, 0x13, 1))
        assertEquals(listOf("set model", "set loop"), got)
    }
}
