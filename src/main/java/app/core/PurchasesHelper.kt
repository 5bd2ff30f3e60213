/*
 * Bundles unrelated helpers behind one class whose constructor-fixed `type` picks behaviour: type
 * 14 mutes the install-result logging in d and b, and type 3 makes now() read the boot clock
 * instead of wall time. The companion holds stateless static helpers that parse a redemption deep
 * link, judge cache freshness, fetch the configured singleton from w1_2.e, decode hex, UTF-8 or
 * base64 into n_2, and read a JSON store from disk. The interface overrides forward results to
 * callbacks or to Android logging, and the two suspend and IO helpers build storage and HTTP
 * objects for callers.
 */
package app.core

import a.a_2
import a8.b0_2
import a8.k0_2
import a8.k1_2
import a8.s_2
import a8.w_2
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import android.util.Log
import com.google.android.gms.internal.auth.x0_2
import f5.g0_2
import f5.i0_2
import f5.j0_2
import org.apache.cordova.d0_2
import org.json.JSONObject
import s8.n_2
import t5.q_2
import t5.r_2
import t5.t_2
import app.purchases.l_2
import w4.c2
import w4.o0_2
import w4.q2_2
import w4.t2
import w4.u0_2
import w4.w1_2
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import javax.crypto.spec.SecretKeySpec

class PurchasesHelper(@JvmField val type: Int) : d0_2, j6.c_2, y0.b_2, g7.g_2, t5.a_2 {
    /**
     * Always fixes type at 6, so now() returns wall-clock time and d and b log normally.
     */
    constructor(application: Application) : this(6) {
        l_2(application, "rc_files")
        LinkedHashMap<Any?, Any?>()
        k0_2.a
        b0_2.a(a_2.d0(h8.d_2.c, k1_2.b))
    }

    companion object {
        @JvmStatic
        fun parseRedemptionLink(intent: Intent): e1.a_2? {
            val uri = intent.data ?: return null
            // Any other host is logged at debug and rejected, so only links with exactly this host
            // reach the token check.
            if (uri.host != "redeem_web_purchase") {
                val level = o0_2.DEBUG
                val handler = j0_2.a
                // A debug message is emitted only when the configured level in f5.n_2.a is at or
                // below DEBUG.
                if (f5.n_2.a.compareTo(level) <= 0) {
                    handler.s(s1.g_2.f(level, StringBuilder("[Purchases] - ")), "Unrecognized deep link host: ${uri.host}. Ignoring")
                }
                return null
            }
            val token = uri.getQueryParameter("redemption_token")
            // A blank token is treated like a missing one; a query value that decodes to only
            // spaces returns null.
            if (token != null && !token.isBlank()) return e1.a_2(token, 7)
            val level = o0_2.DEBUG
            val handler = j0_2.a
            if (f5.n_2.a.compareTo(level) <= 0) {
                a0.f_2.x(level, StringBuilder("[Purchases] - "), handler, "Redemption token is missing web redemption deep link. Ignoring.")
            }
            return null
        }

        @JvmStatic
        fun evaluateCacheStatus(responseDate: Date?, requestDate: Date): y6.c_2 {
            y6.d_2.b
            val maximumAge = y6.d_2.a
            // Without a response date, both flags are true.
            if (responseDate == null) return y6.c_2(true, true)
            val elapsedMillis = Date().time - requestDate.time
            // Elapsed time since the request is compared against maximumAge after conversion by
            // y7.a_2.d; within that age the stale data may be used.
            val shouldUseStaleData = elapsedMillis <= y7.a_2.d(maximumAge)
            // Within the age limit, the first flag is whether the response is dated after the
            // request; otherwise it must be dated after the current moment.
            return y6.c_2(
                responseDate.after(if (shouldUseStaleData) requestDate else Date()),
                shouldUseStaleData,
            )
        }

        @JvmStatic
        fun getSharedInstance(): w1_2 = w1_2.e ?: throw s_2("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance. More info here: https://errors.rev.cat/configuring-sdk")

        @JvmStatic
        fun toCharSequence(value: Any): CharSequence {
            if (value is CharSequence) return value else return value.toString()
        }

        @JvmStatic
        fun decodeHex(input: String): n_2 { val length = if ((input.length % 2 == 0)) input.length / 2 else throw IllegalArgumentException("Unexpected hex string: $input"); val result = ByteArray(length); var outputIndex = 0; while (outputIndex < length) { val highDigit = t8.b_2.a(input[outputIndex * 2]); val lowDigit = t8.b_2.a(input[outputIndex * 2 + 1]); result[outputIndex] = ((highDigit shl 4) + lowDigit).toByte(); outputIndex++ }; return n_2(result) }

        @JvmStatic
        fun encodeUtf8(input: String): n_2 = n_2(input.toByteArray(Charsets.UTF_8)).also { it.c = input }

        @JvmStatic
        fun toByteString(input: ByteArray): n_2 { n_2.d; val length = input.size; s8.b_2.e(input.size, 0, length); return n_2(input.copyOfRange(0, length)) }

        // Accepts the standard and the URL-safe alphabet; trailing padding and embedded whitespace are skipped.
        @JvmStatic
        fun decodeBase64(input: String): n_2? {
            s8.a_2.a
            // Trailing '=' and whitespace are cut off first, so padding never reaches the decode
            // loop.
            var limit = input.length
            while (limit > 0) {
                val last = input[limit - 1]
                if (last != '=' && last != '\n' && last != '\r' && last != ' ' && last != '\t') break
                limit--
            }
            // Four characters carry 24 bits, so limit * 6 / 8 bytes is an upper bound; "TWE="
            // trims to 3 characters and gives 2 bytes.
            val outputSize = (limit * 6L / 8L).toInt()
            var output = ByteArray(outputSize)
            var outputIndex = 0
            var writeCount = 0
            var currentAccumulator = 0
            for (index in 0 until limit) {
                val current = input[index]
                // Maps 'A'..'Z' to 0..25, 'a'..'z' to 26..51 and '0'..'9' to 52..61; whitespace is
                // skipped and any other character makes the whole result null.
                val currentValue = when (current) {
                    in 'A'..'Z' -> current.code - 65
                    in 'a'..'z' -> current.code - 71
                    in '0'..'9' -> current.code + 4
                    '+', '-' -> 62
                    '/', '_' -> 63
                    '\n', '\r', ' ', '\t' -> continue
                    else -> return null
                }
                // Six bits are added per character, and after every fourth one the low 24 bits are
                // written as three bytes; older bits shift out unused.
                currentAccumulator = currentAccumulator shl 6 or currentValue
                writeCount++
                if (writeCount % 4 == 0) {
                    output[outputIndex++] = (currentAccumulator shr 16).toByte()
                    output[outputIndex++] = (currentAccumulator shr 8).toByte()
                    output[outputIndex++] = currentAccumulator.toByte()
                }
            }
            // One leftover character holds only 6 bits and is rejected; two leave 12 bits for one
            // byte; three leave 18 bits for two bytes. For "TWE" (19, 22, 4) the accumulator is
            // 79236, shifted to 5071104, yielding 77 and 97.
            when (writeCount % 4) {
                1 -> return null
                2 -> output[outputIndex++] = (currentAccumulator shl 12 shr 16).toByte()
                3 -> {
                    val shifted = currentAccumulator shl 6
                    output[outputIndex++] = (shifted shr 16).toByte()
                    output[outputIndex++] = (shifted shr 8).toByte()
                }
            }
            // Embedded whitespace leaves fewer bytes than estimated, so the array is trimmed to
            // what was written.
            if (outputIndex != outputSize) output = output.copyOf(outputIndex)
            return n_2(output)
        }

        @JvmStatic
        fun loadSecureStore(file: File): LinkedHashMap<String, Any?> { if (!file.exists()) return linkedMapOf(); return try { val content = String(AtomicFile(file).readFully(), Charsets.UTF_8); d7.y.g1(a4.c_2.R(JSONObject(content), false)) } catch (exception: Exception) { val level = o0_2.WARN; val handler = j0_2.a; if (f5.n_2.a.compareTo(level) <= 0) { handler.h(s1.g_2.f(level, StringBuilder("[Purchases] - ")), "Failed to load secure store from ${file.name}, starting empty: $exception") }; linkedMapOf() } }
    }

    override fun g(offerings: u0_2) {
        // Success passes the offerings with a null error, so the callback gets exactly one
        // non-null argument.
        t2.b.invoke(offerings, null)
    }

    override fun c(error: c2) {
        // Failure passes a null offerings value with the error.
        t2.b.invoke(null, error)
    }

    override fun a(applicationContext: Application, callback: d5.h) {
        var advertisingId: String? = null
        try {
            val contentResolver = applicationContext.contentResolver
            // The ID is read only when limit_ad_tracking is 0; if the setting is absent, the
            // exception is logged below and the ID stays null.
            if (Settings.Secure.getInt(contentResolver, "limit_ad_tracking") == 0) {
                advertisingId = Settings.Secure.getString(contentResolver, "advertising_id")
            }
        } catch (exception: Settings.SettingNotFoundException) {
            val logIntent = g0_2.AMAZON_ERROR
            val message = n5.h(20, logIntent, exception)
            // Each log intent maps to a log level; errors bypass the level check.
            when (i0_2.`$SwitchMap$f5$g0_2`[logIntent.ordinal]) {
                1, 5, 8, 9 -> {
                    val level = o0_2.DEBUG
                    val handler = j0_2.a
                    if (f5.n_2.a.compareTo(level) <= 0) {
                        handler.s(s1.g_2.f(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                2, 6, 12, 14 -> j0_2.a.j(message.invoke() as String, null)
                3, 10, 11, 13 -> {
                    val level = o0_2.WARN
                    val handler = j0_2.a
                    if (f5.n_2.a.compareTo(level) <= 0) {
                        handler.h(s1.g_2.f(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                4, 7 -> {
                    val level = o0_2.INFO
                    val handler = j0_2.a
                    if (f5.n_2.a.compareTo(level) <= 0) {
                        handler.l(s1.g_2.f(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                else -> {}
            }
        }
        // The callback runs on every path, with a possibly null ID beside two fixed "true" values.
        callback.invoke(x0_2.n(mapOf(q_2.b.a to advertisingId, t_2.b.a to "true", r_2.b.a to "true")))
    }

    override fun d(code: Int, payload: Any?) {
        // Type 14 ignores all results; other types name the code, with unknown codes logging an
        // empty string.
        when (type) {
            14 -> {}
            else -> {
                val result = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 log as errors with the payload, which must then be a Throwable
                // or null or the cast throws.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", result)
                } else {
                    Log.e("ProfileInstaller", result, payload as Throwable?)
                }
            }
        }
    }

    override fun b() {
        when (type) {
            // Type 14 suppresses this diagnostic as it does results in d.
            14 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    private fun noOp() {}

    private fun ignore(code: Int, payload: Any?) {}

    /**
     * Type 3 uses time since boot, which a wall-clock change does not affect; values from the two
     * clocks must not be compared.
     */
    fun now(): Long = when (type) {
        3 -> SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }

    /**
     * The key is obtained through blockingDispatcher before the files are handled through
     * ioDispatcher; one file sits under filesDir and the other under noBackupFilesDir, which
     * Android excludes from auto backup.
     */
    suspend fun createSecureStorage(context: Context, name: CharArray, credential: String, blockingDispatcher: w_2, ioDispatcher: w_2): s5.c_2 { val storeKey = b0_2.u(blockingDispatcher, p5.q_2(credential, name, null, 3)) as SecretKeySpec; val rootDir = File(context.filesDir, "RevenueCat"); val backupFile = File(rootDir, "rc_secure_backup.json"); val noBackupFile = File(File(context.noBackupFilesDir, "RevenueCat"), "rc_secure_no_backup.json"); val (backupStore, noBackupStore) = b0_2.u(ioDispatcher, p5.q_2(backupFile, noBackupFile, null, 2)) as Pair<*, *>; return s5.c_2(backupStore as s5.b_2, noBackupStore as s5.b_2, storeKey) }

    @Throws(IOException::class)
    fun openHttpConnection(connectTimeout: Int, url: String, readTimeout: Int): q2_2 { val connection = URL(url).openConnection() as HttpURLConnection; connection.connectTimeout = connectTimeout; connection.readTimeout = readTimeout; connection.requestMethod = "GET"; connection.doInput = true; return q2_2(connection) }
}
