/*
 * Shows an access tip with no title bar and closes when its root layout is tapped.
 */
package com.midaza.notimanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.midaza.notimanager.R;

public class AccessTipActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // Only taps on the root container finish the activity; any other click does nothing.
        if (view.getId() == R.id.rl_tip_root) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_access_tip);
        bindClickListener();
    }

    private void bindClickListener() {
        findViewById(R.id.rl_tip_root).setOnClickListener(this);
    }
}
