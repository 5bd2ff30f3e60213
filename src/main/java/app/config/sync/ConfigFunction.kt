/*
 * Provides four single-argument functions, chosen by kind and shared through the companion
 * instances. They turn a byte into two hex digits, test a file against FileFilter.namePattern,
 * return a file's name, and render a map entry as its key followed by the snapshot's item keys.
 */
package app.config.sync

import java.io.File
import java.util.Arrays
import kotlin.jvm.internal.Lambda

class ConfigFunction(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // The byte is masked to 0..255 before formatting, so -1 formats as ff and 10 as 0a.
            0 -> String.format("%02x", *Arrays.copyOf(arrayOf((value as Number).toByte().toInt() and 255), 1))
            1 -> {
                val file = value as File
                // Anything that is not a regular file is rejected before its name is matched.
                if (file.isFile) FileFilter.namePattern.matches(file.name) else false
            }
            2 -> (value as File).name
            else -> {
                val entry = value as Map.Entry<*, *>
                (entry.key as String?) + " -> items=" + (entry.value as SessionSnapshot).items.keys
            }
        }
    }

    companion object {
        @JvmField
        val HEX_FORMATTER = ConfigFunction(1, 0)

        @JvmField
        val FILE_FILTER = ConfigFunction(1, 1)

        @JvmField
        val FILE_NAME = ConfigFunction(1, 2)

        @JvmField
        val ENTRY_FORMATTER = ConfigFunction(1, 3)
    }
}
