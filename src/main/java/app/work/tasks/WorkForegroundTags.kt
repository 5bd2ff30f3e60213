/*
 * Holds the tag that BackgroundWorkCoroutine passes with its notification update message.
 */
package app.work.tasks

abstract class WorkForegroundTags {
    companion object {
        @JvmField
        val tag: String = androidx.work.Logger.tagWithPrefix("WorkForegroundRunnable")
    }
}
