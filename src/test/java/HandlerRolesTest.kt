/* DatabaseMessageHandler as its libraries' callers use it: task continuations, a SQLite read and a component factory. */
import android.util.Base64
import appcheck.IssuedToken
import appcheck.StoredToken
import appcheck.TokenResult
import com.google.android.datatransport.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import common.DataStoreException
import common.ErrorCode
import components.FirebaseContext
import failures.ServiceException
import firebase.database.messages.DatabaseMessageHandler
import io.grpc.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.TransportSchema
import transport.ContextRecord

/**
 * DatabaseMessageHandler is driven by the calls its libraries make: continueWith and onSuccessTask
 * continuations, apply on an open SQLite database, and create with a FirebaseContext.
 */
@RunWith(RobolectricTestRunner::class)
class HandlerRolesTest {
    /**
     * Returns the DataStoreException that the code-5 continuation fails with. The cast throws if
     * the failure has any other type.
     */
    private fun rpcFailure(error: Exception) =
        Tasks.forException<Any?>(error).continueWith(DatabaseMessageHandler(5)).settled().exception as DataStoreException

    @Test
    fun rpcContinuationMapsFailuresToDataStoreExceptions() {
        assertTrue(Tasks.forResult<Any?>(null).continueWith(DatabaseMessageHandler(5)).settled().isSuccessful)
        val notFound = rpcFailure(Status.NOT_FOUND.withDescription("no such document").asException())
        assertEquals(ErrorCode.NOT_FOUND, notFound.code)
        assertEquals("NOT_FOUND: no such document", notFound.message)
        assertEquals(ErrorCode.ABORTED, rpcFailure(Status.ABORTED.asRuntimeException()).code)
        val own = DataStoreException("busy", ErrorCode.UNAVAILABLE, null)
        assertSame(own, rpcFailure(own))
        val other = IllegalStateException("broken")
        rpcFailure(other).let { assertEquals(listOf(ErrorCode.UNKNOWN, "broken", other), listOf(it.code, it.message, it.cause)) }
    }

    @Test
    fun appCheckContinuationAlwaysGivesATokenResult() {
        val stored = StoredToken("token", 0, 1000)
        // For code 25, the continuation's result is itself a Task holding a TokenResult. A success
        // gives the stored token and no error. A failure gives a fixed token string and a
        // ServiceException that carries the cause's message and the cause.
        val ok = Tasks.forResult<Any?>(stored).continueWith(DatabaseMessageHandler(25)).settled().result as Task<*>
        assertEquals(listOf("token", null), (ok.result as TokenResult).let { listOf(it.token, it.error) })
        val cause = IllegalStateException("quota")
        val failed = (Tasks.forException<Any?>(cause).continueWith(DatabaseMessageHandler(25)).settled().result as Task<*>).result as TokenResult
        assertEquals("eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ==", failed.token)
        assertEquals(listOf("quota", cause), (failed.error as ServiceException).let { listOf(it.message, it.cause) })
    }

    @Test
    fun issuedTokenBecomesAStoredToken() {
        val before = System.currentTimeMillis()
        // "3600s" becomes 3_600_000 ms. receivedAt is taken during the call, so it cannot be
        // earlier than before.
        val stored = Tasks.forResult<Any?>(IssuedToken("token", "3600s")).onSuccessTask(DatabaseMessageHandler(24)).settled().result as StoredToken
        assertEquals(listOf("token", 3_600_000L), listOf(stored.token, stored.expiresIn))
        assertTrue(stored.receivedAt >= before)
    }

    @Test
    fun applyListsContextsThatHaveEvents() {
        val db = TransportSchema(RuntimeEnvironment.getApplication(), null).writableDatabase
        // Context 2 has no events, so only contexts 1 and 3 should come back. Their priorities 0
        // and 2 map to DEFAULT and HIGHEST. Extras stored as Base64 decode back to the byte 7, and
        // a null stays null.
        val contexts = listOf(arrayOf<Any?>(1, "cct", 0, Base64.encodeToString(byteArrayOf(7), 0)), arrayOf<Any?>(2, "idle", 1, null), arrayOf<Any?>(3, "fcm", 2, null))
        contexts.forEach { db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority, extras) VALUES (?, ?, ?, ?)", it) }
        listOf(1, 3, 3).forEach { db.execSQL("INSERT INTO events (context_id) VALUES (?)", arrayOf(it)) }
        // apply is called inside an open transaction, which is marked successful and ended
        // afterwards.
        db.beginTransaction()
        @Suppress("UNCHECKED_CAST")
        val records = DatabaseMessageHandler(0).apply(db) as List<ContextRecord>
        db.setTransactionSuccessful()
        db.endTransaction()
        // The records are sorted by backend name so the comparison does not depend on the order
        // apply returns them in.
        assertEquals(listOf("cct" to Priority.DEFAULT, "fcm" to Priority.HIGHEST), records.sortedBy { it.backendName }.map { it.backendName to it.priority })
        assertEquals(listOf(7.toByte()), records.first { it.backendName == "cct" }.extras!!.toList())
        assertNull(records.first { it.backendName == "fcm" }.extras)
    }

    @Test
    fun createMakesTheInstallationsComponentForTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // Both contexts wrap the same application, the second under the name "other". The test
        // expects the component to keep the application and both components to report the same id.
        val first = DatabaseMessageHandler(0).create(FirebaseContext(app)) as FirebaseInstallations
        val second = DatabaseMessageHandler(0).create(FirebaseContext("other", app)) as FirebaseInstallations
        assertSame(app, first.app)
        assertEquals(first.id, second.id)
    }
}
