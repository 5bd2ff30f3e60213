/*
 * Wraps one object in `target` and picks its behaviour through an integer `type` code that the
 * constructors set. Most constructors fill `target` with a specific object. Examples are a deque
 * of scopes, a map of migrations, a latch, a list of constraint controllers, a preferences store
 * or a content builder. Each method casts `target` to the class it expects, so a method called on
 * an instance built for a different type fails with a ClassCastException. Only `e` and `get` read
 * `type` to choose a branch; every other method relies on the caller pairing it with the matching
 * constructor. `createComponent` builds further instances with types 21 and 26 and wires them into
 * a component graph.
 */
package app.wrapper

import app.deferred.a1_2
import app.deferred.c1_2
import app.deferred.o4_2
import app.deferred.r_2
import app.deferred.s3_2
import app.deferred.v0_2
import app.deferred.y2
import app.deferred.z1_2
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.d2_2
import androidx.core.view.u_2
import androidx.fragment.app.o0
import androidx.fragment.app.s0_2
import androidx.fragment.app.s_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.t_2
import app.purchases.n_2
import b4.n1_2
import b4.o1_2
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.common.api.internal.q_2
import e2.f_2
import ee.forgr.capacitor_updater.l0_2
import ee.forgr.capacitor_updater.n0_2
import g.b0_2
import g.c0_2
import h9.d0_2
import i4.d_2
import i4.e_2
import j.x_2
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.ArrayDeque
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import k.g3_2
import k.y0
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.cordova.i0_2
import p2.j_2
import r3.w_2
import t5.m_2

/**
 * One class implements many unrelated callback and provider interfaces, so each instance answers
 * only the subset that fits what its constructor stored in `target`.
 */
class TaggedWrapper : n7.b_2, androidx.core.view.c_2, f0_2<Any?>, d.b_2<Any?>, Callback, x_2, e_2<Any?>, d_2,
    i4.b_2, y0, a1_2, q_2<Any?, Any?>, r2.b_2<Any?>, r4.a_2, m_2<Any?>, u_2, i0_2 {

    /**
     * The constructor sets this code once. `e` and `get` switch on it; other methods ignore it.
     */
    @JvmField
    val type: Int

    /**
     * Holds the per-type object; its runtime class must match what the method being called casts
     * it to.
     */
    @JvmField
    var target: Any? = null

    /**
     * Stores a caller-supplied object under an explicit type code, for uses such as 5, 21 or 26
     * where `e` or `get` branches on the code.
     */
    constructor(obj: Any?, type: Int) {
        this.type = type
        target = obj
    }

    /**
     * Always uses type 19 and keeps only the request; `accept` later writes this request into a
     * parcel.
     */
    constructor(client: q3.a_2, request: w_2) {
        type = 19
        target = request
    }

    /**
     * Allocates the default `target` for a bare type code. Type 18 leaves it null, and any code
     * not listed gets an empty HashSet.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            // Scope stack read by `currentScope`, `expectScope` and `checkCompleted`; 16 is only
            // the initial capacity.
            6 -> target = ArrayDeque<Long>(16)
            // Outer key is a migration's start value and the inner TreeMap is keyed by its end
            // value; `addMigrations` fills it.
            9 -> target = LinkedHashMap<Int, TreeMap<Int, f1.a_2>>()
            // Count of one, so the first call to `g`, `h` or `t` releases every waiter.
            14 -> target = CountDownLatch(1)
            18 -> {
            }
            23 -> {
                // Builds a Handler on the main looper, using the helper on API 28 and above and
                // the three-argument constructor by reflection below it.
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = androidx.core.view.i_2.a(mainLooper)
                } else {
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                            .newInstance(mainLooper, null, true)
                    } catch (e: InvocationTargetException) {
                        // Unwraps the exception thrown inside the constructor so callers see the
                        // real RuntimeException or Error; a checked cause is wrapped in a
                        // RuntimeException.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    } catch (e: ReflectiveOperationException) {
                        // If the constructor cannot be reached at all, falls back to a plain
                        // main-looper Handler after logging a warning.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    }
                }
                target = handler
            }
            else -> target = HashSet<Any?>()
        }
    }

    constructor(initial: Boolean) {
        type = 20
        target = AtomicBoolean(initial)
    }

    /**
     * Type 8 keeps the preferences and clears them on first run after a restore. Files in the
     * no-backup directory are not restored, so a missing marker file next to non-empty preferences
     * means they came from a backup.
     */
    constructor(context: Context) {
        type = 8
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        target = sharedPreferences
        val noBackupFilesDir = context.noBackupFilesDir
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // Clearing happens only when this call actually created the marker file, so later
                // starts, where the file exists, never wipe the stored state.
                if (file.createNewFile()) {
                    // Reads and the clear lock on this instance, so the emptiness check and the
                    // commit do not interleave with other synchronized access on the same object.
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure to create the marker is only logged at debug level, and the
                // preferences are then left untouched.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    /**
     * Type 27 builds the constraint controllers used by `track` and `areAllConstraintsMet`. Seven
     * are always created, four of them sharing tracker `d`. The network controller exists only on
     * API 28 and above.
     */
    constructor(trackers: s3_2) {
        type = 27
        val firstController = y1.c_2(trackers.b as z1.e_2, 0)
        val secondController = y1.c_2(trackers.c as z1.a_2)
        val thirdController = y1.c_2(trackers.e as z1.e_2, 4)
        val sharedTracker = trackers.d as z1.e_2
        val fourthController = y1.c_2(sharedTracker, 2)
        val fifthController = y1.c_2(sharedTracker, 3)
        val sixthController = y1.f_2(sharedTracker)
        val seventhController = y1.e_2(sharedTracker)
        val networkController: x1.e_2? = if (Build.VERSION.SDK_INT >= 28) {
            val context = trackers.a as Context
            val manager = context.getSystemService("connectivity") as ConnectivityManager
            x1.e_2(manager)
        } else {
            null
        }
        // listOfNotNull drops the null network controller, so the list holds seven entries below
        // API 28 and eight from 28 on.
        target = listOfNotNull<y1.d_2<*>>(
            firstController,
            secondController,
            thirdController,
            fourthController,
            fifthController,
            sixthController,
            seventhController,
            networkController
        )
    }

    constructor(uri: Uri, description: ClipDescription, linkUri: Uri) {
        type = 15
        // API 25 and above use one holder class, while older releases use the other with a fixed
        // extra argument of 15.
        target = if (Build.VERSION.SDK_INT >= 25) {
            j0.f_2(uri, description, linkUri)
        } else {
            b2.v_2(uri, description, linkUri, 15)
        }
    }

    constructor(clipData: ClipData, source: Int) {
        type = 3
        target = a0.g_2.j(clipData, source)
    }

    /**
     * Sends a log entry through the stored callback as a map with keys "logLevel" and "message".
     * The level name is upper-cased with Locale.ROOT so the text does not change with the device
     * language.
     */
    fun logAtLevel(level: c1_2, message: String) {
        val callback = target as com.revenuecat.purchases.capacitor.a_2
        val levelName = level.name.uppercase(Locale.ROOT)
        callback.invoke(mapOf("logLevel" to levelName, "message" to message))
    }

    fun clearAndPost() {
        val state = target as o4_2
        state.p.e(state.h(), null)
        state.c.m(z1_2(state, 1), v0_2.d)
    }

    @Suppress("UNCHECKED_CAST")
    fun track(spec: b2.q_2): h9.g_2<*> {
        val controllers = (target as List<y1.d_2<*>>).filter { it.b(spec) }
        val flows = controllers.map { it.a(spec.j) }
        val flowArray = flows.toList().toTypedArray<h9.g_2<*>>()
        return d0_2.c(f_2(flowArray, 3))
    }

    @Throws(IOException::class)
    fun checkCompleted() {
        val stack = target as ArrayDeque<*>
        if (!stack.isEmpty()) {
            throw IOException("data item not completed, stackSize: " + stack.size + " scope: " + currentScope())
        }
    }

    @Throws(IOException::class)
    fun expectScope(expected: Long) {
        var current = currentScope()
        if (current != expected) {
            if (current != -1L) {
                if (current != -2L) {
                    return
                }
                current = -2L
            }
            throw IOException("expected non-string scope or scope $expected but found $current")
        }
    }

    /**
     * Returns 0 for an empty stack; otherwise returns the head element without removing it.
     */
    fun currentScope(): Long {
        val stack = target as ArrayDeque<*>
        if (stack.isEmpty()) {
            return 0L
        }
        return stack.peek() as Long
    }

    override fun a(value: Int) {
    }

    /**
     * Marshals the call by hand: interface token, callback binder, a 1 marking the request as
     * present, then the request body. Transaction code 1 is sent, and readException rethrows any
     * error the remote side reported.
     */
    override fun accept(client: Any?, completionSource: Any?) {
        val clientBase: com.google.android.gms.common.internal.f_2 = client as n1_2
        val source = completionSource as i4.i_2
        val callback = q3.b_2(source)
        val service = clientBase.service as o1_2
        val request = target as w_2
        val data = Parcel.obtain()
        data.writeInterfaceToken(service.b)
        data.writeStrongBinder(callback)
        data.writeInt(1)
        request.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        try {
            service.a.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Looks for the panel whose menu is the root of the given menu. For a submenu it calls `s` and
     * then always closes the panel fully; for a root menu the caller's closeAll decides.
     */
    override fun b(menu: j.m_2, closeAll: Boolean) {
        val delegate = target as c0_2
        var closingMenu = menu
        val rootMenu = menu.k()
        val isSubMenu = rootMenu !== menu
        if (isSubMenu) {
            closingMenu = rootMenu
        }
        val panels = delegate.O
        val count = panels?.size ?: 0
        var panel: b0_2? = null
        var index = 0
        while (index < count) {
            val candidate = panels!![index]
            // Stops at the first panel whose menu matches; null slots in the array are skipped.
            if (candidate != null && candidate.h === closingMenu) {
                panel = candidate
                break
            }
            index++
        }
        if (panel != null) {
            if (isSubMenu) {
                delegate.s(panel.a, panel, rootMenu)
                delegate.u(panel, true)
                return
            }
            delegate.u(panel, closeAll)
        }
    }

    /**
     * Builds the platform ContentInfo and wraps it in the compat type, so this type-3 builder must
     * hold a ContentInfo.Builder.
     */
    override fun build(): androidx.core.view.f_2 {
        return androidx.core.view.f_2(r1.h((target as ContentInfo.Builder).build()))
    }

    @Suppress("UNCHECKED_CAST")
    override fun c(error: y2) {
        val callbacks = target as b2.e_2?
        if (callbacks != null) {
            (callbacks.c as k7.b_2<Any?, *>).invoke(error)
        }
    }

    /**
     * `d`, `l`, `m`, `s` and `j` map to WARN, INFO, VERBOSE, DEBUG and ERROR in turn; only the
     * message reaches the callback.
     */
    override fun d(tag: String, msg: String) {
        logAtLevel(c1_2.WARN, msg)
    }

    override fun e(o: Any?) {
        when (type) {
            // Takes the oldest pending request from F in FIFO order and delivers the result code
            // and data to the fragment named by its `who` key. A missing request or fragment is
            // logged and dropped.
            5 -> {
                val result = o as d.a_2
                val fragmentManager = target as s0_2
                val request = fragmentManager.F.pollFirst() as o0?
                if (request == null) {
                    Log.w("FragmentManager", "No IntentSenders were started for $this")
                } else {
                    val who = request.a
                    val requestCode = request.b
                    val fragment = fragmentManager.c.h(who)
                    if (fragment == null) {
                        Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment $who")
                    } else {
                        fragment.o(requestCode, result.a, result.b)
                    }
                }
            }
            else -> {
                val activity = target as ProxyBillingActivityV2
                val result = o as d.a_2
                val data = result.b
                val resultCode = result.a
                var bundle: Bundle? = data?.extras
                // Any result other than -1, the platform's RESULT_OK value, adds an error reason
                // and details to the bundle, creating the bundle if the result carried none.
                if (resultCode != -1) {
                    if (bundle == null) {
                        bundle = Bundle()
                    }
                    com.google.android.gms.internal.play_billing.v_2.h(
                        "ProxyBillingActivityV2",
                        "Launch external link flow finished with resultCode: $resultCode"
                    )
                    bundle.putInt("INTERNAL_LOG_ERROR_REASON", 134)
                    bundle.putString(
                        "INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS",
                        "Launch external link flow finished with error resultCode: $resultCode"
                    )
                }
                // The response code is derived from the returned intent data, so it can be
                // non-zero even when resultCode was -1. The activity is finished on every path.
                val responseCode = com.google.android.gms.internal.play_billing.v_2.e("ProxyBillingActivityV2", data).a
                val receiver = activity.h
                if (receiver != null) {
                    receiver.send(responseCode, bundle)
                } else {
                    com.google.android.gms.internal.play_billing.v_2.h(
                        "ProxyBillingActivityV2",
                        "Launch external link flow result receiver is null"
                    )
                }
                if (responseCode != 0) {
                    com.google.android.gms.internal.play_billing.v_2.h(
                        "ProxyBillingActivityV2",
                        "Launch external link flow finished with billing responseCode: $responseCode"
                    )
                }
                activity.finish()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun f(customerInfo: r_2) {
        val callbacks = target as b2.e_2?
        if (callbacks != null) {
            (callbacks.b as k7.b_2<Any?, *>).invoke(customerInfo)
        }
    }

    override fun g() {
        (target as CountDownLatch).countDown()
    }

    /**
     * Type 21 returns the wrapped object itself. Every other type treats `target` as a provider of
     * a Context and returns its package name, which `createComponent` relies on for type 26.
     */
    override fun get(): Any? {
        when (type) {
            21 -> return target
            else -> {
                val packageName: String = ((target as f8.a_2<*>).get() as Context).packageName
                    ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                return packageName
            }
        }
    }

    override fun h(o: Any?) {
        (target as CountDownLatch).countDown()
    }

    override fun i(view: View, insets: d2_2): d2_2 {
        val layout = target as CoordinatorLayout
        // Acts only when the insets differ from those stored. Drawing stays enabled when there is
        // a top inset to paint or a background, and a layout pass is requested.
        if (layout.l != insets) {
            layout.l = insets
            val hasInset = insets.d() > 0
            layout.m = hasInset
            layout.setWillNotDraw(!hasInset && layout.background == null)
            if (!insets.a.m()) {
                val childCount = layout.childCount
                for (index in 0 until childCount) {
                    val child = layout.getChildAt(index)
                    if (child.fitsSystemWindows) {
                        child.layoutParams as u.c_2
                    }
                }
            }
            layout.requestLayout()
        }
        return insets
    }

    override fun j(msg: String, e: Throwable?) {
        var message = msg
        if (e != null) {
            // A throwable is appended as text, e.g. "failed" with an IOException becomes "failed.
            // Throwable: java.io.IOException".
            message = "$msg. Throwable: $e"
        }
        logAtLevel(c1_2.ERROR, message)
    }

    override fun k(menu: j.m_2): Boolean {
        val delegate = target as c0_2
        // Notifies the window callback only for a root menu while the delegate's F flag is set and
        // T is not. Returns true in every case.
        if (menu === menu.k() && delegate.F) {
            val callback = delegate.l.callback
            if (callback != null && !delegate.T) {
                callback.onMenuOpened(108, menu)
            }
        }
        return true
    }

    override fun l(tag: String, msg: String) {
        logAtLevel(c1_2.INFO, msg)
    }

    override fun m(tag: String, msg: String) {
        logAtLevel(c1_2.VERBOSE, msg)
    }

    @Throws(GeneralSecurityException::class)
    override fun n(): Any? {
        val names = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        val providers = ArrayList<Provider>()
        for (index in 0 until 3) {
            val provider = Security.getProvider(names[index])
            if (provider != null) {
                providers.add(provider)
            }
        }
        var firstError: Exception? = null
        for (provider in providers) {
            try {
                return (target as e1.x_2).a(provider)
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        throw GeneralSecurityException("No good Provider found.", firstError)
    }

    override fun o(value: Int) {
    }

    /**
     * On network failure, calls `l0_2.n0()` before logging the error message.
     */
    override fun onFailure(call: Call, e: IOException) {
        l0_2.n0()
        val updater = target as l0_2
        updater.a.b("Failed to send rate limit statistic")
        updater.a.a("Error: " + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        val updater = target as l0_2
        // `use` closes the response in both the success and the error branch.
        response.use {
            if (it.isSuccessful) {
                updater.a.c("Rate limit statistic sent")
            } else {
                l0_2.n0()
                updater.a.b("Error sending rate limit statistic")
                updater.a.a("Response code: " + it.code)
            }
        }
    }

    override fun p(uri: Uri) {
        a0.g_2.v(target as ContentInfo.Builder, uri)
    }

    /**
     * Creates an instance of the stored class and wraps any failure in a RuntimeException naming
     * the class.
     */
    override fun q(): Any? {
        val clazz = target as Class<*>
        try {
            return t5.r_2.a.a(clazz)
        } catch (e: Exception) {
            throw RuntimeException(
                "Unable to create instance of " + clazz +
                    ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                e
            )
        }
    }

    override fun r(position: Int, offset: Float) {
    }

    override fun s(tag: String, msg: String) {
        logAtLevel(c1_2.DEBUG, msg)
    }

    override fun setExtras(bundle: Bundle) {
        a0.g_2.w(target as ContentInfo.Builder, bundle)
    }

    override fun t(e: Exception) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Throws when a lifecycle owner is supplied while the fragment's `c0` flag is set.
     */
    override fun u(o: Any?) {
        val owner = o as t_2?
        val fragment = target as s_2
        if (owner != null && fragment.c0) {
            throw IllegalStateException(
                "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView()."
            )
        }
    }

    override fun v(flags: Int) {
        a0.g_2.u(target as ContentInfo.Builder, flags)
    }

    @Suppress("UNCHECKED_CAST")
    fun addMigrations(vararg migrations: f1.a_2) {
        for (migration in migrations) {
            val start = migration.a
            val end = migration.b
            val byStart = target as LinkedHashMap<Int, TreeMap<Int, f1.a_2>>
            val byEnd = byStart.getOrPut(start) { TreeMap() }
            if (byEnd.containsKey(end)) {
                Log.w("ROOM", "Overriding migration " + byEnd[end] + " with " + migration)
            }
            byEnd[end] = migration
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun areAllConstraintsMet(spec: b2.q_2): Boolean {
        val constrained = (target as List<y1.d_2<*>>).filter { it.c(spec) }
        if (constrained.isNotEmpty()) {
            s1.t_2.e().a(
                x1.k_2.a,
                "Work " + spec.a + " constrained by " + constrained.joinToString(transform = x1.i_2.a)
            )
        }
        return constrained.isEmpty()
    }

    /**
     * Requires a Context in `target`. The order of the assignments matters because later fields
     * are built from earlier ones: `d` from `b`, and `e` from `d` plus the package-name provider.
     * `sharedProvider` fills several slots of `state` and `config`.
     */
    fun createComponent(): j_2 {
        val context = target as Context?
            ?: throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        val component = j_2()
        component.a = r2.a_2.a(p2.m_2.a)
        // Type 21 makes `get` return the context itself. Type 26 below wraps that factory so its
        // `get` returns the package name.
        val contextFactory = TaggedWrapper(context, 21)
        component.b = contextFactory
        val wrappedContextFactory = n0_2(contextFactory, 21)
        component.c = r2.a_2.a(b2.c_2(15, contextFactory, wrappedContextFactory))
        component.d = r1.h(component.b, 24)
        val packageNameProvider = r2.a_2.a(TaggedWrapper(component.b, 26))
        val sharedProvider = r2.a_2.a(b2.e_2(23, component.d, packageNameProvider))
        component.e = sharedProvider
        val holder = s0.w_2(15)
        val contextRef = component.b
        val dependency = t6.t0_2(contextRef, sharedProvider, holder)
        val firstProvider = component.a
        val secondProvider = component.c
        val state = s3_2(firstProvider, secondProvider, dependency, sharedProvider, sharedProvider)
        val config = g3_2()
        config.a_5 = contextRef
        config.b = secondProvider
        config.c = sharedProvider
        config.d = dependency
        config.e = firstProvider
        config.f = sharedProvider
        config.g = sharedProvider
        val part = n_2(firstProvider, sharedProvider, dependency, sharedProvider)
        component.f = r2.a_2.a(b2.v_2(state, config, part, 21))
        return component
    }

    companion object {
        /**
         * Volatile so a value written by one thread is seen by reads on other threads.
         */
        @JvmField
        @Volatile
        var instance: TaggedWrapper? = null

        /**
         * Creates a tag by concatenating the provided prefix and suffix.
         *
         * @param prefix The first part of the tag to be concatenated.
         * @param suffix The suffix to be appended to the tag.
         * @return The resulting tag formed by concatenating the prefix, the delimiter, and the suffix.
         */
        @JvmStatic
        fun tagged(
            prefix: String,
            suffix: String
        ): String {
            // For example, tagged("a", "b") returns "a|T|b|*".
            val TAG_DELIMITER = "|T|"
            val TAG_SUFFIX = "|*"
            return prefix + TAG_DELIMITER + suffix + TAG_SUFFIX
        }
    }
}
