/*
 * Source-only IntDef listing the model codes that Int parameters marked with it may take; the GAIA
 * managers pick their command ids by comparing devType with these. unknown is 153, outside the 1
 * to 12 of the models.
 */
package com.dallelor.smartwear.bluetooth

import androidx.annotation.IntDef

@IntDef(DevType.unknown,DevType.t10,DevType.t10m,DevType.t11c,DevType.t11,DevType.t10p,DevType.t11p,DevType.t11pro,DevType.t6p,DevType.t6cp,DevType.t7p,DevType.t12,DevType.t25)
@Target(AnnotationTarget.CLASS, AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class DevType{
    companion object{
        const val unknown = 153
        const val t10 = 1
        const val t10m = 2
        const val t11c = 3
        const val t11 = 4
        const val t10p = 5
        const val t11p = 6
        const val t11pro = 7
        const val t6p = 8
        const val t6cp = 9
        const val t7p = 10
        const val t12 = 11
        const val t25 = 12
    }
}
