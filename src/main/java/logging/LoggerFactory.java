package logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * LoggerFactory tells whether debug logging is on: it is for a debuggable build.
 */
public class LoggerFactory {

    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
