/*
 * The app's start. onCreate creates the channel handlers and registers them by channel name with
 * the Flutter engine's messenger: DispatchCallback serves the method channel CHANNEL, and one
 * DatabaseMessageHandler serves each host-API channel, its code being the name's index in
 * HOST_API (0-4 Realtime Database, 5-21 Firestore).
 */
package com.wixakurye.app

import android.app.Activity
import android.os.Bundle
import app.platform.DispatchCallback
import firebase.database.messages.DatabaseMessageHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class MainActivity : Activity() {
    val messenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(DispatchCallback(this, 1))
        HOST_API.forEachIndexed { code, name -> messenger.setMessageHandler(name, DatabaseMessageHandler(code)) }
    }

    companion object {
        const val CHANNEL = "com.wixakurye.app/pil"
        val HOST_API = listOf(
            "database.update", "database.setPriority", "database.onDisconnectSet",
            "database.onDisconnectSetWithPriority", "database.onDisconnectUpdate",
            "firestore.aggregateQuery", "firestore.writeBatchCommit", "firestore.namedQueryGet",
            "firestore.persistenceCacheIndexManagerRequest", "firestore.executePipeline",
            "firestore.clearPersistence", "firestore.disableNetwork", "firestore.enableNetwork",
            "firestore.terminate", "firestore.waitForPendingWrites", "firestore.setIndexConfiguration",
            "firestore.setLoggingEnabled", "firestore.documentReferenceSet",
            "firestore.documentReferenceUpdate", "firestore.documentReferenceGet",
            "firestore.documentReferenceDelete", "firestore.queryGet",
        )
    }
}
