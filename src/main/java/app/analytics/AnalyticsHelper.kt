/*
 * Implements several unrelated callback and factory interfaces in one class, with the
 * constructor-supplied kind choosing which branch runs in createInstance. createInstance maps
 * kinds 19 to 24 to a JCA engine class and any other kind to Signature, each requested under the
 * name "SHA-512", either from a given provider or from the installed providers. The OkHttp
 * callbacks handle a stats request: a failure is logged through DownloadService's static logger
 * when one is set, and a response is closed without being read. The secondary constructors fix
 * kind at 28 or 29, and the remaining overrides return fixed values or do nothing.
 */
package app.analytics

import android.app.Application
import android.os.Build

import androidx.core.view.a0_2

import com.google.android.gms.common.api.internal.q_2
import com.google.android.gms.common.api.v_2

import d7.s_2

import ee.forgr.capacitor_updater.DownloadService
import ee.forgr.capacitor_updater.g1_2

import j.x_2

import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody

import w4.g2
import w4.l3_2

/** Shared implementation of several callbacks and factories; [kind] selects the behaviour. */
class AnalyticsHelper(
    val kind: Int,
) : a0_2, t5.a_2, q_2, com.google.android.gms.common.internal.q_2, Callback, e1.c_2, g.b_2, x_2, m2.b_2, l5.b_2 {

    /**
     * Both arguments are ignored; only the fixed kind 28 is kept.
     */
    constructor(source: g2, state: d8.j_2) : this(28)

    /**
     * Fixes kind at 29; neither argument is stored on the instance.
     */
    constructor(config: f5.a_2, callback: e1.a_2) : this(29) {
        val store = config.d
        // Every store value other than l3_2.AMAZON maps to "android".
        val platform =
            when (store) {
                l3_2.AMAZON -> "amazon"
                else -> "android"
            }
        // Each value is wrapped by l5.i_2; the platform version is the numeric SDK level as a
        // string, for example "33" on API 33.
        mapOf(
            "app_version" to l5.i_2(config.l),
            "platform" to l5.i_2(platform),
            "platform_version" to l5.i_2(Build.VERSION.SDK_INT.toString()),
            "sdk_version" to l5.i_2("10.27.0"),
        )
    }

    override fun a(
        applicationContext: Application,
        callback: d5.h,
    ) {
        // Hands the callback the fixed s_2.a value without using applicationContext.
        callback.invoke(s_2.a)
    }

    override fun b(
        menu: j.m_2,
        allMenusAreClosing: Boolean,
    ) {}

    /**
     * The five configuration fields a to e are passed positionally, so their order must match
     * f1.i_2's parameter order.
     */
    override fun c(configuration: e1.b_2): e1.d_2 =
        f1.i_2(configuration.a, configuration.b, configuration.c, configuration.d, configuration.e)

    override fun convert(result: v_2): Any? = null

    /** Creates the engine selected by [kind], from [provider] or from the default providers when it is null. */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun createInstance(provider: Provider?): Any =
        when (kind) {
            // With a provider, getInstance looks only in that provider; without one it searches
            // the installed providers in preference order. Either form throws
            // NoSuchAlgorithmException when no provider supplies the name, and Cipher can also
            // throw NoSuchPaddingException.
            19 -> if (provider == null) Cipher.getInstance("SHA-512") else Cipher.getInstance("SHA-512", provider)
            20 ->
                if (provider == null) {
                    KeyAgreement.getInstance("SHA-512")
                } else {
                    KeyAgreement.getInstance("SHA-512", provider)
                }
            21 ->
                if (provider == null) {
                    KeyFactory.getInstance("SHA-512")
                } else {
                    KeyFactory.getInstance("SHA-512", provider)
                }
            22 ->
                if (provider == null) {
                    KeyPairGenerator.getInstance("SHA-512")
                } else {
                    KeyPairGenerator.getInstance("SHA-512", provider)
                }
            23 -> if (provider == null) Mac.getInstance("SHA-512") else Mac.getInstance("SHA-512", provider)
            24 ->
                if (provider == null) {
                    MessageDigest.getInstance("SHA-512")
                } else {
                    MessageDigest.getInstance("SHA-512", provider)
                }
            else ->
                if (provider == null) {
                    // Any kind outside 19..24 falls through to Signature, so a helper built with
                    // kind 28 or 29 also lands here.
                    Signature.getInstance("SHA-512")
                } else {
                    Signature.getInstance("SHA-512", provider)
                }
        }

    /**
     * Each call creates a fresh single-thread executor, so callers never share one through this
     * method.
     */
    override fun get(): Any = k2.o_2(Executors.newSingleThreadExecutor(), 0)

    override fun k(menu: j.m_2): Boolean = false

    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        // DownloadService.e is read at failure time; when it is null the failure is dropped
        // without logging.
        val logger: g1_2? = DownloadService.e
        if (logger != null) {
            logger.b("Failed to send stats: " + e.message)
        }
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        // The body is closed unread, and any exception from that close is swallowed. The finally
        // block still runs after the early return, so the whole response is always closed.
        try {
            val body: ResponseBody? = response.body
            body?.close()
        } catch (e: Exception) {
            return
        } finally {
            response.close()
        }
    }

    /**
     * Scroll-limit and scroll-progress notifications are accepted and ignored.
     */
    override fun onScrollLimit(
        inputDeviceId: Int,
        source: Int,
        axis: Int,
        isStart: Boolean,
    ) {}

    override fun onScrollProgress(
        inputDeviceId: Int,
        source: Int,
        axis: Int,
        deltaInPixels: Int,
    ) {}
}
