/*
 * Defines the server address, scheme included and without a trailing slash.
 */
package com.dallelor.smartwear.net

const val DOMAIN = "http://api.watchapp.example"
