/*
 * Controls earbud settings through the Realsil BeeProManager: gaming mode and latency, EQ presets,
 * TTS language, APT volume and ear detection. Callers send requests through operation() or the
 * public setters, and the answers come back asynchronously through three registered callbacks (EQ,
 * TTS and vendor), which turn device reports into ManagerListener calls. A gaming-mode report
 * leads to an EQ entry-number query, which then asks for the active entry index and every entry's
 * parameters, so one status change refreshes the whole EQ list. addCallback must run before any
 * results can arrive. The flags isRefresh and istoggleEarDetection decide which reports reach the
 * listener.
 */
package com.dallelor.smartwear.bluetooth.realsil

import android.content.Context
import android.os.Handler
import androidx.annotation.IntDef
import com.dallelor.smartwear.bean.RealsilLanguageBean
import com.dallelor.smartwear.ui.realsil.TtsHelper
import com.realsil.sdk.audioconnect.tts.TtsInfo
import com.realsil.sdk.audioconnect.tts.TtsModelCallback
import com.realsil.sdk.audioconnect.tts.TtsModelClient
import com.realsil.sdk.bbpro.apt.GetAptVolumeInfoReq
import com.realsil.sdk.bbpro.apt.SetAptVolumeReq
import com.realsil.sdk.bbpro.core.BeeError
import com.realsil.sdk.bbpro.equalizer.EqEntryIndex
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.realsil.sdk.bbpro.equalizer.EqModelCallback
import com.realsil.sdk.bbpro.equalizer.EqModelClient
import com.realsil.sdk.bbpro.equalizer.GetEqEntryIndexReq
import com.realsil.sdk.bbpro.equalizer.SetEqEntryIndexReq
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.bbpro.vendor.VendorModelCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.min

class OtherSettingManager(context: Context, private val listener: ManagerListener) : RManager(context) {

    /**
     * Read once, during construction, so this first access also triggers the lazy BeeProManager
     * lookup in RManager; later changes to mBeeProManager.eqModelClient are not seen through this
     * field.
     */
    private var eqModelClient: EqModelClient? = mBeeProManager.eqModelClient
    /**
     * Cached copy of the device's gaming flag, refreshed by eqMode and onGamingModeStatusChanged
     * and read by setEqEntryIndexReq to pick the EQ mode.
     */
    private var isGamingModeEnabled = false
    private var mTtsClient: TtsModelClient? = null
    /**
     * Normal-mode EQ entry count from the latest entry-number report, passed along with every
     * parameter report so the listener knows how many entries to expect.
     */
    private var entryNum = 0
    /**
     * While false, gaming-mode status reports from both the EQ and vendor callbacks are not passed
     * to the listener and trigger no EQ re-query. setLowLatencyLevel clears it and restores it 500
     * ms after a successful latency change, or at once after a failed one.
     */
    private var isRefresh = true
    /**
     * Set only by setIsT12 and never cleared; while it is true and ANC is on, eqMode selects mode
     * 2.
     */
    private var isT12 = false
    /**
     * Set when an ear-detection query or toggle is accepted; the next EQ entry-index report is
     * then not forwarded, and that report clears the flag again.
     */
    private var istoggleEarDetection = false
    private var mContext: Context
    /**
     * Source-retained lint marker for operation()'s argument; it has no effect at runtime.
     */
    @IntDef(
        flag = true,
        value = [Operation.GET_GAMING_MODEL, Operation.TOGGLE_GAMING_MODEL, Operation.QUERY_EQ_ENTRY_NUMBER, Operation.GET_EQ_INDEX_PARAM, Operation.SET_EQ_ENTRY, Operation.QUERY_EQ_ENTRY_INDEX, Operation.SET_GAMING_LATENCY_LEVEL, Operation.GET_TTS_LANGUAGE, Operation.GET_APT_VOLUME, Operation.SET_APT_VOLUME, Operation.SET_EAR_DETECTION, Operation.GET_EAR_DETECTION])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Operation {
        companion object {
            /**
             * Besides reading the gaming state, this also requests the TTS language (see
             * getGamingModel).
             */
            const val GET_GAMING_MODEL = 0

            /**
             * Gaming Mode on/Off
             */
            const val TOGGLE_GAMING_MODEL = 1

            /**
             * check how many preset Eq setting
             */
            const val QUERY_EQ_ENTRY_NUMBER = 2

            /**
             * get singal Eq item parm
             */
            const val GET_EQ_INDEX_PARAM = 3

            /**
             * set Eq setting
             */
            const val SET_EQ_ENTRY = 4

            /**
             * get current Eq setting
             */
            const val QUERY_EQ_ENTRY_INDEX = 5
            /**
             * Takes its level from operation()'s second argument.
             */
            const val SET_GAMING_LATENCY_LEVEL = 6

            /**
             * Get current device's supported TTS language
             */
            const val GET_TTS_LANGUAGE = 7

            /**
             * get current APT volume
             */
            const val GET_APT_VOLUME = 8

            /**
             * set APT volume
             */
            const val SET_APT_VOLUME = 9

            /**
             * Toggle Ear Detection Status from current ear detection status.
             */
            const val SET_EAR_DETECTION = 10

            /**
             * Get Ear Detection Status
             */
            const val GET_EAR_DETECTION = 11
        }
    }

    /**
     * Results are delivered here from the SDK callbacks, or from the delayed refresh in
     * setLowLatencyLevel, and never as return values of operation().
     */
    interface ManagerListener {
        // Gaming Model
        fun mgrGetGamingModel(isEnable: Boolean,latencyLevel:Int)
        /**
         * entryNum is the normal-mode entry count from the most recent entry-number report.
         */
        fun mgrGetEqParam(eqIndex: EqIndex?, entryNum: Int)
        fun mgrSetEqIndex(isSuccess: Boolean)
        fun mgrActiveEqIndex(index: Int)
        fun mgrClearList()
        fun mgrGetSupportedLanguages(
            supportedLangs: ArrayList<RealsilLanguageBean>,
            currentLanguage: String?
        )
        fun mgrGetAPTVolume(level: Float)
        fun mgrGetEarDetection(isEnable: Boolean)
    }

    /**
     * TtsModelClient is a singleton, initialised with the context and bound to the same
     * BeeProManager; mTtsClient is still null at this point, so the check always assigns it.
     */
    init {
        mContext = context
        TtsModelClient.initialize(context)
        TtsModelClient.getInstance().setup(mBeeProManager)
        if (mTtsClient == null) {
            mTtsClient = TtsModelClient.getInstance()
        }

    }

    /**
     * Must be called before issuing operations, otherwise the device reports that carry the
     * results have no receiver.
     */
    public override fun addCallback() {
        super.addCallback()
        mBeeProManager.eqModelClient.isGamingModeEnabled
        if (eqModelClient != null) {
            eqModelClient!!.registerCallback(mEqModelCallback)
        }
        if (mTtsClient != null) {
            mTtsClient!!.registerCallback(mTtsModelCallback)
        }
        mBeeProManager.registerVendorModelCallback(mVendorModelCallback)
    }

    public override fun removeCallback() {
        super.removeCallback()
        if (eqModelClient != null) {
            eqModelClient!!.unregisterCallback(mEqModelCallback)
        }
        if (mTtsClient != null) {
            mTtsClient!!.unregisterCallback(mTtsModelCallback)
        }
        mBeeProManager.unregisterVendorModelCallback(mVendorModelCallback)
    }

    /**
     * Most requests return at once and their results come back through the callbacks; latencyLevel
     * also carries the APT volume level for SET_APT_VOLUME and is ignored by the other operations.
     */
    fun operation(@Operation operation: Int, latencyLevel: Int = -1) {
        when (operation) {
            Operation.GET_GAMING_MODEL -> getGamingModel()
            Operation.TOGGLE_GAMING_MODEL -> toggleGamingModel()
            Operation.QUERY_EQ_ENTRY_NUMBER -> queryEqEntryNumber()
            Operation.QUERY_EQ_ENTRY_INDEX -> getEqEntryIndex()
            Operation.GET_EQ_INDEX_PARAM -> {}
            Operation.SET_GAMING_LATENCY_LEVEL -> setLowLatencyLevel(latencyLevel)
            Operation.GET_TTS_LANGUAGE -> getLanguage()
            Operation.GET_APT_VOLUME -> queryAptVolumeInfo()
            Operation.SET_APT_VOLUME -> setAptVolume(latencyLevel)
            Operation.SET_EAR_DETECTION -> toggleEarDetectionStatus()
            Operation.GET_EAR_DETECTION -> queryEarDetection()
        }
    }

    /**
     * Querying EQ entry number
     */
    private fun queryEqEntryNumber() {
        if (eqModelClient != null) {
            eqModelClient!!.queryEqEntryNumber()
        }
    }

    /**
     * num is narrowed to a Byte, and eqMode() is evaluated again for each request, which also
     * refreshes isGamingModeEnabled.
     */
    private fun getEqIndexParam(num: Int) {
        if (eqModelClient != null) {
            eqModelClient!!.getEqIndexParameter(eqMode(),num.toByte())
        }
    }

    /**
     * Writes one entry's sample rate and band data in the current EQ mode; if there is no client,
     * the !! throws and the catch prints the exception. A successful write is answered through
     * onSetAudioEqIndexParamsResponse.
     */
    fun setEqEntryIndex(eqIndex: EqIndex) {
        try {
            val error: BeeError = if (eqModelClient != null) {
                eqModelClient!!.setEqIndexParameter(
                    eqMode(),
                    eqIndex.index,
                    eqIndex.sampleRate,
                    eqIndex.eqData
                )
            } else {
                null
            }!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Selects the active preset. Gaming has priority over ANC, so with gaming off and ANC on the
     * mode is 2 even when isT12 is false, unlike eqMode.
     */
    fun setEqEntryIndexReq(eqIndex: EqIndex) {
        gamingIsEnable()
        // 1 = gaming, 2 = ANC, 0 = normal
        val mode: Int = if (isGamingModeEnabled) {
            1
        } else if (mBeeProManager.deviceInfo.isAncEnabled) {
            2
        } else {
            0
        }
        val req: SetEqEntryIndexReq = SetEqEntryIndexReq.Builder(
            0,
            mode,
            eqIndex.index
        ).build()
        // Nothing catches here, so with no EQ client the !! throws to the caller.
        val error: BeeError = if (eqModelClient != null) {
            eqModelClient!!.setEqEntryIndex(req)
        } else {
            null
        }!!
    }


    /**
     * get current Eq entry index
     */
    private fun getEqEntryIndex() {
        // The device's answer arrives in onAudioEqEntryIndexReport.
        val req: GetEqEntryIndexReq =
            GetEqEntryIndexReq.Builder(0, eqMode()).build()
        if (eqModelClient != null) {
            eqModelClient!!.getEqEntryIndex(req)
        }
    }


    /**
     * Example: with ANC on, isT12 true gives 2 whatever the gaming state; with ANC on, isT12 false
     * and gaming on, the result is 1. isGamingModeEnabled is only updated on the non-2 path.
     */
    private fun eqMode(): Int {
        return if (mBeeProManager.deviceInfo.isAncEnabled && isT12) {
            2
        } else {
            isGamingModeEnabled = gamingIsEnable()
            if (isGamingModeEnabled) {
                1
            } else {
                0
            }
        }
    }

    /**
     * on off games mode
     */
    private fun toggleGamingModel() {
        // The new state is reported through onGamingModeStatusChanged and/or vendor indicator 21.
        if (eqModelClient != null) {
            eqModelClient!!.toggleGamingMode()
        }
    }

    /**
     * query games mode
     */
    private fun getGamingModel() {
        mBeeProManager.vendorClient.gamingModeState
        // The TTS language query also runs here, so each gaming refresh also refreshes the
        // language list through mTtsModelCallback.
        if (mTtsClient != null) {
            mTtsClient!!.getLanguage()
        }
    }

    private fun gamingIsEnable(): Boolean {
        // With no device info, gaming counts as off.
        val deviceInfo = mBeeProManager.deviceInfo ?: return false
        return deviceInfo.isGamingModeEnabled
    }

    private fun gamingLatencyLevel(): Int {
        // With no device info this gives -1, the same value operation() uses as its default
        // latency argument.
        val deviceInfo = mBeeProManager.deviceInfo ?: return -1
        return deviceInfo.currentLatencyLevel
    }

    /**
     * If gaming mode is off, it is switched on first with isRefresh cleared, so the intermediate
     * status report is not forwarded. On success the refresh waits 500 ms, then re-reads the
     * gaming state; on an error reports flow again at once. Handler() binds to the calling thread's Looper, so this must run on a Looper
     * thread.
     */
    private fun setLowLatencyLevel(latencyLevel: Int) {
        if (!gamingIsEnable()) {
            isRefresh = false
            toggleGamingModel()
        }
        val e = if (eqModelClient != null) {
            eqModelClient!!.setLowLatencyLevel(latencyLevel)
        } else {
            null
        }!!
        // A code of 0 is treated as success.
        if (e.code == 0) {
            // The flag is restored before the re-query, so the resulting gaming report reaches the
            // listener.
            Handler().postDelayed({
                isRefresh = true
                operation(Operation.GET_GAMING_MODEL, -1)
            }, 500)
        } else {
            isRefresh = true
        }
    }

    private val mEqModelCallback: EqModelCallback = object : EqModelCallback() {
        override fun onGamingModeStatusChanged(status: Boolean) {
            super.onGamingModeStatusChanged(status)
            isGamingModeEnabled = gamingIsEnable()
            val latencyLevel = gamingLatencyLevel()
            // While a latency change is in progress, the status is cached but not forwarded, and
            // no EQ refresh is started.
            if (isRefresh) {
                listener.mgrGetGamingModel(isGamingModeEnabled, latencyLevel)
                operation(Operation.QUERY_EQ_ENTRY_NUMBER)
            }
        }

        // Requests the active index first, then the parameters of entries 0 to normalEntryNum-1;
        // the gaming entry count is not used. Example: normalEntryNum 3 requests indices 0, 1 and
        // 2; with 0 or a negative count, no parameters are requested, but entryNum is still
        // stored.
        override fun onAudioEqEntryNumberReport(
            status: Byte,
            normalEntryNum: Int,
            gamingEntryNum: Int
        ) {
            super.onAudioEqEntryNumberReport(status, normalEntryNum, gamingEntryNum)
            operation(Operation.QUERY_EQ_ENTRY_INDEX)
            entryNum = normalEntryNum
            if (normalEntryNum > 0) {
                var i = 0
                while (true) {
                    getEqIndexParam(i)
                    if (i + 1 >= normalEntryNum) {
                      break
                    } else {
                        i++
                    }
                }
            }
        }

        // Reports without an EqIndex are dropped.
        override fun onAudioEqIndexParamsReport(status: Byte, eqIndex: EqIndex?) {
            super.onAudioEqIndexParamsReport(status, eqIndex)
            if (eqIndex != null) {
                listener.mgrGetEqParam(eqIndex,entryNum)
            }
        }

        // Only status 0 counts as success and calls the listener; a failed write gives no listener
        // call. The active index is then queried again so the listener learns which entry is
        // active.
        override fun onSetAudioEqIndexParamsResponse(
            status: Byte,
            mode: Int,
            rateIndex: Int,
            eqIndex: Int
        ) {
            super.onSetAudioEqIndexParamsResponse(status, rateIndex, mode, eqIndex)
            if (status == 0.toByte()) {
                listener.mgrSetEqIndex(true)
                operation(Operation.QUERY_EQ_ENTRY_INDEX)
            }
        }

        override fun onAudioEqEntryIndexReport(status: Byte, eqEntryIndex: EqEntryIndex) {
            super.onAudioEqEntryIndexReport(status, eqEntryIndex)
           if (!istoggleEarDetection) {
               listener.mgrActiveEqIndex(eqEntryIndex.eqIndex)
           }
           istoggleEarDetection = false
        }
    }
    /******************************************** Tts Callback **********************************************************/
    private val mTtsModelCallback: TtsModelCallback = object : TtsModelCallback() {
        // cmdSetVersion tells TtsHelper how to read the DSP language list; mTtsClient was assigned
        // in init, which the !! depends on.
        override fun onDeviceInfoChanged(indicator: Int, ttsInfo: TtsInfo) {
            super.onDeviceInfoChanged(indicator, ttsInfo)
            // 1 = language info
            if (indicator == 1) {
                val supportedLanguages = TtsHelper.wrapperSupportedLanguages(
                    mTtsClient!!.cmdSetVersion,
                    ttsInfo.dspSupportedLanguage
                )
                val currentLanguage = TtsHelper.parseLanguage(
                    mContext,
                    ttsInfo.appCurrentLanguage
                )
                listener.mgrGetSupportedLanguages(supportedLanguages,currentLanguage)
            }
        }

        override fun onOperationComplete(opCode: Int, status: Byte) {
            super.onOperationComplete(opCode, status)
        }
    }
    fun setLanguage(value: Byte) {
        mTtsClient!!.setLanguage(value)
    }

    private fun getLanguage() {
        // Runs on a new, unowned IO scope, so removeCallback does not cancel a pending call.
        CoroutineScope(Dispatchers.IO).launch {
            mTtsClient!!.getLanguage()
        }
    }

    /// Change APT Volume
    private fun setAptVolume(aptVolume: Int) {
        // aptVolumeVersion picks the request layout the device expects; the new level is reported
        // back through vendor indicator 33.
        val deviceInfo = mBeeProManager.deviceInfo
        val req: SetAptVolumeReq = SetAptVolumeReq.Builder(
            deviceInfo.aptVolumeVersion,
            0.toByte()
        ).volumeLevel(aptVolume).build()
        mBeeProManager.vendorClient.sendAppReq(req)
    }

    private fun queryAptVolumeInfo() {
        val deviceInfo = mBeeProManager.deviceInfo
        val request: GetAptVolumeInfoReq =
            GetAptVolumeInfoReq.Builder(deviceInfo.aptVolumeVersion).build()
        mBeeProManager.vendorClient.sendAppReq(request)
    }

    /// Change APT Volume Callback \\
    private fun getAptVolume() {
        // Returns without a listener call when no APT volume info exists yet; the left main level
        // is capped at the maximum, so level 12 with a maximum of 10 reports 10.0.
        val info = mBeeProManager.deviceInfo.aptVolumeInfo ?: return
        val aptVolume = info.mainLchVolumeLevel
        val maxAptVolume = info.mainMaxVolumeLevel
        val defaultAptVolume = min(aptVolume, maxAptVolume)
        listener.mgrGetAPTVolume(defaultAptVolume.toFloat())
    }


    /******************************************Ear Detection*********************************************************/

    private val mVendorModelCallback: VendorModelCallback = object : VendorModelCallback() {
        override fun onOperationComplete(opCode: Int, status: Byte) {
            super.onOperationComplete(opCode, status)
        }

        // Indicator 21 obeys isRefresh just like onGamingModeStatusChanged, so a gaming change can
        // reach the listener through either path.
        override fun onDeviceInfoChanged(indicator: Int, deviceInfo: DeviceInfo) {
            super.onDeviceInfoChanged(indicator, deviceInfo)
            // Indicators 33 and 55 are forwarded whatever the value of isRefresh.
            when (indicator) {
                // Gaming mode status changed
                21 -> {
                    if (isRefresh) {
                        val isEnabled = deviceInfo.isGamingModeEnabled
                        val latencyLevel = deviceInfo.currentLatencyLevel
                        listener.mgrGetGamingModel(isEnabled,latencyLevel)
                        operation(Operation.QUERY_EQ_ENTRY_NUMBER)
                    }
                }
                // When current APT volume level changed
                33 -> getAptVolume()
                // Ear detection status changed
                55 -> getEarDetection()
                else -> {}
            }
        }
    }

    private fun queryEarDetection() {
        // The status itself comes back through indicator 55; an accepted request also hides the
        // next EQ entry-index report.
        val e = mBeeProManager.vendorClient.earDetectionStatus
        if (e.code == 0) {
            istoggleEarDetection = true
        }
    }

    /**
     * Gives no listener call when device info is missing.
     */
    private fun getEarDetection() {
        val deviceInfo = mBeeProManager.deviceInfo
        if (deviceInfo != null) {
            listener.mgrGetEarDetection(deviceInfo.isEarDetectionOn)
        }
    }

    private fun toggleEarDetectionStatus() {
        val e = mBeeProManager.vendorClient.toggleEarDetectionStatus()
        if (e.code == 0) {
            istoggleEarDetection = true
        }
    }

    /**
     * True only when the SDK returns code 0.
     */
    fun changeDeviceName(ver: Byte,name: String): Boolean {
       return mBeeProManager.changeDeviceName(ver,name).code == 0
    }

    /**
     * Once set, there is no way to unset it.
     */
    fun setIsT12() {
        isT12 = true
    }


    /**
     * Connection-state hooks from RManager need no handling in this class.
     */
    override fun t11Connected() {
    }

    override fun t11DisConnected() {
    }

    override fun t11StateDataPrepared() {

    }
}
