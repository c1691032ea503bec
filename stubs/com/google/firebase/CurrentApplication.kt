// Stand-in helper for the Firebase stand-ins in stubs/: the running Application, which the app
// never hands to Firebase. ActivityThread.currentApplication() answers on a device and under
// Robolectric alike; each stand-in keeps its state per Application, that is per process.
package com.google.firebase

import android.app.Application

internal fun currentApplication(): Application =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
