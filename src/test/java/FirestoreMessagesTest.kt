/* Firestore document, batch, query, aggregate, named query and pipeline messages through MainActivity's handlers. */
import com.google.firebase.firestore.Source
import firestore.AggregateRequest
import firestore.AggregateSource
import firestore.AggregateType.AVERAGE
import firestore.AggregateType.COUNT
import firestore.AggregateType.SUM
import firestore.FirestoreApp
import firestore.FirestoreInput
import firestore.FirestoreInstances
import firestore.QueryParameters
import firestore.ReadOptions
import firestore.WriteCommand
import firestore.WriteType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Documents are written and read through the same "firestore.<method>" messages. Replies are
 * [null] or [result] on success, or a list starting with the error code name on failure.
 */
@RunWith(RobolectricTestRunner::class)
class FirestoreMessagesTest {
    private val app = startApp()
    private val fsApp = FirestoreApp("t" + System.nanoTime())
    /**
     * Queries use server reads so that results reflect committed writes rather than the local
     * cache alone.
     */
    private val server = ReadOptions(Source.SERVER)

    private fun send(method: String, vararg args: Any?) = app.send("firestore.$method", arrayListOf(fsApp, *args))

    private fun set(path: String, data: Map<String, Any?>, merge: Boolean = false) = send("documentReferenceSet", FirestoreInput(path, data, merge))

    /**
     * Element 0 of a get reply is a map with "path" and "data". The data is null when the document
     * does not exist.
     */
    private fun data(path: String) = ((send("documentReferenceGet", FirestoreInput(path)) as List<*>)[0] as Map<*, *>)["data"]

    /**
     * Maps each document in a query reply to its path, keeping the order the query returned.
     */
    private fun paths(answer: Any?) = ((answer as List<*>)[0] as List<*>).map { (it as Map<*, *>)["path"] }

    /**
     * Creates ages 20, 30 and 40, with b and c both in Izmir. The filter, aggregate and pipeline
     * tests depend on these values.
     */
    private fun users() {
        set("users/a", mapOf("age" to 20, "city" to "Ankara"))
        set("users/b", mapOf("age" to 30, "city" to "Izmir"))
        set("users/c", mapOf("age" to 40, "city" to "Izmir"))
    }

    @Test
    fun setOverwritesOrMergesAndGetReadsBack() {
        // A plain set replaces the whole document. With merge, the nested address map gains zip
        // and keeps city. The later set of age alone then drops every other field.
        assertEquals(listOf(null), set("users/a", mapOf("name" to "Ada", "address" to mapOf("city" to "Bursa"))))
        set("users/a", mapOf("address" to mapOf("zip" to 16)), merge = true)
        assertEquals(mapOf("name" to "Ada", "address" to mapOf("city" to "Bursa", "zip" to 16)), data("users/a"))
        set("users/a", mapOf("age" to 3))
        assertEquals(listOf(mapOf("path" to "users/a", "data" to mapOf("age" to 3))), send("documentReferenceGet", FirestoreInput("users/a")))
        assertNull(data("users/none"))
    }

    @Test
    fun updateChangesFieldsOfAnExistingDocumentOnly() {
        // Update fails with NOT_FOUND when the document is missing. The dotted key "address.zip"
        // writes into the nested map without touching city or age.
        assertEquals("NOT_FOUND", (send("documentReferenceUpdate", FirestoreInput("users/a", mapOf("age" to 1))) as List<*>)[0])
        set("users/a", mapOf("age" to 1, "address" to mapOf("city" to "Bursa")))
        assertEquals(listOf(null), send("documentReferenceUpdate", FirestoreInput("users/a", mapOf("address.zip" to 16))))
        assertEquals(mapOf("age" to 1, "address" to mapOf("city" to "Bursa", "zip" to 16)), data("users/a"))
    }

    @Test
    fun deleteRemovesTheDocument() {
        set("users/a", mapOf("age" to 1))
        assertEquals(listOf(null), send("documentReferenceDelete", FirestoreInput("users/a")))
        assertNull(data("users/a"))
    }

    @Test
    fun batchCommitAppliesAllCommandsOrNone() {
        // The second command updates a missing document, so the whole batch fails and even the
        // first SET leaves no users/a.
        val failing = listOf(WriteCommand(WriteType.SET, FirestoreInput("users/a", mapOf("n" to 1))), WriteCommand(WriteType.UPDATE, FirestoreInput("users/x", mapOf("n" to 2))))
        assertEquals("NOT_FOUND", (send("writeBatchCommit", failing) as List<*>)[0])
        assertNull(data("users/a"))
        // The commands run in list order. Setting a, setting b and then deleting a leaves only
        // users/b.
        val commands = listOf(WriteType.SET to "users/a", WriteType.SET to "users/b", WriteType.DELETE to "users/a").map { (type, path) -> WriteCommand(type, FirestoreInput(path, mapOf("n" to 1))) }
        assertEquals(listOf(null), send("writeBatchCommit", commands))
        assertEquals(listOf("users/b"), paths(send("queryGet", "users", false, null, server)))
    }

    @Test
    fun queryGetFiltersOrdersAndLimits() {
        users()
        set("countries/tr/users/d", mapOf("age" to 50, "city" to "Izmir"))
        // The filters are city == Izmir and age >= 30, ordered by age with true, and limited to 2.
        // The expected order c(40), b(30) shows that true means descending.
        val parameters = QueryParameters(listOf(listOf("city", "==", "Izmir"), listOf("age", ">=", 30)), listOf(listOf("age", true)), 2)
        assertEquals(listOf("users/c", "users/b"), paths(send("queryGet", "users", false, parameters, server)))
        // With the flag set to true, the nested countries/tr/users/d matches too. Limit 2 then
        // keeps d(50) and c(40), and the null read options still return them.
        assertEquals(listOf("countries/tr/users/d", "users/c"), paths(send("queryGet", "users", true, parameters, null)))
    }

    @Test
    fun aggregateQueryCountsSumsAndAverages() {
        users()
        // For Izmir the results are count 2, sum 30+40=70 as a Long, and average 35.0. The average
        // over the collection "empty" is null, and an empty request list gives a null reply rather
        // than a list.
        val requests = listOf(AggregateRequest(COUNT), AggregateRequest(SUM, "age"), AggregateRequest(AVERAGE, "age"))
        val where = QueryParameters(listOf(listOf("city", "==", "Izmir")))
        assertEquals(listOf(listOf(listOf(COUNT, null, 2L), listOf(SUM, "age", 70L), listOf(AVERAGE, "age", 35.0))),
            send("aggregateQuery", "users", where, AggregateSource.SERVER, requests, false))
        assertEquals(listOf(listOf(listOf(AVERAGE, "age", null))), send("aggregateQuery", "empty", null, AggregateSource.SERVER, requests.drop(2), false))
        assertNull(send("aggregateQuery", "users", null, AggregateSource.SERVER, emptyList<AggregateRequest>(), false))
    }

    @Test
    fun namedQueryGetRunsTheQueryKeptUnderItsName() {
        users()
        val store = FirestoreInstances.forApp(fsApp)
        // The query is registered on the store directly, and the message finds it by name. The
        // limit of 1 with descending age gives users/c, and an unknown name gives NOT_FOUND.
        store.putNamedQuery("oldest", store.collection("users").orderBy(listOf("age"), true).limit(1))
        assertEquals(listOf("users/c"), paths(send("namedQueryGet", "oldest", server)))
        assertEquals("NOT_FOUND", (send("namedQueryGet", "missing", server) as List<*>)[0])
    }

    @Test
    fun executePipelineRunsItsStages() {
        users()
        fun stage(name: String, vararg args: Any) = mapOf("stage" to name, "args" to args.toList())
        // The stages narrow the data step by step. where age > 20 keeps b and c, sorting
        // descending puts c first, and limit 1 leaves c. A pipeline without a collection stage
        // fails with IllegalArgumentException.
        val answer = (send("executePipeline", listOf(stage("collection", "users"), stage("where", "age", ">", 20), stage("sort", "age", "descending"), stage("limit", 1)), emptyMap<String, Any>()) as List<*>)[0] as Map<*, *>
        assertEquals(listOf(mapOf("path" to "users/c", "data" to mapOf("age" to 40, "city" to "Izmir"))), answer["results"])
        assertEquals("IllegalArgumentException", (send("executePipeline", listOf(stage("where", "age", ">", 20)), emptyMap<String, Any>()) as List<*>)[0])
    }
}
