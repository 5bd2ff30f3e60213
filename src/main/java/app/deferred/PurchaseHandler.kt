/*
 * Gathers several unrelated roles behind five untyped slots, primary through delegate, and the
 * constructor that built an instance decides what each slot holds. Depending on that constructor,
 * an instance guards a component's access to a dependency container, forwards billing-connection
 * callbacks to a Handler, answers cache-staleness questions, dispatches outgoing events, keeps a
 * state map with observers, holds a persisted queue, or reads notification fields. Each method
 * casts the slots to the types its role expects, so calling a method on an instance built by a
 * non-matching constructor throws ClassCastException. The companion functions take an instance
 * explicitly and read its slots the same way.
 */
package app.deferred

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.credentials.playservices.controllers.CreateRestoreCredential
import androidx.lifecycle.d0_2
import androidx.lifecycle.f0_2
import app.purchases.BackgroundExecutor
import app.purchases.MapExtensions
import billing.BillingConnection
import billing.BillingOutcome
import billing.BillingSetupListener
import billing.UserIdSource
import cachepolicy.CacheDurations
import cachepolicy.CacheExpiry
import cachepolicy.DeviceCache
import caching.CachedValueHolder
import callbacks.CallbackPayload
import common.BackendClient
import common.DateIntervals
import common.DateProvider
import common.StoreBilling
import components.ComponentSpec
import components.DependencyContainer
import components.DependencySpec
import components.QualifiedKey
import components.RestrictedEventPublisher
import diagnostics.DiagnosticsEventName
import ee.forgr.capacitor_updater.n0_2
import encoding.DeliveryPriority
import encoding.OutgoingEvent
import encoding.PayloadEncoding
import encoding.PayloadTransformer
import events.EventPublisher
import eventstore.EventRecordStore
import exceptions.DependencyAccessException
import factories.ObjectFactory
import flows.ObservableState
import flows.ObservableStateImpl
import holders.ServiceHolder
import identity.UserIdentityManager
import injection.ValueProvider
import mapping.ValueMapper
import runtime.EncodedBody
import runtime.TransportDispatcher
import runtime.TransportTarget
import saving.SavedStateSupplier
import scheduler.EventScheduler
import suppliers.ValueSupplier
import syncguard.SyncGuard
import tasks.TaskLambda
import timing.Durations
import trackers.BroadcastConstraintTracker
import trackers.NetworkConstraintTracker
import transport.BackendLookup
import uploads.UploaderComponent
import java.util.ArrayDeque
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class PurchaseHandler : BillingSetupListener, f0_2, ObjectFactory, DependencyContainer {
    /**
     * Every constructor sets all five slots, and no method here reassigns them; read the
     * constructor for a role to learn what each slot holds in it.
     */
    @JvmField
    var primary: Any?

    @JvmField
    val secondary: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    @JvmField
    val delegate: Any?

    constructor(
        billing: StoreBilling?,
        identityManager: UserIdentityManager,
        syncTracker: EventTracker?,
        requestSender: RequestSender?,
        diagnosticsTracker: EventTracker?,
    ) {
        // trackSyncPurchasesResult reads the diagnostics tracker from delegate, so that parameter
        // must stay in the last slot.
        primary = billing
        secondary = identityManager
        third = syncTracker
        fourth = requestSender
        delegate = diagnosticsTracker
    }

    companion object {
        @JvmStatic
        fun dispatchOnMainThread(
            handler: PurchaseHandler,
            callback: CreateRestoreCredential.a_2?,
            payload: CallbackPayload?,
        ) {
            val call = MainThreadCall(23, callback, payload)
            // Off the main thread, the call is posted to the Handler in primary, or to a new
            // main-looper Handler when primary is null. On the main thread it runs at once, so the
            // callback has run before this returns.
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                val mainHandler = handler.primary as Handler?
                (mainHandler ?: Handler(Looper.getMainLooper())).post(RunnableAdapter(call, 10))
                return
            }
            call.invoke()
        }

        @JvmStatic
        fun trackSyncPurchasesResult(handler: PurchaseHandler, error: PurchasesError?, date: Date?) {
            // Nothing is tracked when the instance was built without a diagnostics tracker.
            val tracker = handler.delegate as EventTracker?
            if (tracker != null) {
                // errorCode and errorMessage are both null when error is null, and the map goes
                // through filterNotNullValues before it is tracked.
                val errorCode = error?.code?.codeValue()
                val errorMessage = if (error != null) error.code.describe() else null
                // The passed date is the start point, so an earlier date gives a larger
                // response_time_millis.
                val elapsed = DateIntervals.between(date, Date())
                tracker.trackEvent(
                    DiagnosticsEventName.SYNC_PURCHASES_RESULT,
                    MapExtensions.filterNotNullValues(
                        mapOf(
                            "error_code" to errorCode,
                            "error_message" to errorMessage,
                            "response_time_millis" to Durations.toMillis(elapsed),
                        ),
                    ),
                )
            }
        }

        @JvmStatic
        fun load(preferences: SharedPreferences?, executor: ScheduledThreadPoolExecutor?): PurchaseHandler {
            // The SharedPreferences constructor fixes the preferences key as topic_operation_queue
            // and the item separator as a comma.
            val queue = PurchaseHandler(preferences, executor)
            val pending = queue.fourth as ArrayDeque<String>
            // Holding the deque's monitor while it is cleared and refilled means other code that
            // synchronizes on it sees either the old contents or the fully loaded ones.
            synchronized(pending) {
                pending.clear()
                val stored = (queue.primary as SharedPreferences).getString(queue.secondary as String, "")
                // An empty stored string, or one with no comma at all, returns an empty queue. For
                // example, a stored "a" loads nothing, while "a," loads one item.
                if (TextUtils.isEmpty(stored) || !stored!!.contains(queue.third as String)) {
                    return queue
                }
                // split treats the separator as a regex and keeps empty pieces. For example,
                // "a,,b," gives ["a", "", "b", ""]; the empty pieces are skipped below, so the
                // deque ends up holding a then b.
                val items = stored.split((queue.third as String).toRegex())
                if (items.isEmpty()) {
                    Log.e(
                        "FirebaseMessaging",
                        "Corrupted queue. Please check the queue contents and item separator provided",
                    )
                }
                for (item in items) {
                    if (!TextUtils.isEmpty(item)) {
                        pending.add(item)
                    }
                }
            }
            return queue
        }
    }

    override fun getInstance(type: Class<*>?): Any? {
        // primary holds the keys that the ComponentSpec constructor declared as direct instances.
        // Requesting any other type throws before the wrapped container is asked.
        if (!(primary as Set<*>).contains(QualifiedKey.of(type))) {
            throw DependencyAccessException("Attempting to request an undeclared dependency $type.")
        }
        val instance = (delegate as DependencyContainer).getInstance(type)
        // The container is queried in every case, but for EventPublisher its result is replaced by
        // a new RestrictedEventPublisher.
        if (type != EventPublisher::class.java) {
            return instance
        }
        return RestrictedEventPublisher()
    }

    override fun getSetProvider(key: QualifiedKey?): ValueProvider? {
        // fourth holds set-provider keys, meaning kind 2 with an injection value other than 0 or
        // 2, as sorted by the ComponentSpec constructor.
        if (!(fourth as Set<*>).contains(key)) {
            throw DependencyAccessException("Attempting to request an undeclared dependency Provider<Set<$key>>.")
        }
        return (delegate as DependencyContainer).getSetProvider(key)
    }

    override fun onSetupFinished(billingResult: BillingOutcome) {
        // This expects the five-slot layout Handler, AtomicBoolean, listener, BillingConnection,
        // list. The result is handled in a task posted to that Handler, not on the calling thread.
        val handler = primary as Handler
        val firstTime = secondary as AtomicBoolean
        val listener = third as CreateRestoreCredential.a_2
        val connection = fourth as BillingConnection
        val pending = delegate as ArrayList<*>
        handler.post(SetupResultTask(firstTime, billingResult, listener, connection, pending, 0))
    }

    override fun getProvider(type: Class<*>?): ValueProvider? {
        // Converting the class to a QualifiedKey lets both overloads share one declared-key check.
        return getProvider(QualifiedKey.of(type))
    }

    override fun getProvider(key: QualifiedKey?): ValueProvider? {
        // secondary holds provider keys that are not sets. Keys with injection 2 are in none of
        // the guard sets, so they are refused here as well.
        if (!(secondary as Set<*>).contains(key)) {
            throw DependencyAccessException("Attempting to request an undeclared dependency Provider<$key>.")
        }
        return (delegate as DependencyContainer).getProvider(key)
    }

    override fun getSet(key: QualifiedKey?): Set<*>? {
        // third holds direct set dependencies, meaning injection 0 and kind 2.
        if (!(third as Set<*>).contains(key)) {
            throw DependencyAccessException("Attempting to request an undeclared dependency Set<$key>.")
        }
        return (delegate as DependencyContainer).getSet(key)
    }

    override fun onServiceDisconnected() {
        // This uses the same slot layout as onSetupFinished, but does not read the list in
        // delegate. The disconnect is handled by a task posted to the Handler.
        val handler = primary as Handler
        val connection = fourth as BillingConnection
        val firstTime = secondary as AtomicBoolean
        val listener = third as CreateRestoreCredential.a_2
        handler.post(DispatchTask(connection, firstTime, listener, 0))
    }

    /**
     * Every supplier is resolved on every call, so each call builds a new EventScheduler from
     * whatever the suppliers return at that moment.
     */
    override fun get(): Any {
        val executor = (primary as ValueSupplier).get() as Executor
        val backendLookup = (secondary as ValueSupplier).get() as BackendLookup
        val uploader = (third as UploaderComponent).get() as UploaderComponent
        val eventStore = (fourth as ValueSupplier).get() as EventRecordStore
        val syncGuard = (delegate as ValueSupplier).get() as SyncGuard
        return EventScheduler(executor, backendLookup, uploader, eventStore, syncGuard)
    }

    override fun getInstance(key: QualifiedKey?): Any? {
        // This uses the same declared-key guard as the Class overload, but does not substitute
        // EventPublisher.
        if (!(primary as Set<*>).contains(key)) {
            throw DependencyAccessException("Attempting to request an undeclared dependency $key.")
        }
        return (delegate as DependencyContainer).getInstance(key)
    }

    /**
     * Both cache readers lock this instance, so they serialize with each other and with any other
     * synchronized method on it.
     */
    @Synchronized
    fun cachedCustomerInfo(): CustomerInfoSnapshot? {
        // Reads from the holder that the DeviceCache constructor creates with cachedAt set to
        // null.
        return (third as CachedValueHolder).value as CustomerInfoSnapshot?
    }

    @Synchronized
    fun isCacheStale(isInBackground: Boolean): Boolean {
        // A null cachedAt is passed to CacheExpiry unchanged.
        val cachedAt = (third as CachedValueHolder).cachedAt as Date?
        val dateProvider = secondary as DateProvider
        // The cache is stale if the cached time has expired under the STANDARD durations for the
        // given foreground or background state. It is also stale if the user id kept in delegate
        // differs from the current app user id.
        return CacheExpiry.isExpired(cachedAt, isInBackground, dateProvider, CacheDurations.STANDARD) ||
            (delegate as String?) != (fourth as UserIdSource).currentAppUserId()
    }

    /**
     * Builds a destination and an event record, then hands delivery to the EventScheduler's
     * executor, so this returns before anything is sent.
     */
    fun sendSyncRequest(event: OutgoingEvent) {
        val callback = ScheduleCallback(11)
        val dispatcher = delegate as TransportDispatcher
        val target = primary as TransportTarget
        val transportName = secondary as String
        val transformer = fourth as PayloadTransformer
        val encoding = third as PayloadEncoding
        val scheduler = dispatcher.scheduler
        val builder = TransportTarget.builder()
        builder.withBackendName(target.backendName)
        builder.priority = DeliveryPriority.DEFAULT
        builder.extras = target.extras
        // The destination keeps the target's backend name and extras, but always uses DEFAULT
        // priority whatever the target's own priority is.
        val destination = builder.build()
        val record = EventRecordBuilder()
        record.metadata = HashMap<Any?, Any?>()
        record.eventMillis = dispatcher.eventClock.readTime()
        record.uptimeMillis = dispatcher.uptimeClock.readTime()
        record.transportName = transportName
        // transformer.apply must return a ByteArray, or the cast throws before anything is
        // scheduled.
        record.payload = EncodedBody(encoding, transformer.apply(event.payload) as ByteArray)
        record.code = null
        val builtRecord = record.build()
        // The dispatcher's scheduler must be an EventScheduler, such as one built by get(), for
        // this cast and the executor call to work.
        val eventScheduler = scheduler as EventScheduler
        eventScheduler.executor.execute(DispatchTask(eventScheduler, destination, callback, builtRecord))
    }

    /**
     * Writes into the map in primary first, then pushes the value to the observable registered for
     * the key in third and in fourth. A key with no observer only updates the map.
     */
    fun putValue(value: Any?, key: String) {
        (primary as LinkedHashMap<String, Any?>)[key] = value
        val state = (third as LinkedHashMap<*, *>)[key] as ObservableState?
        if (state != null) {
            (state as ObservableStateImpl).emitValue(value)
        }
        val otherState = (fourth as LinkedHashMap<*, *>)[key] as ObservableState?
        if (otherState != null) {
            (otherState as ObservableStateImpl).emitValue(value)
        }
    }

    /**
     * The value is queued on the BackgroundExecutor in secondary rather than handled inline, so it
     * is processed after this returns.
     */
    override fun u(value: Any?) {
        (secondary as BackgroundExecutor).runTask(TaskLambda(4, this, value))
    }

    /**
     * Used when a caller supplies all five slots directly, for example the Handler, AtomicBoolean,
     * listener, BillingConnection and list layout that onSetupFinished expects.
     */
    constructor(primary: Any?, secondary: Any?, third: Any?, fourth: Any?, delegate: Any?) {
        this.primary = primary
        this.secondary = secondary
        this.third = third
        this.fourth = fourth
        this.delegate = delegate
    }

    /**
     * Sets up the layout that cachedCustomerInfo and isCacheStale read: cache, a new DateProvider,
     * an empty holder, the user id source, and null in delegate.
     */
    constructor(cache: DeviceCache?, userIdSource: UserIdSource?) {
        val dateProvider = DateProvider()
        val holder = CachedValueHolder()
        holder.cachedAt = null
        primary = cache
        secondary = dateProvider
        third = holder
        fourth = userIdSource
        delegate = null
    }

    constructor(
        backend: BackendClient?,
        identityManager: UserIdentityManager,
        serviceHolder: ServiceHolder?,
        flowHelper: PurchaseFlowHelper?,
    ) {
        // The Handler is bound to the main looper, so anything posted to primary on this instance
        // runs on the main thread.
        val handler = Handler(Looper.getMainLooper())
        secondary = backend
        third = identityManager
        fourth = serviceHolder
        delegate = flowHelper
        primary = handler
    }

    /**
     * toMutableMap copies initialState into a LinkedHashMap, which putValue's cast needs; later
     * writes therefore never touch the caller's map.
     */
    constructor(initialState: Map<String, Any?>) {
        primary = initialState.toMutableMap()
        secondary = LinkedHashMap<String, Any?>()
        third = LinkedHashMap<String, Any?>()
        fourth = LinkedHashMap<String, Any?>()
        delegate = SavedStateSupplier(this, 1)
    }

    /**
     * The five serializer lookup maps are stored by reference, in parameter order.
     */
    constructor(
        class2ContextualFactory: Map<*, *>,
        polyBase2Serializers: Map<*, *>,
        polyBase2DefaultSerializerProvider: Map<*, *>,
        polyBase2NamedSerializers: Map<*, *>,
        polyBase2DefaultDeserializerProvider: Map<*, *>,
    ) {
        primary = class2ContextualFactory
        secondary = polyBase2Serializers
        third = polyBase2DefaultSerializerProvider
        fourth = polyBase2NamedSerializers
        delegate = polyBase2DefaultDeserializerProvider
    }

    /**
     * The trackers are built from the application context, while primary keeps context exactly as
     * given. The three broadcast trackers differ only by their final index argument.
     */
    constructor(context: Context, taskExecutor: BackgroundExecutor?) {
        val applicationContext = context.applicationContext
        val firstBroadcastTracker = BroadcastConstraintTracker(applicationContext, taskExecutor, 0)
        val applicationContext1 = context.applicationContext
        val secondBroadcastTracker = BroadcastConstraintTracker(applicationContext1, taskExecutor, 1)
        val applicationContext2 = context.applicationContext
        val networkTracker = NetworkConstraintTracker(applicationContext2, taskExecutor)
        val applicationContext3 = context.applicationContext
        val thirdBroadcastTracker = BroadcastConstraintTracker(applicationContext3, taskExecutor, 2)
        primary = context
        secondary = firstBroadcastTracker
        third = secondBroadcastTracker
        fourth = networkTracker
        delegate = thirdBroadcastTracker
    }

    /**
     * Sorts the spec's dependencies into the read-only key sets that the getInstance, getProvider,
     * getSet and getSetProvider guards check before delegating to container.
     */
    constructor(spec: ComponentSpec, container: DependencyContainer?) {
        val directInstances = HashSet<Any?>()
        val providers = HashSet<Any?>()
        val deferred = HashSet<Any?>()
        val setInstances = HashSet<Any?>()
        val setProviders = HashSet<Any?>()
        val dependencies = spec.dependencies
        val publishedEvents = spec.publishedEvents
        // Sorts each declared dependency by how it is injected and whether it is a set.
        for (dependency in dependencies as Set<DependencySpec>) {
            val injection = dependency.injection
            val kind = dependency.kind
            // Injection 0 means a direct instance: kind 2 goes to setInstances, which getSet
            // checks, and any other kind goes to directInstances, which getInstance checks.
            val isDirect = injection == 0
            val key = dependency.key
            if (isDirect) {
                if (kind == 2) {
                    setInstances.add(key)
                    continue
                }
                directInstances.add(key)
                continue
            }
            if (injection == 2) {
                deferred.add(key)
                continue
            }
            // Any injection value other than 0 or 2 is treated as a provider: kind 2 goes to
            // setProviders, and any other kind goes to providers.
            if (kind == 2) {
                setProviders.add(key)
                continue
            }
            providers.add(key)
        }
        // A component that publishes any event may request EventPublisher, and getInstance(Class)
        // answers that request with a RestrictedEventPublisher.
        if (!publishedEvents.isEmpty()) {
            directInstances.add(QualifiedKey.of(EventPublisher::class.java))
        }
        // The guard sets are wrapped read-only, so they cannot be changed through these references
        // after construction.
        primary = Collections.unmodifiableSet(directInstances)
        secondary = Collections.unmodifiableSet(providers)
        Collections.unmodifiableSet(deferred)
        third = Collections.unmodifiableSet(setInstances)
        fourth = Collections.unmodifiableSet(setProviders)
        delegate = container
    }

    /**
     * All five slots start as empty HashMaps.
     */
    constructor() {
        primary = HashMap<Any?, Any?>()
        secondary = HashMap<Any?, Any?>()
        third = HashMap<Any?, Any?>()
        fourth = HashMap<Any?, Any?>()
        delegate = HashMap<Any?, Any?>()
    }

    /**
     * This is the layout that load() relies on: a fixed preferences key, a comma separator, and a
     * deque that starts empty until load fills it.
     */
    constructor(preferences: SharedPreferences?, executor: ScheduledThreadPoolExecutor?) {
        fourth = ArrayDeque<String>()
        primary = preferences
        secondary = "topic_operation_queue"
        third = ","
        delegate = executor
    }

    /**
     * primary stays null here; secondary holds the executor that u() posts its tasks to.
     */
    constructor(taskExecutor: BackgroundExecutor?, source: Any?, mapper: ValueMapper?, liveData: d0_2?) {
        secondary = taskExecutor
        third = source
        fourth = mapper
        delegate = liveData
        primary = null
    }

    /**
     * Keeps five notification fields: title in primary, body in secondary, tag in third, click
     * action in fourth, and a link Uri in delegate.
     */
    constructor(params: n0_2) {
        primary = params.z("gcm.n.title")
        params.w("gcm.n.title")
        val titleArgs = params.v("gcm.n.title")
        if (titleArgs != null) {
            val formattedTitleArgs = arrayOfNulls<String>(titleArgs.size)
            for (index in titleArgs.indices) {
                formattedTitleArgs[index] = "${titleArgs[index]}"
            }
        }
        secondary = params.z("gcm.n.body")
        params.w("gcm.n.body")
        val bodyArgs = params.v("gcm.n.body")
        if (bodyArgs != null) {
            val formattedBodyArgs = arrayOfNulls<String>(bodyArgs.size)
            for (index in bodyArgs.indices) {
                formattedBodyArgs[index] = "${bodyArgs[index]}"
            }
        }
        params.z("gcm.n.icon")
        if (TextUtils.isEmpty(params.z("gcm.n.sound2"))) {
            params.z("gcm.n.sound")
        }
        third = params.z("gcm.n.tag")
        params.z("gcm.n.color")
        fourth = params.z("gcm.n.click_action")
        params.z("gcm.n.android_channel_id")
        // The Android-specific link takes priority, and the generic link is used only when it is
        // empty. delegate stays null if both are empty.
        var link = params.z("gcm.n.link_android")
        if (TextUtils.isEmpty(link)) {
            link = params.z("gcm.n.link")
        }
        delegate = if (!TextUtils.isEmpty(link)) Uri.parse(link) else null
        params.z("gcm.n.image")
        params.z("gcm.n.ticker")
        params.s("gcm.n.notification_priority")
        params.s("gcm.n.visibility")
        params.s("gcm.n.notification_count")
        params.o("gcm.n.sticky")
        params.o("gcm.n.local_only")
        params.o("gcm.n.default_sound")
        params.o("gcm.n.default_vibrate_timings")
        params.o("gcm.n.default_light_settings")
        params.x()
        params.u()
        params.A()
    }
}
