package opl.tnt.donate;

/**
 * Contains the Integer constants that represent
 * identifiers for permission requests.
 */
public class PermissionConstants {

    // Id to identify usage of the
    // Access Location permission request.
    public static final int PERMISSION_ACCESS_LOCATION_NEARBY = 1;

    // Id to identify a favourites permission request.
    public static final int PERMISSION_READ_WRITE_FAVS = 2;
}
