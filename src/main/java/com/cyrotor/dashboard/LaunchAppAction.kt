package com.cyrotor.dashboard

import android.content.Intent
import android.content.pm.ResolveInfo

/** Closes the dialog and starts the launcher activity of the given app. */
internal class LaunchAppAction(
    private val dismiss: () -> Unit,
    private val activity: MainActivity,
    private val app: ResolveInfo
) : Function0<Unit> {
    override fun invoke() {
        launch()
    }

    fun launch() {
        // Dismisses first, so the dialog is already closed when the app opens.
        dismiss()
        // An explicit MAIN/LAUNCHER intent targets this exact activity rather than the package's
        // default.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app.activityInfo.packageName, app.activityInfo.name)
        activity.open(intent)
    }
}
