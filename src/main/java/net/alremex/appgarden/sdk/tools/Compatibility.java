/*
 * Checks at runtime whether the host app holds four permissions the SDK relies on, and reports
 * each missing one through Dlog.e. Nothing is shown if error logging has been switched off.
 */
package net.alremex.appgarden.sdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class Compatibility {

  /**
   * Only logs; it never throws or asks for permissions, so the caller carries on whatever the
   * result. Each check is made against the calling app's own package name.
   */
  public static void checkPermissions(Context context) {
    PackageManager pm = context.getPackageManager();
    // Any result other than PERMISSION_DENIED counts as granted.
    if (pm.checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_DENIED)
      Dlog.e(context.getPackageName() + " should be granted permission android.permission.INTERNET if you want the AppGarden SDK working.");
    // Unlike the other three, a missing ACCESS_WIFI_STATE is reported as harming the connection
    // details rather than stopping the SDK from working.
    if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) == PackageManager.PERMISSION_DENIED) 
      Dlog.e(context.getPackageName() + " should be granted permission android.permission.ACCESS_WIFI_STATE if you want the AppGarden SDK giving you correct connexion information.");
    if (pm.checkPermission("android.permission.READ_LOGS", context.getPackageName()) == PackageManager.PERMISSION_DENIED) 
      Dlog.e(context.getPackageName() + " should be granted permission android.permission.READ_LOGS if you want the AppGarden SDK working.");
    if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        Dlog.e(context.getPackageName() + " should be granted permission android.permission.ACCESS_NETWORK_STATE if you want the AppGarden SDK working.");
  }
}
