/*
 * Runs three suspendable tasks as one hand-written state machine, picked by kind from the
 * constructor used. invoke calls f, which copies the captured arguments into a fresh instance
 * bound to the new continuation, then starts it with i(Unit). i branches on kind and then on
 * label, and restores its locals from the spill fields saved before each suspension. Kind 0 holds
 * a semaphore permit around a block, kind 1 merges stored tokens and then persists queued writes,
 * and kind 2 starts every fetch before awaiting them in order.
 */
package app.pipeline

import android.content.Context
import app.assets.BytesCache
import app.assets.BytesSource
import app.logging.LogHolder
import app.storage.SecureStorage
import app.storage.StorageException
import app.tokens.IamTokenStore
import app.tokens.TokenWrite
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Suspend body running one of three tasks: resolving a workflow body while holding a permit of
 * the resolver's semaphore, loading stored IAM tokens and then persisting queued token writes,
 * or fetching the bytes for a list of keys concurrently.
 */
class ResolveWorkflowCoroutine : m8.i_2, t8.p_2 {
    // Selects the task; set by the constructor used.
    private val kind: Int
    /**
     * Resume point: 0 on first entry; each branch sets it to the step it will continue from before
     * any call that may return COROUTINE_SUSPENDED.
     */
    private var label: Int = 0

    /**
     * These spill slots change meaning with kind and label; each is written before a possible
     * suspension and read back on resume.
     */
    private var identifier: Any? = null
    private var holder: Any? = null
    private var pending: Any? = null
    private var context: Any? = null
    /**
     * Fixed per instance and copied by f into each new instance.
     */
    private val source: Any?
    private var second: Any? = null
    private val store: Any?

    /** Resolves the workflow body for [source] through [context] while holding a permit. */
    constructor(
        store: WorkflowResolver,
        context: t8.q_2,
        source: String,
        e: k8.c_2
    ) : super(2, e) {
        kind = 0
        this.store = store
        this.context = context
        this.source = source
    }

    /** Loads the stored IAM tokens into [store], then persists its queued writes. */
    constructor(
        context: Context,
        identifier: String,
        source: e9.w_2,
        second: e9.w_2,
        store: IamTokenStore,
        e: k8.c_2
    ) : super(2, e) {
        kind = 1
        this.context = context
        this.identifier = identifier
        this.source = source
        this.second = second
        this.store = store
    }

    /** Fetches the bytes for every key in [source] concurrently. */
    constructor(
        source: List<String>,
        second: BytesSource,
        store: BytesCache,
        e: k8.c_2
    ) : super(2, e) {
        kind = 2
        this.source = source
        this.second = second
        this.store = store
    }

    /**
     * p1 must be an e9.y scope and p2 the caller's continuation; only kind 2 keeps the scope, and
     * the other kinds ignore it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (f(p1 as e9.y, p2 as k8.c_2) as ResolveWorkflowCoroutine).i(Unit)
    }

    @Suppress("UNCHECKED_CAST")
    override fun f(value: Any?, e: k8.c_2): k8.c_2 = when (kind) {
        0 -> ResolveWorkflowCoroutine(
            store as WorkflowResolver,
            context as t8.q_2,
            source as String,
            e
        )
        1 -> ResolveWorkflowCoroutine(
            context as Context,
            identifier as String,
            source as e9.w_2,
            second as e9.w_2,
            store as IamTokenStore,
            e
        )
        else -> ResolveWorkflowCoroutine(
            source as List<String>,
            second as BytesSource,
            store as BytesCache,
            e
        ).also { it.identifier = value } // The scope the fetches are started in.
    }

    @Suppress("UNCHECKED_CAST")
    override fun i(result: Any?): Any? {
        when (kind) {
            0 -> {
                val unit = Unit
                val suspended = COROUTINE_SUSPENDED
                val semaphore: m9.e_2
                // label 2 means block.e has finished; the permit kept in holder is released at the
                // end, or before rethrowing if handling the result throws.
                if (label == 2) {
                    semaphore = holder as m9.e_2
                    try {
                        g8.a_2.d(result)
                    } catch (ex: Throwable) {
                        (semaphore as m9.h).b()
                        throw ex
                    }
                } else {
                    val resolver: WorkflowResolver
                    val block: t8.q_2
                    val key: String
                    // label 1 means the wait for a permit has ended, so the permit is held and the
                    // locals come back from the spill slots.
                    if (label == 1) {
                        resolver = second as WorkflowResolver
                        key = identifier as String
                        block = pending as t8.q_2
                        semaphore = holder as m9.e_2
                        g8.a_2.d(result)
                    } else if (label == 0) {
                        g8.a_2.d(result)
                        resolver = store as WorkflowResolver
                        val lock = resolver.semaphore
                        semaphore = lock
                        block = context as t8.q_2
                        key = source as String
                        holder = semaphore
                        pending = block
                        identifier = key
                        second = resolver
                        label = 1
                        // Take a permit, waiting in the semaphore's queue when none is free.
                        val permits = lock.a
                        // Decrements the counter m9.h.g until its previous value is at most
                        // lock.a; a previous value above 0 means a permit was free. For example,
                        // with lock.a = 1 and a counter of 1 the call returns 1 and there is no
                        // wait, while a return of 0 or less takes the waiter path.
                        var available: Int
                        do {
                            available = m9.h.g.getAndDecrement(lock)
                        } while (available > permits)
                        var acquired: Any?
                        if (available <= 0) {
                            // The waiter wraps this continuation; if lock.a(waiter) returns false,
                            // the loop keeps decrementing and either hands the waiter unit with
                            // lock.b once a positive previous value appears, or tries to enqueue
                            // it again.
                            val waiter = e9.b0_2.l(t4.b_2.R(this))
                            try {
                                if (!lock.a(waiter)) {
                                    while (true) {
                                        val next = m9.h.g.getAndDecrement(lock)
                                        if (next <= permits) {
                                            if (next > 0) {
                                                waiter.c(unit, lock.b)
                                                break
                                            }
                                            if (lock.a(waiter)) {
                                                break
                                            }
                                        }
                                    }
                                }
                            } catch (ex: Throwable) {
                                waiter.C()
                                throw ex
                            }
                            // Any result other than COROUTINE_SUSPENDED is treated as holding the
                            // permit, so execution continues without returning.
                            acquired = waiter.u()
                            if (acquired !== suspended) {
                                acquired = unit
                            }
                            if (acquired !== suspended) {
                                acquired = unit
                            }
                        } else {
                            acquired = unit
                        }
                        if (acquired === suspended) {
                            return suspended
                        }
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // The permit is held from here on, so if building the reference or calling
                    // block.e throws synchronously, the permit is released before rethrowing so
                    // that it is not lost.
                    val call = try {
                        // A kind-0 DelegatingFunctionReference bound to resolver, so block.e can
                        // call back into WorkflowResolver.accessResolveWorkflowBody with a key and
                        // continuation.
                        val reference = DelegatingFunctionReference(
                            2,
                            resolver,
                            WorkflowResolver::class.java,
                            "resolveWorkflowBody",
                            "resolveWorkflowBody(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                            0,
                            0
                        )
                        // Only the semaphore is needed after block.e, so the other slots are
                        // cleared before moving to label 2.
                        holder = semaphore
                        pending = null
                        identifier = null
                        second = null
                        label = 2
                        block.e(key, reference, this)
                    } catch (ex: Throwable) {
                        (semaphore as m9.h).b()
                        throw ex
                    }
                    if (call === suspended) {
                        return suspended
                    }
                }
                (semaphore as m9.h).b()
                return unit
            }

            1 -> {
                // outcome starts as COROUTINE_SUSPENDED and doubles as the return value, so the
                // loop below ends either by breaking with Unit or when iterator.a suspends.
                var outcome: Any? = COROUTINE_SUSPENDED
                var hasNext: Any?
                val iterator: g9.b_2
                val storage: SecureStorage?
                if (label == 2) {
                    iterator = pending as g9.b_2
                    storage = holder as SecureStorage?
                    g8.a_2.d(result)
                    hasNext = result
                } else {
                    val opened: Any?
                    if (label == 1) {
                        g8.a_2.d(result)
                        opened = result
                    } else if (label == 0) {
                        // label 1 is set before calling the opener, which may suspend and later
                        // resume this coroutine with the opened storage as result.
                        g8.a_2.d(result)
                        label = 1
                        opened = IamTokenStore.storageOpener.open(
                            context as Context,
                            identifier as String,
                            source as e9.w_2,
                            second as e9.w_2,
                            this
                        )
                        if (opened === outcome) {
                            return outcome
                        }
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    storage = opened as SecureStorage?
                    if (storage != null) {
                        val tokenStore = store as IamTokenStore
                        // Read every stored token.
                        val keys: Iterable<String> = try {
                            // The listing runs while holding the storage's monitor; a
                            // StorageException here makes the load go on as if nothing were
                            // stored.
                            synchronized(storage) {
                                (storage.primary.items.keys + storage.secondary.items.keys).toList()
                            }
                        } catch (ex: StorageException) {
                            LogHolder.logger.warn("Failed to list IAM tokens; treating storage as empty.", ex)
                            emptyList()
                        }
                        val tokens = ArrayList<g8.g_2>()
                        // Each key is read separately, so a failed or missing value drops only
                        // that one token.
                        for (key in keys) {
                            val token: g8.g_2? = try {
                                val bytes = storage.read(key)
                                if (bytes != null) {
                                    g8.g_2(key, String(bytes, b9.a_2.a))
                                } else {
                                    null
                                }
                            } catch (ex: StorageException) {
                                LogHolder.logger.warn(
                                    "Failed to read IAM token '" + key + "'; treating it as absent.",
                                    ex
                                )
                                null
                            }
                            if (token != null) {
                                tokens.add(token)
                            }
                        }
                        // Tokens already held in memory win over stored ones.
                        synchronized(tokenStore) {
                            for (token in tokens) {
                                val key = token.a as String
                                val value = token.b as String
                                if (!tokenStore.tokens.containsKey(key)) {
                                    tokenStore.tokens[key] = value
                                }
                            }
                            tokenStore.loaded = true
                        }
                    }
                    // Writes are drained through g9.b_2 over tokenStore.writes; the result of
                    // a(this) is used as a Boolean hasNext, and c() is taken as the next
                    // TokenWrite.
                    iterator = g9.b_2((store as IamTokenStore).writes)
                    holder = storage
                    pending = iterator
                    label = 2
                    hasNext = iterator.a(this)
                    if (hasNext === outcome) {
                        return outcome
                    }
                }
                // Persist every queued write.
                do {
                    if (!(hasNext as Boolean)) {
                        outcome = Unit
                        break
                    }
                    val write = iterator.c() as TokenWrite
                    if (storage != null) {
                        try {
                            val key = write.key
                            val value = write.value
                            // A null value becomes null bytes that are still passed to
                            // SecureStorage.write; a failed write is logged and the loop moves on.
                            val bytes = value?.toByteArray(b9.a_2.a)
                            SecureStorage.write(storage, key, bytes)
                        } catch (ex: StorageException) {
                            LogHolder.logger.warn(
                                "Failed to write IAM token '" + write.key + "'; it will not survive a restart.",
                                ex
                            )
                        }
                    }
                    // The slots are refreshed before each iterator.a call because that call may
                    // suspend and resume this method at label 2.
                    holder = storage
                    pending = iterator
                    label = 2
                    hasNext = iterator.a(this)
                } while (hasNext !== outcome)
                return outcome
            }

            else -> {
                val suspended = COROUTINE_SUSPENDED
                val remaining: Iterator<*>
                val results: MutableMap<Any?, Any?>
                // label 1 means the branch is resuming from deferred.H, so result holds the bytes
                // for the key kept in context and is stored before the loop continues.
                if (label == 1) {
                    val key = context
                    val target = pending as MutableMap<Any?, Any?>
                    remaining = holder as Iterator<*>
                    results = identifier as MutableMap<Any?, Any?>
                    g8.a_2.d(result)
                    target[key] = result as ByteArray
                } else if (label == 0) {
                    g8.a_2.d(result)
                    val scope = identifier as e9.y
                    val keys = source as List<*>
                    val loader = second as BytesSource
                    val cache = store as BytesCache
                    // Start one fetch per key before awaiting any of them.
                    val capacity = h8.v_2.d0(h8.k_2.Y(keys, 10))
                    val deferreds = LinkedHashMap<Any?, Any?>(if (capacity < 16) 16 else capacity)
                    // All fetches are started in scope before the first await, so they run
                    // concurrently; a repeated key starts another fetch whose deferred replaces
                    // the earlier one in the map, so only the last one is awaited.
                    for (element in keys) {
                        val key = element as String
                        deferreds[element] = e9.b0_2.c(scope, FetchBytesCoroutine(loader, cache, key, null))
                    }
                    results = LinkedHashMap(h8.v_2.d0(deferreds.size))
                    // Awaiting follows insertion order, so results keep each key's first position
                    // in keys; an empty list returns an empty map without suspending.
                    remaining = deferreds.entries.iterator()
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (remaining.hasNext()) {
                    val entry = remaining.next() as Map.Entry<*, *>
                    val key = entry.key
                    val deferred = entry.value as e9.e0_2
                    identifier = results
                    holder = remaining
                    pending = results
                    context = key
                    label = 1
                    // State is saved before each await because deferred.H may suspend; on resume,
                    // the label-1 branch stores the value and this loop picks up the next entry.
                    val value = deferred.H(this)
                    if (value === suspended) {
                        return suspended
                    }
                    results[key] = value as ByteArray
                }
                return results
            }
        }
    }
}
