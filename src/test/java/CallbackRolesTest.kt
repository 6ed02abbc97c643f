/* DispatchCallback as its libraries' callers use it: task listeners and continuations, constructors, futures, components. */
import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Bundle
import app.platform.DispatchCallback
import appcheck.RecaptchaAppCheckProvider
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaTasksClient
import components.FirebaseContext
import futures.ListenableFuture
import io.flutter.plugin.common.ReplyResult
import location.ErrorCodes
import location.LocationClient
import location.LocationServiceCheck
import location.LocationSettingsResponse
import location.LocationSettingsResult
import location.LocationSettingsStates
import location.PositionCallback
import messaging.BindRequest
import messaging.WakeLockHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Each test pairs a target object with an integer code in DispatchCallback and hands it to the
 * library that calls it back. It then checks the effect that call has on the target, or the
 * replies gathered in answers.
 */
@RunWith(RobolectricTestRunner::class)
class CallbackRolesTest {
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test and holds
     * that test's replies in the order they were given.
     */
    private val answers = ArrayList<Any?>()
    /**
     * Records whatever is replied. It is passed into LocationServiceCheck, PositionCallback and
     * LocationClient so the test can read their replies from answers.
     */
    private val result = ReplyResult { answers += it }
    /**
     * This is the reply the location check gives when it cannot read any settings, whether the
     * task has no result or has failed. It holds a code, a message and null details.
     */
    private val disabled = listOf("LOCATION_SERVICES_DISABLED", "Location services are disabled.", null)
    /**
     * Two values that must agree: the fix passed to the callbacks, and the map they are expected
     * to reply with for it. Accuracy 5f comes back as the Double 5.0, and time 1000 comes back as
     * the Long timestamp 1000L.
     */
    private val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.0; longitude = 29.0; accuracy = 5f; time = 1000 }
    private val position = mapOf("latitude" to 41.0, "longitude" to 29.0, "accuracy" to 5.0, "timestamp" to 1000L)

    /**
     * The cast is unchecked because continueWithTask needs a Continuation that returns a Task. The
     * provider for action "login" receives the outcome of the earlier task.
     */
    @Suppress("UNCHECKED_CAST")
    private fun recaptcha(task: Task<Any?>) = task.continueWithTask(DispatchCallback(RecaptchaAppCheckProvider("login"), 0) as Continuation<Any?, Task<Any?>>).settled()

    /**
     * Uses the same continuation pattern with continueWith and a null target. The test below shows
     * this turns a response Bundle into a token string or a failure.
     */
    private fun register(task: Task<Any?>) = task.continueWith(DispatchCallback(null, 1)).settled()

    /**
     * Collapses both outcomes into one value, the failure message or the result, so each case in
     * thenReadsTheRegisterResponse compares against a single string.
     */
    private fun token(response: Bundle) = register(Tasks.forResult(response)).let { it.exception?.message ?: it.result }

    /**
     * answers is cleared first because single() below needs exactly one reply from this check. A
     * second reply, or none at all, makes it throw.
     */
    private fun locationCheck(task: Task<Any?>): Any? {
        answers.clear()
        task.addOnCompleteListener(DispatchCallback(LocationServiceCheck(result), 1)).settled()
        return answers.single()
    }

    /**
     * Each of the three callbacks is attached to a task that is already finished. The asserts then
     * expect the wakeful extra to be removed from the intent, the bind request's task to succeed,
     * and the scheduled future to be cancelled.
     */
    @Test
    fun onCompleteEndsHoldsFinishesRequestsAndCancelsFutures() {
        val intent = Intent().putExtra(WakeLockHolder.WAKEFUL, true)
        val request = BindRequest()
        // The one-hour delay keeps the future pending, so isCancelled can only be true if the
        // callback cancelled it.
        val future = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        listOf(DispatchCallback(intent, 2), DispatchCallback(request, 3), DispatchCallback(future, 4)).forEach { Tasks.forResult<Any?>(null).addOnCompleteListener(it) }
        Tasks.forResult(null).settled()
        assertFalse(intent.hasExtra(WakeLockHolder.WAKEFUL))
        assertTrue(request.taskCompletionSource.task.isSuccessful)
        assertTrue(future.isCancelled)
    }

    @Test
    fun onCompleteAnswersWhetherLocationServicesAreEnabled() {
        fun states(states: LocationSettingsStates?) = locationCheck(Tasks.forResult(LocationSettingsResponse(LocationSettingsResult(states))))
        assertEquals(listOf(true), states(LocationSettingsStates(false, true)))
        assertEquals(listOf(true), states(LocationSettingsStates(true, false)))
        assertEquals(listOf(false), states(LocationSettingsStates(false, false)))
        assertEquals(listOf(false), states(null))
        assertEquals(disabled, locationCheck(Tasks.forResult(null)))
        assertEquals(disabled, locationCheck(Tasks.forException(IllegalStateException())))
    }

    /**
     * A success hands the fix to PositionCallback, which replies with the position map in a
     * one-element list. A failure replies with ERROR_WHILE_ACQUIRING_POSITION, the text ErrorCodes
     * gives for 2, and null.
     */
    @Test
    fun locationListenersAnswerThePositionOrTheError() {
        Tasks.forResult<Any?>(location).addOnSuccessListener(DispatchCallback(PositionCallback(result), 1)).settled()
        Tasks.forException<Any?>(IOException()).addOnFailureListener(DispatchCallback(PositionCallback(result), 1)).settled()
        assertEquals(listOf(listOf(position), listOf("ERROR_WHILE_ACQUIRING_POSITION", ErrorCodes.description(2), null)), answers)
    }

    @Test
    fun onSuccessStartsTheClientsPositionUpdates() {
        val app = RuntimeEnvironment.getApplication()
        // The app is granted fine location before the client is built, because GPS updates from
        // LocationManager require that permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val client = LocationClient(app, PositionCallback(result), LocationRequest.Builder(1000).build())
        // After the success listener runs, a simulated fix must reach PositionCallback. The single
        // expected reply therefore shows that the client has started receiving updates.
        Tasks.forResult<Any?>(null).addOnSuccessListener(DispatchCallback(client, 14)).settled()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        assertEquals(listOf(listOf(position)), answers)
    }

    /**
     * A finished client yields a token string that starts with the action and a colon. A failed
     * task passes its own exception through; assertSame checks that it is not wrapped.
     */
    @Test
    fun thenExecutesRecaptchaOnceTheClientIsThere() {
        assertTrue((recaptcha(Tasks.forResult(RecaptchaTasksClient())).result as String).startsWith("login:"))
        val failure = IOException("no client")
        assertSame(failure, recaptcha(Tasks.forException(failure)).exception)
    }

    /**
     * registration_id and unregistered values are returned as they are. The error value "RST"
     * becomes "INSTANCE_ID_RESET", and other error values pass through. An empty bundle gives
     * "SERVICE_NOT_AVAILABLE", and a failed task keeps its own exception.
     */
    @Test
    fun thenReadsTheRegisterResponse() {
        fun bundle(key: String, value: String) = Bundle().apply { putString(key, value) }
        assertEquals("tok", token(bundle("registration_id", "tok")))
        assertEquals("gone", token(bundle("unregistered", "gone")))
        assertEquals("INSTANCE_ID_RESET", token(bundle("error", "RST")))
        assertEquals("TOO_MANY", token(bundle("error", "TOO_MANY")))
        assertEquals("SERVICE_NOT_AVAILABLE", token(Bundle()))
        val failure = IOException("offline")
        assertSame(failure, register(Tasks.forException(failure)).exception)
    }

    /**
     * Plain has only a no-argument constructor, while Needy's only constructor takes a String. The
     * test shows that construct still produces a Needy from the class alone.
     */
    class Plain

    class Needy(val name: String)

    /**
     * The initializer always throws. construct must therefore report a failure that names the
     * constructor and carries this exception's message in its cause.
     */
    class Failing {
        init {
            throw IllegalStateException("no")
        }
    }

    @Test
    fun constructMakesInstancesWithOrWithoutAConstructor() {
        assertTrue(DispatchCallback(Plain::class.java.getDeclaredConstructor(), 9).construct() is Plain)
        assertTrue(DispatchCallback(Needy::class.java, 1).construct() is Needy)
        // runCatching keeps the failure so its message and cause can be checked. The !! makes the
        // test fail outright if construct succeeded.
        val error = runCatching { DispatchCallback(Failing::class.java.getDeclaredConstructor(), 9).construct() }.exceptionOrNull()!!
        assertTrue(error.message!!.contains("CallbackRolesTest\$Failing()"))
        assertEquals("no", error.cause!!.message)
    }

    /**
     * The test expects each completed future's value to be readable from the holder afterwards,
     * for code 6 and code 1 alike. The second value replaces the first, and create returns the
     * holder itself.
     */
    @Test
    fun futureValuesReachTheHolderAndComponentsAreTheTarget() {
        val holder = c2.d_2()
        val value = S1.b_2()
        ListenableFuture<S1.b_2>().apply { addListener(DispatchCallback(holder, 6)) }.complete(value)
        assertSame(value, holder.c.get())
        val other = Y1.b_2()
        ListenableFuture<Y1.b_2>().apply { addListener(DispatchCallback(holder, 1)) }.complete(other)
        assertSame(other, holder.c.get())
        assertSame(holder, DispatchCallback(holder, 1).create(FirebaseContext()))
    }
}
