/*
 * Starts the drive with location requested, but only if the activity is still at least resumed
 * when this runs.
 */
package com.cyrotor.dashboard

import androidx.lifecycle.Lifecycle

internal class OnResumeStartDriveRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) activity.startDrive(needsLocation = true)
    }
}
