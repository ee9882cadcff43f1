/*
 * Audio format codes and device checks, which Java sees as static members of PrefsxKt.
 */
@file:JvmName("PrefsxKt")

package com.garvenor.android.vlcrstreamer.utils

import android.os.Build

import java.util.Locale

val formatDefault = 0
val formatAAC = 1
val formatMP3 = 2

val format
	get() = when {
		// Two device models, compared without regard to case, get a fixed format, and all others
		// get formatDefault.
		Build.MODEL.lowercase(Locale.getDefault()) == "GT-I9300".lowercase(Locale.getDefault()) -> formatAAC
		Build.MODEL.lowercase(Locale.getDefault()) == "Galaxy Nexus".lowercase(Locale.getDefault()) -> formatMP3
		else -> formatDefault
	}

val isPaid get() = false
