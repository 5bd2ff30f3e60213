/*
 * Turns one input into one result, chosen by `kind`: a byte array becomes a decoded config blob,
 * and a database becomes the list of work infos for one tag. The database path binds the tag into
 * one query, selecting work specs whose id appears in a worktag row with that tag. It walks the
 * cursor twice inside a transaction: first to set up per-id lists that the dao fills, then to
 * build one `WorkInfoPojo` per row. The built list goes through a shared mapper after the
 * transaction ends.
 */
package app.prefetch

import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase
import app.purchases.EntitlementMapper
import app.purchases.WorkInfoPojo
import app.purchases.WorkSpec
import f5.AppLogger
import kotlinx.serialization.SerializationException
import n1.Constraints
import n1.Data
import w4.JsonConverters
import w8.WorkTypeConverters

/**
 * With [kind] 0, parses a remote config blob's bytes as a [RemoteConfigBlob] for the item [tag],
 * or returns `null` when they can't be parsed as JSON. With any other [kind], loads the work
 * infos tagged with [tag] from a [WorkDatabase].
 */
internal class TagQueryMapper(
    private val tag: String,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * The target's runtime type must match `kind`, a ByteArray for 0 and a WorkDatabase otherwise;
     * a mismatch fails the cast instead of returning null.
     */
    override fun invoke(target: Any?): Any? {
        when (kind) {
            0 -> {
                val bytes = target as ByteArray
                return try {
                    // The bytes are read as UTF-8 text before decoding. Only
                    // SerializationException is caught, so any other exception thrown here reaches
                    // the caller.
                    JsonConverters.json.decodeFromString(RemoteConfigBlob.serializer(), bytes.decodeToString())
                } catch (e: SerializationException) {
                    // The item's tag goes into the message so a failed parse can be traced to its
                    // item; the caller gets null rather than an exception.
                    AppLogger.logger.logError("Failed to parse remote config blob for item '$tag' as JSON.", e)
                    null
                }
            }
            else -> {
                val dao = (target as WorkDatabase).workSpecDao()
                // The column order fixes the cursor indices used below (id 0, state 1, output 2, …
                // stop_reason 22), so adding, removing or reordering a column means shifting every
                // getX index.
                val query = "SELECT id, state, output, run_attempt_count, generation, required_network_type, " +
                    "required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, " +
                    "requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, " +
                    "content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, " +
                    "backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, " +
                    "stop_reason FROM workspec WHERE id IN\n            (SELECT work_spec_id FROM worktag WHERE tag=?)"
                // The argument count of 1 matches the single `?` placeholder in the query.
                val acquire = RoomSQLiteQuery.acquire(query, 1)
                // SQLite bind indices start at 1, not 0.
                acquire.bindString(1, this.tag)
                val database = dao.workDatabase
                // This asserts that the call isn't made from inside a suspending transaction,
                // before a blocking one is opened.
                database.assertNotSuspendingTransaction()
                // One transaction covers both the main query and the dao's tag and progress reads,
                // so all of them see the same data.
                database.beginTransaction()
                val list = try {
                    val cursor = EntitlementMapper.query(database, acquire, true)
                    try {
                        val tagsById = HashMap<String, ArrayList<String>>()
                        val progressById = HashMap<String, ArrayList<Data>>()
                        // First pass: one empty list per work spec id, filled in by the dao.
                        while (cursor.moveToNext()) {
                            val tagsKey = cursor.getString(0)
                            // A repeated id keeps its first list rather than getting a second one.
                            if (!tagsById.containsKey(tagsKey)) {
                                tagsById[tagsKey] = ArrayList()
                            }
                            val progressKey = cursor.getString(0)
                            if (!progressById.containsKey(progressKey)) {
                                progressById[progressKey] = ArrayList()
                            }
                        }
                        // This rewinds to before the first row; without it, the second loop would
                        // start at the end and add nothing.
                        cursor.moveToPosition(-1)
                        dao.populateTags(tagsById)
                        dao.populateProgress(progressById)
                        // The list's capacity is set to the cursor's row count, which is the
                        // number of items the loop adds.
                        val workInfos = ArrayList<WorkInfoPojo>(cursor.count)
                        while (cursor.moveToNext()) {
                            val id = cursor.getString(0)
                            val state = WorkTypeConverters.toState(cursor.getInt(1))
                            // The output column is stored as bytes and rebuilt into a Data object
                            // here.
                            val output = Data.fromByteArray(cursor.getBlob(2))
                            val runAttemptCount = cursor.getInt(3)
                            val generation = cursor.getInt(4)
                            val initialDelay = cursor.getLong(14)
                            val intervalDuration = cursor.getLong(15)
                            val flexDuration = cursor.getLong(16)
                            val backoffPolicy = WorkTypeConverters.toBackoffPolicy(cursor.getInt(17))
                            val backoffDelayDuration = cursor.getLong(18)
                            val lastEnqueueTime = cursor.getLong(19)
                            val periodCount = cursor.getInt(20)
                            val nextScheduleTimeOverride = cursor.getLong(21)
                            val stopReason = cursor.getInt(22)
                            val networkType = WorkTypeConverters.toNetworkType(cursor.getInt(5))
                            val networkRequest = WorkTypeConverters.toNetworkRequest(cursor.getBlob(6))
                            // Flags are stored as integers, and any nonzero value counts as true.
                            val requiresCharging = cursor.getInt(7) != 0
                            val requiresDeviceIdle = cursor.getInt(8) != 0
                            val requiresBatteryNotLow = cursor.getInt(9) != 0
                            val requiresStorageNotLow = cursor.getInt(10) != 0
                            val triggerContentUpdateDelay = cursor.getLong(11)
                            val triggerMaxContentDelay = cursor.getLong(12)
                            val contentUriTriggers = WorkTypeConverters.toContentUriTriggers(cursor.getBlob(13))
                            // The nine constraint columns (5 to 13) are grouped into one
                            // Constraints value instead of being passed to the work info one by
                            // one.
                            val constraints = Constraints(
                                networkRequest,
                                networkType,
                                requiresCharging,
                                requiresDeviceIdle,
                                requiresBatteryNotLow,
                                requiresStorageNotLow,
                                triggerContentUpdateDelay,
                                triggerMaxContentDelay,
                                contentUriTriggers,
                            )
                            // Every id seen in the first pass has an entry in both maps, so these
                            // lookups find the lists the dao filled.
                            val tags = tagsById[cursor.getString(0)]
                            val progress = progressById[cursor.getString(0)]
                            workInfos.add(
                                WorkInfoPojo(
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
                                    progress,
                                ),
                            )
                        }
                        // This is reached only when every row mapped without an exception;
                        // otherwise endTransaction runs without it, and the transaction is not
                        // marked successful.
                        database.setTransactionSuccessful()
                        workInfos
                    } finally {
                        // The inner finally closes the cursor and releases the pooled query even
                        // when mapping throws, and it runs before the transaction ends.
                        cursor.close()
                        acquire.release()
                    }
                } finally {
                    database.endTransaction()
                }
                // The mapper runs after the transaction has ended and after the cursor is closed.
                return WorkSpec.WORK_INFO_MAPPER.apply(list)
            }
        }
    }
}
