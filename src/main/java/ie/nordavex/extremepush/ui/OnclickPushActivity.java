package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the activity chosen for a notification tap, then finishes.
 */
public class OnclickPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The target intent comes in the "mIntent" extra. Without it the activity only finishes.
        Intent intent = getIntent().getParcelableExtra("mIntent");
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
