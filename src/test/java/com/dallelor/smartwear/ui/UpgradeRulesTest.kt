/*
 * Drives T11PUpgradeGaiaManager directly, with no screen in between. Every packet it sends is
 * captured in sent; messages drains them and acknowledges each upgrade message, and respond and
 * device feed packets back in. The listener records errors and the disconnect, so each test can
 * walk the exchange step by step. Three screen tests then cover a refused T11P image, a failed
 * download and how the T10 screen compares versions.
 */
package com.dallelor.smartwear.ui

import android.widget.Button
import android.widget.TextView
import com.dallelor.eqlibrary.gaiamanager.T11PUpgradeGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.R
import com.qualcomm.qti.libraries.upgrade.data.ResumePoint
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class UpgradeRulesTest {
    /**
     * Each packet the engine hands to sendGAIAUpgradePacket, in sending order; messages consumes
     * it from the front.
     */
    private val sent = mutableListOf<GaiaPacket>()
    /**
     * Each error is kept as error times 1000 plus return code, so error 3 with code 0x30 is 3048.
     */
    private val errors = mutableListOf<Int>()
    /**
     * Set when the engine reports the upgrade link closed; cleared by hand before the second
     * transfer.
     */
    private var ended = false
    private val engine = T11PUpgradeGaiaManager(object : T11PUpgradeGaiaManager.GaiaManagerListener {
        override fun onUploadProgress(progress: Double) {}
        override fun onRWCPEnabled(isActivated: Boolean) {}
        override fun onRWCPNotSupported() {}
        override fun onResumePointChanged(point: ResumePoint) {}
        override fun onUpgradeFinish() {}
        override fun onUpgradeError(error: vmupgrade.UpgradeError) { errors += error.error * 1000 + error.returnCode }
        override fun askConfirmation(requestCode: Int) {}
        override fun sendGAIAUpgradePacket(packet: ByteArray, encrypt: Boolean) = sent.add(GaiaPacket(packet))
        override fun onVMUpgradeDisconnected() { ended = true }
    }, 1)
    /**
     * Each byte holds its own index, so any slice sent can be checked against copyOfRange.
     */
    private val file = ByteArray(1000) { it.toByte() }

    /**
     * Acknowledges command id, sent as the id with 0x0100 set and an optional payload.
     */
    private fun respond(id: Int, p: ByteArray = byteArrayOf()) = engine.onReceiveGAIAPacket(GaiaPacket(4, 0x0100 or id, p).bytes)
    /**
     * A device-side upgrade message with opcode op and content c, one byte per value.
     */
    private fun device(op: Int, vararg c: Int) =
        engine.onReceiveGAIAPacket(GaiaPacket(4, 0x0080, UpgradeMessage(op, ByteArray(c.size) { c[it].toByte() }).bytes).bytes)
    /** Upgrade messages the app sent since the last call, each answered as transferred. */
    private fun messages(): List<UpgradeMessage> {
        // Packets are taken from the front; acknowledging one may make the engine send more, which
        // the same loop then picks up.
        val out = mutableListOf<UpgradeMessage>()
        while (true) {
            val p = sent.firstOrNull() ?: return out
            sent.removeAt(0)
            // Only command 2 carries upgrade messages; any other packet is dropped unparsed.
            if (p.command == 2) { out += UpgradeMessage(p.payload); respond(2) }
        }
    }

    /** Up to the device's first data request (packets of 108 bytes: chunks of 96). */
    private fun startTransfer() {
        // Answered before the upgrade starts, so the engine already knows the 108-byte packet
        // size.
        respond(12, byteArrayOf(7, 0, 0, 0, 108))
        engine.startUpgrade(file, MessageDigest.getInstance("MD5").digest(file))
        respond(0)
        // Starting sends exactly one upgrade message, opcode 19.
        assertEquals(19, messages().single().opCode)
        device(20, 0, 0, 0, 0, 0, 4)
        device(2, 0, 0, 0)
        // The two device messages are answered with opcodes 1 then 21, and the engine then waits
        // for data requests.
        assertEquals(listOf(1, 21), messages().map { it.opCode })
    }

    @Test
    fun dataGoesInChunksOfTheDeviceRequestsAndValidationAfterTheLast() {
        startTransfer()
        // Offset 0,0,0,100 is 100 and length 0,0,1,0x2C is 1×256+44 = 300.
        device(3, 0, 0, 0, 100, 0, 0, 1, 0x2C) // 300 bytes from 100
        val first = messages()
        // Each chunk is one flag byte plus up to 96 data bytes: 300 = 3×96 + 12 gives 97, 97, 97,
        // 13.
        assertEquals(listOf(97, 97, 97, 13), first.map { it.content.size })
        assertTrue(first.all { it.opCode == 4 && it.content[0] == 0.toByte() })
        assertArrayEquals(file.copyOfRange(100, 400), first.flatMap { it.content.drop(1) }.toByteArray())
        // Offset 0,0,1,0x90 is 400 and length 0x1000 is 4096, more than the 600 bytes left.
        device(3, 0, 0, 1, 0x90, 0, 0, 0x10, 0) // the rest (asks for more than there is)
        val rest = messages()
        // The 600 bytes left fill 6 chunks of 96 and one of 24, followed by validation (22).
        assertEquals(listOf(4, 4, 4, 4, 4, 4, 4, 22), rest.map { it.opCode })
        assertEquals(1, rest[6].content[0].toInt()) // last chunk flagged, then validation
        assertArrayEquals(file.copyOfRange(400, 1000), rest.dropLast(1).flatMap { it.content.drop(1) }.toByteArray())
    }

    @Test
    fun errorIsEchoedReportedAndAbortsAndAnAbortStopsTheData() {
        startTransfer()
        // A device error with return code 0x30.
        device(17, 0, 0x30)
        // The engine echoes it (31) and aborts (7), and reports it once as 3×1000 + 0x30.
        assertEquals(listOf(31, 7), messages().map { it.opCode })
        assertEquals(listOf(3000 + 0x30), errors)
        device(8)
        // After device message 8 the engine sends one command 1 packet, which is not an upgrade
        // message, so it is read from sent directly.
        assertEquals(1, sent.single().command)
        // Acknowledging it ends the upgrade: the listener hears the disconnect and isUpgrading
        // turns false.
        respond(1)
        assertTrue(ended)
        assertFalse(engine.isUpgrading)
        sent.clear(); ended = false
        startTransfer()
        // A request for the whole file, 0,0,3,0xE8 = 1000 bytes from 0.
        device(3, 0, 0, 0, 0, 0, 0, 3, 0xE8)
        sent.removeAt(0) // the first chunk, not yet answered
        engine.abortUpgrade()
        assertEquals(listOf(7), messages().map { it.opCode }) // no chunk after the abort
    }

    @Test
    fun aFileThatIsNotFirmwareIsRefusedWithAnErrorTheScreenShows() {
        val server = startBackend()
        // A .bin that is plain text, so the device side refuses it.
        server.putFirmware("T11P", "1.0.1", "T11P_1.0.1.bin", "not a firmware image".toByteArray())
        val bean = pickEarbud("T11 plus")
        val screen = openUpdate(bean, UpgradeSoftwareT11PActivity::class.java)
        screen.findViewById<Button>(R.id.upgradeBtn).performClick()
        confirmDialog()
        // Waits until the error dialog with its code field is the latest dialog.
        settleUntil(15000) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_upgrade_error_code) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's message is the library's text for the same return code 0x30.
        assertEquals(vmupgrade.codes.ReturnCodes.getReturnCodesMessage(0x30), dialog.findViewById<TextView>(R.id.tv_upgrade_error_code_message).text.toString())
        assertEquals("0.9.0", earbud(bean).version)
        assertFalse(screen.mService.isUpgrading)
        server.stop()
    }

    @Test
    fun aFailedDownloadGivesTheUpgradeButtonBack() {
        val server = startBackend()
        val bean = pickEarbud("T11 plus")
        // Points at a file never put on the server, so the download fails.
        val missing = com.dallelor.smartwear.bean.VersionBean("1.0.1", "4KB", server.url() + "/myfiles/T11P_Firmware/none.bin",
            "", "", "", "", "", "", "", "", "", "")
        val screen = org.robolectric.Robolectric.buildActivity(UpgradeSoftwareT11PActivity::class.java,
            android.content.Intent().putExtra("Version", "0.9.0").putExtra("versionBean", missing)).setup().get()
        screen.findViewById<Button>(R.id.upgradeBtn).performClick()
        confirmDialog()
        com.dallelor.smartwear.settle(1500)
        // After the failed download the button reads "upgrade" again.
        assertEquals(screen.getString(R.string.upgrade), screen.findViewById<Button>(R.id.upgradeBtn).text.toString())
        server.stop()
    }

    @Test
    fun t10UpdateIsOfferedByVersionPartsAsNumbers() {
        pickEarbud("PaMu Quiet")
        // True when the screen shows its update hint for the current and server versions given.
        fun offered(current: String, server: String) = org.robolectric.Robolectric.buildActivity(UpgradeSoftwareActivity::class.java,
            android.content.Intent().putExtra("Version", current).putExtra("versionBean",
                com.dallelor.smartwear.bean.VersionBean(server, "4KB", "", "", "", "", "", "", "", "", "", "", ""))).setup().get()
            .findViewById<TextView>(R.id.versionHint).visibility == android.view.View.VISIBLE
        // Parts compare as numbers: 10 > 9, although "0.10.0" sorts before "0.9.0" as text.
        assertTrue(offered("0.9.0", "0.10.0"))
        assertFalse(offered("0.10.0", "0.9.0"))
    }
}
