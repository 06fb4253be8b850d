package appinfo;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own build number, as the manifest's versionCode gives it.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
