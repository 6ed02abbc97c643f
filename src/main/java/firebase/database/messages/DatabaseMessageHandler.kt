/*
 * Turns incoming channel messages into Realtime Database writes or Firestore jobs, and also serves
 * as a task continuation, a SQLite read function and a component factory. The constructor's type
 * code picks the behaviour in every method. In handle, codes 0–4 run database writes on the
 * calling thread and answer through a ReplyCallback. Codes 6–21, and any other unmatched code,
 * hand a runnable to the Flutter plugin's cached thread pool with a PigeonReply, so the answer
 * comes later from a pool thread. The continuation methods turn RPC failures into
 * DataStoreException and wrap App Check tokens, apply lists transport contexts from SQLite, and
 * create returns an installations component.
 */
package firebase.database.messages

import appcheck.IssuedToken
import appcheck.StoredToken
import appcheck.TokenResult

import callbacks.CompletionListener
import callbacks.PigeonReply

import channels.MessageHandler

import common.AggregateFieldBase
import common.AggregationQuery
import common.AverageField
import common.CountField
import common.DataStoreException
import common.ErrorCode
import common.FieldList
import common.FieldPathParser
import common.MessageReply
import common.PooledTask
import common.SumField
import common.TaskListener

import components.FirebaseContext
import components.ValueProvider

import conversion.ValueConverter

import encoding.PriorityCodes

import engine.CompoundUpdate

import errors.ErrorMapper

import failures.ServiceException

import firestore.AggregateRequest
import firestore.AggregateSource
import firestore.FirestoreApp
import firestore.FirestoreInput
import firestore.FirestoreInstances
import firestore.FirestoreRequest
import firestore.QueryParameters
import firestore.QueryRunnable
import firestore.ReadOptions

import helpers.Queries

import nodes.BlankNode

import priorities.PriorityUtilities

import references.PriorityRunnable

import replies.ReplyCallback

import runners.DelayedRunnable
import runners.PooledRunnable

import storage.DatabaseFunction

import transport.ContextRecord

import util.Utilities
import util.Validation

import work.WriteRunnable

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallationsRegistrar

import io.grpc.StatusException
import io.grpc.StatusRuntimeException

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.io.Serializable
import java.util.ArrayList
import java.util.Arrays

import kotlin.jvm.internal.Ref

/**
 * One class covers many unrelated jobs: type is fixed at construction and every override branches
 * on it, so an instance meant for one interface still carries the others. A code with no branch in
 * a method falls into that method's else branch.
 */
class DatabaseMessageHandler(val type: Int) : MessageHandler, ValueProvider, Continuation<Any?, Any?>, DatabaseFunction, SuccessContinuation<Any?, Any?>{

    /**
     * The source argument is dropped; only type is kept.
     */
    constructor(source: Any?, type: Int) : this(type)

    /**
     * Every branch reads its arguments from the message list by position and casts them. In
     * branches 1–4 these casts happen before the try block, so a badly shaped message throws out
     * of handle in every branch and never reaches the reply.
     */
    override fun handle(message: Any?, reply: MessageReply) {
        when(type){
            // Multi-path update: the value must convert to a map, is expanded relative to the
            // reference path, and is scheduled on the reference's repo. The reply is sent only
            // when the write task finishes.
            0 -> {
                val args = message as List<*>
                val inst = args[0] as DatabasePigeonFirebaseApp
                val event = args[1] as UpdateRequest
                val result = ReplyCallback(reply,22)
                val instance = DatabaseInstances.forApp(inst)
                val ref = instance.getReference(event.path)
                val parsedValue = ValueConverter.convert(event.value)
                // The unchecked cast below depends on this check passing.
                Utilities.check(parsedValue is Map<*, *>)

                @Suppress("UNCHECKED_CAST")
                val mapValue = parsedValue as Map<String, Any?>

                // The map is validated and split against ref.path before merging, so its keys are
                // read as child paths of the reference.
                val update = CompoundUpdate.fromPathMerge(Validation.parseUpdate(ref.path, mapValue))
                // The pair's first element is the task that the completion listener is attached to
                // below.
                val onComplete = Utilities.newCompletionPair()
                // scheduleNow hands the write to the repo, and the branch returns without waiting
                // for it.
                ref.repo.scheduleNow(
                    WriteRunnable(
                        ref,
                        update,
                        onComplete,
                        mapValue,
                        4
                    )
                )
                onComplete.first.addOnCompleteListener(CompletionListener(result,21))
            }
            // Sets the priority of a reference and replies through the listener attached to the
            // write task, not directly.
            1 -> {
                val args = message as List<*>
                val inst = args[0] as DatabasePigeonFirebaseApp
                val event = args[1] as DatabaseReferenceRequest
                val result = ReplyCallback(reply,20)
                val priority = event.priority
                try {
                    val instance = DatabaseInstances.forApp(inst)
                    val ref = instance.getReference(event.path)
                    // Strings and numbers pass through unchanged and null clears the priority. Any
                    // other type is logged and replaced by its toString, so a Boolean true becomes
                    // the string "true".
                    val newPriority: Serializable? = when (priority) {
                        is String -> priority
                        is Number -> priority
                        null -> null
                        else -> {
                            println("Warning: Unexpected priority type: ${priority::class.java.simpleName}, value: $priority")
                            priority.toString()
                        }
                    }
                    val path = ref.path
                    // Both the priority parse and the writable-path check can throw, and the catch
                    // below turns that into a failure reply. The parse runs before the check, so
                    // parse errors surface first.
                    val newVal = PriorityUtilities.parsePriority(path, newPriority)
                    Validation.validateWritablePath(path)
                    val onComplete = Utilities.newCompletionPair()
                    // The branch returns right after scheduling; the outcome comes back through
                    // the task in onComplete.first.
                    ref.repo.scheduleNow(PriorityRunnable(ref,newVal,onComplete, 1))
                    val t = onComplete.first
                    // The same comp object goes to both the completion listener and the delayed
                    // runnable, so the two share it.
                    val comp = Ref.BooleanRef()
                    t.addOnCompleteListener(TaskListener(13, comp, result))
                    // Timeout check on the main thread after three seconds
                    val handler = Handler(Looper.getMainLooper())
                    // The runnable is posted to the main looper, independent of the thread that
                    // called handle.
                    handler.postDelayed(DelayedRunnable(comp, t, result, 8), 3000)
                } catch (e: Exception) {
                    println("Firebase Database setPriority error: ${e.message}")
                    e.printStackTrace()
                    // Failure is reported through the reply and not rethrown, so the caller's
                    // channel always gets an answer once the casts above succeed.
                    result(Result.failure<Unit>(e))
                }
            }
            // Schedules an on-disconnect set with BlankNode.instance as the priority. Success is
            // replied as soon as scheduleSet returns.
            2 -> {
                val args = message as List<*>
                val inst = args[0] as DatabasePigeonFirebaseApp
                val event = args[1] as DatabaseReferenceRequest
                val result = ReplyCallback(reply,12)
                try {
                    val instance = DatabaseInstances.forApp(inst)
                    val ref = instance.getReference(event.path)
                    val disconnect = ref.onDisconnect()
                    disconnect.scheduleSet(event.value, BlankNode.instance)
                    result(Result.success(Unit))
                } catch (error: Exception) {
                    result(Result.failure<Unit>(error))
                }
            }
            // Like the previous branch, but with a priority: a string, a number or null; any other
            // type is rejected by the parse and answered as a failure.
            3 -> {
                val args = message as List<*>
                val inst = args[0] as DatabasePigeonFirebaseApp
                val event = args[1] as DatabaseReferenceRequest
                val result = ReplyCallback(reply,8)
                try {
                    val instance = DatabaseInstances.forApp(inst)
                    val ref = instance.getReference(event.path)
                    val disconnect = ref.onDisconnect()
                    val priority = event.priority
                    // The priority is parsed against the disconnect handle's path, not the
                    // reference's.
                    disconnect.scheduleSet(event.value, PriorityUtilities.parsePriority(disconnect.path, priority))
                    result(Result.success(Unit))
                } catch (error: Exception) {
                    result(Result.failure<Unit>(error))
                }
            }
            // Schedules an on-disconnect multi-path update. The value is parsed against the
            // disconnect path and the write is queued on that handle's repo; the reply is sent
            // when the write task finishes.
            4 -> {
                val args = message as List<*>
                val inst = args[0] as DatabasePigeonFirebaseApp
                val event = args[1] as UpdateRequest
                val result = ReplyCallback(reply,23)
                try {
                    val instance = DatabaseInstances.forApp(inst)
                    val ref = instance.getReference(event.path)
                    val disconnect = ref.onDisconnect()
                    val mapValue = event.value
                    val update = Validation.parseUpdate(disconnect.path, mapValue)
                    val onComplete = Utilities.newCompletionPair()
                    disconnect.repo.scheduleNow(WriteRunnable(disconnect, update, onComplete, mapValue, 5))
                    onComplete.first.addOnCompleteListener(CompletionListener(result,23))
                } catch (error: Exception) {
                    result(Result.failure<Unit>(error))
                }
            }
            // This and the following Firestore branches share one pattern: an empty reply list is
            // wrapped in a PigeonReply with a branch-specific code, and the job runs on the cached
            // thread pool. handle therefore returns before any Firestore work is done.
            6 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val items = args[1] as List<*>?
                val wrappedReply = PigeonReply(replyList, reply, 19)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, items, wrappedReply, 15))
            }
            7 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val path = args[1] as String?
                val options = args[2] as ReadOptions?
                val wrappedReply = PigeonReply(replyList, reply, 22)
                // Receives the app, path, reply and read options, with code 4 choosing the
                // runnable's work.
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledRunnable(app, path, wrappedReply, options, 4))
            }
            8 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val request = args[1] as FirestoreRequest?
                val wrappedReply = PigeonReply(replyList, reply, 20)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, request, wrappedReply, 14))
            }
            9 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val items = args[1] as List<*>?
                val values = args[2] as Map<*, *>?
                val wrappedReply = PigeonReply(replyList, reply, 21)
                // Passes both the list and the map to the pooled runnable, with the reply between
                // them and the options.
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledRunnable(app, items, values, wrappedReply, 3))
            }
            10 -> {
                val replyList = ArrayList<Any?>()
                // This branch and the next four read only the app. They differ only in the
                // PooledTask code and the reply code.
                val app = (message as ArrayList<*>)[0] as FirestoreApp?
                val wrappedReply = PigeonReply(replyList, reply, 23)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(22, app, wrappedReply))
            }
            11 -> {
                val replyList = ArrayList<Any?>()
                val app = (message as ArrayList<*>)[0] as FirestoreApp?
                val wrappedReply = PigeonReply(replyList, reply, 24)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(27, app, wrappedReply))
            }
            12 -> {
                val replyList = ArrayList<Any?>()
                val app = (message as ArrayList<*>)[0] as FirestoreApp?
                val wrappedReply = PigeonReply(replyList, reply, 25)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(23, app, wrappedReply))
            }
            13 -> {
                val replyList = ArrayList<Any?>()
                val app = (message as ArrayList<*>)[0] as FirestoreApp?
                val wrappedReply = PigeonReply(replyList, reply, 26)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(24, app, wrappedReply))
            }
            14 -> {
                val replyList = ArrayList<Any?>()
                val app = (message as ArrayList<*>)[0] as FirestoreApp?
                val wrappedReply = PigeonReply(replyList, reply, 27)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(28, app, wrappedReply))
            }
            15 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val value = args[1] as String?
                val wrappedReply = PigeonReply(replyList, reply, 28)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, value, wrappedReply, 10))
            }
            16 -> {
                val replyList = ArrayList<Any?>()
                // The only argument here is a nullable Boolean, passed straight to the task.
                val enabled = (message as ArrayList<*>)[0] as Boolean?
                val wrappedReply = PigeonReply(replyList, reply, 29)
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledTask(26, enabled, wrappedReply))
            }
            17 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val input = args[1] as FirestoreInput?
                val wrappedReply = PigeonReply(replyList, reply, 13)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, input, wrappedReply, 16))
            }
            18 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val input = args[1] as FirestoreInput?
                val wrappedReply = PigeonReply(replyList, reply, 14)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, input, wrappedReply, 12))
            }
            19 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val input = args[1] as FirestoreInput?
                val wrappedReply = PigeonReply(replyList, reply, 15)
                // Passes input first and app second, in that order.
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(input, app, wrappedReply, 11))
            }
            20 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val input = args[1] as FirestoreInput?
                val wrappedReply = PigeonReply(replyList, reply, 16)
                FlutterFirebasePlugin.cachedThreadPool.execute(DelayedRunnable(app, input, wrappedReply, 13))
            }
            21 -> {
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val path = args[1] as String?
                val isCollectionGroup = args[2] as Boolean?
                val parameters = args[3] as QueryParameters?
                val options = args[4] as ReadOptions?
                val wrappedReply = PigeonReply(replyList, reply, 17)
                // All five query arguments go to QueryRunnable together with the reply, options
                // first.
                FlutterFirebasePlugin.cachedThreadPool.execute(QueryRunnable(options, app, path, isCollectionGroup, parameters, wrappedReply))
            }
            else -> {
                // Aggregate query, and also the target for every unmatched code, 5 included.
                // Unlike the other Firestore branches, the query and its fields are built on the
                // calling thread, and only the aggregation run goes to the pool.
                val replyList = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val app = args[0] as FirestoreApp?
                val path = args[1] as String?
                val parameters = args[2] as QueryParameters?
                val source = args[3] as AggregateSource?
                val aggregates = args[4] as List<*>?
                val isCollectionGroup = args[5] as Boolean?
                val wrappedReply = PigeonReply(replyList, reply, 18)
                // Builds the base query from the app's Firestore instance, the path, the
                // collection-group flag and the parameters.
                val query = Queries.buildQuery(FirestoreInstances.forApp(app), path, isCollectionGroup, parameters)
                val fields = ArrayList<AggregateFieldBase>()
                @Suppress("UNCHECKED_CAST")
                for (aggregate in aggregates as List<AggregateRequest>) {
                    // Aggregate kinds by position: count, sum, average
                    when (aggregate.type.ordinal) {
                        // An ordinal outside 0–2 matches no case and adds no field.
                        0 -> fields.add(CountField(null, "count"))
                        1 -> fields.add(SumField(FieldPathParser.parse(aggregate.field), "sum"))
                        2 -> fields.add(AverageField(FieldPathParser.parse(aggregate.field), "average"))
                    }
                }
                // FieldList is filled with the first field and then the rest. For [count,
                // sum(price)], first is the CountField and rest is [SumField]. An empty aggregate
                // list makes fields[0] throw IndexOutOfBoundsException out of handle.
                val first = fields[0]
                val rest = fields.subList(1, fields.size).toTypedArray()
                val fieldList = FieldList(0)
                fieldList.add(first)
                fieldList.addAll(Arrays.asList(*rest))
                val aggregateQuery = AggregationQuery(query, fieldList)
                // The raw aggregate requests are passed along with the built query and source.
                FlutterFirebasePlugin.cachedThreadPool.execute(PooledRunnable(aggregateQuery, source, aggregates, wrappedReply, 2))
            }
        }
    }

    /**
     * Task continuation: code 5 returns a successful void result or throws a DataStoreException,
     * and code 25 always yields a completed token task.
     */
    override fun then(task: Task<Any?>): Any? {
        when(type){
            5 ->{
                if (task.isSuccessful) {
                    return task.result as Void?
                }
                var exception = task.exception
                // Both RPC exception kinds are turned into a store exception from their status
                // before the type check below.
                if (exception is StatusException) {
                    exception = ErrorMapper.fromStatus(exception.status)
                } else if (exception is StatusRuntimeException) {
                    exception = ErrorMapper.fromStatus(exception.status)
                }
                // An exception that is already a DataStoreException is rethrown as is. Any other
                // exception is wrapped with ErrorCode.UNKNOWN and keeps its message and cause.
                if (exception is DataStoreException) {
                    throw exception
                }
                throw DataStoreException(exception!!.message, ErrorCode.UNKNOWN, exception)
            }
            25 -> {
                // On success the stored token is converted into a TokenResult.
                return if(task.isSuccessful){ Tasks.forResult(TokenResult.fromToken(task.result as StoredToken)) }
                else{
                    val apiException = task.exception!!
                    // Failed requests still resolve, carrying a placeholder token and the error
                    Tasks.forResult(TokenResult("eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ==", ServiceException(apiException.message ?: "Unknown error generating App Check token", task.exception))) }
            }
            else -> {
                return 403
            }
        }
    }
    /**
     * Whatever the code, the value must be an IssuedToken and the result is an already-completed
     * task holding StoredToken.from(token). A value of another type throws ClassCastException.
     */
    override fun then(value: Any?): Task<Any?>{
        val token = value as IssuedToken
        when(type){
            24 -> { return Tasks.forResult<Any?>(StoredToken.from(token)) }
            27 -> { return Tasks.forResult<Any?>(StoredToken.from(token)) }
            else -> {return Tasks.forResult<Any?>(StoredToken.from(token)) }
        }
    }
    /**
     * Returns one ContextRecord per transport context that has at least one event. The join with
     * events filters out contexts without events, and DISTINCT stops duplicates when a context has
     * many events.
     */
    override fun apply(value: Any?): Any? {
        val sqliteDatabase  = value as SQLiteDatabase
        val cursor = sqliteDatabase.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", arrayOf())
        try {
            val contexts: MutableList<Any?> = ArrayList()
            while (cursor.moveToNext()) {
                val builder = ContextRecord.builder()
                // Column indices follow the SELECT list: 1 backend_name, 2 priority, 3 extras.
                // Column 0, _id, is selected but not read.
                builder.setBackendName(cursor.getString(1))
                // The stored integer is mapped back to a priority value by PriorityCodes.
                builder.priority = PriorityCodes.fromValue(cursor.getInt(2))
                val string = cursor.getString(3)
                // Extras are stored as Base64 text and decoded with Base64.DEFAULT. A SQL
                // NULL stays null instead of becoming an empty array.
                builder.extras = if (string == null) null else Base64.decode(string, Base64.DEFAULT)
                contexts.add(builder.build())
            }
            return contexts
        } finally {
            // The finally block closes the cursor even if building a record throws partway through
            // the rows.
            cursor.close()
        }
    }

    /**
     * Ignores type: the context is passed to the registrar, and its result is returned unchanged.
     */
    override fun create(container: FirebaseContext): Any?{
        return FirebaseInstallationsRegistrar.createInstallations(container)
    }
}
