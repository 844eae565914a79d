/*
 * Application holding one DashboardRepository, built lazily when dashboard is first read.
 */
package com.cyrotor.dashboard

import android.app.Application
import com.cyrotor.dashboard.data.DashboardRepository

class DashboardApp : Application() {
    val dashboard by lazy { DashboardRepository(this) }
}
