/* A transport context as stored: backend name, priority and extras, made through builder(). */
package transport

import com.google.android.datatransport.Priority

class ContextRecord(val backendName: String?, val priority: Priority?, val extras: ByteArray?) {
    class Builder {
        private var name: String? = null
        var priority: Priority? = null
        var extras: ByteArray? = null

        fun setBackendName(name: String?) = apply { this.name = name }

        fun build() = ContextRecord(name, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
