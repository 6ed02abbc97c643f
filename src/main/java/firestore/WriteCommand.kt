/* Adds one write command (set, update or delete of an input) to a write batch. */
package firestore

import com.google.firebase.firestore.WriteBatch

fun WriteBatch.add(command: WriteCommand): WriteBatch = command.input.let {
    when (command.type) {
        WriteType.SET -> set(it.path, it.data ?: emptyMap(), it.merge)
        WriteType.UPDATE -> update(it.path, it.data ?: emptyMap())
        WriteType.DELETE -> delete(it.path)
    }
}
