/*
 * Filters and enqueues blob references for low-priority prefetch, reads config dimensions, loads a
 * pair of secure stores and derives AES keys from passwords. The class holds no fields, so its
 * methods share no state and may be called in any order. Prefetch reports its accepted count
 * through the verbose log.
 */
package app.config.sync

import app.core.PurchasesHelper
import app.storage.SecureStoreEntry
import java.io.File
import java.util.ArrayList
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import logging.LogLevel
import logsettings.currentLogHandler
import logsettings.currentLogLevel
import text.buildLogTag

internal class RemoteConfigWorker {
    suspend fun enqueuePrefetch(blobRefs: ArrayList<String>, repository: Repository) {
        var accepted = 0
        for (ref in blobRefs) {
            // A ref is queued only if it matches BlobRef.pattern and the cache has no fresh entry
            // for it.
            if (BlobRef.pattern.matches(ref) && !repository.config.hasFresh(ref)) {
                repository.enqueue(ref, Priority.LOW)
                accepted++
            }
        }
        val level = LogLevel.VERBOSE
        val handler = currentLogHandler
        // The message is built only when the current level permits VERBOSE output.
        if (currentLogLevel <= level) {
            handler.verbose(
                buildLogTag(level, StringBuilder("[Purchases] - ")),
                "Enqueued $accepted remote config blob(s) for prefetch.",
            )
        }
    }

    /**
     * When the cache is disabled, this returns null without consulting the lookup.
     */
    suspend fun dimensionValue(config: ConfigCache, key: ConfigKey): Any? =
        if (!config.enabled) null else config.lookup.find(key)

    suspend fun loadSecureStores(
        privkeyDir: File,
        pinsFile: File,
    ): Pair<SecureStoreEntry, SecureStoreEntry> {
        // The private key directory is loaded first, and the pair keeps parameter order.
        val localSecureStorePrivkeyDir = SecureStoreEntry(privkeyDir, PurchasesHelper.loadSecureStore(privkeyDir))
        val localSecureStorePinsFile = SecureStoreEntry(pinsFile, PurchasesHelper.loadSecureStore(pinsFile))
        return Pair(localSecureStorePrivkeyDir, localSecureStorePinsFile)
    }

    suspend fun deriveKey(salt: String, password: CharArray): SecretKeySpec {
        // PBKDF2 with 100,000 iterations and 256 bits of output yields a 32-byte AES key.
        val spec = PBEKeySpec(password, salt.toByteArray(Charsets.UTF_8), 100_000, 256)
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val key = skf.generateSecret(spec).encoded
        return SecretKeySpec(key, "AES")
    }
}
