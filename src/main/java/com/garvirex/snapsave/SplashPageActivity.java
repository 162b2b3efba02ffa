/*
 * Landing screen with login and signup buttons. Both open LoginActivity and close this screen, and
 * they differ only in the boolean "login" extra.
 */
package com.garvirex.snapsave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvirex.snapsave.util.FontUtils;

public class SplashPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_page);

        View mLoginButton            = findViewById(R.id.landing_page_login_button);
        View mSignupButton           = findViewById(R.id.landing_page_signup_button);

        // Both buttons get the Roboto bold condensed typeface from the app assets.
        FontUtils.setTextRobotoBoldCondensed(mLoginButton, getAssets());
        FontUtils.setTextRobotoBoldCondensed(mSignupButton, getAssets());

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SplashPageActivity.this, LoginActivity.class);
                // true asks LoginActivity for login. The signup button below sends false. finish
                // removes this screen, so pressing back from the next screen does not return here.
                i.putExtra("login", true);
                startActivity(i);
                finish();
            }
        });

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SplashPageActivity.this, LoginActivity.class);
                i.putExtra("login", false);
                startActivity(i);
                finish();
            }
        });
    }
}
