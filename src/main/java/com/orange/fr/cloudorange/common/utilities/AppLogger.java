package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.common.MyCo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Wraps an SLF4J logger. Every level writes only while DebugUtils.isLogIntoFileActive() is true,
 * and each write puts the process name into the MDC.
 */
public class AppLogger {
    private String processName = null;
    private String tag;
    private Logger logger;

    /**
     * A failed logger lookup is printed and leaves logger null, so later calls log nothing instead
     * of throwing. processName is captured once, at construction.
     */
    public AppLogger (String pName) {
        try {
            logger = LoggerFactory.getLogger(pName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        processName = MyCo.processName;
    }

    public static synchronized AppLogger forClass(Class pClass){
        return new AppLogger(pClass.getName());
    }

    public void setTag(String pTag){
        tag = pTag;
    }

    public void trace(String pP1) { this.trace(null, pP1, (Throwable)null); }
    public void trace(String pP1, String pMessage) { this.trace(pP1, pMessage, (Throwable)null); }
    public void trace(String pP1, String pP2, Throwable pThrow) {
        // A non-empty first argument becomes a bracketed prefix, with the tag appended when set:
        // pP1 "sync", tag "ui", message "done" gives "[sync.ui] done".
        if (pP1 != null && !pP1.equals("")) {
            pP2 = "[" + (tag != null ? pP1 + "." + tag : pP1) + "] " + pP2;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.trace(pP2, pThrow);
        }
    }

    public void debug(String pP1) { this.debug(null, pP1, (Throwable)null); }
    public void debug(String pP1, String pMessage) { this.debug(pP1, pMessage, (Throwable)null); }
    public void debug(String pP1, String pP2, Throwable pThrow) {
        if (pP1 != null && !pP1.equals("")) {
            pP2 = "[" + (tag != null ? pP1 + "." + tag : pP1) + "] " + pP2;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.debug(pP2, pThrow);
        }
    }
    /**
     * Two-argument forms taking a Throwable treat the string as the message and add no prefix.
     */
    public void debug(String pP1, Throwable pP2) { this.debug(null, pP1, pP2); }

    public void info(String pP1) { this.info(null, pP1, (Throwable)null); }
    public void info(String pP1, String pMessage) { this.info(pP1, pMessage, (Throwable)null); }
    public void info(String pP1, Throwable pP2) { this.info(null, pP1, pP2); }
    public void info(String pP1, String pP2, Throwable pThrow) {
        if (pP1 != null && !pP1.equals("")) {
            pP2 = "[" + (tag != null ? pP1 + "." + tag : pP1) + "] " + pP2;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.info(pP2, pThrow);
        }
    }

    public void warn(String pP1) { this.warn(null, pP1, (Throwable)null); }
    public void warn(String pP1, String pP2) { this.warn(pP1, pP2, (Throwable)null); }
    public void warn(String pP1, Throwable pP2) { this.warn(null, pP1, pP2); }
    public void warn(String pP1, String pP2, Throwable pThrow) {
        if (pP1 != null && !pP1.equals("")) {
            pP2 = "[" + (tag != null ? pP1 + "." + tag : pP1) + "] " + pP2;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.warn(pP2, pThrow);
        }
    }

    public void verbose(String pP1, String pMessage) { this.trace(pP1, pMessage, (Throwable)null); }

    public void notice(String pP1) { this.info(null, pP1, (Throwable)null); }
    public void notice(String pP1, String pMessage) { this.info(pP1, pMessage, (Throwable)null); }
    public void notice(String pP1, String pP2, Throwable pThrow) { this.info(pP1, pP2, pThrow); }

    public void fatal(String pMessage) { this.error(null, pMessage, (Throwable)null); }

    public void error(String pMessage) { this.error(null, pMessage, (Throwable)null); }
    public void error(String pP1, String pP2) { this.error(pP1, pP2, (Throwable)null); }
    public void error(String pP1, Throwable pP2) { this.error(null, pP1, pP2); }
    public void error(String pP1, String pP2, Throwable pThrow) {
        if (pP1 != null && !pP1.equals("")) {
            pP2 = "[" + (tag != null ? pP1 + "." + tag : pP1) + "] " + pP2;
        }
        if (DebugUtils.isLogIntoFileActive()) {
            MDC.put("processName", processName);
            if (logger != null)
                logger.error(pP2, pThrow);
        }
    }
}
