/*
 * Implements twenty suspend blocks in one SuspendLambda subclass: cases 0 to 19, plus a fallback
 * used for 20. caseId selects which block runs, and input and captured are untyped slots whose
 * meaning changes with it. invoke calls create to build a fresh instance from the same slots, then
 * starts it with invokeSuspend(Result.success(Unit)). Each block is a state machine on label: it
 * stores the next label before a suspending call and returns COROUTINE_SUSPENDED if that call
 * suspends, so the resumed call lands in the matching branch and reads the awaited value from
 * result. Cases 14 and 15 instead use label as a version number checked against a
 * RemoteConfigHolder counter.
 */
package app.pipeline

import app.actions.ActionBlock
import app.blockstore.BlockStoreManager
import app.callback.ListCallback
import app.callback.MapCallback
import app.dispatch.DispatchBlock
import app.logging.Logger
import app.remoteconfig.CacheKey
import app.remoteconfig.CachedEntry
import app.remoteconfig.ConfigPayload
import app.remoteconfig.ReadCacheBlock
import app.remoteconfig.RemoteConfigHolder
import app.remoteconfig.RemoteConfigService
import app.remoteconfig.StoredConfig
import app.result.LoadResult
import app.storage.JavaDataStorage
import app.subscriber.SubscriberDimensionsLoader
import app.tagged.TaggedHolder
import app.tagged.TaggedLookup
import app.tagged.TaggedQuery
import app.threading.DispatcherProvider
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend block whose behaviour is selected by [caseId]. */
@Suppress("UNCHECKED_CAST")
class CoroutineTask(
    var input: Any?,
    val captured: Any?,
    completion: Continuation<Any?>?,
    val caseId: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Resume point of the state machine. It is 0 on the first run and set before each suspending
     * call. Resuming with a label a case does not handle throws IllegalStateException. For cases
     * 14 and 15 it holds the version handed to the five-argument constructor instead.
     */
    var label: Int = 0

    /**
     * Case 0: the job is awaited first, then the action runs once the wait completes.
     */
    constructor(job: e9.e0_2?, action: Function0<Unit>?, completion: Continuation<Any?>?) :
        this(job, action, completion, 0)

    /**
     * Leaves input null. For cases 2, 3, 4, 9, 11 and 17, create fills input with the value passed
     * to invoke. Cases 12 and 20 never read input before assigning it.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, caseId: Int) :
        this(null, captured, completion, caseId)

    /**
     * Used only by cases 14 and 15. The label is assigned after the primary constructor, so the
     * new instance starts with the caller's version instead of 0.
     */
    constructor(
        holder: RemoteConfigHolder?,
        label: Int,
        captured: Any?,
        completion: Continuation<Any?>?,
        caseId: Int,
    ) : this(holder, captured, completion, caseId) {
        this.label = label
    }

    /**
     * Case 6 stores the query in input and the callback in captured, the reverse of case 5, which
     * keeps the callback in input.
     */
    constructor(callback: Function1<Any?, Any?>?, query: TaggedQuery?, completion: Continuation<Any?>?) :
        this(query, callback, completion, 6)

    /**
     * Case 10 keeps the block to run in input and the object holding its state argument in
     * captured.
     */
    constructor(block: Function2<Any?, Any?, Any?>?, state: n0.c_2?, completion: Continuation<Any?>?) :
        this(block, state, completion, 10)

    /**
     * Builds a new instance with the same case and slots, so each invoke gets its own label and
     * completion. For cases 2, 3, 4, 9, 11 and 17 the value argument becomes the new input. The
     * other cases copy input, or leave it null, and ignore value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Every case resumes its caller through this continuation, so its type is widened once
        // here for all constructors.
        val next = completion as Continuation<Any?>
        val task = when (caseId) {
            0 -> CoroutineTask(input as e9.e0_2?, captured as Function0<Unit>?, next)
            1 -> CoroutineTask(input as BlockStoreManager?, captured as String?, next, 1)
            // The flow comes from captured; the invoke argument becomes input and is read in
            // invokeSuspend as the scope handed to the flow.
            2 -> CoroutineTask(captured as i9.c_2?, next, 2).also { it.input = value }
            3 -> CoroutineTask(captured as i9.d_2?, next, 3).also { it.input = value }
            4 -> CoroutineTask(captured as h9.h?, next, 4).also { it.input = value }
            5 -> CoroutineTask(input as Function1<Any?, Any?>?, captured as TaggedHolder?, next, 5)
            // Argument order matches the case-6 constructor, which swaps the slots back so input
            // stays the query.
            6 -> CoroutineTask(captured as Function1<Any?, Any?>?, input as TaggedQuery?, next)
            7 -> CoroutineTask(input as MapCallback?, captured as TaggedLookup?, next, 7)
            8 -> CoroutineTask(input as ListCallback?, captured as List<*>?, next, 8)
            9 -> CoroutineTask(captured as List<*>?, next, 9).also { it.input = value }
            10 -> CoroutineTask(input as Function2<Any?, Any?, Any?>?, captured as n0.c_2?, next)
            11 -> CoroutineTask(captured as n0.z_2?, next, 11).also { it.input = value }
            12 -> CoroutineTask(captured as com.google.firebase.messaging.w_2?, next, 12)
            13 -> CoroutineTask(input as RemoteConfigService?, captured as String?, next, 13)
            // Copies label so the version check in invokeSuspend compares the same number the
            // original task was built with.
            14 -> CoroutineTask(input as RemoteConfigHolder?, label, captured as ConfigPayload?, next, 14)
            // Same as case 14, but captured carries the fetch time instead of a payload.
            15 -> CoroutineTask(input as RemoteConfigHolder?, label, captured as Date?, next, 15)
            16 -> CoroutineTask(input as x1.e_2?, captured as g9.t_2?, next, 16)
            17 -> CoroutineTask(captured as y1.b_2?, next, 17).also { it.input = value }
            18 -> CoroutineTask(input as JavaDataStorage?, captured as Function1<Any?, Any?>?, next, 18)
            19 -> CoroutineTask(input as JavaDataStorage?, captured as r0.d_2?, next, 19)
            else -> CoroutineTask(captured as SubscriberDimensionsLoader?, next, 20)
        }
        // The declared return type is Continuation<Unit>, although the task itself is typed on
        // Any?.
        return task as Continuation<Unit>
    }

    /**
     * Dispatches first on caseId and then on label. Each first entry calls result.getOrThrow() so
     * a failed start propagates. After a suspension, each case reads the awaited value, or its
     * failure, from result in the branch matching the stored label.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseId) {
            0 -> {
                when (label) {
                    0 -> {
                        // Rethrows if the coroutine was started with a failure.
                        result.getOrThrow()
                        val job = input as e9.e0_2
                        label = 1
                        // label is set to 1 before the call, so a later resume skips the wait and
                        // goes straight to running the action.
                        if (job.H(this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        // Rethrows a failure from the awaited job, so the action runs only if the
                        // wait succeeded.
                        result.getOrThrow()
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (captured as Function0<Any?>).invoke()
                // The action's own return value is discarded; case 0 always completes with Unit.
                return Unit
            }
            // Reads block store data and then stores the captured user id together with it. A
            // failed read is logged and ends the task without storing. A failed store is logged
            // and swallowed. No exception escapes after the first getOrThrow.
            1 -> {
                val manager = input as BlockStoreManager?
                var outcome: Any? = null
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        try {
                            label = 1
                            // If readData returns directly, outcome keeps its value and control
                            // falls through to the cast and store below.
                            outcome = BlockStoreManager.readData(manager, this)
                            if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (e: Exception) {
                            Logger.instance.error(
                                "Failed to retrieve Block store data. Will not store userId. Error: " + e.message,
                                e,
                            )
                            // Returning Unit instead of rethrowing means callers never see block
                            // store read errors.
                            return Unit
                        }
                    }
                    1 -> {
                        try {
                            // A read that suspended and then failed arrives here as the exception
                            // thrown by getOrThrow, and is handled the same way as a direct
                            // failure.
                            outcome = result.getOrThrow()
                        } catch (e: Exception) {
                            Logger.instance.error(
                                "Failed to retrieve Block store data. Will not store userId. Error: " + e.message,
                                e,
                            )
                            return Unit
                        }
                    }
                    // Resumed after storeUserId suspended; success and failure both end with Unit.
                    2 -> {
                        try {
                            result.getOrThrow()
                        } catch (e: Exception) {
                            Logger.instance.error("Failed to store user Id in Block store: " + e.message, e)
                        }
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A non-map result fails this cast and is reported with the same read-failure
                // message, so no store is attempted.
                val data = try {
                    outcome as Map<*, *>?
                } catch (e: Exception) {
                    Logger.instance.error(
                        "Failed to retrieve Block store data. Will not store userId. Error: " + e.message,
                        e,
                    )
                    return Unit
                }
                try {
                    val userId = captured as String?
                    label = 2
                    // label is 2 before this call, so a suspended store resumes in the branch that
                    // only checks its outcome.
                    if (BlockStoreManager.storeUserId(manager, data, userId, this) == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                } catch (e: Exception) {
                    Logger.instance.error("Failed to store user Id in Block store: " + e.message, e)
                }
                return Unit
            }
            // The scope given to invoke is passed to b on the captured flow. The task finishes
            // with Unit once that call completes.
            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = input as g9.t_2?
                        val flow = captured as i9.c_2
                        label = 1
                        if (flow.b(scope, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // The collector given to invoke is handed to the captured flow's d.a call.
            3 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = input as h9.h?
                        val flow = captured as i9.d_2
                        label = 1
                        if (flow.d.a(collector, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Passes the invoke argument as the item to the captured collector's b call, then
            // completes with Unit.
            4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The item is read from input, which create filled with the invoke
                        // argument.
                        val item = input
                        val collector = captured as h9.h
                        label = 1
                        if (collector.b(item, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Cases 5 to 8 share one shape. A DispatchBlock is built from captured or input with
            // mode 3, 4, 5 or 6. It is passed with the provider's dispatcher to e9.b0_2.w, and the
            // returned value is handed to the callback after the call, or its resume, completes.
            5 -> {
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The shared dispatcher from DispatcherProvider; its value must be an
                        // e9.w_2, or the cast throws.
                        val dispatcher = DispatcherProvider.dispatcher.value as e9.w_2
                        val block = DispatchBlock(captured as TaggedHolder?, null, 3)
                        label = 1
                        outcome = e9.b0_2.w(dispatcher, block, this)
                        if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A null result is passed on to the callback as null; a non-map result throws
                // ClassCastException before the callback runs.
                val map = outcome as Map<*, *>?
                (input as Function1<Any?, Any?>).invoke(map)
                return Unit
            }
            // Same flow as case 5 with mode 4, but the query sits in input and the callback in
            // captured.
            6 -> {
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val dispatcher = DispatcherProvider.dispatcher.value as e9.w_2
                        val block = DispatchBlock(input as TaggedQuery?, null, 4)
                        label = 1
                        outcome = e9.b0_2.w(dispatcher, block, this)
                        if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val map = outcome as Map<*, *>?
                (captured as Function1<Any?, Any?>).invoke(map)
                return Unit
            }
            // Same flow with mode 5; the callback type is MapCallback instead of a plain function.
            7 -> {
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val dispatcher = DispatcherProvider.dispatcher.value as e9.w_2
                        val block = DispatchBlock(captured as TaggedLookup?, null, 5)
                        label = 1
                        outcome = e9.b0_2.w(dispatcher, block, this)
                        if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val map = outcome as Map<*, *>?
                (input as MapCallback).invoke(map)
                return Unit
            }
            // Same flow with mode 6, except the result is cast to a list and given to a
            // ListCallback.
            8 -> {
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val dispatcher = DispatcherProvider.dispatcher.value as e9.w_2
                        val block = DispatchBlock(captured as List<*>?, null, 6)
                        label = 1
                        outcome = e9.b0_2.w(dispatcher, block, this)
                        if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val list = outcome as List<*>?
                (input as ListCallback).invoke(list)
                return Unit
            }
            // The invoke argument becomes the target, and the captured list is passed with it to
            // a.a_2.G.
            9 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val target = input as n0.h?
                        val items = captured as List<*>?
                        label = 1
                        if (a.a_2.G(items, target, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // The block's own return value is returned as this task's result. If the block
            // suspends, COROUTINE_SUSPENDED propagates, and the later resume returns the delivered
            // value through label 1.
            10 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val block = input as Function2<Any?, Any?, Any?>
                        // Only the b field of the captured state object is passed to the block,
                        // never the object itself.
                        val state = (captured as n0.c_2).b
                        label = 1
                        return block.invoke(state, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Passes the owner from captured and the scope from invoke to n0.z_2.b.
            11 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = input as n0.k0_2?
                        val owner = captured as n0.z_2?
                        label = 1
                        if (n0.z_2.b(owner, scope, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Message loop driven by an AtomicInteger pending count on the captured actor. The
            // count must be positive on entry. Each pass receives one message from the actor's
            // channel, runs the actor's block on it, and decrements the count; the loop ends when
            // the count reaches zero. Example: a count of 3 with no further increments processes
            // three messages and then returns Unit.
            12 -> {
                val actor = captured as com.google.firebase.messaging.w_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // A pending count of zero or less at start fails this check.
                        if (((actor.d as r1.h).b as AtomicInteger).get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    1 -> {
                        // input held the block while the receive was suspended; it is cleared
                        // before the block runs so the reference is not kept across the next
                        // suspension.
                        val block = input as CoroutineTask
                        val message = result.getOrThrow()
                        input = null
                        label = 2
                        if (block.invoke(message, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        // The block finished without suspending; this decrement decides whether to
                        // stop or fall into the loop for the next message.
                        if (((actor.d as r1.h).b as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    2 -> {
                        result.getOrThrow()
                        // Resumed after the block suspended; the decrement for that message
                        // happens here instead.
                        if (((actor.d as r1.h).b as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Handle queued messages until the pending count drops to zero.
                do {
                    e9.b0_2.h((actor.a as e9.y).f())
                    // Block and channel are reread from the actor on each pass.
                    val block = actor.b as CoroutineTask
                    val channel = actor.c as g9.e_2
                    // Stored before receiving, so a resume at label 1 knows which block to run
                    // with the delivered message.
                    input = block
                    label = 1
                    val message = channel.B(this)
                    if (message == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    input = null
                    label = 2
                    // If the block suspends, the decrement runs later in the label 2 branch.
                    if (block.invoke(message, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } while (((actor.d as r1.h).b as AtomicInteger).decrementAndGet() != 0)
                return Unit
            }
            // Returns whatever service.load returns, directly or after resuming, as the task's
            // result.
            13 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val service = input as RemoteConfigService
                        val key = captured as String?
                        label = 1
                        return service.load(key, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Applies the captured payload only while the holder's counter still equals this
            // task's version, under the holder's lock. A stale version is ignored. release(label)
            // runs in the finally block whether the update applied, was skipped, or threw.
            // Example: label 3 with counter 4 skips the update but still calls release(3).
            14 -> {
                result.getOrThrow()
                try {
                    val target = input as RemoteConfigHolder
                    val payload = captured as ConfigPayload?
                    synchronized(target.lock) {
                        if (target.counter.get() == label) {
                            RemoteConfigHolder.applyUpdate(target, null, payload, null, null)
                        }
                    }
                } finally {
                    (input as RemoteConfigHolder).release(label)
                }
                return Unit
            }
            // Marks a successful update under the holder's lock when the version still matches.
            // lastUpdated takes the current time. The stored config's timestamp is rewritten with
            // the fetch time, if one was given and a stored config exists. release(label) always
            // runs afterwards, as in case 14.
            15 -> {
                result.getOrThrow()
                try {
                    val target = input as RemoteConfigHolder
                    val fetchedAt = captured as Date?
                    synchronized(target.lock) {
                        if (target.counter.get() == label) {
                            // lastUpdated is the moment of applying, which can differ from
                            // fetchedAt used for the stored timestamp below.
                            target.lastUpdated = Date()
                            target.lastError = null
                            target.hasUpdate = true
                            if (fetchedAt != null) {
                                val stored = target.store.load()
                                if (stored != null) {
                                    target.store.save(StoredConfig.withTimestamp(stored, fetchedAt.time))
                                }
                            }
                        }
                    }
                } finally {
                    (input as RemoteConfigHolder).release(label)
                }
                return Unit
            }
            // Runs only after the suspending call with 1000L has completed. It then logs and sends
            // x1.b_2(7) to the captured channel.
            16 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        if (e9.b0_2.g(1000L, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                s1.t_2.e().a(
                    x1.k_2.a,
                    "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms",
                )
                val channel = captured as g9.t_2
                (channel as g9.s_2).l(x1.b_2(7))
                return Unit
            }
            // Registers a listener with the controller's tracker, using tracker.c as the lock, and
            // then hands the scope and a cleanup ActionBlock to b2.f_2.c. The task completes only
            // when that call returns.
            17 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = input as g9.t_2?
                        val controller = captured as y1.b_2
                        val listener = y1.a_2(controller, scope)
                        val tracker = controller.a
                        synchronized(tracker.c) {
                            // add returns false for a listener already registered, and then the
                            // listener gets no state.
                            if (tracker.d.add(listener)) {
                                // The first listener starts tracking with the current state.
                                if (tracker.d.size == 1) {
                                    // Only the first registration reads the initial state and
                                    // calls tracker.c(). Later listeners reuse the stored e.
                                    tracker.e = tracker.a()
                                    s1.t_2.e().a(
                                        z1.f_2.a,
                                        tracker.javaClass.simpleName + ": initial state = " + tracker.e,
                                    )
                                    tracker.c()
                                }
                                // Each newly added listener gets the current state immediately,
                                // inside the lock, so it cannot miss an update made in between.
                                listener.a(tracker.e)
                            }
                        }
                        // Built with the same controller and listener, so the cleanup can refer to
                        // exactly what was registered.
                        val onClose = ActionBlock(22, captured as y1.b_2?, listener)
                        label = 1
                        if (b2.f_2.c(scope, onClose, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Runs one edit on the DataStore, guarded by storage.editInProgress. The flag is set
            // before the edit starts and cleared on every exit path: a throw while starting, a
            // failed resume, a cast failure, and success. The task returns the resulting
            // preferences.
            18 -> {
                val storage = input as JavaDataStorage
                val editing = storage.editInProgress
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Guards against nested edit() calls on the same thread.
                        if (editing.get() == true) {
                            throw IllegalStateException("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        }
                        // Set before the edit begins, so a nested edit() started inside the update
                        // callback sees true and throws.
                        editing.set(true)
                        try {
                            val dataStore = storage.dataStore
                            // The caller's update function from captured is wrapped twice before
                            // being passed to dataStore.k.
                            val update = n0.l_2(captured as Function1<Any?, Any?>?, null, 6)
                            label = 1
                            outcome = dataStore.k(r0.c_2(update, null, 1), this)
                            if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            outcome = result.getOrThrow()
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val preferences = try {
                    outcome as r0.b_2?
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                // Reached only on success; the failure paths above clear the flag before
                // rethrowing.
                editing.set(false)
                return preferences
            }
            // Reads one key from the current preferences data. A ByteArray value is returned as a
            // copy. A missing preferences object or key yields -1L. Example: an absent key gives
            // -1L, and a stored byte array [1, 2] is returned as a new array [1, 2].
            19 -> {
                var outcome: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val data = ((input as JavaDataStorage).dataStore.b as n0.e_2).data
                        label = 1
                        outcome = h9.d0_2.f(data, this)
                        if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val preferences = outcome as r0.b_2?
                if (preferences != null) {
                    val key = captured as r0.d_2?
                    var value: Any? = preferences.a.get(key)
                    if (value is ByteArray) {
                        // Copying keeps callers from changing the array held inside the stored
                        // preferences.
                        value = value.copyOf()
                    }
                    if (value != null) return value
                }
                return -1L
            }
            else -> {
                // Fallback (case 20). It first reads the SubscriberDimensions cache entry on the
                // holder's dispatcher and returns it if present. Otherwise it runs DispatchBlock
                // mode 8 and returns LoadResult.EMPTY when that yields false, or toResult of the
                // entry read again from the cache when it yields true.
                val holder = (captured as SubscriberDimensionsLoader).holder
                if (label == 3) return SubscriberDimensionsLoader.toResult(result.getOrThrow() as CachedEntry?)
                var outcome: Any? = null
                val entry: CachedEntry?
                if (label == 2) {
                    // The entry, null on this path, was saved in input before the second
                    // dispatch.
                    entry = input as CachedEntry?
                    outcome = result.getOrThrow()
                } else {
                    when (label) {
                        0 -> {
                            result.getOrThrow()
                            val key = CacheKey.SubscriberDimensions
                            label = 1
                            outcome = e9.b0_2.w(holder.dispatcher, ReadCacheBlock(holder, key, null, 1), this)
                            if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                        1 -> outcome = result.getOrThrow()
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    entry = outcome as CachedEntry?
                    if (entry != null) {
                        // A cached entry ends the task without running the second dispatch.
                        return SubscriberDimensionsLoader.toResult(entry)
                    }
                    input = entry
                    label = 2
                    outcome = e9.b0_2.w(holder.dispatcher, DispatchBlock(holder, null, 8), this)
                    if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                // The second dispatch must yield a Boolean; any other result throws
                // ClassCastException here.
                if (!(outcome as Boolean)) {
                    return LoadResult.EMPTY
                }
                // The load has filled the cache, so the entry is read again.
                label = 3
                outcome = e9.b0_2.w(holder.dispatcher, ReadCacheBlock(holder, CacheKey.SubscriberDimensions, null, 1), this)
                if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return SubscriberDimensionsLoader.toResult(outcome as CachedEntry?)
            }
        }
    }

    /**
     * Each call builds a fresh task through create and starts it at label 0 with a successful Unit
     * result. The result is either the block's value or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            in 0..19 -> (create(p1, p2 as Continuation<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            else -> {
                // For the fallback case the first argument must be a Number, or this cast throws.
                // It is converted to Int before being handed to create.
                val count = (p1 as Number).toInt()
                (create(count, p2 as Continuation<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            }
        }
    }
}
