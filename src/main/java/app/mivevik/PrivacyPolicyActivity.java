/*
 * Inflates a fixed layout and moves focus to its scroll view; there is no other state or input
 * handling.
 */
package app.mivevik;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy policy text; the scroll view takes the focus so UP/DOWN scroll it and BACK
 * closes it.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.policyScroll).requestFocus();
    }
}
