/* Realtime Database messages (codes 0-4) through MainActivity's handlers, read back from the stand-in. */
import android.os.Looper
import firebase.database.messages.DatabaseInstances
import firebase.database.messages.DatabasePigeonFirebaseApp
import firebase.database.messages.DatabaseReferenceRequest
import firebase.database.messages.UpdateRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Each test sends the app descriptor and a request on "database.<method>" through the messenger,
 * then reads the repo directly to check what was written. A success reply is [null].
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseMessagesTest {
    private val app = startApp()
    /**
     * The nanoTime suffix gives each test its own DatabaseInstances entry and repo, so data
     * written by other tests is not visible.
     */
    private val db = DatabasePigeonFirebaseApp(javaClass.name + System.nanoTime(), "https://db.test")
    private val repo = DatabaseInstances.forApp(db).repo

    private fun send(method: String, request: Any) = app.send("database.$method", listOf(db, request))

    /**
     * Only the size of the reply is returned. Each rejection below expects three elements, while a
     * success reply has one.
     */
    private fun failure(method: String, request: Any) = (send(method, request) as List<*>).size

    @Test
    fun updateMergesChildPathsUnderTheReference() {
        // The seeded age shows that update merges rather than replaces at the reference. "1/name"
        // adds a field beside age, while "2" sets users/2 to the given map.
        repo.set("/users/1/age", 36)
        assertEquals(listOf(null), send("update", UpdateRequest("/users", mapOf("1/name" to "Ada", "2" to mapOf("name" to "Bob")))))
        assertEquals(mapOf("name" to "Ada", "age" to 36), repo.read("/users/1"))
        assertEquals("Bob", repo.read("/users/2/name"))
    }

    @Test
    fun setPriorityWritesThePriorityBesideTheValue() {
        // A numeric priority reads back as the Double 5.0, and the boolean true reads back as the
        // string "true". A path under /.info is rejected.
        assertEquals(listOf(null), send("setPriority", DatabaseReferenceRequest("/users/1", null, 5)))
        assertEquals(5.0, repo.read("/users/1/.priority"))
        assertEquals(listOf(null), send("setPriority", DatabaseReferenceRequest("/users/1", null, true)))
        assertEquals("true", repo.read("/users/1/.priority"))
        assertEquals(3, failure("setPriority", DatabaseReferenceRequest("/.info/x", null, 1)))
    }

    @Test
    fun setPriorityFallbackAnswersOnceWhileTheWriteIsPending() {
        // The latch blocks the repo's worker, so the write cannot run yet. Even after three
        // seconds of looper time, the handler has answered [null] exactly once.
        val busy = CountDownLatch(1)
        repo.scheduleNow { busy.await() }
        val answers = ArrayList<Any?>()
        app.messenger.send("database.setPriority", listOf(db, DatabaseReferenceRequest("/a", null, "p"))) { answers += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(listOf(null)), answers)
        busy.countDown()
        // Once the worker is released, the test waits for a task queued afterwards and idles the
        // looper. Any second reply would have arrived by then, so the count must still be 1, and
        // the priority must now be written.
        val written = CountDownLatch(1)
        repo.scheduleNow { written.countDown() }
        written.await()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers.size)
        assertEquals("p", repo.read("/a/.priority"))
    }

    @Test
    fun onDisconnectSetWaitsForTheDisconnect() {
        // The value is only queued, so nothing appears at /status until disconnect() runs it.
        assertEquals(listOf(null), send("onDisconnectSet", DatabaseReferenceRequest("/status", "offline")))
        assertNull(repo.read("/status"))
        repo.disconnect()
        assertEquals("offline", repo.read("/status"))
    }

    @Test
    fun onDisconnectSetWithPriorityKeepsStringAndNumberPriorities() {
        // Both a string priority and a number priority survive the disconnect. The number reads
        // back as a Double, and the value itself is written beside it.
        send("onDisconnectSetWithPriority", DatabaseReferenceRequest("/a", "x", "high"))
        send("onDisconnectSetWithPriority", DatabaseReferenceRequest("/b", "y", 5))
        repo.disconnect()
        assertEquals("high", repo.read("/a/.priority"))
        assertEquals("y", repo.read("/b"))
        assertEquals(5.0, repo.read("/b/.priority"))
    }

    @Test
    fun onDisconnectUpdateAnswersOnceQueuedAsOneUpdate() {
        val busy = CountDownLatch(1)
        repo.scheduleNow { busy.await() }
        val answers = ArrayList<Any?>()
        app.messenger.send("database.onDisconnectUpdate", listOf(db, UpdateRequest("/users/1", mapOf("online" to false, "seen/.priority" to 2)))) { answers += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, answers.size)
        busy.countDown()
        val queued = CountDownLatch(1)
        repo.scheduleNow { queued.countDown() }
        queued.await()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf(null)), answers)
        assertNull(repo.read("/users/1/online"))
        repo.disconnect()
        assertEquals(false, repo.read("/users/1/online"))
        assertEquals(2.0, repo.read("/users/1/seen/.priority"))
    }

    @Test
    fun updatesWithBadKeysOrPrioritiesAreRejected() {
        // Each request is rejected: "1" overlaps "1/name", "a#b" contains '#', true is given as a
        // priority, and /.info is not writable. The disconnect afterwards shows that none of them
        // was queued.
        assertEquals(3, failure("onDisconnectUpdate", UpdateRequest("/users", mapOf("1" to "a", "1/name" to "b"))))
        assertEquals(3, failure("onDisconnectUpdate", UpdateRequest("/users", mapOf("a#b" to 1))))
        assertEquals(3, failure("onDisconnectUpdate", UpdateRequest("/users", mapOf("a/.priority" to true))))
        assertEquals(3, failure("onDisconnectUpdate", UpdateRequest("/.info", mapOf("x" to 1))))
        repo.disconnect()
        assertNull(repo.read("/users"))
    }
}
