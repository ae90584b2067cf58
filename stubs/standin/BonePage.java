// Stand-in for the bone (React Native) page container: a plain Activity that renders nothing.
package standin;

import android.app.Activity;

public class BonePage extends Activity {
}
