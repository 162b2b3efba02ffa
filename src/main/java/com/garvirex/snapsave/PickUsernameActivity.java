package com.garvirex.snapsave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvirex.snapsave.api.RequestTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AlertDialogUtils;
import com.garvirex.snapsave.util.AsyncTask;

/**
 * Last step of signing up: the new account, which has an email but no username yet, chooses one.
 * The server answers with the whole account, and the user goes home.
 */
public class PickUsernameActivity extends SnapchatActivity {

    private EditText mUsernameField;
    private View mContinueButton;
    private View mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_username);

        mUsernameField = (EditText) findViewById(R.id.pick_username_field);
        mProgressBar = findViewById(R.id.pick_username_progressbar);
        mContinueButton = findViewById(R.id.pick_username_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUsernameField.getText().toString().trim().toLowerCase();
                // An empty name is not sent.
                if (username.length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mUsernameField.getWindowToken(), 0);
                    new RegisterUsernameTask(username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Sends the chosen username with the account's email to "/ph/registeru". A name that is taken
     * comes back as a failure with the server's message.
     */
    private class RegisterUsernameTask extends RequestTask {
        private static final String TASK_NAME = "RegisterUsernameTask";

        private String mUsername;

        public RegisterUsernameTask(String username) {
            super(PickUsernameActivity.this);
            mUsername = username;
        }

        @Override
        protected void onPreExecute() {
            mContinueButton.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String getPath() {
            return "/ph/registeru";
        }

        @Override
        protected Bundle getParams() {
            Bundle params = new Bundle();
            params.putString("email", User.getInstance(PickUsernameActivity.this).getEmail());
            params.putString("username", mUsername);
            return params;
        }

        @Override
        protected void onSuccess(ServerResponse response) {
            // The answer carries the username, so login takes it as a full account.
            User user = User.getInstance(PickUsernameActivity.this);
            user.login(response);
            user.saveToDatabase();

            Intent intent = new Intent(PickUsernameActivity.this, LandingPageActivity.class);
            // The sign-up screens below are cleared: Back on home leaves the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A new account starts by adding friends.
            intent.putExtra("isNewUser", true);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onFail(String message) {
            mProgressBar.setVisibility(View.GONE);
            mContinueButton.setEnabled(true);
            if (message != null) {
                AlertDialogUtils.showOneButtonAlertDialog(PickUsernameActivity.this, message);
            }
        }

        @Override
        protected String getTaskName() {
            return TASK_NAME;
        }
    }
}
