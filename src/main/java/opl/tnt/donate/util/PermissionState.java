package opl.tnt.donate.util;

/**
 * Helper class to know whether certain permissions are granted.
 */
public class PermissionState {
    /* Enables us to check from anywhere in the app whether we have location permission or not.
       It defaults to false. */
    public static boolean LOCATION_ALLOWED = false;
}
