package com.cyrotor.dashboard.data
