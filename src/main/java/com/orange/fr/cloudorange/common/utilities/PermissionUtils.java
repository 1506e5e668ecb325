/*
 * Runtime permission helpers built around Android 6.0: below that version every check reports
 * granted, and from 6.0 on grants are read from the platform. The arrays are ready-made groups for
 * callers to pass in. requestPermissions checks a group with hasAllPermissions, narrows it with
 * getNotGrantedPermissions and asks the system for only the missing ones. The answer arrives in
 * the activity's permission callback with the given request code.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionUtils {

    private final static AppLogger logger = AppLogger.forClass(PermissionUtils.class);

    public static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Same two entries as storageAccessPermissions.
     */
    public static String[] contactsPermissions = new String[]{Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    public static String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};

    public static String[] phoneSmsPermissions = new String[]{Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS};

    public static String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    public static String[] storageAccessPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The storage pair plus the camera permission.
     */
    public static String[] cameraStoragePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Checks the grant-results array from the permission callback. Below Android 6.0 it always
     * returns true. From 6.0 an empty array gives false, and any entry other than
     * PERMISSION_GRANTED stops the scan with false. Example: {GRANTED, DENIED} returns false, and
     * {GRANTED} returns true.
     */
    public static boolean allGranted(final int[] pGrantResults){
        boolean vGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vGranted = pGrantResults.length >= 1;
            for (int vGrant : pGrantResults) {
                if (vGrant != PackageManager.PERMISSION_GRANTED){
                    vGranted = false;
                    break;
                }
            }
        }

        return vGranted;
    }

    /**
     * Below Android 6.0 every permission counts as granted without asking the platform; from 6.0 a
     * null context gives false. Activities are checked through ActivityCompat and any other
     * context through PermissionChecker, each compared with its own granted constant.
     */
    public static boolean hasPermission(Context pContext, String pPermission){
        boolean vGranted = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            vGranted = true;
            logger.trace("hasPermission", "OS < 6.0 Permission " + pPermission + " grant forced");
        } else if(pContext != null){
            if (pContext instanceof Activity) {
                vGranted = ActivityCompat.checkSelfPermission(pContext, pPermission) == PackageManager.PERMISSION_GRANTED;
                if (!vGranted) {
                    logger.trace("hasPermission", "Permission " + pPermission + " is not granted");
                } else {
                    logger.trace("hasPermission", "Permission " + pPermission + " is granted");
                }
            } else {
                vGranted = PermissionChecker.checkSelfPermission(pContext, pPermission) == PermissionChecker.PERMISSION_GRANTED;
                if (!vGranted) {
                    logger.trace("hasPermission", "Permission " + pPermission + " is not granted");
                } else {
                    logger.trace("hasPermission", "Permission " + pPermission + " is granted");
                }
            }
        }
        return vGranted;
    }

    /**
     * Stops at the first missing permission; an empty array yields true.
     */
    public static boolean hasAllPermissions(final Context pContext, String[] pPermissions){
        boolean vGranted = true;
        for (String vPermission : pPermissions) {
            vGranted = hasPermission(pContext, vPermission);
            if (!vGranted){
                break;
            }
        }
        return vGranted;
    }

    /**
     * Does nothing when every permission is already held. The rationale loop only logs, and both
     * branches request the same missing subset. So if one of two permissions is already held, only
     * the other is requested.
     */
    public static void requestPermissions(final Activity pActivity, String[] pPermissions, final int pRequestCode){
        logger.trace("requestPermissions","Request permissions : " + Arrays.toString(pPermissions) + " / Request code : " + pRequestCode);
        if (!hasAllPermissions(pActivity, pPermissions)) {
            boolean vRationaleIsNeeded = false;
            for (String vPermission : pPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(pActivity, vPermission)) {
                    logger.trace("requestPermissions", "Should show request " + vPermission + " permission");
                    vRationaleIsNeeded = true;
                }
            }

            String[] notGrantedPermissions = getNotGrantedPermissions(pActivity, pPermissions);
            if (vRationaleIsNeeded) {
                logger.trace("requestPermissions", "Request permissions to user : " + Arrays.toString(notGrantedPermissions));
                ActivityCompat.requestPermissions(pActivity, notGrantedPermissions, pRequestCode);
            } else {
                logger.trace("requestPermissions", "Request permissions to user : " + Arrays.toString(notGrantedPermissions));
                ActivityCompat.requestPermissions(pActivity, notGrantedPermissions, pRequestCode);
            }
        }
    }

    /**
     * The activity's callback will receive request code 0.
     */
    public static void requestPermissionsDefaultCode(final Activity pActivity, String[] pPermissions){
        requestPermissions(pActivity,pPermissions, 0);
    }

    /**
     * Keeps the input order and drops permissions already held. Below Android 6.0 the result is
     * always empty, since every permission counts as granted.
     */
    private static String[] getNotGrantedPermissions(Context pContext, String[] pPermissions){
        List<String> vListOfNotGrantedPermissions = new ArrayList<String>();

        for (String vPermission : pPermissions) {
            if (!hasPermission(pContext, vPermission)) {
                logger.trace("getNotGrantedPermissionsList", "Permission " + vPermission + " not granted, add to list");
                vListOfNotGrantedPermissions.add(vPermission);
            } else {
                logger.trace("getNotGrantedPermissionsList", "Permission " + vPermission + " already granted");
            }
        }

        return vListOfNotGrantedPermissions.toArray(new String[vListOfNotGrantedPermissions.size()]);
    }
}
