/*
 * Bundles many unrelated roles into one class. The integer kind set by each constructor decides
 * what the untyped primary and secondary slots hold, and every method casts those slots to the
 * types its role needs, so calling a method meant for another kind fails with ClassCastException.
 * The roles are: building and sending billing log entries; caching purchase metadata and receipt
 * maps; turning an OkHttp response into a result map for an emitter; holding a cross-process file
 * lock; finding transport backends from manifest metadata; choosing an object constructor by
 * reflection; relaying fragment and action-mode callbacks; and sending credential service calls.
 * Several logging methods replace primary with a rebuilt client-info message, so later entries
 * carry those values. Methods marked @Synchronized share the instance monitor, so receipt reads
 * and merges, and metadata writes, do not interleave with each other.
 */
package app.purchases

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.IInterface
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.k0_2
import androidx.core.view.t0_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.s0_2
import androidx.work.impl.WorkDatabase_Impl
import app.purchases.b_2
import app.purchases.e_2
import app.purchases.v_2
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.internal.auth.b1_2
import com.google.android.gms.internal.play_billing.a4_2
import com.google.android.gms.internal.play_billing.d3_2
import com.google.android.gms.internal.play_billing.e3_2
import com.google.android.gms.internal.play_billing.h3_2
import com.google.android.gms.internal.play_billing.k3_2
import com.google.android.gms.internal.play_billing.n3_2
import com.google.android.gms.internal.play_billing.o3_2
import com.google.android.gms.internal.play_billing.s3_2
import com.google.android.gms.internal.play_billing.u3_2
import com.google.android.gms.internal.play_billing.w3_2
import com.google.android.gms.internal.play_billing.z3_2
import ee.forgr.capacitor_updater.l0_2
import ee.forgr.capacitor_updater.n0_2
import g.c0_2
import g.m_2
import g.s_2
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.EnumMap
import java.util.EnumSet
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds two values whose roles depend on [kind].
 */
class MultiRoleHolder(
    @JvmField var kind: Int,
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
) : n7.b_2, Callback, i.a_2, g2.j0_2, l4.c_2<Any>, com.google.android.gms.common.api.internal.q_2<Any, Any>
{
    /**
     * Stores first as primary and second as secondary, the reverse of the parameter order, so
     * callers of this overload must pass the values in that reversed position.
     */
    constructor(kind: Int, second: Any?, first: Any?, swapped: Boolean) : this(kind, first, second)

    /**
     * Kind 15, the transaction-metadata role. Primary is a SharedPreferences file opened with mode
     * 0 (private) whose name ends with apiKey, so each key gets its own store. Secondary is the
     * object that cacheTransactionMetadata and getLocalTransactionMetadata use as their s9.c_2
     * serializer.
     */
    constructor(context: Context, apiKey: kotlin.String) : this(
        15,
        context.getSharedPreferences("com.revenuecat.purchases.transaction_metadata.$apiKey", 0),
        a6.w0_2.a,
    )

    /**
     * Kind 12, the billing-logger role: primary is the client-info message copied into every log
     * entry, and secondary becomes the b1_2 logger that receives those entries.
     */
    constructor(context: Context, clientInfo: o3_2) : this(12, clientInfo, null)
    {
        // Created before the try so that a logger exists whichever way transport setup ends.
        val logger = b1_2()
        try
        {
            p2.p_2.b(context)
            // Builds a transport for "PLAY_BILLING_LIBRARY" with "proto" encoding and stores it in
            // logger.b, which is what the logger later sends through.
            logger.b = p2.p_2.a().c(n2.a_2.e).a("PLAY_BILLING_LIBRARY", m2.c_2("proto"), e1.x_2(3))
        }
        catch (e: Throwable)
        {
            // Any failure during setup, Errors included, only sets logger.a; the constructor
            // itself does not throw from this block.
            logger.a = true
        }
        // Assigned after the try so the logger is stored on both the success and the failure path.
        secondary = logger
    }

    /**
     * With kind 17 the slots are a v_2 and a ten-element LongArray, the layout that multiplyPoints
     * writes into. Any other kind gets a fresh SparseIntArray and the shared c3.e_2.d value.
     */
    constructor(kind: Int) : this(
        kind,
        if (kind == 17) v_2() else SparseIntArray(),
        if (kind == 17) LongArray(10) else c3.e_2.d,
    )

    /**
     * Wraps an l6.f_2 cache. For kind 23 secondary is a bare object; otherwise it is a g8.k_2
     * built over this holder, whose value getReceiptsToSkus and cacheReceiptsToSkus read as the
     * cache key.
     */
    constructor(cache: l6.f_2, kind: Int) : this(kind, cache, null)
    {
        when (kind) {
            23 -> secondary = Any()

            else -> secondary = g8.k_2(a6.f0_2(this, 4))
        }
    }

    /**
     * Kind 5, the fragment-callback role: primary is the manager whose y field receives forwarded
     * events, and secondary is the copy-on-write list that each onFragment method iterates.
     */
    constructor(fragmentManager: s0_2) : this(5, fragmentManager, CopyOnWriteArrayList<Any>())

    /**
     * Kind 0 pairs the WorkDatabase with a b_2 built from that same database.
     */
    constructor(database: WorkDatabase_Impl) : this(0, database, b_2(database, 3))

    /**
     * Kind 1: f invokes onSuccess from primary, and c invokes onError from secondary.
     */
    constructor(onSuccess: (a6.r_2) -> Unit, onError: (a6.y2) -> Unit) : this(1, onSuccess, onError)

    /**
     * Kind 16, the backend-registry role: secondary starts null and findBackendFactory fills it
     * with the name-to-class map on first use.
     */
    constructor(context: Context) : this(16, context, null)

    /**
     * Builds the kind 17 layout and then fills it from completed through multiplyPoints, so the
     * holder is fully populated once construction returns.
     */
    constructor(completed: e_2) : this(17)
    {
        multiplyPoints(this, completed)
    }

    /**
     * For kind 19 the text is that of the map in primary; every other kind falls back to the
     * default object text.
     */
    override fun toString(): kotlin.String
    {
        when (kind) {
            19 -> return (primary as Map<*, *>).toString()

            else -> return super.toString()
        }
    }

    /**
     * Reads the context held inside primary's n0_2 and asks the l4.c_2 in secondary for its value.
     * Both lookups run on every call, so each call builds a new k4.k_2.
     */
    override fun a(): Any
    {
        val context = ((primary as n0_2).b as c8.g_2).a
        val store = (secondary as l4.c_2<*>).a()
        return k4.k_2(context, store as k4.l_2)
    }

    /**
     * Sends one credential service call chosen by kind. Kind 20 sends a RevokeAccessRequest with
     * code 3, kind 21 a SavePasswordRequest with code 2, and any other kind a
     * GetPhoneNumberHintIntentRequest with code 4. In each case the request comes from secondary,
     * and taskSource is wrapped into the callback binder the service answers through.
     */
    override fun accept(client: Any, taskSource: Any)
    {
        when (kind) {
            20 -> {
                val signInClient = primary as v3.b_2
                val completionSource = taskSource as i4.i_2
                val gmsClient = client as v3.r_2
                val callback = com.google.android.gms.internal.auth.v3_2(signInClient, completionSource, 2)
                val service = gmsClient.service as v3.t_2
                val request = secondary as RevokeAccessRequest
                com.google.android.gms.common.internal.r_2.g(request)
                gmsClient.context
                val apiFeatures = v3.g_2.a()
                // Entries go into the parcel in a fixed order: callback binder, then request, then
                // feature list. Parcel reads must mirror writes, so reordering these lines breaks
                // the call.
                val parcel = service.zba()
                parcel.writeStrongBinder(callback)
                v3.o_2.b(parcel, request)
                v3.o_2.b(parcel, apiFeatures)
                service.zbb(3, parcel)
            }

            21 -> {
                val credentialClient = primary as v3.d_2
                val completionSource = taskSource as i4.i_2
                val gmsClient = client as v3.s_2
                val callback: IInterface = v3.c_2(credentialClient, completionSource, 1)
                val service = gmsClient.service as v3.u_2
                val request = secondary as SavePasswordRequest
                com.google.android.gms.common.internal.r_2.g(request)
                gmsClient.context
                val apiFeatures = v3.g_2.a()
                val parcel = service.zba()
                parcel.writeStrongBinder(callback.asBinder())
                v3.o_2.b(parcel, request)
                v3.o_2.b(parcel, apiFeatures)
                service.zbb(2, parcel)
            }

            else -> {
                // This branch also writes signInClient.a as a string between the request and the
                // features, so its parcel carries four entries instead of three.
                val completionSource = taskSource as i4.i_2
                val signInClient = primary as v3.e_2
                val request = secondary as GetPhoneNumberHintIntentRequest
                val gmsClient = client as v3.f_2
                val callback: IInterface = v3.c_2(signInClient, completionSource, 4)
                val service = gmsClient.service as v3.v_2
                gmsClient.context
                val apiFeatures = v3.g_2.a()
                val clientString = signInClient.a
                val parcel = service.zba()
                parcel.writeStrongBinder(callback.asBinder())
                v3.o_2.b(parcel, request)
                parcel.writeString(clientString)
                v3.o_2.b(parcel, apiFeatures)
                service.zbb(4, parcel)
            }
        }
    }

    /**
     * Item clicks go straight to the wrapped callback in primary, and its answer is returned
     * unchanged.
     */
    override fun b(mode: i.b_2, item: MenuItem): kotlin.Boolean
    {
        return (primary as i.a_2).b(mode, item)
    }

    /**
     * Kind 1 calls the error lambda given to the two-lambda constructor; other kinds expect an
     * a6.b0_2 in secondary.
     */
    override fun c(error: a6.y2)
    {
        when (kind) {
            1 -> (secondary as (a6.y2) -> Unit).invoke(error)

            else -> (secondary as a6.b0_2).invoke(error)
        }
    }

    /**
     * Tears down after the action mode ends. The wrapped callback is told first. Then the host in
     * secondary drops its pending x callback, replaces any tracked y animation with a new one on v
     * toward 0.0f, reports the finished mode u, clears u and calls K.
     */
    override fun d(mode: i.b_2)
    {
        (primary as i.a_2).d(mode)
        val delegate = secondary as c0_2
        if (delegate.w_3 != null)
        {
            delegate.l.decorView.removeCallbacks(delegate.x)
        }
        if (delegate.v != null)
        {
            // The earlier animation is stopped through b() before the new one is stored, so y
            // tracks at most one animation on v.
            val previous = delegate.y
            if (previous != null)
            {
                previous.b()
            }
            val fadeOut = t0_2.a(delegate.v)
            fadeOut.a(0.0f)
            delegate.y = fadeOut
            // The s_2 listener is built with this holder, which lets it reach the same delegate
            // when the animation finishes.
            fadeOut.d(s_2(this, 2))
        }
        (delegate.n as m_2).onSupportActionModeFinished(delegate.u)
        delegate.u = null
        k0_2.c(delegate.A)
        delegate.K()
    }

    /**
     * Calls k0_2.c on the host's A before the wrapped callback prepares the menu, then returns the
     * callback's answer.
     */
    override fun e(mode: i.b_2, menu: Menu): kotlin.Boolean
    {
        k0_2.c((secondary as c0_2).A)
        return (primary as i.a_2).e(mode, menu)
    }

    /**
     * Success counterpart of c: kind 1 calls the lambda from the first constructor argument, and
     * other kinds call the a6.b0_2 held in primary.
     */
    override fun f(customerInfo: a6.r_2)
    {
        when (kind) {
            1 -> (primary as (a6.r_2) -> Unit).invoke(customerInfo)

            else -> (primary as a6.b0_2).invoke(customerInfo)
        }
    }

    override fun g(mode: i.b_2, menu: Menu): kotlin.Boolean
    {
        return (primary as i.a_2).g(mode, menu)
    }

    /**
     * Forwards the attach event to primary's y, when it has one, through its i().o. The last
     * argument is always true, whatever onlyRecursive was passed. Afterwards the list in secondary
     * is checked.
     */
    fun onFragmentAttached(
        f: Fragment,
        onlyRecursive: Boolean,
    ): Unit
    {
        val host = (primary as s0_2).y

        if (host != null)
        {
            host.i().o.onFragmentAttached(f, true)
        }

        // Any registered callback makes this fail.
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for creation; the context read from w.d is
     * not passed on.
     */
    fun onFragmentCreated(
        f: Fragment,
        onlyRecursive: Boolean,
    ): Unit
    {
        val fragmentManager = primary as s0_2
        val context = fragmentManager.w.d
        val parent = fragmentManager.y

        if (parent != null)
        {
            parent.i().o.onFragmentCreated(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for the activity-created event.
     */
    fun onFragmentActivityCreated(
        f: Fragment,
        onlyRecursive: Boolean,
    ): Unit
    {
        val host = (primary as s0_2).y

        if (host != null)
        {
            host.i().o.onFragmentActivityCreated(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for the event sent before attachment.
     */
    fun onFragmentPreAttached(
        f: Fragment,
        onlyRecursive: Boolean,
    ): Unit
    {
        val host = (this.primary as s0_2).y

        if (host != null)
        {
            host.i().o.onFragmentPreAttached(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Returns why [rawType] cannot be instantiated, or null when it is a concrete class.
     */
    fun queryPurchases(
        requests: List<o7.m0_2>,
        isRestore: kotlin.Boolean,
        appUserID: kotlin.String,
        initiationSource: a6.l2,
        allowSharingPlayStoreAccount: kotlin.Boolean,
        onSuccess: t8.p_2<*, *, *>,
        onError: t8.p_2<*, *, *>,
    ): Unit
    {
        // Starts one query per request through the j6.m_2 in primary, passing request.c and
        // h8.i_2.u0(request.b). Two a6.m2_2 handlers capture all the other arguments: the first is
        // built with request before this, the second with this before request. An empty list
        // starts no query.
        for (request in requests)
        {
            (primary as j6.m_2).q(
                request.c,
                h8.i_2.u0(request.b),
                a6.m2_2(request, this, isRestore, appUserID, initiationSource, allowSharingPlayStoreAccount, onSuccess, onError),
                a6.m2_2(this, request, isRestore, appUserID, initiationSource, allowSharingPlayStoreAccount, onSuccess, onError),
            )
        }
    }

    /**
     * Kind 13 counterpart of acquireFidLock. The lock is released before its channel is closed,
     * and an IOException from either step is logged and dropped.
     */
    fun closeFileLock(): Unit
    {
        try
        {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        }
        catch (ex: IOException)
        {
            android.util.Log.e("CrossProcessLock", "encountered error while releasing, ignoring", ex)
        }
    }

    /**
     * Looks up a transport backend factory by name. The first call reads the
     * TransportBackendDiscovery service metadata and caches a name-to-class map in secondary, so
     * the package manager is queried at most once per holder. Unknown names return null; known
     * names are instantiated through their no-argument constructor.
     */
    fun findBackendFactory(name: kotlin.String): CctBackendFactory?
    {
        // A null secondary means the map has not been built yet. Once stored, even an empty map,
        // it is never rebuilt.
        if (secondary as Map<String, String>? == null)
        {
            val ctx = primary as Context
            val metadata: Bundle?
            try
            {
                val packageManager = ctx.packageManager
                // A missing PackageManager, missing service info or NameNotFoundException all end
                // in null metadata and therefore an empty map.
                if (packageManager == null)
                {
                    android.util.Log.w("BackendRegistry", "Context has no PackageManager.")
                    metadata = null
                }
                else
                {
                    val info: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(ctx, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                    if (info != null)
                    {
                        metadata = info.metaData
                    }
                    else
                    {
                        android.util.Log.w(
                            "BackendRegistry", "TransportBackendDiscovery has no service info."
                        )
                        metadata = null
                    }
                }
            }
            catch (e: PackageManager.NameNotFoundException)
            {
                android.util.Log.w("BackendRegistry", "Application info not found.")
                metadata = null
            }
            val result: Map<String, String>
            if (metadata == null)
            {
                android.util.Log.w(
                    "BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends."
                )
                result = emptyMap()
            }
            else
            {
                val backends = HashMap<String, String>()
                // Example: key "backend:pkg.CctFactory" with value "cct, alt ," maps both "cct"
                // and "alt" to "pkg.CctFactory". The blank piece is dropped, and keys without the
                // prefix or with non-string values are ignored.
                for (key in metadata.keySet())
                {
                    val rawValue = metadata[key]
                    if (rawValue is kotlin.String && key.startsWith("backend:"))
                    {
                        val names: List<String> = rawValue.split(",")

                        for (serviceName in names)
                        {
                            val trimmedName = serviceName.trim()
                            if (!trimmedName.isEmpty())
                            {
                                // substring(8) removes exactly the eight characters of "backend:".
                                // If two keys list the same name, the one visited last in the
                                // bundle's key order wins.
                                backends[trimmedName] = key.substring(8)
                            }
                        }
                    }
                }
                result = backends
            }

            secondary = result
        }
        // A name missing from the map returns null without touching reflection.
        val className = (secondary as Map<String, String>)[name] ?: return null
        try
        {
            // A fresh instance is made on every call. asSubclass throws for a class that is not a
            // CctBackendFactory, and that exception is not among the caught types; each caught
            // failure is logged and ends in null.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        }
        catch (ex: ClassNotFoundException)
        {
            android.util.Log.w("BackendRegistry", ("Class $className is not found."), ex)
        }
        catch (ex: IllegalAccessException)
        {
            android.util.Log.w("BackendRegistry", "Could not instantiate $className.", ex)
        }
        catch (ex: InstantiationException)
        {
            android.util.Log.w("BackendRegistry", "Could not instantiate $className.", ex)
        }
        catch (ex: NoSuchMethodException)
        {
            android.util.Log.w("BackendRegistry", "Could not instantiate $className", ex)
        }
        catch (ex: InvocationTargetException)
        {
            android.util.Log.w("BackendRegistry", "Could not instantiate $className", ex)
        }
        return null
    }

    /**
     * Picks how instances of a type token are created. After checking primary's map for the exact
     * type and then the raw type, it tries in order: EnumSet and EnumMap factories, the type's own
     * no-argument constructor, a default collection or map implementation, and finally an
     * error-carrying or fallback constructor. The first step that yields a result wins.
     */
    fun findObjectConstructor(typeToken: y5.a_2<*>): t5.m_2<*>
    {
        val type: Type = typeToken.type
        val rawType: Class<*> = typeToken.rawType
        val instanceCreators = primary as Map<Any?, Any?>
        if (instanceCreators[type] != null)
        {
            throw ClassCastException()
        }
        if (instanceCreators[rawType] != null)
        {
            throw ClassCastException()
        }
        // EnumSet is matched by assignability, so its subclasses count, while EnumMap must be the
        // exact class. Both factories receive the full generic type.
        val specialConstructor: t5.m_2<*>? = if (EnumSet::class.java.isAssignableFrom(rawType))
        {
            a0.h(type, 26)
        }
        else if (rawType == EnumMap::class.java)
        {
            n0_2(type, 25)
        }
        else
        {
            null
        }
        if (specialConstructor != null)
        {
            return specialConstructor
        }
        t5.d_2.e(secondary as List<*>)
        var defaultConstructor: t5.m_2<*>? = null
        // Interfaces and abstract classes skip this step, so they never reach
        // getDeclaredConstructor.
        if (!Modifier.isAbstract(rawType.modifiers))
        {
            val declaredConstructor: Constructor<*>? = try
            {
                rawType.getDeclaredConstructor()
            }
            catch (e: NoSuchMethodException)
            {
                null
            }
            if (declaredConstructor != null)
            {
                val failure: kotlin.String? = try
                {
                    declaredConstructor.isAccessible = true
                    null
                }
                catch (e: Exception)
                {
                    "Failed making constructor '" + w5.c_2.b(declaredConstructor) +
                        "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " +
                        e.message
                }
                // A constructor that cannot be made accessible still yields a result: g2.s_2
                // carries the message, so the failure surfaces when that result is used rather
                // than here.
                defaultConstructor = if (failure != null)
                {
                    g2.s_2(failure, 2)
                }
                else
                {
                    r1.h(declaredConstructor, 22)
                }
            }
        }
        if (defaultConstructor != null)
        {
            return defaultConstructor
        }
        var collectionConstructor: s0.w_2? = null
        // Tests run from narrow to broad, SortedSet before Set and ConcurrentNavigableMap before
        // ConcurrentMap, because each narrower type also passes the broader test. A concrete class
        // with a no-argument constructor has already returned above.
        if (Collection::class.java.isAssignableFrom(rawType))
        {
            collectionConstructor = if (SortedSet::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(4)
            }
            else if (Set::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(5)
            }
            else if (Queue::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(6)
            }
            else
            {
                s0.w_2(7)
            }
        }
        else if (Map::class.java.isAssignableFrom(rawType))
        {
            collectionConstructor = if (ConcurrentNavigableMap::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(8)
            }
            else if (ConcurrentMap::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(9)
            }
            else if (SortedMap::class.java.isAssignableFrom(rawType))
            {
                s0.w_2(10)
            }
            else if (type is ParameterizedType && !kotlin.String::class.java
                    .isAssignableFrom(y5.a_2.get(type.actualTypeArguments[0]).rawType))
            {
                // Example: Map<Integer, String> has a non-String key and takes code 11, while
                // Map<String, Integer> or a raw Map takes code 12.
                s0.w_2(11)
            }
            else
            {
                s0.w_2(12)
            }
        }
        if (collectionConstructor != null)
        {
            return collectionConstructor
        }
        // Only types no earlier step handled get here. Interfaces and abstract classes receive an
        // a6.f6_2 carrying the message from abstractTypeMessage.
        val message = abstractTypeMessage(rawType)
        if (message != null)
        {
            return a6.f6_2(message, 4, false)
        }
        // Remaining concrete classes without a usable no-argument constructor fall through to
        // p5.c_2.
        return p5.c_2(rawType, 24)
    }

    /**
     * Reads one purchase's metadata from the SharedPreferences in primary. The key is the fixed
     * prefix plus j6.j0_2.n of the token, which is the same key cacheTransactionMetadata and
     * clearTransactionMetadata compute, so all three must keep this format in step.
     */
    fun getLocalTransactionMetadata(purchaseToken: kotlin.String): l6.j_2?
    {
        val key = "local_transaction_metadata_" + j6.j0_2.n(purchaseToken)
        val prefs = primary as SharedPreferences

        // A missing entry returns null without any decoding.
        val cachedJson: kotlin.String =
            prefs.getString(key, null) ?: return null

        return try
        {
            (secondary as s9.c_2).b(
                cachedJson,
                l6.j_2.Companion.serializer()
            ) as l6.j_2

        }
        catch (e: n9.f_2)
        {
            // An entry that fails to decode is removed, so the same failure is not logged again on
            // later reads, and the caller gets null as if nothing were stored.
            j6.j0_2.a_5.j(
                "Failed to deserialize local transaction metadata. Clearing cache.",
                e
            )
            val editor = prefs.edit()
            editor.remove(key)
            // apply writes to disk asynchronously, but the removal is visible to this
            // SharedPreferences at once.
            editor.apply()
            null
        }
    }

    @Synchronized
    fun getReceiptsToSkus(): Map<*, *>
    {
        // Reads the stored record under the key from secondary's value. A missing record leads to
        // h8.r_2.a; a present record must hold an object under "receiptsToSkus", or getJSONObject
        // throws JSONException.
        val cachedJson: JSONObject? =
            (primary as l6.f_2).r((secondary as g8.k_2<*>).value as kotlin.String)
        val receiptsToSkusCache: JSONObject? = cachedJson?.getJSONObject("receiptsToSkus")

        return if (receiptsToSkusCache != null) a.a_2.A0(receiptsToSkusCache, false) else h8.r_2.a
    }

    /**
     * Sends one log entry holding specs. Like the other log methods, it starts a w3_2 builder with
     * q(), copies in primary's client info with d, calls c() before setting its own field, builds
     * with a() and hands the result to secondary's logger. Any Throwable is logged under
     * "BillingLogger", so logging never breaks the caller.
     */
    fun logResponse(specs: k3_2): Unit
    {
        try
        {
            val logRequest = w3_2.q()
            logRequest.d(primary as o3_2)
            logRequest.c()
            w3_2.t(logRequest.b as w3_2, specs)
            val request = logRequest.a() as w3_2
            (secondary as b1_2).m(request)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Same entry shape as logResponse, but the field set through w3_2.v is the event type.
     */
    fun logTypeEvent(type: z3_2): Unit
    {
        try
        {
            val cont = secondary as b1_2
            val logRequest = w3_2.q()
            logRequest.d(this.primary as o3_2)
            logRequest.c()
            w3_2.v(logRequest.b as w3_2, type)
            cont.m(logRequest.a() as w3_2)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * A null message logs nothing; otherwise the entry is filled through w3_2.p.
     */
    fun logEventMessage(a4: a4_2?): Unit
    {
        if (a4 == null)
        {
            return
        }
        try
        {
            val logRequest = w3_2.q()
            logRequest.d(primary as o3_2)
            logRequest.c()
            w3_2.p(logRequest.b as w3_2, a4)
            (secondary as b1_2).m(logRequest.a() as w3_2)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Logs with the current client info in primary. logEventWithClient has its own catch, so this
     * outer catch handles failures before that call, such as primary not being an o3_2.
     */
    fun logEventSafely(event: e3_2)
    {
        try
        {
            logEventWithClient(event, primary as o3_2)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Takes the client info as a parameter instead of reading primary, which lets callers log with
     * a temporary copy while primary stays as it is. A null event logs nothing.
     */
    fun logEventWithClient(e3: e3_2?, client: o3_2): Unit
    {
        if (e3 == null)
        {
            return
        }
        try
        {
            val logEntry = w3_2.q()
            logEntry.d(client)
            logEntry.c()
            w3_2.r(logEntry.b as w3_2, e3)
            val logRequest = logEntry.a() as w3_2
            (secondary as b1_2).m(logRequest)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Writes i into a rebuilt client info through o3_2.C and keeps that copy in primary before
     * logging, so this entry and every later one carry i until another call replaces it.
     */
    fun logEventWithCode(e3: e3_2, i: Int)
    {
        try
        {
            val clientInfoBuilder = (primary as o3_2).l() as n3_2
            clientInfoBuilder.c()
            o3_2.C(clientInfoBuilder.b as o3_2, i)
            primary = clientInfoBuilder.a() as o3_2
            logEventSafely(e3)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * The flag goes into a rebuilt copy of the event's u() part, and the event itself is rebuilt
     * around it. Example: with i 0 the entry uses primary unchanged; with i 250 it uses a copy
     * where o3_2.E set 250. In both cases primary is left as it was.
     */
    fun logEventWithFlag(type: e3_2, i: Long, flag: Boolean)
    {
        try
        {
            val eventBuilder = type.l() as d3_2
            val startOrEndProps = type.u().l() as s3_2
            startOrEndProps.c()
            u3_2.q(startOrEndProps.b as u3_2, flag)
            eventBuilder.c()
            e3_2.p(eventBuilder.b as e3_2, startOrEndProps.a() as u3_2)
            val event = eventBuilder.a() as e3_2

            val clientInfo = if (i == 0L)
            {
                primary as o3_2
            }
            else
            {
                val builder = (primary as o3_2).l() as n3_2
                builder.c()
                o3_2.E(builder.b as o3_2, i)
                (builder.a() as o3_2)
            }

            logEventWithClient(event, clientInfo)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Example: with i1 2 and durationMicros 0, primary is replaced by a copy carrying 2 and that
     * copy is logged. With durationMicros 1500, a further copy carrying 1500 is logged, and
     * primary keeps only the 2.
     */
    fun logEventWithDuration(type: e3_2, i1: Int, durationMicros: Long)
    {
        try
        {
            val clientInfoBuilder = (primary as o3_2).l() as n3_2
            clientInfoBuilder.c()
            o3_2.C(clientInfoBuilder.b as o3_2, i1)
            var clientInfo = clientInfoBuilder.a() as o3_2
            primary = clientInfo
            if (durationMicros != 0L)
            {
                val clientInfoBuilder2 = clientInfo.l() as n3_2
                clientInfoBuilder2.c()
                o3_2.E(clientInfoBuilder2.b as o3_2, durationMicros)
                clientInfo = clientInfoBuilder2.a() as o3_2
            }

            logEventWithClient(type, clientInfo)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Combines the other variants. i is stored in primary permanently, the flag goes into a
     * rebuilt event, and a nonzero durationMicros goes only into this entry's client info. The
     * duration copy is built from the updated primary, so it carries i as well.
     */
    fun logEventWithFlagDuration(type: e3_2, i: Int, durationMicros: Long, flag: Boolean)
    {
        try
        {
            val clientInfoBuilder = (primary as o3_2).l() as n3_2
            clientInfoBuilder.c()
            o3_2.C(clientInfoBuilder.b as o3_2, i)
            primary = clientInfoBuilder.a() as o3_2
            val eventBuilder = type.l() as d3_2
            val flagsProto = type.u().l() as s3_2
            flagsProto.c()
            u3_2.q(flagsProto.b as u3_2, flag)
            eventBuilder.c()
            e3_2.p(eventBuilder.b as e3_2, flagsProto.a() as u3_2)
            val event = eventBuilder.a() as e3_2
            val clientInfo = if (durationMicros == 0L)
            {
                primary as o3_2
            }
            else
            {
                val durationBuilder = (primary as o3_2).l() as n3_2
                durationBuilder.c()
                o3_2.E(durationBuilder.b as o3_2, durationMicros)
                durationBuilder.a() as o3_2
            }
            logEventWithClient(event, clientInfo)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Like logEventWithClient, but the message is set through w3_2.s; a null message logs nothing.
     */
    fun logEventWithReference(h3: h3_2?, client: o3_2): Unit
    {
        if (h3 == null)
        {
            return
        }
        try
        {
            val logEntry = w3_2.q()
            logEntry.d(client)
            logEntry.c()
            w3_2.s(logEntry.b as w3_2, h3)
            (secondary as b1_2).m(logEntry.a() as w3_2)
        }
        catch (ex: Throwable)
        {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", ex)
        }
    }

    /**
     * Merges receiptsToSkusToCache into the stored map and writes the whole result back in the
     * {"receiptsToSkus": {...}} shape that getReceiptsToSkus reads. Both methods hold the instance
     * monitor, so the read, merge and write form one step for callers on this holder. A
     * JSONException propagates, as declared.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun cacheReceiptsToSkus(receiptsToSkusToCache: Map<*, *>): Unit
    {
        val intent = j6.g0_2.DEBUG
        // c6.l_2 wraps the message, which is only built by invoke when the configured level
        // j6.n_2.a allows DEBUG.
        val log = c6.l_2(intent, receiptsToSkusToCache, 0)
        when (intent)
        {
            j6.g0_2.DEBUG ->
            {
                val level = a6.c1_2.DEBUG
                val handler = j6.j0_2.a_5
                if (j6.n_2.a <= level)
                {
                    handler.s("[Purchases] - " + level.name, log.invoke() as kotlin.String)
                }
            }

            else -> Unit
        }

        // h8.v_2.j0 combines the stored map with the new entries, and the result replaces the
        // entire stored record rather than single keys.
        val updatedReceiptsToSkusDictionary = h8.v_2.j0(
            getReceiptsToSkus() as Map<out Any?, Any?>, receiptsToSkusToCache as Map<out Any?, Any?>
        )

        val jsonToCache = JSONObject(updatedReceiptsToSkusDictionary)

        val dictionaryToCache = JSONObject()
        dictionaryToCache.put("receiptsToSkus", jsonToCache)
        (primary as l6.f_2).x(
            (secondary as g8.k_2<*>).value as kotlin.String,
            dictionaryToCache.toString()
        )
    }

    /**
     * Writes metadata for a token only when nothing is stored for it yet. The first cached value
     * is kept, and later calls for the same token are logged and skipped.
     */
    @Synchronized
    fun cacheTransactionMetadata(purchaseToken: kotlin.String, metadata: l6.j_2): Unit
    {
        val tokenKey = j6.j0_2.n(purchaseToken)
        val prefs = primary as SharedPreferences

        if (prefs.contains("local_transaction_metadata_$tokenKey"))
        {
            val level = a6.c1_2.DEBUG
            val handler = j6.j0_2.a_5
            if (j6.n_2.a <= level)
            {
                handler.s(
                    "[Purchases] - " + level.name,
                    "Purchase data already cached for token: $purchaseToken. Skipping cache."
                )
            }

            return
        }
        try
        {
            val key = "local_transaction_metadata_$tokenKey"

            // Serialization happens before an editor is opened, so an n9.f_2 failure is only
            // logged and leaves the preferences untouched.
            val serialized = (secondary as s9.c_2).d(
                l6.j_2.Companion.serializer(),
                metadata
            )
            val editor = (primary as SharedPreferences).edit()

            editor.putString(key, serialized)
            editor.apply()
            val level = a6.c1_2.DEBUG
            val handler = j6.j0_2.a_5
            if (j6.n_2.a <= level)
            {
                handler.s("[Purchases] - " + level.name, "Local transaction metadata cache updated")
            }
        }
        catch (e: n9.f_2)
        {
            j6.j0_2.a_5.j("Failed to serialize local transaction metadata", e)
        }
    }

    /**
     * Each string in receiptsToSkusToCache is treated as a purchase token and turned into a key by
     * the same j6.j0_2.n function the other metadata methods use.
     */
    @Synchronized
    fun clearTransactionMetadata(receiptsToSkusToCache: Set<kotlin.String>): Unit
    {
        // An empty set returns before any editor is opened or anything is logged.
        if (receiptsToSkusToCache.isEmpty())
        {
            return
        }
        val tokenKeys: List<kotlin.String> = receiptsToSkusToCache.map {
            j6.j0_2.n(it)
        }

        val prefs = primary as SharedPreferences
        val editor = prefs.edit()

        var clearedCount = 0

        val tokenKeys_ = tokenKeys

        // All removals share one editor and a single apply, and only keys that exist are counted.
        // Example: three tokens with two cached entries remove two and log "Cleared local
        // transaction metadata for 2 token(s)".
        tokenKeys_.forEach { token ->
            val key = "local_transaction_metadata_$token"

            if (prefs.contains(key))
            {
                editor.remove(key)
                clearedCount++
            }
        }

        editor.apply()
        // VERBOSE is used when something was removed and DEBUG when nothing was; each is still
        // filtered by j6.n_2.a.
        if (clearedCount > 0)
        {
            val level = a6.c1_2.VERBOSE
            val handler = j6.j0_2.a_5
            if (j6.n_2.a <= level)
            {
                handler.m("[Purchases] - " + level.name, "Cleared local transaction metadata for $clearedCount token(s)")
            }
        }
        else
        {
            val level = a6.c1_2.DEBUG
            val handler = j6.j0_2.a_5
            if (j6.n_2.a <= level)
            {
                handler.s("[Purchases] - " + level.name, "No transaction metadata found to clear from local cache.")
            }
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for destruction.
     */
    fun onFragmentDestroyed(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentDestroyed(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for start.
     */
    fun onFragmentStarted(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentStarted(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for resume.
     */
    fun onFragmentResumed(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentResumed(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for stop; the context read from w.d is not
     * passed on.
     */
    fun onFragmentStopped(f: Fragment, onlyRecursive: Boolean)
    {
        val fragmentManager = primary as s0_2

        val context = fragmentManager.w.d

        val parent = fragmentManager.y

        if (parent != null)
        {
            parent.i().o.onFragmentStopped(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for pause.
     */
    fun onFragmentPaused(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentPaused(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for the event sent before destruction.
     */
    fun onFragmentPreDestroyed(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentPreDestroyed(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same pattern as onFragmentAttached; outState is passed through unchanged, so the parent sees
     * the same bundle.
     */
    fun onFragmentSaveInstanceState(
        f: Fragment,
        outState: Bundle,
        onlyRecursive: Boolean,
    ): Unit
    {
        val parent = (primary as s0_2).y
        if (parent != null)
        {
            parent.i().o.onFragmentSaveInstanceState(f, outState, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for view destruction.
     */
    fun onFragmentViewDestroyed(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentViewDestroyed(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding pattern as onFragmentAttached, for detachment.
     */
    fun onFragmentDetached(f: Fragment, onlyRecursive: Boolean): Unit
    {
        val fragmentManager = (primary as s0_2).y

        if (fragmentManager != null)
        {
            fragmentManager.i().o.onFragmentDetached(f, true)
        }

        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext())
        {
            if (iterator.next() != null)
            {
                throw ClassCastException()
            }
            if (onlyRecursive)
            {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * A request that produced no response emits a failed result with error "network_error" and the
     * exception text. No statusCode is included, since there is none.
     */
    override fun onFailure(call: Call, e: IOException) {
        val error = HashMap<String, Any>()
        error["message"] = "Request failed: ${e.message}"
        error["error"] = "network_error"
        error["kind"] = "failed"
        (primary as ee.forgr.capacitor_updater.d_2).b(error)
    }

    /**
     * Reads the response body once and emits exactly one result map through primary's emitter on
     * every path. Bodies without "error" or "kind" can succeed; bodies with either field always
     * become failure maps.
     */
    override fun onResponse(call: Call, response: Response) {
        val requestHelper = secondary as l0_2
        val emit = primary as ee.forgr.capacitor_updater.d_2
        try {
            // use closes the body on every exit. Because use is inline, the early returns inside
            // the lambda return from onResponse itself.
            response.body.use { body ->
                val statusCode = response.code
                val bodyText: String = if (body != null) body.string() else ""

                // An empty or unparseable body gives null instead of throwing, so the branches
                // below decide the outcome.
                val jsonObj: JSONObject? = if (bodyText.isNotEmpty()) {
                    try {
                        JSONObject(bodyText)
                    } catch (ignored: JSONException) {
                        null
                    }
                } else {
                    null
                }

                // A body with neither "error" nor "kind" is treated as an ordinary reply. l0_2.a
                // gets the first say, then the HTTP status, and only after that is a JSON body
                // required.
                if (jsonObj == null || (!jsonObj.has("error") && !jsonObj.has("kind"))) {
                    val parsed = l0_2.a(requestHelper, response, bodyText)
                    // When the parsed result's b is set, its d and c become message and error,
                    // whatever the HTTP status.
                    if (parsed.b) {
                        val result = HashMap<String, Any?>()
                        result["message"] = parsed.d as String?
                        result["error"] = parsed.c as String?
                        result["kind"] = "failed"
                        result["statusCode"] = statusCode
                        emit.b(result)
                        return
                    }

                    if (!response.isSuccessful) {
                        val result = HashMap<String, Any?>()
                        result["message"] = "Server error: ${response.code}"
                        result["error"] = "response_error"
                        result["kind"] = "failed"
                        result["statusCode"] = statusCode
                        emit.b(result)
                        return
                    }

                    // A successful status with a non-JSON body throws here and ends in the
                    // parse_error result from the catch below, which carries no statusCode.
                    if (jsonObj == null) {
                        throw JSONException("Response is not a JSON object")
                    }

                    val result = HashMap<String, Any?>()
                    result["statusCode"] = statusCode
                    val keys = jsonObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (jsonObj.has(key)) {
                            // Example: a 200 body {"version":"2","session_key":"k"} emits
                            // statusCode 200, version "2" and sessionKey "k"; session_key is the
                            // only key renamed.
                            if ("session_key" == key) {
                                result["sessionKey"] = jsonObj.get(key)
                            } else {
                                result[key] = jsonObj.get(key)
                            }
                        }
                    }
                    emit.b(result)
                    return
                }

                // A body carrying "error" or "kind" with any status except 429 becomes a failure
                // map of its own fields. message falls back to fixed text, while error, kind and
                // version are left out when absent or null.
                if (statusCode != 429) {
                    val result = HashMap<String, Any?>()
                    if (jsonObj.has("error") && !jsonObj.isNull("error")) {
                        result["error"] = jsonObj.getString("error")
                    }
                    if (jsonObj.has("kind") && !jsonObj.isNull("kind")) {
                        result["kind"] = jsonObj.getString("kind")
                    }
                    if (jsonObj.has("message") && !jsonObj.isNull("message")) {
                        result["message"] = jsonObj.getString("message")
                    } else {
                        result["message"] = "server did not provide a message"
                    }
                    if (jsonObj.has("version") && !jsonObj.isNull("version")) {
                        result["version"] = jsonObj.getString("version")
                    }
                    result["statusCode"] = statusCode
                    emit.b(result)
                    return
                }

                // For 429, non-empty values from l0_2.a win, and the body's fields or fixed
                // defaults fill the rest. Example: empty parsed values and body {"kind":"quota"}
                // give error "too_many_requests", message "Too many requests" and kind "quota".
                val parsed = l0_2.a(requestHelper, response, bodyText)
                val result = HashMap<String, Any?>()
                result["error"] = (parsed.c as String).ifEmpty { jsonObj.optString("error", "too_many_requests") }
                result["message"] = (parsed.d as String).ifEmpty { jsonObj.optString("message", "Too many requests") }
                if (jsonObj.has("kind") && !jsonObj.isNull("kind")) {
                    result["kind"] = jsonObj.getString("kind")
                } else {
                    result["kind"] = "failed"
                }
                if (jsonObj.has("version") && !jsonObj.isNull("version")) {
                    result["version"] = jsonObj.getString("version")
                }
                result["statusCode"] = statusCode
                emit.b(result)
            }
        } catch (e: JSONException) {
            // Any JSONException thrown above ends here as a single parse_error result, so the
            // emitter still receives exactly one map.
            val result = HashMap<String, Any?>()
            result["message"] = "JSON parse error: ${e.message}"
            result["error"] = "parse_error"
            result["kind"] = "failed"
            emit.b(result)
        }
    }

    companion object
    {
        // Takes an exclusive lock on generatefid.lock in the app's files directory, creating the
        // file if needed; lock() blocks until no other process holds it. The returned kind 13
        // holder keeps the channel and lock for closeFileLock. An IOException, an Error or an
        // OverlappingFileLockException (thrown when this process already holds the lock through
        // another channel) releases whatever was obtained and returns null, so callers must handle
        // null.
        @JvmStatic
        fun acquireFidLock(context: Context): MultiRoleHolder?
        {
            var lockChannel: FileChannel? = null
            var lock: FileLock? = null
            try
            {
                val fidLockFile = File(context.filesDir, "generatefid.lock")
                lockChannel = RandomAccessFile(fidLockFile, "rw").channel
                lock = lockChannel.lock()
                return MultiRoleHolder(
                    13,
                    lockChannel,
                    lock
                )
            }
            catch (e: IOException)
            {
                return logFidError(e, lockChannel, lock)
            }
            catch (e: Error)
            {
                return logFidError(e, lockChannel, lock)
            }
            catch (e: OverlappingFileLockException)
            {
                return logFidError(e, lockChannel, lock)
            }
        }

        // Logs the failure, then releases the lock before closing its channel. An IOException from
        // either step is ignored, and the result is always null.
        private fun logFidError(
            err: Throwable,
            lockChannel: FileChannel? = null,
            lock: FileLock? = null,
        ): MultiRoleHolder?
        {
            android.util.Log.e(
                "CrossProcessLock",
                "encountered error while creating and acquiring the lock, ignoring",
                err
            )
            if (lock != null)
            {
                try
                {
                    lock.release()
                }
                catch (ignored: IOException)
                {
                }
            }
            if (lockChannel != null)
            {
                try
                {
                    lockChannel.close()
                }
                catch (ignored: IOException)
                {
                }
            }
            return null
        }

        // Interfaces are tested first because their modifiers also include abstract. Example: List
        // gives the interface message, AbstractList the abstract-class message, and ArrayList
        // null.
        @JvmStatic
        fun abstractTypeMessage(rawType: Class<*>): String?
        {
            val modifiers = rawType.modifiers
            return if (Modifier.isInterface(modifiers))
                (("Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: ") + rawType.name)
            else
                if (Modifier.isAbstract(modifiers))
                    (("Abstract classes can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Class name: ") + rawType.name)
                else
                    null
        }

        // Fills target's four arrays with one q4.c_2.g call each, always passing the target array
        // first, followed by two of completed's arrays. Primary's b comes from completed.b's b and
        // completed.c; primary's c from completed.b's c and d; primary's d from completed.b's d
        // and completed.c; and secondary from completed.b's b and c.
        @JvmStatic
        fun multiplyPoints(
            target: MultiRoleHolder,
            completed: e_2,
        ): Unit
        {
            val targetXyz = target.primary as v_2
            val targetX = targetXyz.b as LongArray
            val sourceXyz = completed.b as v_2
            val sourceX = sourceXyz.b as LongArray
            val sourceT = completed.c as LongArray
            q4.c_2.g(targetX, sourceX, sourceT)
            val targetY = targetXyz.c as LongArray
            val sourceY = sourceXyz.c as LongArray
            val sourceZ = sourceXyz.d as LongArray
            q4.c_2.g(targetY, sourceY, sourceZ)
            q4.c_2.g(targetXyz.d as LongArray, sourceZ, sourceT)
            q4.c_2.g(target.secondary as LongArray, sourceXyz.b as LongArray, sourceXyz.c as LongArray)
        }
    }
}
