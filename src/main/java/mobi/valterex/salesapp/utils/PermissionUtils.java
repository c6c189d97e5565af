/*
 * Request codes that tell permission results apart, and the app's permission list, which holds
 * only external storage write access.
 */
package mobi.valterex.salesapp.utils;

import android.Manifest;

public class PermissionUtils {

    public static final int RC_VALTEREX_PERM = 101;
    public static final int RC_APP_PERM = 102;

    public static final int RC_EXPORT_ALL_PERM = 103;

    public static String[] APP_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

}
