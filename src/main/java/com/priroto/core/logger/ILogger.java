/*
 * Each instance holds one log4j Logger named after the class passed in and forwards every level
 * call to it, parameters included. The separator variants wrap the message text before forwarding.
 * log() picks a level from a LogTypes value.
 */
package com.priroto.core.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin wrapper over a log4j Logger. The "WithSeparator" variants frame the message with a
 * separator line so that it stands out in the log.
 */
public class ILogger {

	/**
	 * The separator begins and ends with a newline, so the wrapped message sits on lines of its
	 * own between two rule lines.
	 */
	private static final String SEPARATOR = "\n==================================================================\n";

	public enum LogTypes {
		DEBUG, ERROR, WARN_SEP
	}

	private final Logger logger;

	public ILogger(Class<?> clazz) {
		this.logger = LogManager.getLogger(clazz);
	}

	public Logger getLogger() {
		return logger;
	}

	public void debug(String message, Object... params) {
		logger.debug(message, params);
	}

	public void info(String message, Object... params) {
		logger.info(message, params);
	}

	public void warn(String message, Object... params) {
		logger.warn(message, params);
	}

	public void error(String message, Object... params) {
		logger.error(message, params);
	}

	public void debugWithSeparator(String message, Object... params) {
		// Only the message text is wrapped. The separator has no "{}" placeholders, so the params
		// still fill the message's placeholders in order.
		logger.debug(SEPARATOR + message + SEPARATOR, params);
	}

	public void infoWithSeparator(String message, Object... params) {
		logger.info(SEPARATOR + message + SEPARATOR, params);
	}

	public void warnWithSeparator(String message, Object... params) {
		logger.warn(SEPARATOR + message + SEPARATOR, params);
	}

	public void errorWithSeparator(String message, Object... params) {
		logger.error(SEPARATOR + message + SEPARATOR, params);
	}

	/**
	 * ERROR goes to error and WARN_SEP goes to warn with separators. DEBUG, and any value added
	 * later, falls to the default and goes to debug. No params are passed on.
	 */
	public void log(LogTypes logType, String message) {
		switch (logType) {
			case ERROR -> error(message);
			case WARN_SEP -> warnWithSeparator(message);
			default -> debug(message);
		}
	}
}
