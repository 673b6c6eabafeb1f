// Stand-in for the support library's AppCompatActivity, which is not served in a version with its
// members: a plain platform Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * The public AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
