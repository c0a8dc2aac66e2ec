package com.dallelor.smartwear.bluetooth

import com.dallelor.smartwear.R

/**
 * Caches the last 10%-bucketed battery level per earbud. -1 means no reading has been stored yet.
 */
class BatteryUtil {
    companion object {
        private const val GAIA_FEATURES_KEY = "GAIA_FEATURES"
        private const val ZERO = 0
        /**
         * Despite their names, these constants hold percentages, for example ONE is 10 and TEN is
         * 100.
         */
        private const val ONE = 10
        private const val TWO = 20
        private const val THREE = 30
        private const val FOUR = 40
        private const val FIVE = 50
        private const val SIX = 60
        private const val SEVEN = 70
        private const val EIGHT = 80
        private const val NIGHT = 90
        private const val TEN = 100
        /**
         * These live in the companion object, so the state is shared by every caller in the
         * process.
         */
        var currentPowerLeft = -1
        var currentPowerRight = -1
        /**
         * Before any reading arrives, -1 matches no case and the empty power0 drawable is shown.
         */
        fun getDrawableId(isLeft : Boolean) = getDrawableId(if (isLeft) currentPowerLeft else currentPowerRight)


        /**
         * Stores the new bucket and returns true only when it differs from the cached one. For
         * example, 43 stores 50 and returns true, then 47 gives 50 again and returns false.
         */
        fun checkNeedChange(power : Int,isLeft: Boolean) : Boolean{
            val currentPower = if (isLeft) currentPowerLeft else currentPowerRight
            // The first reading always reports a change, even when it falls in bucket 0.
            if (-1 == currentPower){
                if (isLeft){
                    currentPowerLeft = getValue(power)
                }else{
                    currentPowerRight = getValue(power)
                }
                return true
            }else{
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

        /**
         * Puts both sides back to -1, so the next reading on each side reports a change.
         */
        fun resetBatteryValue() {
            currentPowerLeft = -1
            currentPowerRight = -1
        }

        private fun getDrawableId(power: Int): Int {
            return when (power) {
                ZERO -> {
                    R.drawable.progressbar_power0
                }
                ONE -> {
                    R.drawable.progressbar_power10
                }
                TWO -> {
                    R.drawable.progressbar_power20
                }
                THREE -> {
                    R.drawable.progressbar_power30
                }
                FOUR -> {
                    R.drawable.progressbar_power40
                }
                FIVE -> {
                    R.drawable.progressbar_power50
                }
                SIX -> {
                    R.drawable.progressbar_power60
                }
                SEVEN -> {
                    R.drawable.progressbar_power70
                }
                EIGHT -> {
                    R.drawable.progressbar_power80
                }
                NIGHT -> {
                    R.drawable.progressbar_power90
                }
                TEN -> {
                    R.drawable.progressbar_power100
                }
                else -> {
                    R.drawable.progressbar_power0
                }
            }
        }
        /**
         * Rounds up to the next multiple of 10: 1 gives 10, 43 gives 50, 100 gives 100. Zero,
         * negative and above-100 inputs all give 0.
         */
        private fun getValue(current : Int) : Int{
            return if (current in 1..ONE)
                ONE
            else if (current in (ONE + 1)..TWO)
                TWO
            else if (current in (TWO + 1)..THREE)
                THREE
            else if (current in (THREE + 1)..FOUR)
                FOUR
            else if (current in (FOUR + 1)..FIVE)
                FIVE
            else if (current in (FIVE + 1)..SIX)
                SIX
            else if (current in (SIX + 1)..SEVEN)
                SEVEN
            else if (current in (SEVEN + 1)..EIGHT)
                EIGHT
            else if (current in (EIGHT + 1)..NIGHT)
                NIGHT
            else if (current in (NIGHT + 1)..TEN)
                TEN
            else
                ZERO
        }
    }
}
