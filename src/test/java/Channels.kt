/* Test helpers: start MainActivity and play the Dart side through its messenger. */
import android.os.Looper
import com.wixakurye.app.MainActivity
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * setup() takes the activity through create, start, resume and visible, so its messenger and
 * channels are in place before any message is sent.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Replies are posted to the paused main looper, so it is idled between short sleeps until the
 * answer arrives or about five seconds have passed. After that, get waits one more second and then
 * throws TimeoutException.
 */
fun MainActivity.send(channel: String, message: Any?): Any? {
    val answer = CompletableFuture<Any?>()
    messenger.send(channel, message) { answer.complete(it) }
    val deadline = System.currentTimeMillis() + 5000
    while (!answer.isDone && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return answer.get(1, TimeUnit.SECONDS)
}

/**
 * Sends a MethodCall built from the name alone on MainActivity.CHANNEL.
 */
fun MainActivity.method(name: String) = send(MainActivity.CHANNEL, MethodCall(name))
