/* Firestore instance messages: network, pending writes, terminate, persistence, indexes and logging. */
import com.google.firebase.firestore.Source
import common.DataStoreException
import common.ErrorCode
import firestore.FirestoreApp
import firestore.FirestoreInput
import firestore.FirestoreInstances
import firestore.FirestoreRequest
import firestore.ReadOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Every message carries the FirestoreApp first. A success replies [null] or a result list, and a
 * failure replies with a list whose first element is the error code name.
 */
@RunWith(RobolectricTestRunner::class)
class FirestoreInstanceTest {
    private val app = startApp()
    /**
     * The nanoTime suffix gives each test a separate instance.
     */
    private val fsApp = FirestoreApp("t" + System.nanoTime())
    /**
     * This is a getter, so each read looks the instance up again. The terminate test relies on
     * that to see a new instance after closing.
     */
    private val store get() = FirestoreInstances.forApp(fsApp)

    private fun send(method: String, vararg args: Any?) = app.send("firestore.$method", arrayListOf(fsApp, *args))

    private fun set(path: String) = send("documentReferenceSet", FirestoreInput(path, mapOf("n" to 1)))

    /**
     * Reads the users collection from the given source. On success, element 0 of the reply is the
     * list of documents; on failure, it is the code name.
     */
    private fun query(source: Source) = send("queryGet", "users", false, null, ReadOptions(source)) as List<*>

    @Test
    fun pendingWritesWaitForTheNetwork() {
        // While the network is off, the write can be read from the cache, but a server read fails
        // with UNAVAILABLE. After enableNetwork, the server read finds the one document.
        assertEquals(listOf(null), send("disableNetwork"))
        set("users/a")
        assertEquals(listOf(listOf(mapOf("path" to "users/a", "data" to mapOf("n" to 1)))), query(Source.CACHE))
        assertEquals("UNAVAILABLE", query(Source.SERVER)[0])
        assertEquals(listOf(null), send("enableNetwork"))
        assertEquals(1, (query(Source.SERVER)[0] as List<*>).size)
    }

    @Test
    fun waitForPendingWritesAnswersOnceTheyReachTheServer() {
        send("disableNetwork")
        set("users/a")
        val answer = CompletableFuture<Any?>()
        app.messenger.send("firestore.waitForPendingWrites", arrayListOf(fsApp)) { answer.complete(it) }
        // The 200 ms pause gives the handler time to answer early if it would. It must stay
        // pending until the network comes back.
        Thread.sleep(200)
        assertFalse(answer.isDone)
        send("enableNetwork")
        assertEquals(listOf(null), answer.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun terminateClosesTheInstance() {
        val closed = store
        assertEquals(listOf(null), send("terminate"))
        // The instance fetched before terminate now rejects reads with FAILED_PRECONDITION, and
        // the next lookup builds a different instance.
        assertEquals(ErrorCode.FAILED_PRECONDITION, (runCatching { closed.get("users/a") }.exceptionOrNull() as DataStoreException).code)
        assertNotSame(closed, store)
    }

    @Test
    fun clearPersistenceOnlyOutsideARunningInstance() {
        set("users/a")
        // Clearing is refused while the instance runs. After terminate it empties the cache, but
        // the server copy of users/a remains.
        assertEquals("FAILED_PRECONDITION", (send("clearPersistence") as List<*>)[0])
        send("terminate")
        assertEquals(listOf(null), send("clearPersistence"))
        assertEquals(listOf(emptyList<Any>()), query(Source.CACHE))
        assertEquals(1, (query(Source.SERVER)[0] as List<*>).size)
    }

    @Test
    fun setIndexConfigurationKeepsValidJson() {
        // Valid JSON is kept parsed, with zero indexes here. Malformed text replies with the
        // exception's class name.
        assertEquals(listOf(null), send("setIndexConfiguration", """{"indexes": []}"""))
        assertEquals(0, store.indexConfiguration!!.getJSONArray("indexes").length())
        assertEquals("JSONException", (send("setIndexConfiguration", "{indexes") as List<*>)[0])
    }

    @Test
    fun setLoggingEnabledLogsOperations() {
        // This message carries only the flag, without the app. The test checks that a log line
        // containing "commit" appears under the "Firestore" tag.
        assertEquals(listOf(null), app.send("firestore.setLoggingEnabled", arrayListOf(true)))
        set("users/a")
        app.send("firestore.setLoggingEnabled", arrayListOf(false))
        assertTrue(ShadowLog.getLogsForTag("Firestore").any { it.msg.contains("commit") })
    }

    @Test
    fun indexManagerRequestsChangeTheIndexState() {
        // A configuration is stored first so that DELETE_ALL_INDEXES has something to clear, which
        // leaves indexConfiguration null. The auto-creation requests switch indexAutoCreation on
        // and then off.
        send("setIndexConfiguration", "{}")
        assertEquals(listOf(null), send("persistenceCacheIndexManagerRequest", FirestoreRequest.ENABLE_INDEX_AUTO_CREATION))
        assertTrue(store.indexAutoCreation)
        send("persistenceCacheIndexManagerRequest", FirestoreRequest.DISABLE_INDEX_AUTO_CREATION)
        assertFalse(store.indexAutoCreation)
        send("persistenceCacheIndexManagerRequest", FirestoreRequest.DELETE_ALL_INDEXES)
        assertNull(store.indexConfiguration)
    }
}
