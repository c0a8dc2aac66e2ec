@file:JvmName("OtherSetAdapterKt")

package com.dallelor.smartwear.adapter

/**
 * Top-level constants, reachable from Java as OtherSetAdapterKt.EQ_MODEL.
 */
const val EQ_MODEL = 0
const val GAME_MODEL = 1
