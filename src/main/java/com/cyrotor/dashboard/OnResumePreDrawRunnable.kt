/*
 * Defers the drive start by posting a second runnable to the activity's decor view, so it runs on
 * a later pass of the main thread's queue.
 */
package com.cyrotor.dashboard

import android.view.View

class OnResumePreDrawRunnable(
    private val view: View,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        activity.window.decorView.post(OnResumeStartDriveRunnable(activity))
    }
}
