/* Test helper: runs the main looper, where Tasks' callbacks without an executor land. */
import android.os.Looper
import com.google.android.gms.tasks.Task
import org.robolectric.Shadows.shadowOf

fun <T> Task<T>.settled(): Task<T> = apply { shadowOf(Looper.getMainLooper()).idle() }
