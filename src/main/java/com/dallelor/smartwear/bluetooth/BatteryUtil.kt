/*
 * Keeps the last known battery level of a left and a right earbud, rounded up to steps of ten, and
 * maps that level to a progress drawable. checkNeedChange is the only writer besides the reset: it
 * buckets the raw percentage, stores it for the chosen side and tells the caller whether the shown
 * picture must change. getDrawableId(isLeft) reads the stored bucket. resetBatteryValue puts both
 * sides back to the -1 marker, for which the drawable lookup falls back to the empty-battery
 * image. The state lives in the companion object, so every caller shares the same two values.
 */
package com.dallelor.smartwear.bluetooth

import com.dallelor.smartwear.R

class BatteryUtil {
    companion object {
        private const val GAIA_FEATURES_KEY = "GAIA_FEATURES"
        private const val PERCENT_0 = 0
        private const val PERCENT_10 = 10
        private const val PERCENT_20 = 20
        private const val PERCENT_30 = 30
        private const val PERCENT_40 = 40
        private const val PERCENT_50 = 50
        private const val PERCENT_60 = 60
        private const val PERCENT_70 = 70
        private const val PERCENT_80 = 80
        private const val PERCENT_90 = 90
        private const val PERCENT_100 = 100
        /**
         * -1 means no level has been received yet; getValue never returns it, so once a side is
         * set it stays set until resetBatteryValue.
         */
        var currentPowerLeft = -1
        var currentPowerRight = -1
        fun getDrawableId(isLeft : Boolean) = getDrawableId(if (isLeft) currentPowerLeft else currentPowerRight)


        fun checkNeedChange(power : Int,isLeft: Boolean) : Boolean{
            val currentPower = if (isLeft) currentPowerLeft else currentPowerRight
            // The first reading always reports a change, even when it buckets to 0.
            if (-1 == currentPower){
                if (isLeft){
                    currentPowerLeft = getValue(power)
                }else{
                    currentPowerRight = getValue(power)
                }
                return true
            }else{
                // Example: with 50 stored, a raw 47 also buckets to 50 and returns false, while a
                // raw 40 buckets to 40, is stored and returns true.
                val value = getValue(power)
                if (value != currentPower){
                    if (isLeft){
                        currentPowerLeft = value
                    }else{
                        currentPowerRight = value
                    }
                    return true
                }
            }
            return false
        }

        fun resetBatteryValue() {
            currentPowerLeft = -1
            currentPowerRight = -1
        }

        private fun getDrawableId(power: Int): Int {
            return when (power) {
                PERCENT_0 -> {
                    R.drawable.progressbar_power0
                }
                PERCENT_10 -> {
                    R.drawable.progressbar_power10
                }
                PERCENT_20 -> {
                    R.drawable.progressbar_power20
                }
                PERCENT_30 -> {
                    R.drawable.progressbar_power30
                }
                PERCENT_40 -> {
                    R.drawable.progressbar_power40
                }
                PERCENT_50 -> {
                    R.drawable.progressbar_power50
                }
                PERCENT_60 -> {
                    R.drawable.progressbar_power60
                }
                PERCENT_70 -> {
                    R.drawable.progressbar_power70
                }
                PERCENT_80 -> {
                    R.drawable.progressbar_power80
                }
                PERCENT_90 -> {
                    R.drawable.progressbar_power90
                }
                PERCENT_100 -> {
                    R.drawable.progressbar_power100
                }
                else -> {
                    R.drawable.progressbar_power0
                }
            }
        }
        /**
         * Rounds up to the next multiple of ten: 1 to 10 give 10, 11 to 20 give 20, and 91 to 100
         * give 100; 0, negatives and values above 100 all give 0.
         */
        private fun getValue(current : Int) : Int{
            return if (current in 1..PERCENT_10)
                PERCENT_10
            else if (current in (PERCENT_10 + 1)..PERCENT_20)
                PERCENT_20
            else if (current in (PERCENT_20 + 1)..PERCENT_30)
                PERCENT_30
            else if (current in (PERCENT_30 + 1)..PERCENT_40)
                PERCENT_40
            else if (current in (PERCENT_40 + 1)..PERCENT_50)
                PERCENT_50
            else if (current in (PERCENT_50 + 1)..PERCENT_60)
                PERCENT_60
            else if (current in (PERCENT_60 + 1)..PERCENT_70)
                PERCENT_70
            else if (current in (PERCENT_70 + 1)..PERCENT_80)
                PERCENT_80
            else if (current in (PERCENT_80 + 1)..PERCENT_90)
                PERCENT_90
            else if (current in (PERCENT_90 + 1)..PERCENT_100)
                PERCENT_100
            else
                PERCENT_0
        }
    }
}
