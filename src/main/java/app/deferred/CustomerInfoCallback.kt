/*
 * Takes a customer-info result for a RemoteConfigScope and passes it on to a caller's callback,
 * choosing its path by kind. With kind 0 it logs a success message, resets the scope's state
 * tracker, stores the info under appUserId and then dispatches the callback. Any other kind skips
 * logging and the reset, stores through storeOffline and dispatches. In both paths the store is
 * updated before the callback is handed to dispatch.
 */
package app.deferred

import app.common.LogFormatter
import app.logging.ErrorCategory
import app.logging.ErrorCategoryCases
import app.logging.LogConfig
import app.logging.LoggerHolder
import app.tracking.StateTracker

/**
 * kind selects the branch in invoke: 0 takes the logging and store path, and every other value
 * takes the offline path.
 */
class CustomerInfoCallback(
  val handler: RemoteConfigScope,
  val appUserId: String,
  val callback: (Any?) -> Unit,
  val kind: Int
) : (Any?) -> Unit {
  override fun invoke(obj: Any?) {
    when (kind) {
      0 -> {
        // obj must be a CustomerInfo. Any other value, including null, makes the cast throw before
        // anything is logged, reset or stored.
        val customerInfo = obj as CustomerInfo
        val errorCategory = ErrorCategory.RC_SUCCESS
        val message = DeferredLogMessage(errorCategory, 3)
        // case numbers come from the switch table of ErrorCategory
        when (ErrorCategoryCases.caseIndex[errorCategory.ordinal]) {
          // Warn, info and debug branches write only when LogConfig.logLevel is at or below that
          // level, while error branches always write. LogFormatter.format and message.invoke() run
          // only inside a branch that is taken, so a filtered-out message is never built.
          1 -> if (LogConfig.logLevel <= LogLevel.DEBUG) LoggerHolder.logger.debug(LogFormatter.format(LogLevel.DEBUG, StringBuilder("[Purchases] - ")), message.invoke())
          2 -> LoggerHolder.logger.error(message.invoke(), null)
          3 -> if (LogConfig.logLevel <= LogLevel.WARN) LoggerHolder.logger.warn(LogFormatter.format(LogLevel.WARN, StringBuilder("[Purchases] - ")), message.invoke())
          4 -> if (LogConfig.logLevel <= LogLevel.INFO) LoggerHolder.logger.info(LogFormatter.format(LogLevel.INFO, StringBuilder("[Purchases] - ")), message.invoke())
          5 -> if (LogConfig.logLevel <= LogLevel.DEBUG) LoggerHolder.logger.debug(LogFormatter.format(LogLevel.DEBUG, StringBuilder("[Purchases] - ")), message.invoke())
          6 -> LoggerHolder.logger.error(message.invoke(), null)
          7 -> if (LogConfig.logLevel <= LogLevel.INFO) LoggerHolder.logger.info(LogFormatter.format(LogLevel.INFO, StringBuilder("[Purchases] - ")), message.invoke())
          8 -> if (LogConfig.logLevel <= LogLevel.DEBUG) LoggerHolder.logger.debug(LogFormatter.format(LogLevel.DEBUG, StringBuilder("[Purchases] - ")), message.invoke())
          9 -> if (LogConfig.logLevel <= LogLevel.DEBUG) LoggerHolder.logger.debug(LogFormatter.format(LogLevel.DEBUG, StringBuilder("[Purchases] - ")), message.invoke())
          10 -> if (LogConfig.logLevel <= LogLevel.WARN) LoggerHolder.logger.warn(LogFormatter.format(LogLevel.WARN, StringBuilder("[Purchases] - ")), message.invoke())
          11 -> if (LogConfig.logLevel <= LogLevel.WARN) LoggerHolder.logger.warn(LogFormatter.format(LogLevel.WARN, StringBuilder("[Purchases] - ")), message.invoke())
          12 -> LoggerHolder.logger.error(message.invoke(), null)
          13 -> if (LogConfig.logLevel <= LogLevel.WARN) LoggerHolder.logger.warn(LogFormatter.format(LogLevel.WARN, StringBuilder("[Purchases] - ")), message.invoke())
          14 -> LoggerHolder.logger.error(message.invoke(), null)
        }
        (handler.stateTracker as StateTracker).reset()
        (handler.customerInfoStore as CustomerInfoStore).store(customerInfo, appUserId)
        handler.dispatch(CallbackInvocation(callback, customerInfo, 0))
      }
      else -> {
        // The same cast rule as kind 0 applies here. This path does not touch the state tracker,
        // so it leaves that state as it was.
        val customerInfo = obj as CustomerInfo
        (handler.customerInfoStore as CustomerInfoStore).storeOffline(customerInfo, appUserId)
        handler.dispatch(CallbackInvocation(callback, customerInfo, 1))
      }
    }
  }
}
