/*
 * Two int flags, update and cancel, kept only at source level.
 */
package com.dallelor.smartwear.bluetooth.lorvevel.updata

@Retention(AnnotationRetention.SOURCE)
annotation class UpdateState {
    companion object {
        const val update = 0x01
        const val cancel = 0x02
    }

}
