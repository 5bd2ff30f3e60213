/*
 * Forwards window-insets callbacks to Keyboard and looks up entries from an s_2, depending on
 * which constructor stored target; each method casts target to its own type, so using the other
 * path throws ClassCastException.
 */
package com.capacitorjs.plugins.keyboard

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.s_2
import app.config.sync.d_2
import app.config.sync.n0_2

class KeyboardInsetsListener : OnApplyWindowInsetsListener {
    @JvmField
    val target: Any

    @JvmField
    val enabled: Boolean

    constructor(keyboard: Keyboard, enabled: Boolean) {
        this.target = keyboard
        this.enabled = enabled
    }

    constructor(enabled: Boolean, target: s_2) {
        this.enabled = enabled
        this.target = target
    }

    fun getTopicConfig(topic: n0_2): d_2? {
        val source = target as s_2
        // A disabled listener, or a null result from f(), yields null.
        return if (this.enabled) source.f()?.e?.get(topic.a()) as d_2? else null
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat =
        Keyboard.a(target as Keyboard, enabled, v, insets)
}
