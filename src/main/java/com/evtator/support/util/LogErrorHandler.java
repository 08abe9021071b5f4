/*
 * Writes each reported error to one java.util.logging Logger at a fixed level, which is set at
 * construction and is SEVERE when only a logger is given.
 */
package com.evtator.support.util;

import com.evtator.support.util.dialogdef.ErrorHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error handler which logs all errors with specified
 * level (default SEVERE).
 */
public class LogErrorHandler implements ErrorHandler {

    private final Logger logger;
    private final Level level;

    public LogErrorHandler(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    public LogErrorHandler(Logger logger) {
        this(logger, Level.SEVERE);
    }

    @Override
    public void error(String message, Object info) {
        // A non-null info object is appended after the message through string concatenation; with
        // null info, only the message is logged.
        if (info != null) {
            this.logger.log(this.level, message + ", additional info: " + info);
        } else {
            this.logger.log(this.level, message);
        }
    }
}
