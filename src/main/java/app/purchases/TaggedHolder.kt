/*
 * Packs many unrelated roles into one class. Each constructor fixes kind and fills the two slots
 * with the objects one role needs, and each method casts the slots back to the types it expects. A
 * method therefore only works on a holder built by the matching constructor; any other pairing
 * ends in a ClassCastException or a null failure. The roles include copying prefixed keys between
 * two SharedPreferences stores once, reading and writing WorkDatabase preferences, registering
 * serializers per base class, attaching and detaching a view container, sending sign-in and
 * authorization requests over a binder, and failing pending results. The slots are mutable: b,
 * getSequence and releaseAll rewrite them after construction.
 */
package app.purchases

import app.deferred.c1_2
import android.animation.Animator
import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.os.IInterface
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.ixmevia.app.R
import j6.g0_2
import j6.i0_2
import j6.j0_2
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.regex.Matcher

// Holds two slots whose meaning depends on [kind].
class TaggedHolder : i4.a_2, i4.c_2, s0.n_2, com.google.android.gms.common.api.internal.q_2, r2.b_2 {
    /**
     * Each of primary, secondary and kind is public through JvmField, so other code can replace a
     * slot directly. Any replacement must keep the type that the reading method casts to.
     */
    @JvmField
    var primary: Any?
    @JvmField
    var secondary: Any?
    @JvmField
    val kind: Int

    /**
     * Stores both objects as given. This is the form used by the methods that cast both slots
     * without checking kind: a expects b3.b_2 and Bundle, j expects l4.n_2 and i4.i_2, and get
     * expects two f8.a_2 providers.
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Both slots start null. This suits b, which creates its wrapper on first use, and
     * getSequence, which builds its value on first call.
     */
    constructor(kind: Int, flag: Boolean) {
        this.primary = null
        this.secondary = null
        this.kind = kind
    }

    /**
     * Fills the slots according to kind; any kind other than 13 or 17 gets the pair of maps that
     * failPendingResults reads.
     */
    constructor(kind: Int) {
        this.primary = null
        this.secondary = null
        this.kind = kind
        when (kind) {
            13 -> {
                // Reading this static field makes sure its class is initialized.
                val staticValue = g.y.c
                // Only secondary is set for kind 13, so primary stays null.
                this.secondary = IntentFilter("com.revenuecat.purchases.purchase_finished")
            }
            17 -> {
                // Builds a new b2.v_2 from q4.c_2.a's primary instead of keeping that object
                // itself.
                val other = q4.c_2.a
                val listener = b2.v_2(other.primary as b2.v_2)
                this.primary = listener
                val originalKeys = other.secondary as LongArray
                val size = 10
                // Arrays.copyOf always gives exactly 10 entries: a 4-entry source gains six
                // trailing zeros, and a 12-entry source loses its last two.
                this.secondary = Arrays.copyOf(originalKeys, size)
            }
            else -> {
                // Both maps are synchronized wrappers over weak-keyed maps, so an entry can vanish
                // once nothing else holds its key. The wrappers use themselves as the lock, which
                // is why failPendingResults synchronizes on the map objects while copying them.
                this.primary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                this.secondary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
            }
        }
    }

    constructor(context: Context?, kind: Int) {
        this.primary = null
        this.secondary = null
        this.kind = kind
        when (kind) {
            14 -> {
                val name = "com_revenuecat_purchases_preferences"
                val mode = 0
                // Mode 0 is MODE_PRIVATE. The !! throws if context is null.
                val prefs = context!!.getSharedPreferences(name, mode)
                val lazy = j6.q0_2(context, 0)
                this.primary = prefs
                // migratePreferences reads this g8.k_2's value as the older SharedPreferences that
                // keys are copied from.
                this.secondary = g8.k_2(lazy)
            }
            16 -> {
                this.primary = context
            }
            else -> {
                // r_2.g receives the context before any resource access.
                com.google.android.gms.common.internal.r_2.g(context)
                val res = context!!.getResources()
                this.primary = res
                val id = R.string.common_google_play_services_unknown_issue
                // Keeps the package name that owns this string resource. getString uses it so that
                // names resolve in that package rather than in the caller's own.
                this.secondary = res.getResourcePackageName(id)
            }
        }
    }

    constructor(kClass: kotlin.jvm.internal.d_2?) {
        this.primary = null
        this.secondary = null
        this.kind = 20
        this.primary = kClass
        // The list starts empty. addSerializer appends (class, serializer) pairs to it, and
        // registerSerializers later registers them all under kClass.
        this.secondary = ArrayList<Any?>()
    }

    constructor(workDatabase: WorkDatabase?) {
        this.primary = null
        this.secondary = null
        this.kind = 0
        this.primary = workDatabase
        // getLongValue and writePreference both depend on this pairing of the database with a
        // b2.b_2 built from it.
        this.secondary = b2.b_2(workDatabase)
    }

    constructor(workDatabase: WorkDatabase_Impl?) {
        this.primary = null
        this.secondary = null
        this.kind = 10
        this.primary = workDatabase
        // Members of this set are compared by reference (===) rather than equals, because it is
        // backed by an IdentityHashMap.
        this.secondary = Collections.newSetFromMap<Any>(IdentityHashMap<Any, Boolean>())
    }

    constructor(processor: t1.e_2, workTaskExecutor: b2.i_2) {
        this.primary = null
        this.secondary = null
        this.kind = 19
        this.primary = processor
        // enqueueWorkSpec reads the two slots in this shape.
        this.secondary = workTaskExecutor
    }

    constructor(activity: Activity) {
        this.primary = null
        this.secondary = null
        this.kind = 11
        this.primary = activity
        // The g8.k_2 receives this holder itself. getContainer and attachToActivityRoot read its
        // value as the ViewGroup to add or remove.
        this.secondary = g8.k_2(androidx.lifecycle.r0_2(this, 1))
    }

    constructor(first: t8.l_2?, second: t8.l_2?) {
        this.primary = null
        this.secondary = null
        this.kind = 1
        // Both casts accept null. A non-null argument that is not a kotlin.jvm.internal.j_2 throws
        // here.
        this.primary = first as kotlin.jvm.internal.j_2?
        this.secondary = second as kotlin.jvm.internal.j_2?
    }

    constructor(animation: Animation?) {
        this.primary = null
        this.secondary = null
        this.kind = 5
        // Kind 5 has two forms. This one keeps the Animation in primary and leaves secondary null,
        // while the Animator form does the opposite, so the non-null slot shows which form was
        // built.
        this.primary = animation
        this.secondary = null
    }

    constructor(animator: Animator?) {
        this.primary = null
        this.secondary = null
        this.kind = 5
        this.primary = null
        val set = AnimatorSet()
        this.secondary = set
        // The AnimatorSet is created and stored before the animator is added to it.
        set.play(animator)
    }

    constructor(matcher: Matcher?, input: CharSequence) {
        this.primary = null
        this.secondary = null
        this.kind = 7
        // secondary stays null, so the first getSequence call builds its value from this holder.
        this.primary = matcher
    }

    /**
     * Both slots are cast before the task is checked, so a holder with the wrong slot types fails
     * even for a failed task. The task is returned unchanged unless it succeeded (g) with a
     * non-null Bundle result that contains "google.messenger". Only in that case is the stored
     * Bundle passed to rpc.a, and the result of chaining l on the returned value is handed back
     * instead.
     */
    override fun a(task: i4.h): Any? {
        val rpc = this.primary as b3.b_2
        val data = this.secondary as Bundle
        if (!task.g()) {
            return task
        }
        val bundle = task.e() as Bundle?
        if (bundle == null) {
            return task
        }
        if (bundle.containsKey("google.messenger")) {
            val pending = rpc.a(data)
            return pending.l(b3.h.c, b3.d_2.d)
        }
        return task
    }

    /**
     * Both branches build the same binder call, but kind 21 sends an AuthorizationRequest with
     * code 1 and every other kind sends a GetSignInIntentRequest with code 3. The callback wraps
     * the completion source, so the task is completed when the service answers through that
     * binder.
     */
    override fun accept(o: Any?, o1: Any?) {
        when (kind) {
            21 -> {
                val apiClient = this.primary as v3.b_2
                val completionSource = o1 as i4.i_2
                val gmsClient = o as v3.r_2
                val callback: IInterface = v3.c_2(apiClient, completionSource)
                val service = gmsClient.getService() as v3.t_2
                val request = this.secondary as AuthorizationRequest
                com.google.android.gms.common.internal.r_2.g(request)
                gmsClient.getContext()
                val metadata = v3.g_2.a()
                val parcel = service.zba()
                val codecValue = v3.o_2.a
                // Parcel data must be read in the order it was written, so the callback binder,
                // the request and the metadata must stay in this order.
                parcel.writeStrongBinder(callback.asBinder())
                v3.o_2.b(parcel, request)
                v3.o_2.b(parcel, metadata)
                service.zbb(1, parcel)
            }
            else -> {
                val apiClient = this.primary as v3.e_2
                val completionSource = o1 as i4.i_2
                val gmsClient = o as v3.f_2
                val callback: IInterface = v3.c_2(apiClient, completionSource, 3)
                val service = gmsClient.getService() as v3.v_2
                val request = this.secondary as GetSignInIntentRequest
                com.google.android.gms.common.internal.r_2.g(request)
                gmsClient.getContext()
                val metadata = v3.g_2.a()
                val parcel = service.zba()
                val codecValue = v3.o_2.a
                parcel.writeStrongBinder(callback.asBinder())
                v3.o_2.b(parcel, request)
                v3.o_2.b(parcel, metadata)
                service.zbb(3, parcel)
            }
        }
    }

    /**
     * Always returns true. If bit 4 of glyph.c is set, no span is added: for example c = 6 gives 6
     * and 4 = 4 and returns early, while c = 3 gives 0 and adds a span. The wrapper is built only
     * from the first sequence seen. Later calls add spans to that same wrapper, so callers must
     * pass the same text each time.
     */
    override fun b(sequence: CharSequence, start: Int, end: Int, glyph: s0.u_2): Boolean {
        val flags = glyph.c
        val marker = flags and 4
        if (marker > 0) {
            return true
        }
        if (this.primary as s0.y? == null) {
            // A SpannableString copy is needed when the input does not already accept spans.
            val cs = if (sequence is Spannable) sequence else SpannableString(sequence)
            this.primary = s0.y(cs)
        }
        val span = s0.v_2(glyph)
        val wrapper = this.primary as s0.y
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the
        // range is not covered by the span.
        wrapper.setSpan(span, start, end, 33)
        return true
    }

    /**
     * For each queued pair, registers the serializer in builder.b[target][class] and in
     * builder.d[target][name], where name comes from serializer.e().b(). Re-registering the same
     * serializer for a class is allowed. A different serializer for an already registered class
     * throws u9.d_2. A second class whose serializer has the same name as an existing one throws
     * IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerSerializers(builder: a6.s3_2) {
        val serializers = this.secondary as ArrayList<*>
        for (item in serializers) {
            val pair = item as g8.g_2
            val concreteClass = pair.a as z8.c_2
            val serializer = pair.b as n9.a_2
            val target = this.primary as kotlin.jvm.internal.d_2
            val serialName = serializer.e().b()
            val targetMap = builder.b as HashMap<Any?, Any?>
            var byClass = targetMap[target]
            if (byClass == null) {
                byClass = HashMap<Any?, Any?>()
                // The inner maps for target are created before any check, so even a pair that
                // throws leaves empty maps behind for that base class.
                targetMap[target] = byClass
            }
            val serializersByClass = byClass as MutableMap<Any?, Any?>
            val initial = serializersByClass[concreteClass] as n9.a_2?
            val scopedMap = builder.d as HashMap<Any?, Any?>
            var byName = scopedMap[target]
            if (byName == null) {
                byName = HashMap<Any?, Any?>()
                scopedMap[target] = byName
            }
            val serializersByName = byName as MutableMap<Any?, Any?>
            if (initial != null) {
                if (initial != serializer) {
                    val errMsg = "Serializer for " + concreteClass + " already registered in the scope of " + target
                    throw u9.d_2(errMsg)
                }
                // An equal re-registration removes the old name entry first, so the check below
                // does not see that entry as a clash with itself.
                serializersByName.remove(initial.e().b())
            }
            val registeredExisting = serializersByName[serialName] as n9.a_2?
            if (registeredExisting != null) {
                val secondMap = targetMap[target]!! as Map<*, *>
                var found: Map.Entry<*, *>? = null
                for (entry in secondMap.entries) {
                    if (entry.value === registeredExisting) {
                        found = entry
                        break
                    }
                }
                throw IllegalArgumentException("Multiple polymorphic serializers for base class '" + target + "' have the same serial name '" + serialName + "': '" + concreteClass + "' and '" + found + "'")
            }
            serializersByClass[concreteClass] = serializer
            serializersByName[serialName] = serializer
        }
    }

    /**
     * Returns early when secondary is already null. After a pass, the slots are set to h8.q_2.a
     * and null, so a second call returns at once.
     */
    fun releaseAll() {
        if (this.secondary as a6.t2? == null) {
            return
        }
        val entries = this.primary as List<*>
        val iterator = entries.iterator()
        // Any remaining entry fails: non-null ones cannot be cast, null ones end in a null pointer.
        while (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            try {
                throw NullPointerException()
            } catch (e: Throwable) {
                if (g8.i_2.a(g8.a_2.b(e)) != null) {
                    throw NullPointerException()
                }
            }
        }
        this.primary = h8.q_2.a
        this.secondary = null
    }

    /**
     * Adds the container to the root of the activity's content view. Android throws
     * IllegalStateException when adding a view that already has a parent, so
     * removeContainerFromParent must run before the container is attached again.
     */
    fun attachToActivityRoot() {
        val activity = this.primary as Activity
        val id = android.R.id.content
        val root = activity.findViewById<View>(id) as ViewGroup
        val rootView = root.rootView
        val group = rootView as? ViewGroup
        if (group != null) {
            val addition = (this.secondary as g8.k_2).value as ViewGroup
            group.addView(addition)
        }
    }

    /**
     * Runs its copy only while the version key is missing from the current store. Matching keys
     * are copied from the older store, and then version 1 is written even if nothing matched, so
     * the scan happens once per store. Each log message is built by invoke() only when the level
     * check passes; the j branch logs without any check.
     */
    fun migratePreferences() {
        val preferences = this.primary as SharedPreferences
        val key = "com.revenuecat.purchases.shared_preferences_version"
        if (!preferences.contains(key)) {
            val legacy = (this.secondary as g8.e_2).value as SharedPreferences
            val storedAll = legacy.all
            val list = ArrayList<String>()
            // Keys are kept only when b9.r_2.V accepts them against the prefix string.
            for (candidate in storedAll.keys) {
                if (b9.r_2.V(candidate, "com.revenuecat.purchases.", false)) {
                    list.add(candidate)
                }
            }
            if (!list.isEmpty()) {
                // The switch map turns a log intent into the handler call and level to use.
                val level1 = g0_2.DEBUG
                val msg1 = e6.c_2(level1, 17)
                when (i0_2.`$SwitchMap$j6$g0_2`[level1.ordinal]) {
                    1, 5, 8, 9 -> {
                        val level = c1_2.DEBUG
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.s("[Purchases] - " + level.name, msg1.invoke() as String)
                        }
                    }
                    2, 6, 12, 14 -> j0_2.a_5.j(msg1.invoke() as String, null)
                    3, 10, 11, 13 -> {
                        val level = c1_2.WARN
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.d("[Purchases] - " + level.name, msg1.invoke() as String)
                        }
                    }
                    4, 7 -> {
                        val level = c1_2.INFO
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.l("[Purchases] - " + level.name, msg1.invoke() as String)
                        }
                    }
                    else -> {}
                }
                val msg2 = i7.a_2(2, level1, list)
                when (i0_2.`$SwitchMap$j6$g0_2`[level1.ordinal]) {
                    1, 5, 8, 9 -> {
                        val level = c1_2.DEBUG
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.s("[Purchases] - " + level.name, msg2.invoke() as String)
                        }
                    }
                    2, 6, 12, 14 -> j0_2.a_5.j(msg2.invoke() as String, null)
                    3, 10, 11, 13 -> {
                        val level = c1_2.WARN
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.d("[Purchases] - " + level.name, msg2.invoke() as String)
                        }
                    }
                    4, 7 -> {
                        val level = c1_2.INFO
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.l("[Purchases] - " + level.name, msg2.invoke() as String)
                        }
                    }
                    else -> {}
                }
                // One editor collects every copied value, and a single apply writes them all.
                val outEditor = preferences.edit()
                for (entryKey in list) {
                    val entryValue = storedAll[entryKey]
                    try {
                        when (entryValue) {
                            is String -> {
                                outEditor.putString(entryKey, entryValue)
                            }
                            is Boolean -> {
                                outEditor.putBoolean(entryKey, entryValue)
                            }
                            is Int -> {
                                outEditor.putInt(entryKey, entryValue)
                            }
                            is Long -> {
                                outEditor.putLong(entryKey, entryValue)
                            }
                            is Float -> {
                                outEditor.putFloat(entryKey, entryValue)
                            }
                            is Set<*> -> {
                                @Suppress("UNCHECKED_CAST")
                                val stringSet = entryValue as Set<String>
                                outEditor.putStringSet(entryKey, stringSet)
                            }
                            else -> {
                                // Any other value type, null included, is logged as a warning and
                                // not copied.
                                val level3 = g0_2.WARNING
                                val msg3 = a6.x1_2(level3, entryKey, entryValue, 16, false)
                                when (i0_2.`$SwitchMap$j6$g0_2`[level3.ordinal]) {
                                    1, 5, 8, 9 -> {
                                        val level = c1_2.DEBUG
                                        val handler = j0_2.a_5
                                        if (j6.n_2.a.compareTo(level) <= 0) {
                                            handler.s("[Purchases] - " + level.name, msg3.invoke() as String)
                                        }
                                    }
                                    2, 6, 12, 14 -> j0_2.a_5.j(msg3.invoke() as String, null)
                                    3, 10, 11, 13 -> {
                                        val level = c1_2.WARN
                                        val handler = j0_2.a_5
                                        if (j6.n_2.a.compareTo(level) <= 0) {
                                            handler.d("[Purchases] - " + level.name, msg3.invoke() as String)
                                        }
                                    }
                                    4, 7 -> {
                                        val level = c1_2.INFO
                                        val handler = j0_2.a_5
                                        if (j6.n_2.a.compareTo(level) <= 0) {
                                            handler.l("[Purchases] - " + level.name, msg3.invoke() as String)
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    } catch (cce: ClassCastException) {
                        // The catch covers one key at a time, so a failed key is logged and the
                        // loop moves on to the rest.
                        val prefix = "Failed to migrate preference with key due to type casting: "
                        j0_2.a_5.j(prefix + entryKey, cce)
                    }
                }
                // apply makes the values visible in memory at once and writes them to disk in the
                // background.
                outEditor.apply()
                val level4 = g0_2.DEBUG
                val msg4 = e6.c_2(level4, 18)
                when (i0_2.`$SwitchMap$j6$g0_2`[level4.ordinal]) {
                    1, 5, 8, 9 -> {
                        val level = c1_2.DEBUG
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.s("[Purchases] - " + level.name, msg4.invoke() as String)
                        }
                    }
                    2, 6, 12, 14 -> j0_2.a_5.j(msg4.invoke() as String, null)
                    3, 10, 11, 13 -> {
                        val level = c1_2.WARN
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.d("[Purchases] - " + level.name, msg4.invoke() as String)
                        }
                    }
                    4, 7 -> {
                        val level = c1_2.INFO
                        val handler = j0_2.a_5
                        if (j6.n_2.a.compareTo(level) <= 0) {
                            handler.l("[Purchases] - " + level.name, msg4.invoke() as String)
                        }
                    }
                    else -> {}
                }
            }
            // A separate editor writes the version marker after the copied values have been
            // applied.
            val secondEditor = preferences.edit()
            secondEditor.putInt(key, 1)
            secondEditor.apply()
        }
    }

    /**
     * Built on the first call and stored in secondary, so later calls return the same object.
     */
    fun getSequence(): List<*> {
        if (this.secondary as b9.h? == null) {
            this.secondary = b9.h(this)
        }
        val groups = this.secondary as b9.h?
        return groups!!
    }

    /**
     * Calls the primary provider's get on every call, with no caching. The secondary provider
     * itself, not a value taken from it, is passed to w2.h together with two fresh s0.w_2 objects
     * and w2.a_2.f.
     */
    override fun get(): Any? {
        val firstSource = s0.w_2(26)
        val secondSource = s0.w_2(25)
        val value = (this.primary as f8.a_2).get()
        val provider = this.secondary as f8.a_2
        val dependency = value as w2.j_2
        val defaults = w2.a_2.f
        return w2.h(firstSource, secondSource, defaults, dependency, provider)
    }

    /**
     * Returns null until b has added at least one span.
     */
    override fun getResult(): Any? {
        return this.primary as s0.y?
    }

    /**
     * Returns null when no row matches or when long_value is SQL NULL; for example, an absent key
     * makes moveToFirst false. The finally block closes the cursor and calls query.e() even when
     * reading throws.
     */
    fun getLongValue(key: String): Long? {
        val query = e1.s_2.c(1, "SELECT long_value FROM Preference where `key`=?")
        query.i(1, key)
        val database = this.primary as WorkDatabase
        database.b()
        val cursor = k4.c_2.E(database, query, false)
        try {
            return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        } finally {
            cursor.close()
            query.e()
        }
    }

    fun getContainer(): ViewGroup {
        val value = this.secondary as g8.k_2
        return value.value as ViewGroup
    }

    override fun j(task: i4.h) {
        // The task argument is not read. The stored source is removed from registry.e while
        // holding registry.f.
        val registry = this.primary as l4.n_2
        val source = this.secondary as i4.i_2
        synchronized(registry.f) {
            registry.e.remove(source)
        }
    }

    fun getString(name: String): String? {
        val packageName = this.secondary as String?
        val resources = this.primary as Resources
        val identifier = resources.getIdentifier(name, "string", packageName)
        // getIdentifier returns 0 for an unknown name, so a missing string gives null instead of
        // throwing.
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    /**
     * p runs only if l returns normally. k runs in every case, including after an exception from
     * l.
     */
    fun writePreference(preference: b2.d_2) {
        val database = this.primary as WorkDatabase
        database.b()
        database.c()
        try {
            (this.secondary as b2.b_2).l(preference)
            database.p()
        } finally {
            database.k()
        }
    }

    fun onVirtualCurrenciesReceived(virtualCurrencies: e8.c_2) {
        (this.primary as k7.b_2).invoke(virtualCurrencies)
    }

    fun removeContainerFromParent() {
        val container = getContainer()
        val parent = container.parent
        val group = parent as? ViewGroup
        // A detached container has a null parent, so nothing happens.
        if (group != null) {
            group.removeView(getContainer())
        }
    }

    fun enqueueWorkSpec(workSpecId: t1.j_2, reason: Int) {
        val executor = this.secondary as b2.i_2
        val processor = this.primary as t1.e_2
        // The runnable gets the processor, the id, false and the reason, and is handed to the
        // executor's b.
        val runnable = c2.n_2(processor, workSpecId, false, reason)
        executor.b(runnable)
    }

    /**
     * Only queues the pair; nothing is checked until registerSerializers. That method casts the
     * class without a null check, so kClass must be non-null by then.
     */
    fun addSerializer(kClass: kotlin.jvm.internal.d_2?, serializer: n9.a_2) {
        @Suppress("UNCHECKED_CAST")
        val workers = this.secondary as ArrayList<Any?>
        val pair = g8.g_2(kClass, serializer)
        workers.add(pair)
    }

    /**
     * Each map is copied while holding its own lock, and the loops run over the copies. Callbacks
     * then run without the lock, and changes to the maps during those callbacks cannot disturb the
     * iteration. Example: with {r1: true, r2: false}, includeAll = false fails only r1, while
     * includeAll = true fails both.
     */
    fun failPendingResults(status: Status, includeAll: Boolean) {
        val resultsLock = this.primary as Map<*, *>
        val baseHandle = synchronized(resultsLock) {
            HashMap(this.primary as Map<*, *>)
        }
        val sourcesLock = this.secondary as Map<*, *>
        val patternHandle = synchronized(sourcesLock) {
            HashMap(this.secondary as Map<*, *>)
        }
        for (step in baseHandle.entries) {
            if (!includeAll && !(step.value as Boolean)) {
                continue
            }
            val basePendingResult = step.key as BasePendingResult<*>
            basePendingResult.forceFailureUnlessReady(status)
        }
        for (step2 in patternHandle.entries) {
            if (!includeAll && !(step2.value as Boolean)) {
                continue
            }
            val completionSource = step2.key as i4.i_2
            // Each completion source is completed through c with a j_2 built from the same status.
            completionSource.c(com.google.android.gms.common.api.j_2(status))
        }
    }
}
