package com.garvirex.snapsave;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirex.snapsave.api.RequestTask;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AlertDialogUtils;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;


/**
 * One screen serves both login and signup, chosen by the "login" extra. Signup adds a birthday and
 * swaps the button, progress bar and hint.
 */
public class LoginActivity extends SnapchatActivity {
	
	GregorianCalendar mBirthday;
	
	private static final int DATE_DIALOG_ID = 999;
	
	/**
	 * True on the login page and after a past date is picked. Only the signup birthday picker can
	 * set it false, and that keeps the button disabled.
	 */
	private boolean mBirthdaySet = true;
	
	private static final int ANIMATION_DURATION = 400;

    private static final String PASSWORD_RESET_URL =
            "https://support.snapchat.com/password-reset-request";


    private EditText mLoginField;
	    private EditText mPasswordField;
	    private Button mLoginButton;
	    private TextView mBirthdayButton;
	    private boolean mIsLoginPage;
	    private ImageView mGhostfaceChillah;
	    private View mProgressBar;
	    private final View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
	        
	        public void onClick(View v) {
	        	InputMethodManager imm = (InputMethodManager)(LoginActivity.this)
	        			.getSystemService(Context.INPUT_METHOD_SERVICE);
	        			// Hides the keyboard before submitting.
	        			imm.hideSoftInputFromWindow(mLoginField.getApplicationWindowToken(),
						0);
				submit();
			}
		};
		
		private final View.OnClickListener mSignUpOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				submit();
			}
		};
		
		private DatePickerDialog.OnDateSetListener datePickerListener = 
            new DatePickerDialog.OnDateSetListener() {
        
        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                int selectedMonth, int selectedDay) {
            // DatePicker months and Calendar.MONTH are both zero-based, so they are compared
            // directly.
            GregorianCalendar currentDate = (GregorianCalendar) GregorianCalendar.getInstance();
            int currentYear = currentDate.get(GregorianCalendar.YEAR);
            int currentMonth = currentDate.get(GregorianCalendar.MONTH);
            // Flag today or any later date as a future birthday
            if (selectedYear > currentYear
                    || (selectedYear == currentYear && (selectedMonth > currentMonth
                    || (selectedMonth == currentMonth
                    && selectedDay >= currentDate.get(GregorianCalendar.DAY_OF_MONTH))))) {
               // Because the day check uses >=, picking today counts as a future birthday.
               Toast.makeText(LoginActivity.this, R.string.login_future_birthday, Toast.LENGTH_LONG).show();
               mBirthdaySet = false;
            } else {
                mBirthdaySet = true;
            }
            // Stored even when rejected, so reopening the picker starts at the rejected date.
            mBirthday = new GregorianCalendar(selectedYear, selectedMonth, selectedDay);
            
            // Show the chosen date on the birthday button
            mBirthdayButton.setText((new SimpleDateFormat("MM/dd/yyyy")).format(mBirthday.getTime()));
            refreshLoginButton();
        }
    };

    private TextWatcher mLoginFieldWatcher = new TextWatcher() {
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
        }
        
        public void afterTextChanged(Editable s) {
            refreshLoginButton();
        }
    
    };

    /**
     * Tracks the last colour state, so a transition runs only when enabled-ness changes, not on
     * every keystroke.
     */
    private boolean buttonEnabled = false;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            // set date picker to the current birthday
            return new DatePickerDialog(this, datePickerListener, mBirthday.get(GregorianCalendar.YEAR),mBirthday.get(GregorianCalendar.MONTH),mBirthday.get(GregorianCalendar.DAY_OF_MONTH));
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Runs before any User access in this screen.
        User.init(this);
        
        // A missing extra opens the login page.
        mIsLoginPage = getIntent().getBooleanExtra("login", true);

        initViews();
        mBirthday = (GregorianCalendar)GregorianCalendar.getInstance();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Don't allow user to back up from login or signup pages. Go back
    	// to landing page.
    	Intent landingPageIntent = new Intent(this, SplashPageActivity.class);
    	// Back always leads to the splash page and finishes this screen.
    	startActivity(landingPageIntent);
    	finish();
    }

    private void initViews() {
        mGhostfaceChillah = (ImageView)findViewById(R.id.login_screen_lil_ghost_with_face);
        mLoginField = (EditText)findViewById(R.id.login_username_email);
        mLoginField.addTextChangedListener(mLoginFieldWatcher);
        mPasswordField = (EditText)findViewById(R.id.login_password);
        // Resets the typeface so the password field keeps the default font when masked.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordField.addTextChangedListener(mLoginFieldWatcher);
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action submits only what the enabled button would, once per key
                // press. Returning false leaves the action unconsumed, so default editor handling
                // still runs.
                if (mLoginButton.isEnabled() && (event == null
                        || (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0))) {
                    submit();
                }
                return false;
            }
        });

        
        // Must run before the font and enable lines below, because mLoginButton is assigned inside
        // these.
        if (mIsLoginPage) {
            initializeLoginPageViews();
        } else {
            initializeSignupPageViews();
        }
        // Set button font
        FontUtils.setTextRobotoBoldCondensed(mLoginButton, getAssets());
        
        // Disable the login button by default
        mLoginButton.setEnabled(false);
    }

    private void initializeLoginPageViews() {

        mLoginButton = (Button)findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(mLoginOnClickListener);
        // The login page never needs a birthday, so the button is never held back for one.
        mBirthdaySet = true;
        mProgressBar = findViewById(R.id.login_progressbar);
        String lastSuccessfulLogin = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("lastSuccessfulLoginUsername", null);
        // Prefills the username saved in onSuccess and puts the cursor in the password field.
        if (lastSuccessfulLogin != null) {
            mLoginField.setText(lastSuccessfulLogin);
            mPasswordField.requestFocus();
        }
    }

    private void initializeSignupPageViews() {
    	
    	// The layout holds both buttons. Signup hides the login one and reuses mLoginButton for
    	// the signup button.
    	findViewById(R.id.login_button).setVisibility(View.GONE);
    	mLoginButton = (Button)findViewById(R.id.signup_button);
    	mLoginButton.setVisibility(View.VISIBLE);
    	mLoginButton.setOnClickListener
    				(mSignUpOnClickListener);
    	mProgressBar = findViewById(R.id.signup_progressbar);
    	mLoginField.setHint(R.string.login_new_username_hint);
    	mBirthdayButton = (TextView)findViewById(R.id.signup_birthday_button);
    	mBirthdayButton.setVisibility(View.VISIBLE);
    	mBirthdayButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	        showDialog(DATE_DIALOG_ID);
    	    }
    	});
    }

    /**
     * Handle animations while refreshing login button.
     */
    private long AnimationStartTime;
    /**
     * Enabled only when both fields are non-empty and the birthday is valid. The text is not
     * trimmed here, so whitespace alone enables the button even though submit() trims it.
     */
    private void refreshLoginButton() {
        if (mLoginField.getText().toString().equals("") ||
                mPasswordField.getText().toString().equals("") || !mBirthdaySet) {
            mLoginButton.setEnabled(false);
            
            
            // Transition background back to grey
            if (buttonEnabled) {
                buttonEnabled = false;
                
                Runnable r = new Runnable() {

                    public void run() {
                        TransitionDrawable td;
                        if (mIsLoginPage) {
                            td = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(0xffef4923), 
                                    new ColorDrawable(0xff929296)});
                        } else {
                            td = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(0xff00acd0), 
                                    new ColorDrawable(0xff929296)});
                        }
                        // Setting a background drawable replaces the view's padding, so the bottom
                        // padding is reapplied to all four sides.
                        int padding = mLoginButton.getPaddingBottom();
                        mLoginButton.setBackgroundDrawable(td);
                        mLoginButton.setPadding(padding, padding, padding, padding);
                        td.startTransition(ANIMATION_DURATION);
                    }
                };
                
                // Try to reduce perceived overlap
                long millisRemaining = ANIMATION_DURATION - ((System.nanoTime() - AnimationStartTime) / 1000000);
                (new Handler()).postDelayed(r, millisRemaining);
                
            }
        } else {
            mLoginButton.setEnabled(true);
            
            
            
            // Transition background to the active colour
            if (!buttonEnabled) {
                TransitionDrawable td;
                buttonEnabled = true;
                if (mIsLoginPage) {
                    td = new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(0xff929296), 
                            new ColorDrawable(0xffef4923)});
                } else {
                    td = new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(0xff929296), 
                            new ColorDrawable(0xff00acd0)});
                }
                int padding = mLoginButton.getPaddingBottom();
                mLoginButton.setBackgroundDrawable(td);
                mLoginButton.setPadding(padding, padding, padding, padding);
                
                td.startTransition(ANIMATION_DURATION);
                
                
                // Set start time for animation
                AnimationStartTime = System.nanoTime();
                
                
            }
        }
    }

    private void submit() {
        // The login is trimmed and lowercased; the password is only trimmed.
        String login = mLoginField.getText().toString().trim().toLowerCase();
        String password = mPasswordField.getText().toString().trim();

        if (mIsLoginPage) {
            new LoginTask(login, password).execute();
        } else {
            new LoginTask(login, password, mBirthday).execute();
        }
    }

    private class LoginTask extends RequestTask {

        private static final String TASK_NAME = "LoginTask";

        private String mUsername;
        private String mPassword;
        private String mBirthday;
        private String mAge;
        
        /**
         * Login-page only; on the signup page this throws RuntimeException.
         */
        public LoginTask(String login, String password) {
            this(login, password, null);
            if (!mIsLoginPage) {
                throw new RuntimeException("You're using the wrong constructor for registration!" +
                        " Sorry this code is bad for now.");
            }
        }
        
        /**
         * The birthday becomes a yyyy-MM-dd string plus a decimal age string. A null birthday is
         * accepted only on the login page.
         */
        private LoginTask(String login, String password, GregorianCalendar birthday) {
            super(LoginActivity.this);
            
            mUsername = login;
            mPassword = password;
            if (birthday != null) {
            	SimpleDateFormat df_ISO_8601 = new SimpleDateFormat("yyyy-MM-dd");
            	df_ISO_8601.setCalendar(birthday);
            	this.mBirthday = df_ISO_8601.format(birthday.getTime());
            	this.mAge = this.getAge(birthday) + "";
            } else if (!mIsLoginPage){
                throw new RuntimeException("You're using the wrong constructor for registration!" +
                        " Sorry this code is bad for now.");
            }
        }
        
        
        /**
         * Counts whole years and subtracts one while this year's birthday is still ahead. For
         * example, a year difference of 20 with the birthday month still to come gives 19. On the
         * birthday itself nothing is subtracted.
         */
        private int getAge(GregorianCalendar birthday) {
            GregorianCalendar today = new GregorianCalendar();
            int currentYear = today.get(GregorianCalendar.YEAR);
            int currentMonth = today.get(GregorianCalendar.MONTH);
            int currentDay = today.get(GregorianCalendar.DAY_OF_MONTH);
            int age = currentYear - birthday.get(GregorianCalendar.YEAR);
            if (currentMonth < birthday.get(GregorianCalendar.MONTH) || 
                ( currentMonth == birthday.get(GregorianCalendar.MONTH) && 
                currentDay < birthday.get(GregorianCalendar.DAY_OF_MONTH)))
                    age--;
            
            return age;
        }

        @Override
        protected void onPreExecute() {
            // Show progress bar and fade in animation
            mProgressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the button's space, so the layout does not shift while the progress
            // bar shows.
            mLoginButton.setVisibility(View.INVISIBLE);
            
            Animation fadeIn = new AlphaAnimation(0.00f, 1.00f);
            fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeIn.setDuration(1400);
            fadeIn.setFillAfter(true);
            mGhostfaceChillah.setVisibility(View.VISIBLE);
            mGhostfaceChillah.setAnimation(fadeIn);
            fadeIn.start();
        }

        @Override
        protected String getPath() {
            String path;
            if (mIsLoginPage) {
                path = "/bq/login";
            } else {
                path = "/bq/register";
            }
            return path;
        }

        @Override
        protected Bundle getParams() {
            Bundle params = new Bundle();
            if (mIsLoginPage) {
                params.putString("username", mUsername);
                params.putString("password", mPassword);
            } else {
                // Signup sends the login field as the email.
                params.putString("email", mUsername);
                params.putString("password", mPassword);
                params.putString("age", mAge);
                params.putString("birthday", mBirthday);
            }
            return params;
        }

        @Override
        protected void onSuccess(ServerResponse response) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(LoginActivity.this);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // The lowercased login is saved before the response is applied, so it prefills the
            // next login even if later steps fail.
            sharedPreferencesEditor.putString("lastSuccessfulLoginUsername", mUsername);
            ApiHelper.safeSharedPreferencesSave(sharedPreferencesEditor);

            User user = User.getInstance(LoginActivity.this);
            user.login(response);
            user.saveToDatabase();

            // Login with a username clears the stack: the landing page is all that is left. Signup,
            // or a login that leaves no username, goes to picking a username.
            if (mIsLoginPage && user.getUsername() != null) {
                Intent intent = new Intent(LoginActivity.this, LandingPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(LoginActivity.this, PickUsernameActivity.class);
                startActivity(intent);
            }
        }

        @Override
        protected void onFail(String message) {
            Timber.d("Login/Register failed!");
            mProgressBar.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            
            mGhostfaceChillah.clearAnimation();
            
            mGhostfaceChillah.setVisibility(View.INVISIBLE);
            
            // A null message only resets the views and shows no dialog.
            if (message != null) {
                if (mIsLoginPage) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setMessage(message);
                    alert.setCancelable(false);
                    // Offer user to reset password if it matters
                    boolean hasPasswordMessage = message.toLowerCase().contains("password");
                    if (hasPasswordMessage) {
                        alert.setPositiveButton(R.string.login_reset_password,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent browserIntent = new
                                                Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(PASSWORD_RESET_URL));
                                        browserIntent.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Exception handler if can't find browser
                                        try {
                                            startActivity(browserIntent);
                                        } catch (ActivityNotFoundException e) {
                                            // With no browser installed, a toast is shown instead.
                                            AlertDialogUtils.toastIt("Could not start browser",
                                                    LoginActivity.this);
                                        }
                                    }
                                });
                    }
                    alert.setNegativeButton(R.string.login_try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alert.show();
                } else {
                    // Signup failures get a single-button dialog with no reset offer.
                    AlertDialogUtils.showOneButtonAlertDialog(LoginActivity.this, message);
                }
            }
        }

        @Override
        protected String getTaskName() {
            return TASK_NAME;
        }

    }
}
