/*
 * Runs one of several unrelated jobs on a single untyped payload, chosen by an integer kind when
 * the task is invoked. Each branch casts the payload to the type its kind expects, so a payload of
 * another type throws ClassCastException. Branches that build something (a wrapper, a storage key,
 * a database helper, a JSON object, a hash, a directory) return it. The rest act only for their
 * side effects and fall through to return Unit. Kinds 7 and 8 hold a lock on a shared object while
 * they change it.
 */
package app.deferred

import android.app.Application
import app.purchases.Holder
import app.purchases.ValueHolder
import c8.ByteArrayWrapper
import e1.ValueProvider
import h8.EmptyElements
import h8.EmptyEntries
import h9.Element
import i7.LazyMessageList
import j6.JsonCodec
import j6.LogSettings
import j6.LoggerHolder
import java.io.File
import java.security.MessageDigest
import java.util.Date
import k1.DatabaseHelper
import k1.DatabaseHolder
import k1.DatabaseOpenParams
import kotlin.jvm.internal.Lambda
import l6.DeviceCache
import m7.CacheController
import n0.OpenFileRegistry
import n7.CustomerInfoListener
import org.json.JSONException
import org.json.JSONObject
import p7.PaywallFontLoader
import q6.StoredPayload
import t6.PayloadData
import t6.PayloadSerializer
import x1.Slot

/** Zero-argument task whose work is chosen by [kind] and done on [payload]. */
class DeferredTask(
    val payload: Any?,
    val kind: Int
) : Lambda<Any?>(0), () -> Any? {
    /**
     * Any kind outside 0 to 14 takes the final else branch.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val listener = payload as CustomerInfoListener
                val dateCreated = Date()
                val eTagHeaders = EmptyEntries

                // Builds an empty customer record for preview mode: no entitlements or purchases,
                // a fixed user id, and one timestamp used for both date fields. The record is then
                // handed to the listener.
                val builder = CustomerInfo(
                    Entitlements(
                        eTagHeaders,
                        VerificationState.NOT_REQUESTED
                    ),
                    eTagHeaders,
                    eTagHeaders,
                    dateCreated,
                    3,
                    dateCreated,
                    "\$RC_PREVIEW_MODE_USER",
                    null,
                    null,
                    JSONObject().apply {
                        // The raw JSON matches the empty record: a subscriber object with empty
                        // subscriptions and non_subscriptions maps.
                        put("subscriber", JSONObject().apply {
                            put("subscriptions", JSONObject())
                            put("non_subscriptions", JSONObject())
                        })
                    },
                    CustomerSettings.defaults(),
                    true,
                    EmptyElements
                )
                listener.onReceived(builder)
            }
            // The safe call skips a null callback, so this kind does nothing when the payload is
            // null.
            1 -> { (payload as ((CompletionSignal) -> Unit)?)?.invoke(CompletionSignal) }
            2 -> {
                val bytes = payload as ByteArray
                return ByteArrayWrapper(bytes)
            }
            3 -> {
                val holder = payload as Holder
                val cache = holder.primary as DeviceCache
                // The key is the cache's base key with a fixed suffix, so base key "x" gives
                // "x.subscriberAttributes". Kind 4 builds its key the same way with
                // ".amazon.tokens".
                return cache.baseKey() + ".subscriberAttributes"
            }
            4 -> {
                val holder = payload as ValueHolder
                val cache = holder.value as DeviceCache
                return cache.baseKey() + ".amazon.tokens"
            }
            5 -> {
                val provider = payload as ValueProvider
                return provider.provide()
            }
            6 -> {
                val k1Params = payload as DatabaseOpenParams
                val context = k1Params.context
                val databaseName = k1Params.name
                // A null name, or a false useNoBackupFile, passes the name through unchanged. Only
                // a named database with the flag set is moved into the no-backup files directory,
                // by absolute path.
                return if (databaseName == null || !k1Params.useNoBackupFile) {
                    DatabaseHelper(
                        context,
                        k1Params.name,
                        DatabaseHolder(),
                        k1Params.errorHandler,
                        k1Params.allowDataLossOnRecovery
                    )
                } else {
                    val noBackupFilesDir = context.noBackupFilesDir
                    val file = File(noBackupFilesDir, databaseName)
                    DatabaseHelper(
                        context,
                        file.absolutePath,
                        DatabaseHolder(),
                        k1Params.errorHandler,
                        k1Params.allowDataLossOnRecovery
                    )
                }.apply {
                    // This applies to the helper from either branch, so both get the same
                    // write-ahead logging setting.
                    setWriteAheadLoggingEnabled(k1Params.writeAheadLogging)
                }
            }
            7 -> {
                val controller = payload as CacheController
                val cache = controller.deviceCache
                // Holding the cache's lock across the scan and the apply stops other code that
                // locks this cache from writing in between.
                synchronized(cache) {
                    val editor = cache.preferences.edit()
                    cache.preferences.all.keys.forEach { key ->
                        key?.let {
                            // Only keys that start with the cache prefix are removed, and the
                            // match is case-sensitive. Null keys are skipped, and apply() commits
                            // all removals as one edit.
                            if (it.startsWith(cache.keyPrefix, false)) {
                                editor.remove(it)
                            }
                        }
                    }
                    editor.apply()
                }
            }
            8 -> {
                val file = payload as File
                // Removes the file's absolute path from the shared registry under the registry's
                // lock. A path that is not present leaves the registry unchanged.
                synchronized(OpenFileRegistry.lock) {
                    OpenFileRegistry.cache.remove(file.absolutePath)
                }
            }
            9 -> {
                val level = LogLevel.VERBOSE
                val logger = LoggerHolder.handler
                // The message is logged only when the configured level is at or below VERBOSE. The
                // file is deleted either way.
                if (LogSettings.level <= level) {
                    logger.log(
                        "[Purchases] - ${level.name}",
                        "Diagnostics collection disabled. Deleting the diagnostics file."
                    )
                }
                ((payload as DiagnosticsTracker).fileHelper as Holder).deleteFile()
            }
            10 -> {
                val cacheDir = (payload as PaywallFontLoader).context.cacheDir
                // Returns null if the cache directory is null. Otherwise it returns a File for the
                // subfolder, which is not created here.
                return cacheDir?.let { File(cacheDir, "rc_paywall_fonts") }
            }
            11 -> {
                // Blank text counts as absent. Absent text and text that fails to parse both give
                // a new empty JSONObject; a parse failure is logged first.
                val payloadText = (payload as StoredPayload).payload.takeIf { !it.isBlank() }
                return payloadText?.let {
                    try {
                        JSONObject(it)
                    } catch (e: JSONException) {
                        LoggerHolder.handler.logError("Failed to parse payload as JSON: $it", e)
                        null
                    }
                } ?: JSONObject()
            }
            12 -> {
                val file = (payload as LazyMessageList).invoke() as File
                val requiredExtension = "preferences_pb"
                // The text after the last dot must equal "preferences_pb" exactly. A name with no
                // dot yields "" and fails the check, which throws IllegalStateException.
                check(file.name.substringAfterLast('.', "") == requiredExtension) {
                    "File extension for file: $file does not match required " +
                    "extension for Preferences file: $requiredExtension"
                }
                return file.absoluteFile
            }
            13 -> {
                // SHA-256 of the canonical JSON form, as a hex string
                val values = (payload as PayloadData).values
                val canonicalRepresentation =
                    PayloadData.canonicalize(JsonCodec.encode(PayloadSerializer, values)).toString()
                val digest = MessageDigest.getInstance("SHA-256")
                val digestBytes = digest.digest(canonicalRepresentation.toByteArray(Charsets.UTF_8))
                // Each byte becomes two lowercase hex digits, and a negative byte such as -1
                // becomes "ff". The 32 digest bytes therefore give a 64-character string.
                return digestBytes.joinToString("") { "%02x".format(it) }
            }
            14 -> {
                // Returns an all-null Slot array as long as the element array. An empty input
                // gives an empty array.
                return arrayOfNulls<Slot>((payload as Array<Element>).size)
            }
            else -> {
                val holder = payload as Holder
                // The payload holds an Application and a folder name. The folder sits under the
                // app's cache directory and is created, along with any missing parents, only if it
                // does not already exist.
                val dir = File((holder.primary as Application).cacheDir, holder.secondary as String)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                return dir
            }
        }
        // Kinds 0, 1, 7, 8 and 9 have no return of their own, so they end here and return Unit.
        return Unit
    }
}
