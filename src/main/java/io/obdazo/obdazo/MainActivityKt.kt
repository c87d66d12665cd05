@file:JvmName("MainActivityKt")

package io.obdazo.obdazo

/**
 * onRequestPermissionsResult matches on this code, so it must differ from any other request code
 * the activity uses.
 */
const val PERMISSION_REQUEST_READ_SMS = 0
