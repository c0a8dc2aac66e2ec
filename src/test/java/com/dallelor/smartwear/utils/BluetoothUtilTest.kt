/*
 * Checks how checkDevType maps earbud names to model types, and that gsonToMaps reads JSON values
 * as the requested type.
 */
package com.dallelor.smartwear.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothUtilTest {
    @Test
    fun familyIsChosenByNameInOrderWithItsCaseRules() {
        // Each pair is name to expected type, and the name is the assertion's message. Order and
        // case matter: "T11 plus" gives 6 but "T11 Plus 2" gives 4, and "pamu z1 pro" matches like
        // "PaMu Z1 Pro" while "pamu quiet" does not. Unknown names and null give 153.
        mapOf(
            "PaMu Z1 Pro" to 7, "pamu z1 pro" to 7, "T11 plus" to 6, "PaMu Quiet 2 +" to 6, "T11 Plus 2" to 4,
            "T11C" to 3, "PaMu Comfort 1" to 3, "PaMu Z1 Lite" to 3, "T11" to 4, "PaMu Quiet 2" to 4, "PaMu Z1" to 4,
            "PaMu Quiet Pro" to 5, "PaMu Quiet Mini" to 2, "t10m" to 2, "PaMu Quiet" to 1, "PaMu Quiet L" to 1,
            "pamu quiet" to 153, "T6P" to 8, "Dallelor M1" to 8, "Dallelor M1 Mini" to 8, "PaMu Slide+" to 8,
            "T6CP" to 9, "PaMu Slide Mini+" to 9, "PaMu Nano Pro" to 10, "PAMU SLIDE 2" to 11, "Pamu scroll panda" to 12,
            "T10" to 153, null to 153
        ).forEach { (name, type) -> assertEquals(name, type, checkDevType(name)) }
    }

    @Test
    fun gsonToMapsReadsValuesAsTheAskedType() {
        // The values come back as Int, not the Double that Gson uses by default for numbers in a
        // Map.
        assertEquals(mapOf("left" to 80, "right" to 70), gsonToMaps<Int>("{\"left\":80,\"right\":70}"))
    }
}
