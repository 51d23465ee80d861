package resources;

import android.content.Context;

/**
 * ResourceStrings looks up the application's string resources from anywhere once the
 * application has called init.
 */
public class ResourceStrings {

    private static Context context;

    public static void init(Context context) {
        ResourceStrings.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }
}
