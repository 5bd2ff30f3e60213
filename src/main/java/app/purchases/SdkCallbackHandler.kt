package app.purchases

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Typeface
import android.os.BaseBundle
import android.os.Bundle
import android.os.IInterface
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.EditText
import androidx.core.view.a1_2
import androidx.core.view.v0_2
import androidx.fragment.app.r0_2
import androidx.fragment.app.x_2
import androidx.work.impl.WorkDatabase_Impl
import appcompat.CompatActivity
import appcompat.CompatDelegate
import appcompat.FadeOutListener
import appview.ActionModeCallback
import appview.ActionModeHandle
import billing.BillingEventLogger
import billing.BillingTransport
import cache.DeviceCache
import clocks.ClockSource
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.SaveAccountLinkingTokenRequest
import com.google.android.gms.internal.play_billing.a4_2
import com.google.android.gms.internal.play_billing.b4_2
import com.google.android.gms.internal.play_billing.e3_2
import com.google.android.gms.internal.play_billing.f3_2
import com.google.android.gms.internal.play_billing.i3_2
import com.google.android.gms.internal.play_billing.l3_2
import com.google.android.gms.internal.play_billing.o3_2
import com.google.android.gms.internal.play_billing.p3_2
import com.google.android.gms.internal.play_billing.t3_2
import com.google.android.gms.internal.play_billing.u_2
import com.google.android.gms.internal.play_billing.v1_2
import com.google.android.gms.internal.play_billing.v3
import com.google.android.gms.internal.play_billing.w3_2
import com.google.android.gms.internal.play_billing.x3_2
import common.AppConfig
import common.LogHandlerHolder
import common.LogIntent
import common.LogLevelHolder
import destinations.TransportDestinations
import emoji.EditTextWatcher
import emoji.WatchingEditableFactory
import encodings.PayloadEncoding
import endpoints.AliasEndpoint
import endpoints.AmazonReceiptEndpoint
import endpoints.AttributesEndpoint
import endpoints.CustomerInfoEndpoint
import endpoints.Endpoint
import endpoints.FixedEndpoints
import endpoints.LoginEndpoint
import endpoints.OfferingsEndpoint
import endpoints.ReceiptEndpoint
import endpoints.RedemptionEndpoint
import endpoints.WebLinkEndpoint
import eventstore.EventStore
import eventstore.StoreConfig
import eventstore.StoreSchema
import factories.InstanceFactory
import fonts.TypefaceResult
import identity.AuthorizationApiClient
import identity.AuthorizationClientConnection
import identity.AuthorizationService
import identity.BinderServiceProxy
import identity.CredentialSavingApiClient
import identity.CredentialSavingClientConnection
import identity.CredentialSavingService
import identity.IdentityApiOptions
import identity.IdentityResultCallback
import identity.ParcelWriter
import identity.SignInApiClient
import identity.SignInClientConnection
import identity.SignInService
import initializers.LazyInitializer
import logs.LogLevel
import messages.CacheLogMessage
import org.json.JSONException
import org.json.JSONObject
import outcomes.Failed
import outcomes.Outcome
import outcomes.Succeeded
import providers.ValueProvider
import runnables.FontCallbackTask
import signing.DisabledMode
import signing.EnforcingMode
import signing.SignatureSizeException
import signing.SignatureVerifier
import signing.VerificationError
import signing.VerificationFailure
import signing.VerificationMode
import signing.VerificationOutcome
import signing.VerificationOutcomes
import tasks.CompletionSource
import tokens.Token
import tokens.TokenRegistry
import transformers.ProtoTransformer
import transport.TransportContext
import transport.TransportRuntime
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Implements four interfaces at once, but each interface method casts holder and target to what
 * its own role expects. Only instances built for that role can use it: the action-mode overrides
 * need an ActionModeCallback target and a CompatDelegate holder, accept needs one of the identity
 * clients, and get needs two ValueProviders.
 */
class SdkCallbackHandler : BillingEventLogger, ActionModeCallback,
    com.google.android.gms.common.api.internal.p_2, InstanceFactory {
    /** Selects which of the merged behaviours this instance provides. */
    @JvmField
    val kind: Int

    /**
     * Secondary slot whose runtime type depends on the constructor. It can be a lock object for
     * the registry methods, a BillingTransport, a Lazy cache key or Lazy container view, the API
     * key String, a CopyOnWriteArrayList, the backend-name map (null until getFactory first runs),
     * a text watcher or an IntentFilter.
     */
    @JvmField
    var holder: Any? = null

    /**
     * Primary collaborator for the role: a TokenRegistry, VerificationMode, billing context,
     * ActionModeCallback, DeviceCache, Activity, Context or fragment manager. For the logger role
     * it is reassigned by the methods that apply a code, so the last code applied stays in force
     * for later events.
     */
    @JvmField
    var target: Any? = null

    /**
     * Stores the three values exactly as given. The caller must pass holder and target objects
     * whose types match the casts made by the methods of the chosen kind.
     */
    constructor(`$kind`: Int, `$holder`: Any?, `$target`: Any?) {
        this.kind = `$kind`
        this.holder = `$holder`
        this.target = `$target`
    }

    /**
     * Has the same effect as the three-argument constructor with the arguments in a different
     * order. The Boolean is never read and only gives this overload its own signature.
     */
    constructor(`$target`: Any?, `$holder`: Any?, `$kind`: Int, `$unused`: Boolean) {
        this.kind = `$kind`
        this.target = `$target`
        this.holder = `$holder`
    }

    /**
     * Looks up the token for id without removing it. The lookup runs under the holder monitor, so
     * it is serialized with fetchEntry, containsEntry and getWorkSpecs on the same instance. The
     * registry constructor sets holder to a fresh object; a null holder makes the !! throw.
     */
    fun getEntry(id: WorkId): Token? {
        synchronized(holder!!) {
            return (target as TokenRegistry).tokenFor(id)
        }
    }

    /**
     * Detaches the container view from whatever ViewGroup holds it. If the view was never added,
     * its parent is null and nothing happens. Calling getContainerView here creates the lazy view
     * if it does not exist yet.
     */
    fun dismissDialog() {
        val parent: ViewParent? = getContainerView().parent
        val group = if (parent is ViewGroup) parent else null
        group?.removeView(getContainerView())
    }

    /**
     * Decides in two steps whether a response for this endpoint must be signed. The endpoint is
     * classified first, and only a signed endpoint then consults the VerificationMode in target.
     * For example, an OfferingsEndpoint with an EnforcingMode gives true, the same endpoint with
     * DisabledMode gives false, and DIAGNOSTICS gives false whatever the mode. Any Endpoint not
     * listed throws NoWhenBranchMatchedException, so a new endpoint must be added to one of the
     * two groups.
     */
    fun isSignatureRequired(endpoint: Endpoint): Boolean {
        val requireSignature = when (endpoint) {
            is CustomerInfoEndpoint,
            FixedEndpoints.PRODUCT_ENTITLEMENTS,
            FixedEndpoints.CUSTOMER_CENTER,
            is LoginEndpoint,
            FixedEndpoints.WEB_PRODUCTS,
            FixedEndpoints.VIRTUAL_CURRENCIES,
            is ReceiptEndpoint,
            is OfferingsEndpoint,
            is AmazonReceiptEndpoint -> true

            is AttributesEndpoint,
            is AliasEndpoint,
            FixedEndpoints.DIAGNOSTICS,
            FixedEndpoints.PAYWALL_EVENTS,
            FixedEndpoints.HEALTH_REPORT,
            is RedemptionEndpoint,
            is WebLinkEndpoint,
            FixedEndpoints.AD_EVENTS,
            FixedEndpoints.FEATURE_EVENTS,
            FixedEndpoints.EVENTS_UPLOAD -> false

            else -> throw NoWhenBranchMatchedException()
        }

        // The mode is inspected only for signed endpoints. Any mode other than
        // DisabledMode.INSTANCE or an EnforcingMode throws instead of falling back to false.
        if (requireSignature) {
            val key = target as VerificationMode
            val enforced = when {
                key == DisabledMode.INSTANCE -> false
                key is EnforcingMode -> true
                else -> throw NoWhenBranchMatchedException()
            }
            if (enforced) {
                return true
            }
        }
        return false
    }

    /**
     * Removes and returns the token for id under the same lock as getEntry. It returns whatever
     * the registry gives for an id it does not hold.
     */
    fun fetchEntry(id: WorkId): Token? {
        synchronized(holder!!) {
            return (target as TokenRegistry).remove(id)
        }
    }

    /**
     * Returns NOT_REQUESTED unless the mode supplies a verifier source whose lazy verifier
     * resolves to a non-null value; reading value at the next check creates that verifier on first
     * use. Otherwise it checks these in order: the signature header, the request time, the body
     * from bodyProvider, that there is a body or an eTag, the signature format, the intermediate
     * key against the root key and its expiry, and finally the payload signature. The first
     * failure is logged and returned as a VerificationFailure carrying its own error code.
     */
    fun verifySignature(
        baseEndpoint: String,
        headerSignature: String?,
        nonce: String?,
        requestTime: String?,
        eTagHeader: String?,
        contentType: String?,
        bearerToken: String?,
        bodyProvider: () -> Any?
    ): VerificationOutcome {
        val notRequested = VerificationOutcomes.NOT_REQUESTED
        val source = (target as VerificationMode).verifierSource()
        if (source != null) {
            val lazyVerifier = source.lazyVerifier as Lazy<*>
            if (lazyVerifier.value != null) {
                // Both header checks run before bodyProvider is invoked, so a request missing a
                // header never makes the provider produce the body.
                if (headerSignature == null) {
                    LogHandlerHolder.handler.error(
                        String.format(
                            "Verification: Request to '%s' requires a signature but none provided.",
                            baseEndpoint
                        ),
                        null
                    )
                    return VerificationFailure(VerificationError.MISSING_SIGNATURE)
                }

                if (requestTime == null) {
                    LogHandlerHolder.handler.error(
                        String.format(
                            "Verification: Request to '%s' requires a request time but none provided.",
                            baseEndpoint
                        ),
                        null
                    )
                    return VerificationFailure(VerificationError.MISSING_REQUEST_TIME)
                }

                // The provider must return an Outcome. A Succeeded value holds the body bytes,
                // which may be null. A Failed value's error is returned unlogged at the end of
                // this block.
                val bodyResult = bodyProvider.invoke() as Outcome
                if (bodyResult is Succeeded) {
                    val body = bodyResult.value as ByteArray?
                    if (body == null && eTagHeader == null) {
                        LogHandlerHolder.handler.error(
                            String.format(
                                "Verification: Request to '%s' requires a body or etag but none provided.",
                                baseEndpoint
                            ),
                            null
                        )
                        return VerificationFailure(VerificationError.MISSING_SIGNED_PAYLOAD)
                    }

                    // Splits the header into the salt, payload signature, intermediate key, its
                    // expiration and its signature, all of which are used below. A wrong-size
                    // signature and an undecodable one both map to INVALID_SIGNATURE_FORMAT and
                    // differ only in the log text.
                    val signature = try {
                        VerificationMode.parseSignature(headerSignature)
                    } catch (e: SignatureSizeException) {
                        LogHandlerHolder.handler.error(
                            String.format(
                                "Verification: Request to '%s' has signature with wrong size. '%s'",
                                baseEndpoint,
                                e.message
                            ),
                            null
                        )
                        return VerificationFailure(VerificationError.INVALID_SIGNATURE_FORMAT)
                    } catch (e: IllegalArgumentException) {
                        LogHandlerHolder.handler.error(
                            String.format(
                                "Verification: Request to '%s' has a signature that could not be decoded. '%s'",
                                baseEndpoint,
                                e.message
                            ),
                            null
                        )
                        return VerificationFailure(VerificationError.INVALID_SIGNATURE_FORMAT)
                    }

                    val intermediateKey = signature.intermediateKey
                    val expirationBytes = signature.intermediateKeyExpiration
                    val rootVerifier = lazyVerifier.value as SignatureVerifier?

                    // Verify the intermediate key against the root key and check that it has not expired
                    val keyResult: Outcome = run verifyKey@{
                        // A null root verifier cannot check anything, so this step reports UNKNOWN
                        // rather than letting a null dereference escape.
                        if (rootVerifier == null) {
                            return@verifyKey Failed(VerificationError.UNKNOWN)
                        }
                        // The root key signed the expiration bytes followed by the key bytes. The
                        // concatenation order must match that for verification to pass.
                        val signedKey = expirationBytes + intermediateKey
                        try {
                            rootVerifier.delegate.verify(signature.intermediateKeySignature, signedKey)
                        } catch (e: GeneralSecurityException) {
                            return@verifyKey Failed(VerificationError.INVALID_INTERMEDIATE_KEY_SIGNATURE)
                        }
                        // The first four expiration bytes are read as a little-endian day count
                        // and converted to milliseconds since the epoch. For example, bytes 20 4E
                        // 00 00 give 20000 days, which is 1,728,000,000,000 ms. The key counts as
                        // expired once that instant is before the current time.
                        val intermediateKeyExpiration = ByteBuffer.wrap(expirationBytes)
                            .order(ByteOrder.LITTLE_ENDIAN).int.toDuration(DurationUnit.DAYS)
                        if (Date(intermediateKeyExpiration.inWholeMilliseconds).before(Date())) {
                            Failed(VerificationError.INTERMEDIATE_KEY_EXPIRED)
                        } else {
                            Succeeded(SignatureVerifier(intermediateKey))
                        }
                    }

                    // The Failed outcome carries a VerificationError. Its name goes into the log
                    // message, and the same error is returned.
                    if (keyResult is Failed) {
                        val errorReason = keyResult.error as VerificationError
                        LogHandlerHolder.handler.error(
                            String.format(
                                "Verification: Request to '%s' provided an intermediate key that did not verify correctly. Reason %s",
                                baseEndpoint,
                                errorReason.name
                            ),
                            null
                        )
                        return VerificationFailure(errorReason)
                    }
                    // The block above yields only Failed or Succeeded, so this branch is a guard
                    // against any other Outcome type.
                    if (keyResult !is Succeeded) {
                        throw NoWhenBranchMatchedException()
                    }
                    val intermediateVerifier = keyResult.value as SignatureVerifier
                    val salt = signature.salt

                    val separator = "Bearer "
                    // Picks the token that the server included in the signature. For example,
                    // "Bearer abc" gives "abc". A header without the "Bearer " prefix, or no
                    // header at all, falls back to the API key stored in holder.
                    val signableToken: String = if (bearerToken != null) {
                        val fullBearerToken = if (bearerToken.startsWith(separator)) bearerToken else null
                        fullBearerToken?.removePrefix(separator) ?: (holder as String)
                    } else {
                        holder as String
                    }

                    // Builds the signed message by plain concatenation, with no separators, in
                    // this order: salt, token, the Base64-decoded nonce, the endpoint, the content
                    // type, the request time, the eTag, then the body. Missing optional parts add
                    // zero bytes. For example, token "abc", no nonce, endpoint "/x", no content
                    // type, time "123", no eTag and a 5-byte body give the salt plus 13 bytes. Any
                    // change to this order breaks verification.
                    val message = salt + signableToken.toByteArray(Charsets.UTF_8)
                    val nonceBytes = if (nonce != null) Base64.decode(nonce, 0) else null
                    val byteArray = message + (nonceBytes ?: ByteArray(0))
                    val byteArray1 = byteArray + baseEndpoint.toByteArray(Charsets.UTF_8)
                    val bytes2 = contentType?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                    val byteArray2 = byteArray1 + bytes2
                    val fullMessage = byteArray2 + requestTime.toByteArray(Charsets.UTF_8)
                    val bytesETag = eTagHeader?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                    val byteArrayBytesStuff = (fullMessage + bytesETag) + (body ?: ByteArray(0))
                    try {
                        intermediateVerifier.delegate.verify(signature.payloadSignature, byteArrayBytesStuff)
                    } catch (e: GeneralSecurityException) {
                        LogHandlerHolder.handler.error(
                            String.format(
                                "Verification: Request to '%s' failed verification.",
                                baseEndpoint
                            ),
                            null
                        )
                        return VerificationFailure(VerificationError.PAYLOAD_SIGNATURE_MISMATCH)
                    }

                    // The verbose message is written only when the configured level sorts at or
                    // before VERBOSE, which keeps the formatting work off the path when verbose
                    // logging is off.
                    val level = LogLevel.VERBOSE
                    val handler = LogHandlerHolder.handler
                    if (LogLevelHolder.level.compareTo(level) <= 0) {
                        handler.verbose(
                            "[Purchases] - " + level.name,
                            String.format(
                                "Verification: Request to '%s' verified successfully.",
                                baseEndpoint
                            )
                        )
                    }
                    return VerificationOutcomes.VERIFIED
                }
                // Outcome has only the two subtypes handled here, so reaching the throw means an
                // unexpected result type.
                if (bodyResult !is Failed) {
                    throw NoWhenBranchMatchedException()
                }
                return VerificationFailure(bodyResult.error as VerificationError)
            }
        }
        // This is reached when the mode has no verifier source or its lazy verifier resolved to
        // null; no header is inspected in that case.
        return notRequested
    }

    /**
     * Sends the event with the context currently stored in target. The cast and any failure inside
     * the send are caught here and reported under the tag "BillingLogger", so logging never throws
     * to the caller.
     */
    fun logEvent(event: f3_2?) {
        try {
            sendEvent(event, target as p3_2)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Rebuilds the stored context with the code through its builder: l() gives the builder, c() is
     * called before p3_2.C edits builder.b, and a() produces the new context. The result replaces
     * target, so every later event carries this code too, not only the one sent here.
     */
    fun logEventWithCode(event: f3_2?, code: Int) {
        try {
            val builder: v1_2 = (target as p3_2).l() as o3_2
            builder.c()
            p3_2.C(builder.b as p3_2, code)
            target = builder.a() as p3_2
            logEvent(event)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * The code is stored permanently, as in logEventWithCode. The duration is applied only to a
     * local copy, so later events keep the code but not this duration. A duration of 0 skips the
     * copy, and the event goes straight to sendEvent with the resulting context.
     */
    fun logEventWithDuration(event: f3_2?, code: Int, duration: Long) {
        try {
            val builder: v1_2 = (target as p3_2).l() as o3_2
            builder.c()
            p3_2.C(builder.b as p3_2, code)
            var logContext = builder.a() as p3_2
            target = logContext
            if (duration != 0L) {
                val timedBuilder: v1_2 = logContext.l() as o3_2
                timedBuilder.c()
                p3_2.E(timedBuilder.b as p3_2, duration)
                logContext = timedBuilder.a() as p3_2
            }
            sendEvent(event, logContext)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Copies the event, with the flag applied through v3.q on its nested u() part, and leaves
     * target untouched. A duration of 0 sends with the stored context as it is. Any other duration
     * applies p3_2.E to a copy used for this event only.
     */
    fun logEventWithFlag(event: f3_2, duration: Long, flag: Boolean) {
        try {
            val eventBuilder: v1_2 = event.l() as e3_2
            val detailsBuilder: v1_2 = event.u().l() as t3_2
            detailsBuilder.c()
            v3.q(detailsBuilder.b as v3, flag)
            eventBuilder.c()
            f3_2.p(eventBuilder.b as f3_2, detailsBuilder.a() as v3)
            val flaggedEvent = eventBuilder.a() as f3_2
            val logContext: p3_2
            if (duration == 0L) {
                logContext = target as p3_2
            } else {
                val timedBuilder: v1_2 = (target as p3_2).l() as o3_2
                timedBuilder.c()
                p3_2.E(timedBuilder.b as p3_2, duration)
                logContext = timedBuilder.a() as p3_2
            }
            sendEvent(flaggedEvent, logContext)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Combines logEventWithCode and logEventWithFlag. The code is stored in target first, so the
     * duration copy made afterwards already contains the new code, and the code stays in force for
     * later events.
     */
    fun logEventWithCodeAndFlag(event: f3_2, code: Int, duration: Long, flag: Boolean) {
        try {
            val builder: v1_2 = (target as p3_2).l() as o3_2
            builder.c()
            p3_2.C(builder.b as p3_2, code)
            target = builder.a() as p3_2
            val eventBuilder: v1_2 = event.l() as e3_2
            val detailsBuilder: v1_2 = event.u().l() as t3_2
            detailsBuilder.c()
            v3.q(detailsBuilder.b as v3, flag)
            eventBuilder.c()
            f3_2.p(eventBuilder.b as f3_2, detailsBuilder.a() as v3)
            val flaggedEvent = eventBuilder.a() as f3_2
            val logContext: p3_2
            if (duration == 0L) {
                logContext = target as p3_2
            } else {
                val timedBuilder: v1_2 = (target as p3_2).l() as o3_2
                timedBuilder.c()
                p3_2.E(timedBuilder.b as p3_2, duration)
                logContext = timedBuilder.a() as p3_2
            }
            sendEvent(flaggedEvent, logContext)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Wraps the label in a record built from x3_2.q(), with the stored context set through d()
     * before c() and x3_2.t, and hands the record to the BillingTransport in holder.
     */
    fun logLabelEvent(label: l3_2) {
        try {
            val builder: w3_2 = x3_2.q()
            builder.d(target as p3_2)
            builder.c()
            x3_2.t(builder.b as x3_2, label)
            val log = builder.a() as x3_2
            (holder as BillingTransport).log(log)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Has the same record shape as logLabelEvent but attaches the value through x3_2.v. Failures,
     * including a wrong holder type, are caught and reported rather than thrown.
     */
    fun logExtraEvent(extra: a4_2) {
        try {
            val transport = holder as BillingTransport
            val builder: w3_2 = x3_2.q()
            builder.d(target as p3_2)
            builder.c()
            x3_2.v(builder.b as x3_2, extra)
            transport.log(builder.a() as x3_2)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * A null clientEvent is dropped silently before any record is built. Otherwise the event is
     * attached through x3_2.p under the stored context.
     */
    fun logClientEvent(clientEvent: b4_2?) {
        if (clientEvent == null) {
            return
        }
        try {
            val builder: w3_2 = x3_2.q()
            builder.d(target as p3_2)
            builder.c()
            x3_2.p(builder.b as x3_2, clientEvent)
            (holder as BillingTransport).log(builder.a() as x3_2)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * The shared send path for the event-based log methods. It takes the context explicitly, so
     * callers can pass a duration-bearing copy without changing target. A null event returns
     * silently, and this method has its own catch as well as the caller's.
     */
    fun sendEvent(event: f3_2?, logContext: p3_2) {
        if (event == null) {
            return
        }
        try {
            val builder: w3_2 = x3_2.q()
            builder.d(logContext)
            builder.c()
            x3_2.r(builder.b as x3_2, event)
            val log = builder.a() as x3_2
            (holder as BillingTransport).log(log)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Like sendEvent but attaches the value through x3_2.s, and it uses the given context rather
     * than the stored one.
     */
    fun logResultEvent(resultEvent: i3_2?, logContext: p3_2) {
        if (resultEvent == null) {
            return
        }
        try {
            val builder: w3_2 = x3_2.q()
            builder.d(logContext)
            builder.c()
            x3_2.s(builder.b as x3_2, resultEvent)
            (holder as BillingTransport).log(builder.a() as x3_2)
        } catch (e: Throwable) {
            u_2.i("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Forwards unchanged to the wrapped callback in target. The returned value decides whether the
     * click counts as handled.
     */
    override fun onActionItemClicked(mode: ActionModeHandle, item: MenuItem): Boolean {
        return (target as ActionModeCallback).onActionItemClicked(mode, item)
    }

    /**
     * Issues one identity binder call picked by kind: 11 sends a ClearTokenRequest with
     * transaction code 4, 12 sends a SaveAccountLinkingTokenRequest with code 1, and any other
     * kind sends a BeginSignInRequest with code 1. Each branch builds a result callback tied to
     * the API client and the completion source, then writes the callback binder, the request and
     * the default options into the parcel in that order. The receiving service reads them in that
     * same order.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (kind) {
            11 -> {
                val apiClient = target as AuthorizationApiClient
                val source = completion as CompletionSource
                val connection: com.google.android.gms.common.internal.f_2 = client as AuthorizationClientConnection
                val callback = com.google.android.gms.internal.auth.w3_2(apiClient, source, 3)
                val service: BinderServiceProxy = connection.getService() as AuthorizationService
                val request = holder as ClearTokenRequest
                com.google.android.gms.common.internal.r_2.g(request)
                connection.getContext()
                val options: com.google.android.gms.common.api.k_2 = IdentityApiOptions.defaultOptions()
                val parcel = service.obtainParcel()
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, options)
                service.transact(4, parcel)
            }

            12 -> {
                val apiClient = target as CredentialSavingApiClient
                val source = completion as CompletionSource
                val connection: com.google.android.gms.common.internal.f_2 = client as CredentialSavingClientConnection
                val callback: IInterface = IdentityResultCallback(apiClient, source, 0)
                val service: BinderServiceProxy = connection.getService() as CredentialSavingService
                val request = holder as SaveAccountLinkingTokenRequest
                com.google.android.gms.common.internal.r_2.g(request)
                connection.getContext()
                val options: com.google.android.gms.common.api.k_2 = IdentityApiOptions.defaultOptions()
                val parcel = service.obtainParcel()
                parcel.writeStrongBinder(callback.asBinder())
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, options)
                service.transact(1, parcel)
            }

            else -> {
                val apiClient = target as SignInApiClient
                val source = completion as CompletionSource
                val connection: com.google.android.gms.common.internal.f_2 = client as SignInClientConnection
                val callback: IInterface = IdentityResultCallback(apiClient, source, 2)
                val service: BinderServiceProxy = connection.getService() as SignInService
                val request = holder as BeginSignInRequest
                com.google.android.gms.common.internal.r_2.g(request)
                connection.getContext()
                val options: com.google.android.gms.common.api.k_2 = IdentityApiOptions.defaultOptions()
                val parcel = service.obtainParcel()
                parcel.writeStrongBinder(callback.asBinder())
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, options)
                service.transact(1, parcel)
            }
        }
    }

    /**
     * Lets the wrapped callback finish first and then tears down the delegate's action-mode UI. A
     * pending popup-show runnable is removed from the decor view. Any running fadeAnimation gets
     * b() before a new one is built by v0_2.a on the action-mode view; the new one is stored in
     * fadeAnimation so a later call can reach it, and a FadeOutListener is attached. Finally the
     * activity is notified with the old mode, actionMode is cleared, and m0_2.c runs on subDecor
     * before afterActionModeChange.
     */
    override fun onDestroyActionMode(mode: ActionModeHandle) {
        (target as ActionModeCallback).onDestroyActionMode(mode)
        val delegate = holder as CompatDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            val running = delegate.fadeAnimation
            running?.b()
            val animate: a1_2 = v0_2.a(delegate.actionModeView)
            animate.a(0.0f)
            delegate.fadeAnimation = animate
            animate.d(FadeOutListener(this, 2))
        }
        (delegate.windowCallback as CompatActivity).onSupportActionModeFinished(delegate.actionMode)
        delegate.actionMode = null
        androidx.core.view.m0_2.c(delegate.subDecor)
        delegate.afterActionModeChange()
    }

    /**
     * Runs m0_2.c on the delegate's subDecor before delegating, the same call onDestroyActionMode
     * makes when the mode ends.
     */
    override fun onCreateActionMode(mode: ActionModeHandle, menu: Menu): Boolean {
        androidx.core.view.m0_2.c((holder as CompatDelegate).subDecor)
        return (target as ActionModeCallback).onCreateActionMode(mode, menu)
    }

    override fun onPrepareActionMode(mode: ActionModeHandle, menu: Menu): Boolean {
        return (target as ActionModeCallback).onPrepareActionMode(mode, menu)
    }

    /**
     * Merges the new entries over the cached map, with new values winning on duplicate keys. For
     * example, cached {r1:a} plus new {r1:b, r2:c} stores {r1:b, r2:c}. The result is saved as
     * {"receiptsToSkus": {...}} under the lazily computed key. Both this method and
     * getReceiptsToSkus synchronize on this instance, and the monitor is reentrant, so the read,
     * merge and write cannot interleave with another save on the same object.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun saveReceiptsToSkus(receiptsToSkus: Map<String, Any?>) {
        val intent = LogIntent.DEBUG
        val message = CacheLogMessage(intent, receiptsToSkus, 2)
        // Debug intents are written at debug level
        val level = LogLevel.DEBUG
        val handler = LogHandlerHolder.handler
        // The message text is produced by invoke() only inside this check, so it is never built
        // when debug logging is off.
        if (LogLevelHolder.level.compareTo(level) <= 0) {
            handler.debug("[Purchases] - " + level.name, message.invoke() as String)
        }
        val merged = getReceiptsToSkus() + receiptsToSkus
        val receiptsJson = JSONObject(merged)
        val jsonToCache = JSONObject()
        jsonToCache.put("receiptsToSkus", receiptsJson)
        val cache = target as DeviceCache
        val key = (holder as Lazy<*>).value as String
        cache.putString(key, jsonToCache.toString())
    }

    /**
     * Reports whether the registry holds any token for id. It uses the same lock as the other
     * registry methods and does not change the registry.
     */
    fun containsEntry(id: WorkId): Boolean {
        synchronized(holder!!) {
            return (target as TokenRegistry).tokens.containsKey(id)
        }
    }

    /**
     * Adds the container view to the activity's root view.
     */
    fun showDialog() {
        // Adds the container view to the root of the activity's content view. Android refuses to
        // add a view that already has a parent, so the view must be removed with dismissDialog
        // before it can be shown again.
        val rootView = ((target as Activity).findViewById<View>(android.R.id.content) as ViewGroup).rootView
        val group = if (rootView is ViewGroup) rootView else null
        group?.addView((holder as Lazy<*>).value as ViewGroup)
    }

    /**
     * Builds a new EventStore on every call, with two ClockSource instances, the default
     * StoreConfig and the schema taken from the provider in target. The provider in holder is
     * passed on without being read.
     */
    override fun get(): Any {
        val wallClock = ClockSource(4)
        val uptimeClock = ClockSource(3)
        val schema = (target as ValueProvider).get()
        val provider = holder as ValueProvider
        val storeSchema = schema as StoreSchema
        val config = StoreConfig.DEFAULT
        return EventStore(wallClock, uptimeClock, config, storeSchema, provider)
    }

    /**
     * Forwards the callback to the parent fragment manager first, with onlyRecursive set to true,
     * so ancestor dispatch runs before this manager's own list in holder is examined. With an
     * empty list, the method returns after the parent step.
     */
    fun dispatchOnFragmentActivityCreated(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentActivityCreated(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Follows the same parent-first order as dispatchOnFragmentActivityCreated. Its parent is read
     * from the y field of the fragment manager in target.
     */
    fun dispatchOnFragmentPreAttached(f: x_2, onlyRecursive: Boolean) {
        val fragmentManager = target as r0_2
        val hostContext = fragmentManager.w.g
        val parent = fragmentManager.y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentPreAttached(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Uses the same parent-first dispatch. A top-level manager, where y is null, goes straight to
     * its own list.
     */
    fun dispatchOnFragmentCreated(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentCreated(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Passes the destroyed fragment up the parent chain with onlyRecursive set to true before
     * looking at the local list.
     */
    fun dispatchOnFragmentDestroyed(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentDestroyed(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Sends the detach notice through every ancestor in turn, because each parent dispatcher
     * repeats this same walk.
     */
    fun dispatchOnFragmentDetached(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentDetached(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Applies the same parent-first order to the paused event.
     */
    fun dispatchOnFragmentPaused(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentPaused(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Follows the same order as dispatchOnFragmentPreAttached, reading the parent from y before
     * the local list.
     */
    fun dispatchOnFragmentAttached(f: x_2, onlyRecursive: Boolean) {
        val fragmentManager = target as r0_2
        val hostContext = fragmentManager.w.g
        val parent = fragmentManager.y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentAttached(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Repeats the parent-first dispatch for the pre-created event, with onlyRecursive set to true.
     */
    fun dispatchOnFragmentPreCreated(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentPreCreated(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Applies the same parent-then-local order to the resumed event.
     */
    fun dispatchOnFragmentResumed(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentResumed(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Passes the same bundle up to each ancestor, so every level sees the state of the fragment
     * being saved.
     */
    fun dispatchOnFragmentSaveInstanceState(f: x_2, bundle: Bundle?, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentSaveInstanceState(f, bundle, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Uses the same parent-first dispatch for the started event.
     */
    fun dispatchOnFragmentStarted(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentStarted(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Applies the same order to the stopped event.
     */
    fun dispatchOnFragmentStopped(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentStopped(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Repeats the parent-first order for the view-destroyed event.
     */
    fun dispatchOnFragmentViewDestroyed(f: x_2, onlyRecursive: Boolean) {
        val parent = (target as r0_2).y
        if (parent != null) {
            parent.i().o.dispatchOnFragmentViewDestroyed(f, true)
        }
        val iterator = (holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Builds the name-to-class map on the first call from the meta-data of the
     * TransportBackendDiscovery service (128 is PackageManager.GET_META_DATA) and caches it in
     * holder. Later calls reuse the map, including an empty one left by a failure, so the lookup
     * is never retried. Every call creates a new factory instance through the no-arg constructor.
     * An unknown name or any reflection failure returns null.
     */
    fun getFactory(name: String): CctBackendFactory? {
        if (holder == null) {
            val context = target as Context
            var bundle: BaseBundle?
            try {
                val packageManager: PackageManager? = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        128
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val map: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.EMPTY_MAP
            } else {
                val backends = HashMap<String, String>()
                // A meta-data key "backend:com.x.F" with value "a, b" maps both a and b to
                // com.x.F, because substring(8) drops the eight-character prefix. Blank entries
                // are skipped. Non-String values and other keys are ignored, and a name listed
                // again overwrites the earlier entry.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        val names = value.split(",")
                        for (entry in names) {
                            val trimmed = entry.trim()
                            if (!trimmed.isEmpty()) {
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            holder = map
        }
        val className = (holder as Map<*, *>)[name] as String? ?: return null
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Builds the "names:sha256:hash" value for the signed post fields of an endpoint,
     * or null when nothing has to be signed.
     */
    fun messageDigestObjectId(endpoint: Endpoint, list: List<*>?): String? {
        // A null or empty list, or an endpoint whose response need not be signed, yields null and
        // no digest is computed.
        if (list != null && !list.isEmpty() && isSignatureRequired(endpoint)) {
            val sha256Digest = MessageDigest.getInstance("SHA-256")
            list.mapIndexed { index, item ->
                val pair = item as Pair<*, *>
                // A zero byte separates consecutive values but is not added before the first. For
                // example, [(a,x),(b,y)] hashes the bytes of x, then 0, then y, and returns
                // "a,b:sha256:" followed by the hex digest. The mapIndexed result is discarded; it
                // runs only for the updates.
                if (index > 0) {
                    sha256Digest.update(0.toByte())
                }
                sha256Digest.update((pair.second as String).toByteArray(Charsets.UTF_8))
            }
            val digest = sha256Digest.digest()
            var hex = ""
            for (value in digest) {
                // Each byte becomes two lowercase hex digits. Formatting a negative Byte adds 256,
                // so -1 gives "ff" and the 32-byte digest gives 64 characters.
                hex += String.format("%02x", value)
            }
            return listOf(
                list.joinToString(",") { (it as Pair<*, *>).first as CharSequence },
                "sha256",
                hex
            ).joinToString(":")
        }
        return null
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun getReceiptsToSkus(): Map<String, Any?> {
        // Reads the cached JSON under the same lazily computed key that saveReceiptsToSkus writes.
        // No cached entry yields an empty map. A cached object without the receiptsToSkus field
        // makes getJSONObject throw JSONException.
        val cached = (target as DeviceCache).readJson((holder as Lazy<*>).value as String)
        val jsonObject = cached?.getJSONObject("receiptsToSkus")
        return if (jsonObject != null) {
            JsonConversions.toMap(jsonObject, false) as Map<String, Any?>
        } else {
            emptyMap()
        }
    }

    /**
     * Returns the lazily created container view.
     */
    fun getContainerView(): ViewGroup {
        // The first call creates the view through the lazy initializer, and later calls return
        // that same instance.
        return (holder as Lazy<*>).value as ViewGroup
    }

    fun onTypefaceResult(result: TypefaceResult) {
        val executor = holder as com.google.android.gms.common.api.internal.y
        val callback = target as ee.forgr.capacitor_updater.o0_2
        // A status of 0 posts a FontCallbackTask carrying the typeface. Any other status posts an
        // n_2 task carrying the status. Either way the callback runs on the executor in holder,
        // not on the calling thread.
        val status = result.result
        if (status == 0) {
            val typeface: Typeface = result.typeface
            executor.execute(FontCallbackTask(12, callback, typeface))
            return
        }
        executor.execute(androidx.fragment.app.n_2(callback, status))
    }

    /**
     * Removes every token recorded for the work spec id, under the same lock as the single-id
     * methods, and returns what was removed.
     */
    fun getWorkSpecs(workSpecId: String): List<*> {
        synchronized(holder!!) {
            return (target as TokenRegistry).removeAll(workSpecId)
        }
    }

    /**
     * Builds the logger role. The billing context becomes target, and the BillingTransport becomes
     * holder.
     */
    constructor(context: Context, billingClient: p3_2) {
        this.kind = 2
        val logTransport = BillingTransport()
        // Any failure while setting up the transport, including a factory that does not support
        // the proto encoding, marks the transport as disabled instead of failing construction.
        try {
            TransportRuntime.initialize(context)
            val factory = TransportRuntime.getInstance().newFactory(TransportDestinations.LEGACY)
            val encoding = PayloadEncoding("proto")
            val transformer = ProtoTransformer(8)
            val encodings = factory.encodings as Set<*>
            if (!encodings.contains(encoding)) {
                throw IllegalArgumentException(
                    String.format(
                        "%s is not supported byt this factory. Supported encodings are: %s.",
                        encoding,
                        encodings
                    )
                )
            }
            logTransport.transport = TransportHandle(
                factory.context as TransportContext,
                encoding,
                transformer,
                factory.runtime as TransportRuntime
            )
        } catch (e: Throwable) {
            logTransport.disabled = true
        }
        this.holder = logTransport
        this.target = billingClient
    }

    /**
     * Builds the receipts cache role. The cache key is computed lazily, through an initializer
     * that receives this instance, the first time the receipt methods use it.
     */
    constructor(deviceCache: DeviceCache) {
        this.kind = 20
        this.target = deviceCache
        this.holder = lazy(LazyInitializer(this, 12))
    }

    /**
     * Builds the verification role. The API key in holder is the fallback token in verifySignature
     * when no "Bearer " header is supplied.
     */
    constructor(verificationMode: VerificationMode, appConfig: AppConfig, apiKey: String) {
        this.kind = 19
        this.target = verificationMode
        this.holder = apiKey
    }

    constructor(`$kind`: Int) {
        this.kind = `$kind`
        // Kind 8 leaves holder and target null. Every other kind given here gets an IntentFilter
        // for the fixed action string in holder.
        when (`$kind`) {
            8 -> {
            }

            else -> {
                this.holder = IntentFilter("com.revenuecat.purchases.purchase_finished")
            }
        }
    }

    /**
     * Builds the fragment dispatch role. The fragment manager is the target, and the holder list
     * starts empty and can be read while it changes.
     */
    constructor(fragmentManager: r0_2) {
        this.kind = 1
        this.target = fragmentManager
        this.holder = CopyOnWriteArrayList<Any>()
    }

    /**
     * Kind 0 keeps the database in target and a DatabaseAdapter built from it in holder.
     */
    constructor(database: WorkDatabase_Impl) {
        this.kind = 0
        this.target = database
        this.holder = DatabaseAdapter(database, 3)
    }

    /**
     * A private object serves as the lock for all registry methods. Because no other code holds
     * it, only those methods contend for it.
     */
    constructor(registry: TokenRegistry) {
        this.kind = 10
        this.target = registry
        this.holder = Any()
    }

    /**
     * A null holder marks the backend map as not yet loaded, so the first getFactory call reads
     * the service meta-data.
     */
    constructor(context: Context) {
        this.kind = 9
        this.holder = null
        this.target = context
    }

    /**
     * The container view is created lazily, on the first show, dismiss or getContainerView call.
     */
    constructor(activity: Activity) {
        this.kind = 6
        this.target = activity
        this.holder = lazy(androidx.lifecycle.r0_2(this, 3))
    }

    constructor(application: Application, name: String) {
        this.kind = 16
        this.target = application
        this.holder = name
        lazy(LazyInitializer(this, 7))
    }

    /**
     * Attaches a text watcher to the field and installs the shared WatchingEditableFactory. The
     * factory is created once per process by checking, locking on WatchingEditableFactory.LOCK and
     * checking again, so two threads racing here cannot both create it. A failure to load the
     * watcher class is ignored, and the factory is still installed.
     */
    constructor(editText: EditText) {
        this.kind = 14
        this.target = editText
        val watcher = EditTextWatcher(editText)
        this.holder = watcher
        editText.addTextChangedListener(watcher)
        if (WatchingEditableFactory.instance == null) {
            synchronized(WatchingEditableFactory.LOCK) {
                if (WatchingEditableFactory.instance == null) {
                    val factory = WatchingEditableFactory()
                    try {
                        WatchingEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            WatchingEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                        // the watcher class is optional
                    }
                    WatchingEditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(WatchingEditableFactory.instance)
    }
}
