/* Maps a stored priority number back to its Priority, through transport-runtime's PriorityMapping. */
package encoding

import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.util.PriorityMapping

object PriorityCodes {
    fun fromValue(value: Int): Priority = PriorityMapping.valueOf(value)
}
