/*
 * Turns Realsil voice-prompt language codes into display strings, and turns a device's
 * supported-language bitmask into RealsilLanguageBean entries. Both functions use the same codes 0
 * to 4, each tied to one bbpro_lan_ string, so a bean's code can be passed back to parseLanguage.
 */
package com.dallelor.smartwear.ui.realsil

import android.content.Context
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.RealsilLanguageBean
import java.util.ArrayList

object TtsHelper {

    /**
     * A null context gives null. The Int is cut to a byte first, so 257 matches code 1 and gets
     * the English string; any code outside 0 to 4 falls back to the system string.
     */
    fun parseLanguage(context: Context?, language: Int): String? {
        return context?.run {
            when (language.toByte()) {
                0.toByte() -> {
                    getString(R.string.bbpro_lan_system)
                }
                1.toByte() -> {
                    getString(R.string.bbpro_lan_english)
                }
                2.toByte() -> {
                    getString(R.string.bbpro_lan_chinese)
                }
                3.toByte() -> {
                    getString(R.string.bbpro_lan_franch)
                }
                4.toByte() -> {
                    getString(R.string.bbpro_lan_portuguese)
                }
                else -> {
                    getString(R.string.bbpro_lan_system)
                }
            }
        }
    }

    /**
     * Bits 0x01, 0x02, 0x04 and 0x08 add codes 1 to 4, in that order. Code 0 is added only for
     * command-set versions 0x0100 and 0x0101. For example, version 0x0101 with mask 0x05 gives
     * codes 0, 1 and 3, while version 0x0200 with mask 0 gives an empty list.
     */
    fun wrapperSupportedLanguages(
        cmdSetVersion: Int,
        supportedLanguages: Int
    ): ArrayList<RealsilLanguageBean> {
        val langs = ArrayList<RealsilLanguageBean>()
        val languages = supportedLanguages
        if (cmdSetVersion == 0x0100
            || cmdSetVersion == 0x0101
        ) {
            val bean = RealsilLanguageBean(
                0.toByte(), R.string.bbpro_lan_system
            )
            langs.add(bean)
        }

        if (0x01 == (languages and 0x01)) {
            val bean = RealsilLanguageBean(
                1.toByte(), R.string.bbpro_lan_english
            )
            langs.add(bean)
        }

        if (0x02 == (languages and 0x02)) {
            val bean = RealsilLanguageBean(
                2.toByte(), R.string.bbpro_lan_chinese
            )
            langs.add(bean)
        }

        if (0x04 == (languages and 0x04)) {
            val bean = RealsilLanguageBean(
                3.toByte(), R.string.bbpro_lan_franch
            )
            langs.add(bean)
        }

        if (0x08 == (languages and 0x08)) {
            val bean = RealsilLanguageBean(
                4.toByte(),
                R.string.bbpro_lan_portuguese
            )
            langs.add(bean)
        }
        return langs
    }
}
