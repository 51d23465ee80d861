/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (not served on the registries reached
 * here): the framework Activity under the AppCompat name, with the framework action bar.
 */
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
