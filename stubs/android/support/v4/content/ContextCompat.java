/*
 * Stand-in for the support library's ContextCompat (not served on the registries reached here):
 * the permission check goes through the Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
