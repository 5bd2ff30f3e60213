/*
 * Runs one of seven suspend bodies chosen by caseIndex, reading the four generic slots as the
 * types that body needs. Each secondary constructor fills the slots in the order its body expects
 * and fixes the index. Index 5 applies a parsed remote config response only when the scope's
 * request counter still equals state, and calls finishRequest in every case. Index 4 and the
 * default branch fetch from a RemoteConfigScope and pass a non-null result on to the function held
 * in fourth.
 */
package app.work.tasks

import android.content.Context
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.workers.ConstraintTrackingWorker
import common.LoggerHolder
import common.ResponseJson
import network.NetworkResponse
import network.ResponseDecodeException
import remoteconfig.RemoteConfigRequest
import remoteconfig.RemoteConfigResponse
import remoteconfig.RemoteConfigScope
import remoteconfig.RemoteConfigSource
import shared.JsonObjectMapper
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/**
 * Suspend block shared by several call sites; [caseIndex] selects which one [invoke] runs
 * and how [first], [second], [third] and [fourth] are interpreted.
 */
class BackgroundWorkCoroutine(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val caseIndex: Int
) : suspend (Any?) -> Any? {
    /**
     * Read only by index 5, where it is the request number this response belongs to.
     */
    @JvmField
    var state: Int = 0

    /**
     * Leaves first null because index 1 does not read it; the database, table names and callable
     * go to second, third and fourth.
     */
    constructor(database: WorkDatabase_Impl, tableNames: Array<String>, callable: b2.s_2) :
        this(null, database, tableNames, callable, 1)

    /**
     * Slots are arranged so index 3 hands worker, delegate, tracker and work spec to
     * ConstraintTrackingWorker.e in the order it takes them.
     */
    constructor(worker: ConstraintTrackingWorker, delegate: s1.s_2, tracker: p5.c_2, workSpec: b2.q_2) :
        this(delegate, workSpec, worker, tracker, 3)

    constructor(
        response: NetworkResponse,
        scope: RemoteConfigScope,
        state: Int,
        request: RemoteConfigRequest,
        date: Date
    ) : this(response, scope, request, date, 5) {
        this.state = state
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                // Throws IllegalStateException when t1.d0_2.a returns null; the message names the
                // worker class taken from second.c.
                val workerClassName = (second as b2.q_2).c
                val worker = first as s1.s_2
                val foregroundInfo = t1.d0_2.a(worker.a(), worker) as s1.l_2?
                    ?: throw IllegalStateException(
                        "Worker was marked important ($workerClassName) but did not provide ForegroundInfo"
                    )
                s1.t_2.e().a(WorkForegroundTags.tag, "Updating notification for $workerClassName")
                val updater = third as t_2
                val context = fourth as Context
                val id = worker.b.a
                val future = k4.c_2.v(
                    updater.a.a as l_2,
                    "setForegroundAsync",
                    s_2(updater, id, foregroundInfo, context)
                )
                t4.b_2.G(future)
            }

            1 -> {
                val block = e1.d_2(
                    second as WorkDatabase_Impl,
                    receiver as h9.h,
                    third as Array<String>,
                    fourth as b2.s_2,
                    null
                )
                e9.b0_2.f(block)
                Unit
            }

            2 -> {
                // The result must be a Number; it is stored in the AtomicInteger before fourth is
                // cancelled with true.
                val result = e2.h.a(first as p5.c_2, second as b2.q_2)
                (third as AtomicInteger).set((result as Number).toInt())
                (fourth as o4.a_2).cancel(true)
                Unit
            }

            3 -> ConstraintTrackingWorker.e(
                third as ConstraintTrackingWorker,
                first as s1.s_2,
                fourth as p5.c_2,
                second as b2.q_2
            )

            4 -> {
                // A null blob returns null without calling the function in fourth.
                val bytes = RemoteConfigScope.fetchBlob(
                    first as RemoteConfigScope,
                    second as RemoteConfigSource,
                    third as String
                ) as ByteArray?
                if (bytes != null) (fourth as (ByteArray) -> Any?).invoke(bytes) else null
            }

            5 -> {
                val scope = second as RemoteConfigScope
                try {
                    val response = first as NetworkResponse
                    val parsed = ResponseJson.json.b(
                        b9.r_2.O(response.body),
                        RemoteConfigResponse.serializer()
                    ) as RemoteConfigResponse
                    val request = third as RemoteConfigRequest
                    val date = fourth as Date
                    // Holding scope.lock keeps the counter check and applyResponse together; with
                    // state 3 and the counter reading 4, applyResponse is skipped.
                    synchronized(scope.lock) {
                        // Only the most recent request may apply its response.
                        if (scope.requestCounter.get() == state) {
                            RemoteConfigScope.applyResponse(scope, request, parsed, response, date)
                        }
                    }
                } catch (e: n9.f_2) {
                    LoggerHolder.logger.warn(
                        "Failed to parse remote config response. Keeping the cached configuration.",
                        e
                    )
                } catch (e: ResponseDecodeException) {
                    LoggerHolder.logger.warn(
                        "Failed to decode remote config response. Keeping the cached configuration.",
                        e
                    )
                } finally {
                    // Runs whether the response was applied, skipped or failed to parse, once per
                    // call that gets past the cast of second.
                    scope.finishRequest(state)
                }
                Unit
            }

            else -> {
                // Any caseIndex outside 0 to 5 ends here; a null result from fetchJson returns
                // null without calling the mapper.
                val json = RemoteConfigScope.fetchJson(
                    first as RemoteConfigScope,
                    second as RemoteConfigSource,
                    third as Collection<*>
                ) as s9.x_2?
                if (json != null) (fourth as JsonObjectMapper).invoke(json) else null
            }
        }
    }
}
