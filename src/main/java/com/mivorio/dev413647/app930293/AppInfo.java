package com.mivorio.dev413647.app930293;

import android.content.Context;

/** The application's name, as its label in the manifest. */
public final class AppInfo {
    /** The string resource of the application's label, or 0 when the label is plain text. */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
