// Stand-in for androidx.appcompat, which can't be had here (Google's Maven is not reachable).
package androidx.appcompat.app;

import android.app.Activity;

/** The app's screens only need a plain Activity. */
public class AppCompatActivity extends Activity {
}
