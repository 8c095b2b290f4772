/*
 * Mixes a lazily created slf4j logger into a class, named after the runtime class unless
 * loggerName is overridden.
 */
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

/**
 * Logging over slf4j. Each message is prefixed with logIdent, and is only built when its level is enabled.
 */
trait Logging {
  /**
   * This is null by default, so messages go out without a prefix until the class sets it.
   */
  protected var logIdent: String = _

  protected def loggerName: String = getClass.getName

  /**
   * The logger is created on the first log call, so loggerName is read only then and not while the
   * trait initializes.
   */
  lazy val logger: Logger = LoggerFactory.getLogger(loggerName)

  private def msgWithLogIdent(msg: String): String = if (logIdent == null) msg else logIdent + msg

  def trace(msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(msgWithLogIdent(msg))

  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msgWithLogIdent(msg))

  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msgWithLogIdent(msg))

  def warn(msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msgWithLogIdent(msg))

  /**
   * The throwable is also passed by name and is evaluated only when warn is enabled.
   */
  def warn(msg: => String, e: => Throwable): Unit = if (logger.isWarnEnabled) logger.warn(msgWithLogIdent(msg), e)

  def error(msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msgWithLogIdent(msg))

  def error(msg: => String, e: => Throwable): Unit = if (logger.isErrorEnabled) logger.error(msgWithLogIdent(msg), e)
}
