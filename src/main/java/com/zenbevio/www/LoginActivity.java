package com.zenbevio.www;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where both splash screens lead; the game needs no sign-in, so it hands on to MainActivity.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // Finished at once, so Back from the game doesn't return to this empty screen.
        finish();
    }
}
