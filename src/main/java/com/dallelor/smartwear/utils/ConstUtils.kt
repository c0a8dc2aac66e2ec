/*
 * Shared constants: integer codes 0 to 6 for document or page kinds, string keys for stored
 * values, a progress code and two loop-mode values.
 */
package com.dallelor.smartwear.utils

const val PRIVACY = 0
const val DISCLAIMER = 1
const val LICENCE = 2
const val QSG = 3
const val MANUAL = 4
const val FAQ = 5
const val REGISTER = 6

const val NEED_SHOW_UPDATE = "needShowUpdate"
const val VERSION_BEAN_KEY = "versionBean"

const val USERNAME_KEY = "userName"
const val USERPASSWORD_KEY = "userPassword"
const val ID_KEY = "id"
const val UID_KEY = "uid"
const val VERSION_KEY = "Version"
const val INITPRIVACY = "initprivacy"

const val UPDATE_PROGRESS = 0x04

const val LOOP_MODEL_DEFAULT = 0
const val LOOP_MODEL_ONE = 1
