package com.garvenor.android.vlcrstreamer.activities

/**
 * Holds one settings row's text, flags and optional click action for SettingsListAdapter.
 */
data class SettingsListItem(
    var primaryText: String,
    var secondaryText:String? ="",
    val onClick: (() -> Unit)? = { log("clicked") },
    var isSeparator:Boolean = false,
    var isCheckBox :Boolean=false,
    var isChecked:Boolean=false)
