/*
 * One write made of child writes at absolute paths, as Validation.parseUpdate gives them; a
 * ".priority" child sets the priority beside its parent's value.
 */
package engine

import com.google.firebase.database.Repo
import nodes.Node
import java.util.SortedMap

class CompoundUpdate private constructor(private val writes: SortedMap<String, Any?>) {
    fun applyTo(repo: Repo) = writes.forEach { (path, value) ->
        if (path.endsWith("/.priority")) repo.setPriority(path.removeSuffix("/.priority"), (value as Node).value)
        else repo.set(path, value)
    }

    companion object {
        fun fromPathMerge(writes: SortedMap<String, Any?>) = CompoundUpdate(writes)
    }
}
