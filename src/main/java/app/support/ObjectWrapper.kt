/*
 * Wraps a single target object and implements many unrelated interfaces, with the integer kind
 * deciding which branch runs in the methods that check it. The general constructor takes any
 * target and kind. The others fix the kind and build target themselves: 19 stores a
 * DeleteBytesRequest, 4 a list converted from a JSON array, 25 a synchronized lazy value, 20 a
 * list of constraint controllers, 16 a w1.l_2 built from an EditText, and 1 a ContentInfo. Most
 * methods cast target to the one type they expect, so calling a method on a wrapper built for
 * another purpose fails with ClassCastException. The log methods h, j, l, m and s all end in
 * sendLog.
 */
package app.support

import a8.b0_2
import a8.q1_2

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.IInterface
import android.os.Parcel
import android.os.ResultReceiver
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.EditText

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.f2_2
import androidx.core.view.w_2
import androidx.fragment.app.n0_2
import androidx.fragment.app.r0_2
import androidx.fragment.app.r_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.t_2

import app.analytics.AnalyticsHelper

import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.common.api.internal.p_2
import com.google.android.gms.common.internal.u_2

import f5.j0_2

import j.e0_2
import j.x_2

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.Provider
import java.security.Security
import java.util.EnumSet
import java.util.Locale
import java.util.Objects

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.json.JSONArray
import org.json.JSONObject

import app.purchases.q_2

import w4.c2
import w4.c3_2
import w4.h0_2
import w4.m0_2
import w4.o0_2
import w4.u0_2

/** Shared implementation of several callbacks and wrappers around [target]; [kind] selects the behaviour. */
class ObjectWrapper :
    b4.c_2,
    androidx.core.view.e_2,
    f0_2,
    d.b_2,
    y3.b_2,
    h4.a_2,
    m0_2,
    x_2,
    k.m_2,
    m1.o_2,
    p4.n_2,
    p_2,
    w_2,
    j6.c_2 {
    /**
     * Checked only by accept, f, q and toString; every other method ignores it.
     */
    val kind: Int
    /**
     * Its runtime type depends on the constructor and kind used, and every cast below assumes the
     * matching pairing.
     */
    val target: Any

    constructor(target: Any, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * The client is not kept; only the request is stored, for the kind 19 branch of accept to
     * write into a parcel.
     */
    constructor(client: q3.b_2, request: DeleteBytesRequest) {
        kind = 19
        target = request
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped, so
     * [{"a":1}, 5] yields one element.
     */
    constructor(array: JSONArray?) {
        kind = 4
        val list = ArrayList<Any>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val item: JSONObject? = array.optJSONObject(i)
                if (item != null) {
                    list.add(b2.q_2(item))
                }
            }
        }
        target = list
    }

    /**
     * Kotlin's SYNCHRONIZED lazy guards the first read with a lock, so the wrapped initializer
     * runs once even under concurrent access. kind and target are both assigned before this is
     * handed to d5.b_2 at the end, so that object sees a fully built wrapper.
     */
    constructor(initializer: p7.a_2) {
        kind = 25
        val job = q1_2()
        val scope = b0_2.a(a.a_2.d0(job, h8.d_2.c))
        target = lazy(LazyThreadSafetyMode.SYNCHRONIZED, l6.j_2(initializer, 1))
        b0_2.n(scope, null, null, d5.b_2(this, null, 6), 3)
    }

    constructor(trackers: a6.c_2) {
        kind = 20
        // A single tracker from trackers.d backs five of the entries below, and the arguments 2
        // and 3 tell its two t1.c_2 entries apart.
        val sharedTracker = trackers.d as u1.e_2
        // Below API 28 this is null, and listOfNotNull drops it, so the list has seven entries
        // instead of eight.
        val networkController: s1.f_2? =
            if (Build.VERSION.SDK_INT >= 28) {
                val context = trackers.a as Context
                // "connectivity" is the same string as Context.CONNECTIVITY_SERVICE.
                val manager = context.getSystemService("connectivity") as ConnectivityManager
                s1.f_2(manager)
            } else {
                null
            }
        target =
            listOfNotNull<t1.d_2>(
                t1.c_2(trackers.b as u1.e_2, 0),
                t1.c_2(trackers.c as u1.a_2),
                t1.c_2(trackers.e as u1.e_2, 4),
                t1.c_2(sharedTracker, 2),
                t1.c_2(sharedTracker, 3),
                t1.f_2(sharedTracker),
                t1.e_2(sharedTracker),
                networkController,
            )
    }

    constructor(text: EditText) {
        kind = 16
        target = w1.l_2(text)
    }

    constructor(info: ContentInfo) {
        kind = 1
        target = info
    }

    /**
     * Needs target to be an m1.i_2 whose b field is a w2.k_2; the context comes from that object's
     * a field.
     */
    override fun a(): Any {
        val context = ((target as m1.i_2).b as w2.k_2).a
        return a4.l_2(context)
    }

    override fun accept(
        client: Any?,
        result: Any?,
    ) {
        // Kind 19 sends the stored DeleteBytesRequest through the blockstore service. Every other
        // kind sends target, which may be null, to the billing service.
        when (kind) {
            19 -> {
                val blockstoreClient = client as q3.g_2
                val callback = result as y3.e_2
                // The callback is wrapped in a binder before writing. The parcel order of
                // interface token, then binder, then request must match what the receiving side
                // reads.
                val binder: IInterface = q3.j_2(1, callback)
                val service: q3.a_2 = blockstoreClient.service as q3.h
                val request = target as DeleteBytesRequest
                val parcel = service.obtainAndWriteInterfaceToken()
                parcel.writeStrongBinder(binder.asBinder())
                q3.e_2.b(parcel, request)
                service.transactAndReadExceptionReturnVoid(13, parcel)
                return
            }
            else -> {
                val billingClient = client as y2.c_2
                val callback = result as y3.e_2
                val service: com.google.android.gms.internal.play_billing.d_2 = billingClient.service as y2.a_2
                val data = target as u_2?
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.c)
                // A leading 0 or 1 marks whether a parcelable follows, which is the usual AIDL
                // encoding for a nullable argument.
                if (data == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    data.writeToParcel(parcel, 0)
                }
                try {
                    // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and transact does
                    // not wait. The parcel is recycled even if transact throws.
                    service.b.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                // Reached only when transact returns normally; an exception skips the callback.
                callback.b(null)
                return
            }
        }
    }

    override fun b(
        menu: j.m_2,
        allMenusAreClosing: Boolean,
    ) {
        // For an e0_2 menu, c(false) is called on the object reached through menu.z.k() first.
        // After that, the presenter's callback e, when set, gets the same arguments.
        if (menu is e0_2) {
            menu.z.k().c(false)
        }
        val callback: x_2? = (target as k.j_2).e
        if (callback != null) {
            callback.b(menu, allMenusAreClosing)
        }
    }

    /**
     * The w1.l_2 holds separate handlers: its field c receives errors here, and its field b
     * receives offerings in g.
     */
    override fun c(error: c2) {
        ((target as w1.l_2).c as g6.b_2).invoke(error)
    }

    /**
     * The raw provider object is wrapped by w8.b_2.d as the boundary interface before being
     * returned. getStatics does the same with statics.
     */
    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface =
        w8.b_2.d(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(view),
        ) as WebViewProviderBoundaryInterface

    override fun d(): ClipData = (target as ContentInfo).clip

    override fun e(): Array<String> = (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures

    override fun f(value: Any?) {
        when (kind) {
            // pollLast removes the newest pending entry from manager.F, so each result consumes
            // one entry. When nothing is queued, the method only logs a warning.
            3 -> {
                val result = value as d.a_2
                val manager = target as r0_2
                val request = manager.F.pollLast() as n0_2?
                if (request == null) {
                    Log.w("FragmentManager", "No Activities were started for result for " + this)
                } else {
                    val who = request.a
                    val requestCode = request.b
                    // The fragment is looked up by the stored who key; if no fragment is found,
                    // the result is dropped after a warning.
                    val fragment = manager.c.k(who)
                    if (fragment == null) {
                        Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who)
                    } else {
                        fragment.o(requestCode, result.a, result.b)
                    }
                }
                return
            }
            else -> {
                // Any other kind treats target as the billing proxy activity. The response code
                // parsed from the result intent goes to the activity's ResultReceiver when one is
                // set, and the activity finishes in every case.
                val activity = target as ProxyBillingActivityV2
                val result = value as d.a_2
                val data: Intent? = result.b
                val responseCode = com.google.android.gms.internal.play_billing.u_2.e("ProxyBillingActivityV2", data).a
                val receiver: ResultReceiver? = activity.f
                if (receiver != null) {
                    receiver.send(responseCode, data?.extras)
                }
                val resultCode = result.a
                // Warns unless resultCode is -1 (Activity.RESULT_OK) and responseCode is 0. For
                // example, a dialog closed with resultCode 0 is logged.
                if (resultCode != -1 || responseCode != 0) {
                    com.google.android.gms.internal.play_billing.u_2.h(
                        "ProxyBillingActivityV2",
                        "External offer dialog finished with resultCode: " + resultCode +
                            " and billing's responseCode: " + responseCode,
                    )
                }
                activity.finish()
                return
            }
        }
    }

    override fun g(offerings: u0_2) {
        ((target as w1.l_2).b as g6.b_2).invoke(offerings)
    }

    override fun getStatics(): StaticsBoundaryInterface =
        w8.b_2.d(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).statics,
        ) as StaticsBoundaryInterface

    override fun h(
        tag: String,
        msg: String,
    ) {
        // h, l, m and s ignore the tag and map to WARN, INFO, VERBOSE and DEBUG; j maps to ERROR.
        sendLog(o0_2.WARN, msg)
    }

    override fun i(
        view: View,
        insets: f2_2,
    ): f2_2 {
        val layout = target as CoordinatorLayout
        // The insets are compared with the stored ones first, so repeated identical dispatches
        // skip the update and requestLayout.
        if (!Objects.equals(layout.l, insets)) {
            layout.l = insets
            // A positive d() sets m, and the layout skips drawing only when m is false and it has
            // no background.
            val hasInsets = insets.d() > 0
            layout.m = hasInsets
            layout.setWillNotDraw(!hasInsets && layout.background == null)
            if (!insets.a.m()) {
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    if (child.fitsSystemWindows) {
                        child.layoutParams as u.c_2
                    }
                }
            }
            layout.requestLayout()
        }
        // The insets are returned unchanged rather than consumed, so they keep propagating.
        return insets
    }

    override fun j(
        msg: String,
        throwable: Throwable?,
    ) {
        var message = msg
        if (throwable != null) {
            // Uses the throwable's toString; "Load failed" with a bare IOException becomes "Load
            // failed. Throwable: java.io.IOException".
            message = "$msg. Throwable: $throwable"
        }
        sendLog(o0_2.ERROR, message)
    }

    override fun k(menu: j.m_2): Boolean {
        val presenter = target as k.j_2
        // Returns false for the presenter's own root menu c. For any other menu, the answer comes
        // from callback e, or false when no callback is set.
        if (menu == presenter.c) {
            return false
        }
        (menu as e0_2).A
        val callback: x_2? = presenter.e
        if (callback != null) {
            return callback.k(menu)
        }
        return false
    }

    override fun l(
        tag: String,
        msg: String,
    ) {
        sendLog(o0_2.INFO, msg)
    }

    override fun m(
        tag: String,
        msg: String,
    ) {
        sendLog(o0_2.VERBOSE, msg)
    }

    override fun n(): Int = (target as ContentInfo).flags

    override fun o(): ContentInfo = target as ContentInfo

    override fun p(): Any {
        val helper = target as AnalyticsHelper
        // The array order sets preference: GmsCore_OpenSSL is tried before AndroidOpenSSL, and
        // names not installed are skipped.
        val providerNames = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
        val providers = ArrayList<Provider>()
        for (name in providerNames) {
            val provider = Security.getProvider(name)
            if (provider != null) {
                providers.add(provider)
            }
        }
        var firstError: Exception? = null
        for (provider in providers) {
            try {
                return helper.createInstance(provider)
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        // Reached only if every listed provider failed or none is installed. The default lookup's
        // exception then propagates to the caller.
        return helper.createInstance(null)
    }

    override fun q(): Any? =
        when (kind) {
            // Kind 17 takes the single type argument of a type such as EnumSet<TimeUnit> and
            // returns an empty set of it. A raw EnumSet, or an argument that is not a plain class
            // such as a type variable, throws n4.i_2.
            17 -> {
                val type = target as Type
                if (type !is ParameterizedType) {
                    throw n4.i_2("Invalid EnumSet type: " + type.toString())
                }
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw n4.i_2("Invalid EnumSet type: " + type.toString())
                }
                // The element class is only known at runtime; the cast is erased.
                EnumSet.noneOf(elementType as Class<Nothing>)
            }
            else -> {
                // Any other kind calls the stored no-argument constructor reflectively. For
                // InvocationTargetException, the rethrown cause is the constructor's own exception
                // rather than the reflective wrapper.
                val constructor = target as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + s4.c_2.b(constructor) + "' with no args",
                        e,
                    )
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + s4.c_2.b(constructor) + "' with no args",
                        e.cause,
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e,
                    )
                }
            }
        }

    override fun r(): Int = (target as ContentInfo).source

    override fun s(
        tag: String,
        msg: String,
    ) {
        sendLog(o0_2.DEBUG, msg)
    }

    override fun t(e: Exception) {
        j0_2.m(target as a8.j_2, e)
    }

    override fun toString(): String =
        when (kind) {
            // Only kind 1 gets a custom form, which wraps the platform ContentInfo's own string in
            // ContentInfoCompat{...}.
            1 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
            else -> super.toString()
        }

    override fun u(value: Any?) {
        val owner = value as t_2?
        val fragment = target as r_2
        // Throws only when a non-null owner arrives while fragment.c0 is set; a null value passes.
        if (owner != null && fragment.c0) {
            throw IllegalStateException(
                "Fragment " + fragment +
                    " did not return a View from onCreateView() or this was called before onCreateView().",
            )
        }
    }

    /** Returns true when no controller in [target] reports [workSpec] as constrained. */
    fun areAllConstraintsMet(workSpec: q_2): Boolean {
        // Every controller is evaluated without stopping at the first hit, so the log names all of
        // them. An empty list gives true.
        val constrainedBy = (target as List<*>).filter { (it as t1.d_2).a(workSpec) }
        if (constrainedBy.isNotEmpty()) {
            n1.u_2.e()
                .a(s1.m_2.a, "Work " + workSpec.a + " constrained by " + constrainedBy.joinToString(transform = s1.k_2.a))
        }
        return constrainedBy.isEmpty()
    }

    fun finishPrompt(
        value: String?,
        confirmed: Boolean,
    ) {
        val result = target as JsPromptResult
        // Exactly one of confirm or cancel is called; when confirmed is false, the value is
        // discarded.
        if (confirmed) {
            result.confirm(value)
            return
        }
        result.cancel()
    }

    fun sendLog(
        level: o0_2,
        message: String,
    ) {
        val callback = target as com.revenuecat.purchases.capacitor.b_2
        // The level's enum name is upper-cased with Locale.ROOT, so locale rules such as the
        // Turkish dotted i cannot alter it; WARN is sent as "WARN".
        callback.invoke(
            mapOf(
                "logLevel" to level.name.uppercase(Locale.ROOT),
                "message" to message,
            ),
        )
    }

    fun syncState() {
        val manager = target as c3_2
        // manager.p.e receives manager.h() before the d5.c_2 task is handed to manager.c.m with
        // h0_2.d.
        manager.p.e(manager.h(), null)
        manager.c.m(d5.c_2(manager, 10), h0_2.d)
    }

    fun trackConstraints(spec: q_2): d8.g_2 {
        // Only controllers whose c(spec) is true contribute, each giving a flow from b(spec.j).
        // With no matching controller, the array passed to d8.t_2 is empty.
        val flows =
            (target as List<*>)
                .filter { (it as t1.d_2).c(spec) }
                .map { (it as t1.d_2).b(spec.j) }
                .toList()
                .toTypedArray()
        return d8.w_2.b(d8.t_2(flows, 1))
    }
}
