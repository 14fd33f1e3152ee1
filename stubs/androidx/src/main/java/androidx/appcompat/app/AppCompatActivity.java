// Small replacement for androidx.appcompat (served only as an AAR): the framework's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
