/*
 * Controls Android logging with four static on/off switches, one per severity, and writes each
 * enabled message under one shared tag. The switches are process-wide state changed by enable or
 * enableAll. By default only warnings and errors are printed. Each d/i/w/e method reads its flag
 * at call time, so a change applies from the next call.
 */
package net.alremex.appgarden.sdk.tools;

import android.util.Log;

public class Dlog {
  private static final String TAG = "APPGARDEN";
  private static boolean DEBUG = false;
  private static boolean INFO = false;
  private static boolean WARNING = true;
  private static boolean ERROR = true;

  public enum LogLevel {
    DEBUG_LEVEL, INFO_LEVEL, WARNING_LEVEL, ERROR_LEVEL, 
  };

  /**
   * Sets only the flag that matches logLevel and leaves the other three unchanged. A null logLevel
   * throws NullPointerException at the switch.
   */
  public static void enable(LogLevel logLevel, boolean toggle) {
    switch (logLevel) {
      case DEBUG_LEVEL:
        DEBUG = toggle;
        break;
      
      case INFO_LEVEL:
        INFO = toggle;
        break;
      
      case WARNING_LEVEL:
        WARNING = toggle;
        break;
      
      case ERROR_LEVEL:
        ERROR = toggle;
        break;
    }
  }

  /**
   * Overrides all four flags at once. For example, enableAll(false) also silences errors,
   * including the permission warnings from Compatibility.
   */
  public static void enableAll(boolean toggle) {
    DEBUG = toggle;
    INFO = toggle;
    WARNING = toggle;
    ERROR = toggle;
  }
  
  public static void d(String content) {
    if (DEBUG)
      Log.d(TAG, content);
  }
  
  public static void d(String content, Throwable tr) {
    if (DEBUG)
      Log.d(TAG, content, tr);
  }

  public static void i(String content) {
    if (INFO)
      Log.i(TAG, content);
  }
  
  public static void i(String content, Throwable tr) {
    if (INFO)
      Log.i(TAG, content, tr);
  }

  public static void w(String content) {
    if (WARNING)
      Log.w(TAG, content);
  }
  public static void w(String content, Throwable tr) {
    if (WARNING)
      Log.w(TAG, content, tr);
  }

  public static void e(String content) {
    if (ERROR)
      Log.e(TAG, content);
  }

  public static void e(String content, Throwable tr) {
    if (ERROR)
      Log.e(TAG, content, tr);
  }
}
