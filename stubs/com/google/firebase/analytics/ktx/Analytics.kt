/*
 * Stand-in for Firebase Analytics' Kotlin extension (com.google.firebase:firebase-analytics-ktx),
 * which no registry here serves. Like the real one, it needs the default FirebaseApp.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
