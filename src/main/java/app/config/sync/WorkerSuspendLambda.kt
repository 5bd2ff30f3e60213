/*
 * Runs one of seven suspend blocks, chosen by kind, as a hand-built coroutine state machine over
 * four untyped slots (receiver, arg, extra, result) whose meaning depends on the kind. invoke
 * never runs this instance itself: it asks create for a copy rebuilt from the kind's arguments and
 * steps that copy with invokeSuspend. Each suspending block sets label 1 before calling a suspend
 * function with this as continuation. If that call returns the suspension marker, the block
 * returns it too. On resume the block checks the label and passes the resumed value through
 * throwOnFailure before using it. The blocks cover config fetches, applying a fetched response,
 * foreground worker updates, table flows and constraint waits.
 */
package app.config.sync

import android.content.Context
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.purchases.QueryCallable
import app.purchases.WorkSpec
import app.purchases.callbacks.CallbackAdapter
import app.support2.ResponsePayload
import cancellation.CancellableFuture
import com.google.android.gms.internal.auth.x0_2
import common.JsonFormats
import common.Logging
import concurrent.Futures
import constraints.ConstraintsTracker
import continuations.Continuation
import flows.FlowCollector
import http.HttpStatusCode
import http.ResponseDecodeException
import lambdas.SuspendLambdaBase
import results.PurchaseResult
import results.ResultKt
import room.TableFlowBlock
import scopes.CoroutineLauncher
import serialization.SerializationException
import suspension.CloudStorage
import tasks.AsyncTasks
import text.Strings
import tracking.ConstraintWaiter
import work.BackgroundWorker
import work.ForegroundInfo
import work.Logger
import workutils.ForegroundUpdateTask
import workutils.ForegroundUpdater
import workutils.SerialExecutor
import workutils.WorkForeground
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/** Several suspend blocks share this class; [kind] selects the block to run. */
@Suppress("UNCHECKED_CAST")
class WorkerSuspendLambda(
    val receiver: Any?,
    val arg: Any?,
    val extra: Any?,
    var result: Any?,
    completion: Continuation<*>?,
    val kind: Int,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    // Resume label; kind 1 never suspends and keeps its request id here instead.
    var state: Int = 0

    /**
     * Kind 4 constructor: the database, table names and query fill receiver, arg and extra. The
     * result slot stays null until create writes the flow collector into it.
     */
    constructor(
        database: WorkDatabase_Impl,
        tableNames: Array<String>,
        query: QueryCallable,
        completion: Continuation<*>?,
    ) : this(database, tableNames, query, null, completion, 4)

    /**
     * Kind 1 constructor: the slots are reordered so receiver holds the owner and arg the
     * response, with the request in extra and the date in result.
     */
    constructor(
        response: HttpStatusCode,
        owner: Configuration,
        requestId: Int,
        request: FetchRequest,
        date: Date,
        completion: Continuation<*>?,
    ) : this(owner, response, request, date, completion, 1) {
        // create reads the id back from the label to carry it into each copy, and invokeSuspend
        // compares it with the owner's generation.
        state = requestId
    }

    /**
     * Builds the fresh instance for one run. Kinds 0, 2, 3, 5 and 6 copy all four slots and ignore
     * the result argument. Kind 1 copies its typed values and request id. Only kind 4 keeps the
     * incoming result, the flow collector. Any kind value outside 0..5 is rebuilt as kind 6.
     */
    override fun create(completion: Continuation<*>?, result: Any?): Continuation<*>? {
        return when (kind) {
            0 -> WorkerSuspendLambda(this.receiver, arg, extra, this.result, completion, 0)
            1 -> WorkerSuspendLambda(
                arg as HttpStatusCode,
                this.receiver as Configuration,
                state,
                extra as FetchRequest,
                this.result as Date,
                completion
            )
            2 -> WorkerSuspendLambda(this.receiver, arg, extra, this.result, completion, 2)
            3 -> WorkerSuspendLambda(this.receiver, arg, extra, this.result, completion, 3)
            // The constructor leaves result null, so the collector passed to create is stored
            // afterwards.
            4 -> WorkerSuspendLambda(
                this.receiver as WorkDatabase_Impl,
                arg as Array<String>,
                extra as QueryCallable,
                completion
            ).also { (it as WorkerSuspendLambda).result = result }

            5 -> WorkerSuspendLambda(this.receiver, arg, extra, this.result, completion, 5)
            else -> WorkerSuspendLambda(this.receiver, arg, extra, this.result, completion, 6)
        }
    }

    /**
     * p1 reaches create as its result argument, which only kind 4 keeps, and p2 becomes the
     * completion. Work runs on the copy, so this instance's label and slots are left untouched.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p2 as Continuation<*>?, p1) as WorkerSuspendLambda).invokeSuspend(PurchaseResult.Unit)
    }

    /**
     * value is the resume value: on the first step it is the start value, and after a suspension
     * it is the outcome of the awaited call, which may carry a failure.
     */
    override fun invokeSuspend(value: Any?): Any? {
        var current = value
        when (kind) {
            0 -> {
                // Label 1 means the call below already suspended and value is its outcome; any
                // other non-zero label means a resume arrived without a start.
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    // Setting the label before the call means that, if the fetch suspends, the
                    // next step resumes past it instead of fetching again.
                    state = 1
                    current = Configuration.fetch(
                        receiver as Configuration,
                        arg as HttpMethod,
                        extra as String,
                        this
                    )
                    if (current === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                // A null body yields null without touching the callback; otherwise the callback's
                // return becomes the block's result.
                val bytes = current as ByteArray?
                if (bytes != null) {
                    return (result as (ByteArray) -> Any?).invoke(bytes)
                }
                return null
            }

            1 -> {
                ResultKt.throwOnFailure(current)
                // The request slot is released on every path; stale responses are dropped.
                try {
                    val response = arg as HttpStatusCode
                    // A malformed body throws from here into the catch blocks below, so nothing is
                    // applied and the cached configuration stays as it was.
                    val configuration = JsonFormats.json.decodeFromString(
                        RemoteConfiguration.serializer(),
                        Strings.decodeToString(response.body)
                    ) as RemoteConfiguration
                    val owner = receiver as Configuration
                    val requestId = state
                    val request = extra as FetchRequest
                    val date = result as Date
                    // The generation check and the apply happen under a single hold of owner.lock.
                    // For example, with requestId 3 and the generation already at 4 from a newer
                    // request, this response is skipped.
                    synchronized(owner.lock) {
                        if (owner.generation.get() == requestId) {
                            Configuration.applyResponse(owner, request, configuration, response, date)
                        }
                    }
                } catch (e: SerializationException) {
                    // Parse and decode failures are logged rather than rethrown, so the block
                    // still returns Unit. Exceptions of other types propagate after the finally
                    // block releases the request.
                    Logging.logger.warn(
                        "Failed to parse remote config response. Keeping the cached configuration.",
                        e
                    )
                } catch (e: ResponseDecodeException) {
                    Logging.logger.warn(
                        "Failed to decode remote config response. Keeping the cached configuration.",
                        e
                    )
                } finally {
                    (receiver as Configuration).releaseRequest(state)
                }
                return PurchaseResult.Unit
            }

            2 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    state = 1
                    // Same two-step shape as kind 0, with a collection of strings in place of a
                    // single string.
                    current = Configuration.fetchItems(
                        receiver as Configuration,
                        arg as HttpMethod,
                        extra as Collection<String>,
                        this
                    )
                    if (current === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                // A non-null payload goes to the CallbackAdapter and its return value is the
                // block's result; null yields null.
                val response = current as ResponsePayload?
                if (response != null) {
                    return (result as CallbackAdapter).invoke(response)
                }
                return null
            }

            3 -> {
                // These reads run on every entry, resumes included, because the error message
                // needs the tag after the first suspension.
                val tag = (arg as WorkSpec).workerClassName
                val worker = receiver as BackgroundWorker
                // Kind 3 uses three labels: 0 before asking for the foreground info, 1 once the
                // info has arrived, and 2 after the final call, where the resumed value is
                // returned as the block's result.
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        ResultKt.throwOnFailure(current)
                        return current
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    val pending = worker.foregroundInfoAsync()
                    state = 1
                    current = Futures.await(pending, worker, this)
                    if (current === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                // A null ForegroundInfo fails the block with a message naming the worker class,
                // and no update is queued.
                val info = current as ForegroundInfo? ?: throw IllegalStateException(
                    "Worker was marked important ($tag) but did not provide ForegroundInfo"
                )
                Logger.get().debug(WorkForeground.TAG, "Updating notification for $tag")
                val updater = extra as ForegroundUpdater
                val context = result as Context
                val id = worker.params.id
                // The update task is submitted on the updater's serial task executor under the
                // name setForegroundAsync, carrying the updater, the worker's id, the info and the
                // context.
                val update = AsyncTasks.executeAsync(
                    updater.taskExecutor.serialTaskExecutor as SerialExecutor,
                    "setForegroundAsync",
                    ForegroundUpdateTask(updater, id, info, context)
                )
                // Label 2 is set before the final call, so a later resume goes straight to
                // returning the resumed value.
                state = 2
                return x0_2.h(update, this)
            }

            4 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    // On a fresh start the result slot holds the collector that create stored. The
                    // database, table names and query come from the other slots.
                    val collector = result as FlowCollector<*>
                    val block = TableFlowBlock(
                        receiver as WorkDatabase_Impl,
                        collector,
                        arg as Array<String>,
                        extra as QueryCallable,
                        null
                    )
                    state = 1
                    // Whether the scoped block completes at once or after a resume, the result is
                    // Unit.
                    if (CoroutineLauncher.coroutineScope(block, this) === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                return PurchaseResult.Unit
            }

            5 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    state = 1
                    current = ConstraintWaiter.await(receiver as ConstraintsTracker, arg as WorkSpec, this)
                    if (current === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                // The awaited value is stored in the shared AtomicInteger, and then the future is
                // cancelled with interruption allowed. For example, an awaited 3 leaves the
                // integer at 3 before the cancel.
                val count = (current as Number).toInt()
                (extra as AtomicInteger).set(count)
                (result as CancellableFuture<*>).cancel(true)
                return PurchaseResult.Unit
            }

            else -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(current)
                } else {
                    ResultKt.throwOnFailure(current)
                    state = 1
                    // The call's return, suspension marker included, is returned as is, so no
                    // separate suspension check is needed; after a resume the resumed value is
                    // returned the same way.
                    current = ConstraintTrackingWorker.e(
                        receiver as ConstraintTrackingWorker,
                        arg as BackgroundWorker,
                        extra as ConstraintsTracker,
                        result as WorkSpec,
                        this
                    )
                }
                return current
            }
        }
    }
}
