/*
 * The start example, run on its own (see README): Robolectric launches MainActivity and this plays
 * the Dart side, sending the method call named by -Dcall (cihazBilgisi by default) through the
 * messenger and printing the reply.
 */
import com.wixakurye.app.MainActivity
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val name = System.getProperty("call") ?: "cihazBilgisi"
        startApp().messenger.send(MainActivity.CHANNEL, MethodCall(name)) { println("$name -> $it") }
    }
}
