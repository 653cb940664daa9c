package com.galterio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry. It starts the floating head and finishes at once, with no screen of its own.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, OutsideHead.class));
        finish();
    }
}
