package com.cyrotor.dashboard

import android.content.pm.ResolveInfo
import androidx.compose.runtime.MutableState

/** Marks the given app as the selected one. */
internal class AppSelectAction(
    private val app: ResolveInfo,
    private val selectedAppState: MutableState<ResolveInfo?>
) : Function0<Unit> {
    override fun invoke() {
        select()
    }

    fun select() {
        // Replaces any earlier selection; readers of this state recompose with it.
        selectedAppState.value = app
    }
}
