/*
 * Defines one callback class that does several unrelated jobs, chosen by the integer kind, with
 * first, second and third cast to different types for each job. apply handles event storage: kind
 * 4 reads event rows and rebuilds split payloads from event_payloads, kind 5 writes one event and
 * splits large payloads, and every other kind builds dropped-event and storage metrics. b either
 * runs a block on an executor (kind 1) or hands a coroutine block to b0_2.n, d handles a
 * purchase-history billing result, and execute stores an event by wrapping it in a kind-5
 * DispatchTask.
 */
package app.events

import a8.b0_2
import a8.x_2
import a8.y0_2
import a8.z_2
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.android.gms.internal.auth.r0_2
import d7.y
import f5.g0_2
import f5.i0_2
import f5.j0_2
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import w4.o0_2

/**
 * Each overridden method reads first, second and third under its own casts, so a task built for
 * one method fails with ClassCastException if another method is called on it.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : b2.t_2, s.i_2<Any?>, s2.b_2<Any?>, r2.f_2<Any?, Any?> {

    /**
     * Fixes kind at 2, so b takes its non-executor branch for tasks built this way.
     */
    constructor(context: g7.h, start: z_2, block: p7.p_2<*, *, *>) :
        this(context, start, block as i7.i_2, 2)

    /**
     * The cursor or database arrives as o1 and store is always cast from first, so every kind
     * needs first to be an r2.h.
     */
    override fun apply(o1: Any?): Any? {
        // Read once up front because both the kind-5 size check and the reason-code mapping use
        // it.
        val cacheFull = n2.c_2.CACHE_FULL
        val store = first as r2.h
        when (kind) {
            4 -> {
                // Reads stored events, joining split payloads back together
                val events = second as ArrayList<Any?>
                val transportContext = third as k2.i_2
                val cursor = o1 as Cursor
                // Column layout used below: 0 id, 1 transport name, 2 and 3 copied to builder.d
                // and builder.e, 4 encoding name, 5 inline payload, 6 optional code, 7 inline
                // flag, which is nonzero when the payload sits in the row itself.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val inline = cursor.getInt(7) != 0
                    val builder = j5.g_2()
                    builder.f = HashMap()
                    // A null transport name throws and ends the whole read, so events already
                    // added stay in the list but later rows are skipped.
                    val transportName = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.a = transportName
                    builder.d = cursor.getLong(2)
                    builder.e = cursor.getLong(3)
                    if (inline) {
                        val encodingName = cursor.getString(4)
                        // A null encoding column falls back to r2.h.f instead of failing.
                        val encoding = if (encodingName == null) r2.h.f else h2.b_2(encodingName)
                        val payload = cursor.getBlob(5)
                        builder.c = k2.l_2(encoding, payload)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) r2.h.f else h2.b_2(encodingName)
                        // Rows are ordered by sequence_num so that joining them restores the
                        // original byte order written by kind 5.
                        val payloadCursor = store.a().query(
                            "event_payloads",
                            arrayOf("bytes"),
                            "event_id = ?",
                            arrayOf(id.toString()),
                            null,
                            null,
                            "sequence_num")
                        val bytes: ByteArray
                        try {
                            // Works in two passes, first summing chunk sizes and then copying, so
                            // the target array is allocated once; for chunks of 1000, 1000 and 500
                            // bytes totalLength is 2500 and the offsets are 0, 1000 and 2000.
                            val chunks = ArrayList<ByteArray>()
                            var totalLength = 0
                            while (payloadCursor.moveToNext()) {
                                val chunk = payloadCursor.getBlob(0)
                                chunks.add(chunk)
                                totalLength += chunk.size
                            }
                            bytes = ByteArray(totalLength)
                            var offset = 0
                            for (index in 0 until chunks.size) {
                                val chunk = chunks[index]
                                System.arraycopy(chunk, 0, bytes, offset, chunk.size)
                                offset += chunk.size
                            }
                        } finally {
                            // Closing in finally releases the chunk cursor even if a blob read
                            // throws.
                            payloadCursor.close()
                        }
                        builder.c = k2.l_2(encoding, bytes)
                    }
                    // builder.b is set only when column 6 holds a value; otherwise it keeps
                    // whatever the builder defaults to.
                    if (!cursor.isNull(6)) {
                        builder.b = cursor.getInt(6)
                    }
                    val restored = builder.c()
                    // Results go into the caller's list with their row id and the shared transport
                    // context, which is why this branch returns null.
                    events.add(r2.b_2(id, transportContext, restored))
                }
                return null
            }
            5 -> {
                // Persists one event, splitting payloads larger than the configured maximum
                val event = second as k2.h
                val payload = event.c
                val transportName = event.a
                val transportContext = third as k2.i_2
                val database = o1 as SQLiteDatabase
                // Size in bytes is page_size times page_count, for example 4096 × 100 = 409600.
                val pageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val byteSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = store.d
                val result: Long
                // When the size reaches or passes config.a, no rows are written: store.k records
                // one cacheFull drop for this transport name and -1 is returned.
                if (byteSize >= config.a) {
                    store.k(1L, cacheFull, transportName)
                    result = -1L
                } else {
                    val contextId: Long
                    // Reuses an existing context row when r2.h.b finds one; otherwise inserts a
                    // new row with next_request_ms 0 and uses its new row id.
                    val existingId: Long? = r2.h.b(database, transportContext)
                    if (existingId != null) {
                        contextId = existingId
                    } else {
                        val contentValues = ContentValues()
                        contentValues.put("backend_name", transportContext.a)
                        contentValues.put("priority", u2.a_2.a(transportContext.c))
                        contentValues.put("next_request_ms", 0)
                        val extras = transportContext.b
                        // When extras is null, the column is left out of the insert; Base64 flag 0
                        // is the DEFAULT encoding.
                        if (extras != null) {
                            contentValues.put("extras", Base64.encodeToString(extras, 0))
                        }
                        contextId = database.insert("transport_contexts", null, contentValues)
                    }
                    val eventMaxByteSize = config.e
                    val bytes = payload.b
                    // A payload exactly eventMaxByteSize long still counts as inline; only larger
                    // ones are split.
                    val inline = bytes.size <= eventMaxByteSize
                    val contentValues2 = ContentValues()
                    contentValues2.put("context_id", contextId)
                    contentValues2.put("transport_name", transportName)
                    contentValues2.put("timestamp_ms", event.d)
                    contentValues2.put("uptime_ms", event.e)
                    contentValues2.put("payload_encoding", payload.a.a)
                    contentValues2.put("code", event.b)
                    contentValues2.put("num_attempts", 0)
                    contentValues2.put("inline", inline)
                    // Non-inline events store an empty blob here because their bytes go to
                    // event_payloads.
                    contentValues2.put("payload", if (inline) bytes else ByteArray(0))
                    // This row id becomes event_id for every chunk and metadata row written below.
                    val eventId: Long = database.insert("events", null, contentValues2)

                    if (!inline) {
                        // With 2500 bytes and a 1000-byte maximum this gives ceil(2.5) = 3 chunks
                        // covering [0,1000), [1000,2000) and [2000,2500), numbered 1 to 3, which
                        // is the order kind 4 reads them back.
                        val payloadCount = Math.ceil(bytes.size.toDouble() / eventMaxByteSize).toInt()
                        for (payLoadCnt in 1..payloadCount) {
                            val chunk = Arrays.copyOfRange(
                                bytes,
                                (payLoadCnt - 1) * eventMaxByteSize,
                                Math.min(payLoadCnt * eventMaxByteSize, bytes.size))

                            val chunkValues = ContentValues()
                            chunkValues.put("event_id", eventId)
                            chunkValues.put("sequence_num", payLoadCnt)
                            chunkValues.put("bytes", chunk)

                            database.insert("event_payloads", null, chunkValues)
                        }
                    }
                    // Writes one event_metadata row per map entry; keys and values must be Strings
                    // or the casts throw partway through the inserts.
                    for (entry in Collections.unmodifiableMap(event.f).entries) {
                        val metadataValues = ContentValues()
                        metadataValues.put("event_id", eventId)
                        metadataValues.put("name", entry.key as String)
                        metadataValues.put("value", entry.value as String)
                        database.insert("event_metadata", null, metadataValues)
                    }
                    result = eventId
                }
                // Returns -1 when the store was too large, otherwise the new event's row id.
                return result
            }
            else -> {
                // Collects dropped-event metrics per log source
                val metricsByLogSource = second as HashMap<Any?, Any?>
                val metricsBuilder = third as w1.n_2
                val logSourceMetrics = metricsBuilder.b as ArrayList<Any?>
                val cursor = o1 as Cursor
                while (cursor.moveToNext()) {
                    val logSource = cursor.getString(0)
                    val reasonCode = cursor.getInt(1)
                    // Code 0 keeps REASON_UNKNOWN; codes 1 to 6 map to specific reasons, and any
                    // other value, such as 7, is logged and also treated as REASON_UNKNOWN.
                    var reason = n2.c_2.REASON_UNKNOWN
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = n2.c_2.MESSAGE_TOO_OLD
                        } else if (reasonCode == 2) {
                            reason = cacheFull
                        } else if (reasonCode == 3) {
                            reason = n2.c_2.PAYLOAD_TOO_BIG
                        } else if (reasonCode == 4) {
                            reason = n2.c_2.MAX_RETRIES_REACHED
                        } else if (reasonCode == 5) {
                            reason = n2.c_2.INVALID_PAYLOD
                        } else if (reasonCode == 6) {
                            reason = n2.c_2.SERVER_ERROR
                        } else {
                            x6.a_2.I(
                                "SQLiteEventStore",
                                "%d is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                reasonCode)
                        }
                    }
                    val eventsDropped = cursor.getLong(2)
                    // Groups rows by log source, so two rows for the same source end up as two
                    // entries in one list.
                    if (!metricsByLogSource.containsKey(logSource)) {
                        metricsByLogSource.put(logSource, ArrayList<Any?>())
                    }
                    (metricsByLogSource[logSource] as MutableList<Any?>).add(n2.d_2(eventsDropped, reason))
                }
                // Runs after the cursor is drained; each source's list is wrapped read-only and
                // appended to metricsBuilder.b in HashMap iteration order, which is unspecified.
                for (entry in metricsByLogSource.entries) {
                    val logSource = entry.key as String
                    val dropped = Collections.unmodifiableList(entry.value as List<Any?>)
                    logSourceMetrics.add(n2.e_2(logSource, dropped))
                }
                // The window runs from the stored last_metrics_upload_ms up to the value from
                // store.b.l().
                val currentTime = store.b.l()
                val database = store.a()
                // setTransactionSuccessful runs only if the read succeeds; if anything throws,
                // endTransaction ends the transaction without marking it successful.
                database.beginTransaction()
                val timeWindow: n2.g_2
                try {
                    val uploadCursor = database.rawQuery(
                        "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                        arrayOf<String>())
                    try {
                        // Only the first row is read, matching LIMIT 1 in the query.
                        uploadCursor.moveToNext()
                        val lastUpload = uploadCursor.getLong(0)
                        timeWindow = n2.g_2(lastUpload, currentTime)
                    } finally {
                        uploadCursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                metricsBuilder.a = timeWindow
                // Same size calculation as kind 5, reported next to r2.a_2.f.a.
                val pageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val dbSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val maxSize = r2.a_2.f.a
                val storageMetrics = n2.f_2(dbSize, maxSize)
                metricsBuilder.c = n2.b_2(storageMetrics)
                metricsBuilder.d = store.e.get() as String
                // All four builder fields are assigned just above, so these casts match the values
                // just set.
                return n2.a_2(
                    metricsBuilder.a as n2.g_2,
                    Collections.unmodifiableList(logSourceMetrics),
                    metricsBuilder.c as n2.b_2,
                    metricsBuilder.d as String)
            }
        }
    }

    /**
     * Kind 1 reads an executor, debug tag and block; every other kind reads a context, start value
     * and block, as set by the secondary constructor.
     */
    override fun b(completer: s.h<Any?>): Any? {
        when (kind) {
            1 -> {
                val executor = first as Executor
                val debugTag = second as String
                val block = third as p7.a_2<*>
                // The flag is shared between the listener passed to completer.c and the runnable
                // given to the executor.
                val cancelled = AtomicBoolean(false)
                val cancellationListener = n1.o_2(cancelled, 0)
                // Skipped entirely when completer.c is null, so no listener is attached in that
                // case.
                completer.c?.a(cancellationListener, n1.l_2.INSTANCE)
                executor.execute(com.capacitorjs.plugins.splashscreen.e_2(cancelled, completer, block, 5))
                // The debug tag, not a computed value, is what this branch returns.
                return debugTag
            }
            else -> {
                val context = first as g7.h
                val start = second as z_2
                val block = third as i7.i_2
                // Looks up the context element for key x_2.b and casts it to y0_2, which can be
                // null.
                val job = context.l(x_2.b) as y0_2?
                val cancellationListener = app.dispatch.TaggedRunnable(job, 8)
                completer.c?.a(cancellationListener, n1.l_2.INSTANCE)
                // Passes b0_2.a(context), the start value and an e8.c_2 wrapping the block and
                // completer to b0_2.n, and returns its result.
                return b0_2.n(
                    b0_2.a(context),
                    null,
                    start,
                    e8.c_2(block as p7.p_2<*, *, *>, completer, null),
                    1)
            }
        }
    }

    // Sends a message to the purchases log handler at the level mapped to the intent
    private fun logByCode(intent: g0_2, message: p7.a_2<*>) {
        // Prefix added in front of the level text for the three level-guarded branches.
        val logTag = "[Purchases] - "

        val logHandler = j0_2.a

        // Positions come from the switch map for the intent's ordinal; any position not listed
        // logs nothing.
        when (i0_2.`$SwitchMap$f5$g0_2`[intent.ordinal]) {
            1, 5, 8, 9 -> {
                val level = o0_2.DEBUG
                // Logs only when f5.n_2.a is at or below DEBUG, and the message lambda runs only
                // in that case; the WARN and INFO branches follow the same rule.
                if (f5.n_2.a.compareTo(level) <= 0) {
                    logHandler.s(s1.g_2.f(level, StringBuilder(logTag)), message.invoke() as String)
                }
            }
            // This group calls j with no level check and no prefix, so its message is always
            // built.
            2, 6, 12, 14 -> logHandler.j(message.invoke() as String, null)
            3, 10, 11, 13 -> {
                val level = o0_2.WARN
                if (f5.n_2.a.compareTo(level) <= 0) {
                    logHandler.h(s1.g_2.f(level, StringBuilder(logTag)), message.invoke() as String)
                }
            }
            4, 7 -> {
                val level = o0_2.INFO
                if (f5.n_2.a.compareTo(level) <= 0) {
                    logHandler.l(s1.g_2.f(level, StringBuilder(logTag)), message.invoke() as String)
                }
            }
        }
    }

    override fun d(billingResult: b2.k_2, activePurchases: List<Purchase>) {
        val alreadyCalled = first as AtomicBoolean
        val wrapper = second as f6.p_2
        val useCase = wrapper.h as f6.q_2
        val requestDate = third as Date
        // getAndSet lets only the first result through; any repeat call logs a GOOGLE_ERROR
        // message and returns without reporting anything.
        if (alreadyCalled.getAndSet(true)) {
            val intent = g0_2.GOOGLE_ERROR
            logByCode(intent, d6.m_2(intent, billingResult, 5))
            return
        }
        val queriedType = useCase.c
        val diagnostics = useCase.b
        // The diagnostics event is sent only when useCase.b is set, with the response time
        // measured from requestDate to now.
        if (diagnostics != null) {
            val responseCode = billingResult.a
            val debugMessage = billingResult.c
            val responseTime = j0_2.b(requestDate, Date())
            val event = j5.b_2.GOOGLE_QUERY_PURCHASE_HISTORY_REQUEST
            val pairs = arrayOf(
                Pair("product_type_queried", queriedType),
                Pair("billing_response_code", responseCode),
                Pair("billing_debug_message", debugMessage),
                Pair("response_time_millis", y7.a_2.d(responseTime)),
            )
            diagnostics.h(event, y.V0(*pairs))
        }
        // A non-empty list logs one success message per purchase; an empty list logs a single
        // debug message.
        val purchasesToLog = if (activePurchases.isEmpty()) null else activePurchases
        if (purchasesToLog != null) {
            for (purchase in purchasesToLog) {
                val intent = g0_2.RC_PURCHASE_SUCCESS
                logByCode(intent, d6.k_2(intent, purchase, 1))
            }
        } else {
            val intent = g0_2.DEBUG
            logByCode(intent, a5.e_2(intent, 23))
        }
        // Every purchase is converted using the product type from useCase.c, and the whole list is
        // passed on with the billing result.
        val mapped = ArrayList<Any?>(d7.l_2.f0(activePurchases, 10))
        for (purchase in activePurchases) {
            mapped.add(e3.b_2.t(purchase, r0_2.y(useCase.c), null, null, null, null))
        }
        f6.e_2.e(wrapper, billingResult, mapped, null, 12)
    }

    override fun execute(): Any? {
        val scheduler = first as p2.a_2
        val transportContext = second as k2.i_2
        val event = third as k2.h
        val eventStore = scheduler.d as r2.h
        val priority = transportContext.c
        val eventName = event.a
        val destination = transportContext.a
        val logTag = x6.a_2.T("SQLiteEventStore")
        // Level 3 is Log.DEBUG, so the message string is built only when debug logging is enabled
        // for the tag.
        if (Log.isLoggable(logTag, 3)) {
            Log.d(logTag, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + destination)
        }
        // The kind-5 task writes the event through eventStore.c; the returned row id, or -1, is
        // cast and then not used.
        eventStore.c(DispatchTask(eventStore, event, transportContext, 5)) as Long
        // Runs after the store call returns, whether the event was written or dropped for size.
        scheduler.a.G(transportContext, 1, false)
        return null
    }
}
