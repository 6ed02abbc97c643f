/*
 * Stand-in for the Firebase Installations service's registrar: createInstallations makes the
 * installations component for the container's app, holding the app and an installation id
 * created once per app and kept in its preferences.
 */
package com.google.firebase.installations

import android.app.Application
import android.content.Context
import components.FirebaseContext
import java.util.UUID

object FirebaseInstallationsRegistrar {
    fun createInstallations(container: FirebaseContext) = FirebaseInstallations(container.get(Application::class.java))
}

class FirebaseInstallations(val app: Application) {
    val id: String by lazy {
        val preferences = app.getSharedPreferences("installations", Context.MODE_PRIVATE)
        preferences.getString("id", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
    }
}
