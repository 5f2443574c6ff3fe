/*
 * Shows one of two messages, chosen by the "nolist" extra, with Retry and Exit buttons. Both
 * buttons finish this screen, and Retry launches FullscreenActivity first.
 */
package app.mivevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after FullscreenActivity finished because the server sent no usable playlist (extra
 * "nolist" = true) or the playlist has to be loaded again. Retry starts FullscreenActivity anew;
 * Exit closes the app.
 */
public class NoListActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_list);
        TextView message = findViewById(R.id.noListMessage);
        // A missing extra defaults to false, so the reload message is shown.
        if (getIntent().getBooleanExtra("nolist", false)) {
            message.setText(R.string.no_list_message);
        } else {
            message.setText(R.string.no_list_reload);
        }
        Button retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this);
        findViewById(R.id.exitButton).setOnClickListener(this);
        // Focus starts on Retry, so pressing OK on a remote retries.
        retryButton.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retryButton) {
            startActivity(new Intent(this, FullscreenActivity.class));
        }
        // finish runs for both buttons, so Retry replaces this screen instead of stacking on top
        // of it.
        finish();
    }
}
