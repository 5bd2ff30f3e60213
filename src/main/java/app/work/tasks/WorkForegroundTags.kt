/*
 * Holds the tag that BackgroundWorkCoroutine passes with its notification update message.
 */
package app.work.tasks

abstract class WorkForegroundTags {
    companion object {
        @JvmField
        val tag: String = s1.t_2.g("WorkForegroundRunnable")
    }
}
