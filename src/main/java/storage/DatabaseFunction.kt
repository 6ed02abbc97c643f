/* A function run on an open SQLite database, such as a read inside a transaction. */
package storage

fun interface DatabaseFunction {
    fun apply(value: Any?): Any?
}
