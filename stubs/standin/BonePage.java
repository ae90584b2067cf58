// Stand-in for the bone (React Native) page container: a plain Activity that renders nothing and
// keeps the intent (page url, plugin, bundle) it was opened with.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BonePage extends Activity {

    private static volatile Intent lastOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastOpened = getIntent();
    }

    public static Intent lastOpened() {
        return lastOpened;
    }
}
