/*
 * Runs one of two jobs on the value given to invoke, chosen by caseIndex. With 0 the input is a
 * WorkDatabase: it selects the workspec rows whose id appears in worktag under tag and walks the
 * cursor twice. The first pass builds per-id lists that are handed to the DAO's b and a before any
 * row object exists. The result is mapper.apply over the built rows. Any other index parses the
 * input bytes as a RemoteConfigItem, and an n9.f_2 failure is logged with tag and yields null.
 */
package app.work.tasks

import androidx.work.impl.WorkDatabase
import common.LoggerHolder
import model.RemoteConfigItem
import shared.JsonHolder

/**
 * Function shared by two call sites: with [caseIndex] 0 it loads the work infos tagged with [tag]
 * from a [WorkDatabase]; otherwise it parses a remote config blob for the item [tag].
 */
class WorkSpecByTagQuery(
    @JvmField val tag: String,
    @JvmField val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val database = input as WorkDatabase
                val mapper = b2.q_2.z
                val dao = database.u()
                // The SQL has a single ? placeholder, inside the worktag subquery, so only specs
                // carrying this exact tag string are selected; the SELECT's column order fixes the
                // indices 0 to 22 read below.
                val statement = e1.s_2.c(
                    1,
                    "SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN\n            (SELECT work_spec_id FROM worktag WHERE tag=?)"
                )
                statement.i(1, tag)
                val db = dao.a
                db.b()
                db.c()
                // The outer finally calls db.k() however the block ends, including when the query
                // or row building throws, so once this try is entered db.b and db.c are followed
                // by db.k.
                val list = try {
                    val cursor = k4.c_2.E(db, statement, true)
                    try {
                        // First pass: collect the ids whose related rows must be loaded.
                        val tagsById = HashMap<String, ArrayList<String>>()
                        // Both maps are keyed by column 0 and get one empty list per distinct id;
                        // a repeated id keeps its first list, so each id has exactly one list in
                        // each map.
                        val progressById = HashMap<String, ArrayList<s1.h>>()
                        while (cursor.moveToNext()) {
                            val id = cursor.getString(0)
                            if (!tagsById.containsKey(id)) {
                                tagsById[id] = ArrayList()
                            }
                            val progressId = cursor.getString(0)
                            if (!progressById.containsKey(progressId)) {
                                progressById[progressId] = ArrayList()
                            }
                        }
                        // Rewinds to before the first row so the second loop sees every row again
                        // after the maps have gone through dao.b and dao.a.
                        cursor.moveToPosition(-1)
                        // The lists in these maps are the same objects later attached to each row,
                        // so anything added to them by these calls appears in the returned rows.
                        dao.b(tagsById)
                        dao.a(progressById)
                        // Second pass: build one entry per row.
                        val rows = ArrayList<b2.p_2>(cursor.count)
                        while (cursor.moveToNext()) {
                            val id = cursor.getString(0)
                            val state = aa.b_2.x(cursor.getInt(1))
                            val output = s1.h.a(cursor.getBlob(2))
                            val runAttemptCount = cursor.getInt(3)
                            val generation = cursor.getInt(4)
                            val initialDelay = cursor.getLong(14)
                            val intervalDuration = cursor.getLong(15)
                            val flexDuration = cursor.getLong(16)
                            val backoffPolicy = aa.b_2.u(cursor.getInt(17))
                            val backoffDelayDuration = cursor.getLong(18)
                            val lastEnqueueTime = cursor.getLong(19)
                            val periodCount = cursor.getInt(20)
                            val nextScheduleTimeOverride = cursor.getLong(21)
                            val stopReason = cursor.getInt(22)
                            val networkType = aa.b_2.v(cursor.getInt(5))
                            val networkRequest = aa.b_2.J(cursor.getBlob(6))
                            // Flags are stored as integers and any nonzero value counts as true,
                            // so 1 gives true and 0 gives false.
                            val requiresCharging = cursor.getInt(7) != 0
                            val requiresDeviceIdle = cursor.getInt(8) != 0
                            val requiresBatteryNotLow = cursor.getInt(9) != 0
                            val requiresStorageNotLow = cursor.getInt(10) != 0
                            val triggerContentUpdateDelay = cursor.getLong(11)
                            val triggerMaxContentDelay = cursor.getLong(12)
                            val contentUriTriggers = aa.b_2.f(cursor.getBlob(13))
                            val constraints = s1.d_2(
                                networkRequest,
                                networkType,
                                requiresCharging,
                                requiresDeviceIdle,
                                requiresBatteryNotLow,
                                requiresStorageNotLow,
                                triggerContentUpdateDelay,
                                triggerMaxContentDelay,
                                contentUriTriggers
                            )
                            // Looked up by id again; because the first pass gave every id a list,
                            // every row gets a non-null tags and progress list.
                            val tags = tagsById[cursor.getString(0)]
                            val progress = progressById[cursor.getString(0)]
                            rows.add(
                                b2.p_2(
                                    id,
                                    state,
                                    output,
                                    initialDelay,
                                    intervalDuration,
                                    flexDuration,
                                    constraints,
                                    runAttemptCount,
                                    backoffPolicy,
                                    backoffDelayDuration,
                                    lastEnqueueTime,
                                    periodCount,
                                    generation,
                                    nextScheduleTimeOverride,
                                    stopReason,
                                    tags,
                                    progress
                                )
                            )
                        }
                        // Reached only when every row was built without throwing; on failure both
                        // finally blocks still run but db.p() is skipped.
                        db.p()
                        rows
                    } finally {
                        cursor.close()
                        statement.e()
                    }
                } finally {
                    db.k()
                }
                // The caller receives what mapper.apply makes of the row list, not the list
                // itself.
                return mapper.apply(list)
            }

            else -> {
                val bytes = input as ByteArray
                return try {
                    val json = JsonHolder.json
                    val text = b9.r_2.O(bytes)
                    json.b(text, RemoteConfigItem.serializer())
                } catch (e: n9.f_2) {
                    LoggerHolder.logger.warn("Failed to parse remote config blob for item '$tag' as JSON.", e)
                    null
                }
            }
        }
    }
}
