/*
 * Runs a firmware update through LorvevelUpdateMgr over the app's GaiaLinkService, under
 * Robolectric with a shadowed earbud. It records the command id of each outgoing frame and checks
 * that sequence and the versions the buds end with. commandsUpTo pairs the buds and starts the
 * service. It wires the manager so each frame it sends is recorded and then passed to the service,
 * and routes the service's replies back into the manager. It then writes stub image files, starts
 * the update and polls until a chosen last id is recorded.
 */
package com.dallelor.smartwear.bluetooth.lorvevel

import android.os.Handler
import android.os.Looper
import com.dallelor.smartwear.EarbudShadow
import com.dallelor.smartwear.bluetooth.GaiaLinkService
import com.dallelor.smartwear.settle
import com.dallelor.smartwear.ui.BUDS
import com.dallelor.smartwear.ui.buds
import com.dallelor.smartwear.ui.pairLorvevel
import com.lorvevel.libbase.constant.AgentPartnerEnum
import com.lorvevel.libbase.relay.Dst
import com.lorvevel.libfota.LorvevelFotaExListener
import com.lorvevel.libfota.constant.FotaSingleActionEnum
import com.lorvevel.libfota.model.FotaSingleSettings
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562
import com.lorvevel.libfota.stage.FotaStage
import com.lorvevel.liblinker.model.SppLinkParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EarbudShadow::class])
class LorvevelUpdateMgrTest {
    /** Runs an update over the app's link up to the commit and gives the commands sent (relayed ones as "r" + id). */
    private fun commandsUpTo(dual: Boolean, agentRight: Boolean = true, last: String = "440",
                             run: ((LorvevelFotaMgrEx1562) -> Unit)? = null): List<String> {
        pairLorvevel("PaMu Quiet Mini")
        val service = Robolectric.setupService(GaiaLinkService::class.java)
        // The list holds hex command names. A repeat of the previous name is dropped, so a stage
        // that sends many frames appears once.
        val sent = mutableListOf<String>()
        // Only onFailed writes to the list, as "failed <error>". A failure therefore shows up
        // inside the compared sequence and breaks the equality.
        val listener = object : LorvevelFotaExListener() {
            override fun onProgressChanged(role: Int, progress: Int) {}
            override fun onTransferCompleted() {}
            override fun onFailed(stage: Int, error: Int) { sent += "failed $error" }
            override fun onCompleted() {}
            override fun onAgentChannelReceived(isRightSide: Boolean) {}
            override fun onDeviceRebooted() {}
        }
        val mgr = LorvevelUpdateMgr({ frame ->
            val id = frame[4].toInt() and 0xFF or (frame[5].toInt() and 0xFF shl 8)
            // A relay frame is named after the command it wraps, read from bytes 12 and 13. A
            // relayed 0x0410 therefore shows as "r410".
            val name = if (id == FotaStage.RELAY) "r%x".format(frame[12].toInt() and 0xFF or (frame[13].toInt() and 0xFF shl 8)) else "%x".format(id)
            if (sent.lastOrNull() != name) sent += name
            // The name is recorded before the frame is sent, so a reply to it can't be handled
            // before its command is listed.
            service.sendGAIAPacket(frame)
        }, listener, RuntimeEnvironment.getApplication())
        // Only messages with what 8 are passed on, each carrying a ByteArray. Returning true marks
        // every message as handled.
        service.addHandler(Handler(Looper.getMainLooper()) { if (it.what == 8) mgr.onReceiveData(it.obj as ByteArray); true })
        service.connectToDevice(BUDS, 1)
        settle(500)
        val dir = RuntimeEnvironment.getApplication().filesDir
        // Each stub file holds a single text line with version 1.0.0, the value that the version
        // assertions later read back from buds().
        val (right, left) = listOf("R", "L").map { File(dir, "T10M_$it").apply { writeText("FWSTUB T10M_$it 1.0.0\n") } }
        // A single update gets only the right-hand path; a dual update gets both.
        if (dual) mgr.lorvevelFotaMgrEx.setFilePath(right.path, left.path, null) else mgr.lorvevelFotaMgrEx.setFilePath(right.path, null)
        // A given run lambda replaces the default start entirely. It must begin whatever update
        // the test wants recorded.
        if (run != null) run(mgr.lorvevelFotaMgrEx) else mgr.lorvevelFotaMgrEx.start(SppLinkParam(BUDS), 40, agentRight, dual, true)
        var wait = 20000
        // This polls in 200 ms steps for up to 20000 ms. On timeout the partial list is returned,
        // and the caller's equality check then fails, showing how far the update got.
        while (sent.lastOrNull() != last && wait > 0) { settle(200); wait -= 200 }
        // The extra settle lets replies to the final command be handled before the caller reads
        // the bud versions.
        settle(500)
        return sent
    }

    // ids: FotaStage (401 GetAvaDst, 41x NV, 420 partition, 421-425 version, fw info, channel, battery, state, 426 write
    // state, 43x start, transaction, lock, erase status, compare, erase, write, integrity, 440 commit, 441 stop, 443 DSP)
    @Test
    fun singleUpdateRunsItsStagesInOrder() {
        // A single update sends no 401 and nothing relayed. It ends with stop 441 before commit
        // 440, and only the second version entry moves to 1.0.0.
        assertEquals("410 411 420 421 422 424 425 424 443 420 430 431 433 434 432 435 436 437 426 424 441 440",
            commandsUpTo(false).joinToString(" "))
        assertEquals(listOf("0.9.0", "1.0.0"), buds().version.toList())
    }

    @Test
    fun dualUpdateRunsItsStagesInOrder() {
        // Every local stage is mirrored by its relayed form, with a 401 before each relay burst.
        // The relayed stop and commit come before the local ones.
        assertEquals("401 410 411 r410 r411 420 r420 421 r421 422 r422 423 r423 424 r424 425 r425 424 443 401 r424 r443 " +
            "420 430 431 433 434 432 435 436 437 426 401 r420 r430 r431 r433 r434 r432 r435 r436 r437 r426 r424 424 r441 441 r440 440",
            commandsUpTo(true).joinToString(" "))
        assertEquals(listOf("1.0.0", "1.0.0"), buds().version.toList())
    }

    @Test
    fun dualUpdateGivesEachBudItsOwnImageWhicheverSideTheCallerGuessed() {
        // With agentRight false, the caller's guess of the agent side is wrong, yet both buds
        // still end on 1.0.0.
        commandsUpTo(true, agentRight = false)
        assertEquals(listOf("1.0.0", "1.0.0"), buds().version.toList())
    }

    @Test
    fun nvUpdateOfThePartnerResetsThePartnerAndAnUnreadableFileStartsNothing() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val nv = File(dir, "nv.bin").apply { writeBytes(byteArrayOf(0, 0x3A, 1, 0, 7)) }
        val settings = FotaSingleSettings().apply { actionEnum = FotaSingleActionEnum.UpdateNvr }
        // The sequence ends at the relayed 442 rather than at the commit.
        val sent = commandsUpTo(false, last = "r442") {
            // A path to a file that doesn't exist makes startSingleFota return false, and the
            // expected sequence holds no id for it.
            assertFalse(it.startSingleFota(File(dir, "none.bin").path, settings, AgentPartnerEnum.PARTNER.id))
            // Because the peer destination is set by hand, no 401 query shows in the list before
            // the relayed commands.
            it.setAwsPeerDst(Dst().apply { Type = 5 }) // as GetAvaDst finds it
            it.startSingleFota(nv.path, settings, AgentPartnerEnum.PARTNER.id)
        }
        // The partner gets only the relayed NV stages and r442; no local stage after 443 is sent.
        assertEquals("443 r410 r411 r442", sent.joinToString(" "))
    }
}
