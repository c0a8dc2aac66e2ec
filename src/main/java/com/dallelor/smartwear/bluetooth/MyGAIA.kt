/*
 * Command ids shared by the GAIA managers: InfoGaiaManager and KeysetGaiaManager send the plain
 * names for t10 and the _03 names with 0x03 for t11p, and match incoming t11p acknowledgements on
 * the 2_03 names.
 */
package com.dallelor.smartwear.bluetooth

const val COMMAND_GET_ANC_MODEL = 689
const val COMMAND_SET_ANC_MODEL = 561
const val COMMAND_GET_ANC_LOOP = 694
const val COMMAND_SET_ANC_LOOP = 566
const val COMMAND_GET_ANC_GAIN_VALUE = 690
const val COMMAND_GET_TEMP = 695
const val MUTE_FF = 564
const val MUTE_FB = 565
const val COMMAND_SET_ANC_GAIN_VALUE = 562
const val COMMAND_WRITE_ANC_GAIN_VALUE = 563
const val CONFIG_VERSION = 691
const val FIRMWARE_VERSION = 692
const val COMMAND_APP_VERSION = 772
const val COMMAND_SET_KEYBOARD_SETTING = 560
/**
 * Each 2_03 value is its _03 counterpart plus 256, for example 279 = 23 + 256 and 283 = 27 + 256.
 */
const val COMMAND_SET_KEYBOARD_SETTING2_03 = 279
const val COMMAND_SET_ANC_LOOP2_03 = 275
const val COMMAND_GET_ANC_MODEL2_03 = 274
const val COMMAND_GET_ANC_LOOP2_03 = 276
const val COMMAND_GET_KEYBOARD_SETTING2_03 = 280
const val COMMAND_GET_BATTERY_PERCENT2_03 = 283
const val COMMAND_APP_VERSION2_03 = 261





const val COMMAND_SET_KEYBOARD_SETTING_03 = 23
const val COMMAND_GET_KEYBOARD_SETTING_03 = 24
const val COMMAND_GET_KEYBOARD_SETTING = 688
const val COMMAND_GET_BATTERY_PERCENT = 693
const val COMMAND_APP_VERSION_03 = 5
const val COMMAND_GET_API_VERSION = 768
const val COMMAND_SET_ANC_MODEL_03 = 17
const val COMMAND_GET_ANC_MODEL_03 = 18
const val COMMAND_SET_ANC_LOOP_03 = 19
const val COMMAND_GET_BATTERY_PERCENT_03 = 27
const val COMMAND_GET_ANC_LOOP_03 = 20
