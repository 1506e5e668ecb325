/*
 * Wraps an SLF4J logger, adding an optional bracketed prefix and tag to each message. Messages are
 * written only when DebugUtils reports file logging as active. Every level follows the same path:
 * format the message, check that gate, put the process name into the MDC, then delegate if the
 * logger was created. verbose, notice and fatal are aliases for trace, info and error.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.common.MyCo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AppLogger {
    /**
     * Read once from MyCo at construction, so a logger keeps whatever value MyCo held when it was
     * created.
     */
    private String processName = null;
    /**
     * Applied only when a non-empty prefix is given; messages without a prefix never show the tag.
     */
    private String tag;
    private Logger logger;

    /**
     * If the factory throws, the stack trace is printed and logger stays null. Every write method
     * checks for null, so logging then does nothing.
     */
    public AppLogger (String pName) {
        try {
            logger = LoggerFactory.getLogger(pName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        processName = MyCo.processName;
    }

    /**
     * Synchronized, yet each call builds a new instance named after the class's full name; nothing
     * is cached.
     */
    public static synchronized AppLogger forClass(Class pClass){
        return new AppLogger(pClass.getName());
    }

    public void setTag(String pTag){
        tag = pTag;
    }

    public void trace(String pMessage) { this.trace(null, pMessage, (Throwable)null); }
    public void trace(String pPrefix, String pMessage) { this.trace(pPrefix, pMessage, (Throwable)null); }
    public void trace(String pPrefix, String pMessage, Throwable pThrow) {
        // A non-empty first argument becomes a bracketed prefix, with the tag appended when set:
        // pPrefix "sync", tag "ui", message "done" gives "[sync.ui] done".
        if (pPrefix != null && !pPrefix.equals("")) {
            pMessage = "[" + (tag != null ? pPrefix + "." + tag : pPrefix) + "] " + pMessage;
        }
        // The gate is checked on every call, so switching file logging takes effect without
        // recreating loggers. When it is off, nothing is written at any level.
        if (DebugUtils.isLogIntoFileActive()) {
            // The process name goes into the MDC before each write so the log layout can use it;
            // the entry is not removed afterwards.
            MDC.put("processName", processName);
            if (logger != null)
                logger.trace(pMessage, pThrow);
        }
    }

    public void debug(String pMessage) { this.debug(null, pMessage, (Throwable)null); }
    public void debug(String pPrefix, String pMessage) { this.debug(pPrefix, pMessage, (Throwable)null); }
    public void debug(String pPrefix, String pMessage, Throwable pThrow) {
        if (pPrefix != null && !pPrefix.equals("")) {
            pMessage = "[" + (tag != null ? pPrefix + "." + tag : pPrefix) + "] " + pMessage;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.debug(pMessage, pThrow);
        }
    }
    public void debug(String pMessage, Throwable pThrow) { this.debug(null, pMessage, pThrow); }

    public void info(String pMessage) { this.info(null, pMessage, (Throwable)null); }
    public void info(String pPrefix, String pMessage) { this.info(pPrefix, pMessage, (Throwable)null); }
    public void info(String pMessage, Throwable pThrow) { this.info(null, pMessage, pThrow); }
    public void info(String pPrefix, String pMessage, Throwable pThrow) {
        if (pPrefix != null && !pPrefix.equals("")) {
            pMessage = "[" + (tag != null ? pPrefix + "." + tag : pPrefix) + "] " + pMessage;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.info(pMessage, pThrow);
        }
    }

    public void warn(String pMessage) { this.warn(null, pMessage, (Throwable)null); }
    public void warn(String pPrefix, String pMessage) { this.warn(pPrefix, pMessage, (Throwable)null); }
    public void warn(String pMessage, Throwable pThrow) { this.warn(null, pMessage, pThrow); }
    public void warn(String pPrefix, String pMessage, Throwable pThrow) {
        if (pPrefix != null && !pPrefix.equals("")) {
            pMessage = "[" + (tag != null ? pPrefix + "." + tag : pPrefix) + "] " + pMessage;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.warn(pMessage, pThrow);
        }
    }

    /**
     * Routes to trace, since SLF4J has no verbose level.
     */
    public void verbose(String pPrefix, String pMessage) { this.trace(pPrefix, pMessage, (Throwable)null); }

    public void notice(String pMessage) { this.info(null, pMessage, (Throwable)null); }
    public void notice(String pPrefix, String pMessage) { this.info(pPrefix, pMessage, (Throwable)null); }
    public void notice(String pPrefix, String pMessage, Throwable pThrow) { this.info(pPrefix, pMessage, pThrow); }

    /**
     * Routes to error, since SLF4J has no fatal level.
     */
    public void fatal(String pMessage) { this.error(null, pMessage, (Throwable)null); }

    public void error(String pMessage) { this.error(null, pMessage, (Throwable)null); }
    public void error(String pPrefix, String pMessage) { this.error(pPrefix, pMessage, (Throwable)null); }
    public void error(String pMessage, Throwable pThrow) { this.error(null, pMessage, pThrow); }
    public void error(String pPrefix, String pMessage, Throwable pThrow) {
        if (pPrefix != null && !pPrefix.equals("")) {
            pMessage = "[" + (tag != null ? pPrefix + "." + tag : pPrefix) + "] " + pMessage;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.error(pMessage, pThrow);
        }
    }
}
