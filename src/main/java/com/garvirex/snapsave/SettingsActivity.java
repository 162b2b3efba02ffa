/*
 * Builds and drives the account settings screen, with general settings plus notification and video
 * sub-menus that swap in place of the general scroll view. onCreate loads the default shared
 * preferences and one editor, then initViews and initNotificationCheckboxes fill each row from the
 * cached User or from preferences and attach click or checked-change listeners. Local choices are
 * written to preferences through the shared editor, while email and privacy changes also go to the
 * server through SettingsTask, whose onSuccess copies the value into the User and saves it.
 * mCurrentlyVisibleAdvancedSettingsView records which sub-menu is open, so both back paths know
 * whether to return to the general view or close the activity.
 */
package com.garvirex.snapsave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirex.snapsave.api.ClearFeedTask;
import com.garvirex.snapsave.api.LogoutTask;
import com.garvirex.snapsave.api.RequestTask;
import com.garvirex.snapsave.camera.cameraview.VideoCamera;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.ui.EditTextDialog;
import com.garvirex.snapsave.ui.OneButtonDialog;
import com.garvirex.snapsave.ui.TwoButtonDialog;
import com.garvirex.snapsave.util.AlertDialogUtils;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.TelephonyUtils;
import com.garvirex.snapsave.util.gl.RawResourceReader;

import java.util.concurrent.TimeUnit;

public class SettingsActivity extends SnapchatActivity {
	
	/**
	 * The ordinal of each constant is meant to match the index of the same choice in
	 * R.array.settings_privacy_options: the story privacy dialog turns an index into a constant
	 * name, and SettingsTask.onSuccess turns the name back into an index.
	 */
	public static enum PrivacyOptions { EVERYONE, FRIENDS, CUSTOM };

	// Used to be able to pass itself in for dialogs, etc
	private SettingsActivity mSelf;

	private final String SUPPORT_URL = "http://support.snapchat.com/";
	private final String PRIVACY_URL = "http://www.snapchat.com/privacy";
	private final String TERMS_URL = "http://www.snapchat.com/terms";
	private final String BETA_URL = "http://www.snapchat.com/beta";
	
	// The cached User
	private User mUser;

	// General settings section views
	private TextView mEmailTextView;
	/**
	 * Besides showing the number, its text is what the mobile-number click handler reads to decide
	 * which prompt to show, so an empty text means no number is on record.
	 */
	private TextView mMobileTextView;
	private TextView mSnapPrivacyTextView;
	private TextView mStoryPrivacyTextView;
	private TextView mVideoQualityTextView;
	private TextView mCameraOrientationTextView;

	// Used for when items in the settings section need to have access to the
	// shared preferences
	private SharedPreferences mSharedPreferences;
	/**
	 * Created once in onCreate and shared by every listener and dialog here, each of which puts
	 * one value and then hands the editor to ApiHelper.safeSharedPreferencesSave.
	 */
	private SharedPreferences.Editor mSharedPreferencesEditor;

	//Beta URLs
	private final String BETA_GOOGLE_PLUS_URL = "https://plus.google.com/u/0/communities/101602008277453798645";
	private final String BETA_OPT_OUT_URL = "https://play.google.com/apps/testing/com.example.snapsave";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.settings);

	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	// The preferences and editor must exist before initViews runs, because it reads video quality,
	// orientation and the notification flags from them.
	mSharedPreferencesEditor = mSharedPreferences.edit();

	initViews();

	// mSelf is assigned after initViews, but the dialogs that pass mSelf are only constructed
	// inside click handlers, which run after onCreate has returned.
	mSelf = this;
	}

	private void initViews() {
	findViewById(R.id.settings_back_button_area).setOnClickListener(
			mBackButtonClickListener);

	findViewById(R.id.account_actions_logout).setOnClickListener(
			mLogoutOnClickListener);
	findViewById(R.id.account_actions_clear_feed).setOnClickListener(
			mClearFeedClickListener);

	// Cached here and reused by the click handlers, the dialogs and every SettingsTask created
	// later.
	mUser = User.getInstance(this);

	String username = mUser.getUsername();
	if (username != null) {
		((TextView) findViewById(R.id.username_text))
				.setText(username);
	}

	String userPhoneNumber = mUser.getPhoneNumber();
	mMobileTextView = (TextView) findViewById(R.id.mobile_number_text);
	// On a device with no phone radio, the row stays hidden when no number is stored and shows the
	// stored number without a click listener otherwise, so verification is only offered on phones.
	if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
			.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		if (userPhoneNumber == null) {
			findViewById(R.id.mobile_number).setVisibility(View.GONE);
		} else {
			mMobileTextView.setText(PhoneNumberUtils
					.formatNumber(userPhoneNumber));
		}
	} else {
		// On a phone the row is always clickable, and the number is shown formatted when one is
		// stored.
		if (userPhoneNumber != null) {
			mMobileTextView.setText(PhoneNumberUtils
					.formatNumber(userPhoneNumber));
		}
		findViewById(R.id.mobile_number).setOnClickListener(
				mMobileNumberClickListener);
	}

	mEmailTextView = (TextView) findViewById(R.id.email_text);
	String userEmail = mUser.getEmail();
	if (userEmail != null) {
		mEmailTextView.setText(userEmail);
	}

	findViewById(R.id.email).setOnClickListener(mEmailClickListener);

	findViewById(R.id.notification_settings_button)
			.setOnClickListener(
					mNotificationSettingsButtonOnClickListener);
					
	findViewById(R.id.video_settings_button).setOnClickListener(
					mVideoSettingsButtonOnClickListener);

	Timber.betaMode();
	
	// The rate row appears only when the install was last updated at least 7 days ago and the user
	// has sent at least 1000 snaps, for example 8 days and 1200 snaps shows it, while 8 days and
	// 999 snaps does not.
	boolean userIsProbablyHappy = false;
	// PackageInfo.lastUpdateTime exists only from API level 9, so older devices skip the check and
	// keep the row hidden; any lookup failure is printed and also leaves it hidden.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		try {
			long lastUpdate = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).lastUpdateTime; // Millis
	
			if (TimeUnit.MILLISECONDS
					.toDays(System.currentTimeMillis() - lastUpdate) >= 7
					&& mUser.getNumSnapsSent() >= 1000) {
				userIsProbablyHappy = true;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	if (userIsProbablyHappy) {
		findViewById(R.id.rate_snapchat_separator).setVisibility(View.VISIBLE);
		findViewById(R.id.rate_snapchat_button).setVisibility(View.VISIBLE);
	
		findViewById(R.id.rate_snapchat_button).setOnClickListener(
				new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// The AlertDialog(Context) constructor is protected, so an empty anonymous
						// subclass is used to build the dialog directly rather than through a
						// Builder.
						AlertDialog dialog = new AlertDialog(
								SettingsActivity.this) {
						};
						dialog.setTitle(R.string.settings_rate_snapchat);
						dialog.setMessage(getString(
								R.string.settings_rate_snapchat_description));
						dialog.setButton(AlertDialog.BUTTON_POSITIVE,
								getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Tries the store app's market: URI first; if no activity
										// can handle it, ActivityNotFoundException is caught and
										// the same listing is opened as a web URL instead.
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ "com.example.snapsave")));
										} catch (ActivityNotFoundException e) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id="
															+ "com.example.snapsave")));
										}
									}
								});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
								getString(R.string.no_thanks), 
								new DialogInterface.OnClickListener() {
									// Nothing to do: the dialog dismisses itself when any of its
									// buttons is pressed.
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						dialog.show();
					}
				});
		}
	
		try {
			String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.copyright)).setText("Version " + app_ver + " " + getResources().getString(R.string.copyright));
		} catch (Exception e) {
			Timber.d("getPackageName failed. Continuing.");
		}
		mSnapPrivacyTextView = (TextView) findViewById(R.id.snap_privacy_text);
		// The stored snap privacy setting is used directly as an index into the options array, so
		// it must stay between 0 and the array length minus one or this line throws.
		mSnapPrivacyTextView.setText(getResources().getStringArray(
				R.array.settings_privacy_options)[User.getInstance(this)
				.getSnapPrivacySetting()]);
		findViewById(R.id.snap_privacy).setOnClickListener(mSnapPrivacyClickListener);
	
		mStoryPrivacyTextView = (TextView) findViewById(R.id.story_privacy_text);
		mStoryPrivacyTextView.setText(getResources().getStringArray(
				R.array.settings_privacy_options)[User.getInstance(this)
				.getStoryPrivacySetting()]);
		findViewById(R.id.story_privacy).setOnClickListener(mStoryPrivacyClickListener);
	
		mVideoQualityTextView = (TextView) findViewById(R.id.video_quality_text);
		// Falls back to the camera's default bitrate index when no video quality has been stored
		// yet.
		mVideoQualityTextView.setText(getResources().getStringArray(
				R.array.video_quality_choices)[mSharedPreferences.getInt("videoQuality",
				VideoCamera.getDefaultBitrateSetting())]);
		findViewById(R.id.video_quality).setOnClickListener(mVideoQualityClickListener);
	
		mCameraOrientationTextView = (TextView) findViewById(R.id.camera_orientation_text);
		// Orientation defaults to index 0 of the choices array when the key is absent.
		mCameraOrientationTextView.setText(getResources().getStringArray(
				R.array.camera_orientation_choices)[mSharedPreferences.getInt("videoOrientation", 0)]);
		findViewById(R.id.camera_orientation).setOnClickListener(mCameraOrientationClickListener);
		
		findViewById(R.id.google_plus).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the beta community page in whatever app handles ACTION_VIEW for that URL.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BETA_GOOGLE_PLUS_URL));
				startActivity(i);
				}
		});
		
		findViewById(R.id.changelog).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The changelog text is read inside the fragment's onCreateDialog, so it is loaded
				// only when the dialog is shown.
				DialogFragment newFragment = new ChangelogDialogFragment();
				newFragment.show(getSupportFragmentManager(), "changelog");
			}
		});
		
		findViewById(R.id.opt_out).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BETA_OPT_OUT_URL));
				startActivity(i);
				}
	});
		
	findViewById(R.id.settings_enhanced_canvas).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog only changes the checkbox; the checked-change listener set in
			// initNotificationCheckboxes then stores the preference, and it fires only if the
			// checked state actually changes.
			AlertDialog dialog = new AlertDialog(SettingsActivity.this) {};
			dialog.setTitle(R.string.settings_enhanced_canvas);
			dialog.setMessage(getString(R.string.settings_canvas_long_description));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CheckBox) findViewById(R.id.settings_enhanced_canvas_checkbox)).setChecked(true);
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.disable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CheckBox) findViewById(R.id.settings_enhanced_canvas_checkbox)).setChecked(false);
				}
			});
			dialog.show();
		}
	});
	
	findViewById(R.id.settings_enhanced_keyboard).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same pattern as the canvas row: Enable or Disable sets the checkbox, and its
			// listener persists enhancedKeyboardEnabled.
			AlertDialog dialog = new AlertDialog(SettingsActivity.this) {};
			dialog.setTitle(R.string.settings_enhanced_keyboard);
			dialog.setMessage(getString(R.string.settings_keyboard_long_description));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CheckBox) findViewById(R.id.settings_enhanced_keyboard_checkbox)).setChecked(true);
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.disable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CheckBox) findViewById(R.id.settings_enhanced_keyboard_checkbox)).setChecked(false);
				}
			});
			dialog.show();
		}
	});
		
	// Runs last, once every other row has been wired, to load and bind the checkbox group shared
	// by the notification sub-menu and the two enhanced options.
	initNotificationCheckboxes();
	}

	
	private void initNotificationCheckboxes() {
		// The four notification sub-options depend on the general checkbox, which enables or
		// disables them; the two enhanced options are independent of it.
		final CheckBox receiveNotificationsCheckBox = ((CheckBox) findViewById(R.id.notification_settings_general_checkbox));
		final CheckBox notificationVibrationCheckBox = ((CheckBox) findViewById(R.id.notification_settings_vibrate_checkbox));
		final CheckBox notificationSoundCheckBox = ((CheckBox) findViewById(R.id.notification_settings_sound_checkbox));
		final CheckBox notificationLedCheckbox = ((CheckBox) findViewById(R.id.notification_settings_led_checkbox));
		final CheckBox notificationWakeScreenCheckBox = ((CheckBox) findViewById(R.id.notification_settings_wake_screen_checkbox));
		final CheckBox enhancedCanvasCheckBox = ((CheckBox) findViewById(R.id.settings_enhanced_canvas_checkbox));
		final CheckBox enhancedKeyboardCheckBox = ((CheckBox) findViewById(R.id.settings_enhanced_keyboard_checkbox));
	
		// Defaults when a key was never written: notifications, LED and wake screen on; canvas and
		// keyboard off.
		boolean notificationsEnabled = mSharedPreferences.getBoolean("notificationsEnabled", true);
		boolean legacyCombinedSoundVibrationEnabled = mSharedPreferences.getBoolean("notificationSoundVibration", false);
		// If either of these are not set, then use the legacy value
		boolean notificationVibrationEnabled = mSharedPreferences.getBoolean("notificationVibration", legacyCombinedSoundVibrationEnabled);
		// For example, with only the legacy key saved as true, both vibration and sound start
		// checked; once either new key is written, its own value wins.
		boolean notificationSoundEnabled = mSharedPreferences.getBoolean("notificationSound", legacyCombinedSoundVibrationEnabled);
		boolean notificationLed = mSharedPreferences.getBoolean("notificationLed", true);
		boolean notificationWakeScreenEnabled = mSharedPreferences.getBoolean("notificationWakeScreen", true);
		boolean enhancedCanvasEnabled = mSharedPreferences.getBoolean("enhancedCanvasEnabled", false);
		boolean enhancedKeyboardEnabled = mSharedPreferences.getBoolean("enhancedKeyboardEnabled", false);
	
		// This listener is attached before the initial setChecked calls, so loading a state that
		// differs from the layout's runs it, saving the flag and enabling or disabling the
		// sub-options to match.
		receiveNotificationsCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("notificationsEnabled",
								isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
						// Disable or enable the options related to notifications
						notificationVibrationCheckBox.setEnabled(isChecked);
						notificationSoundCheckBox.setEnabled(isChecked);
						notificationLedCheckbox.setEnabled(isChecked);
						notificationWakeScreenCheckBox.setEnabled(isChecked);
					}
		});
	
		receiveNotificationsCheckBox.setChecked(notificationsEnabled);
		notificationVibrationCheckBox.setChecked(notificationVibrationEnabled);
		notificationSoundCheckBox.setChecked(notificationSoundEnabled);
		notificationWakeScreenCheckBox.setChecked(notificationWakeScreenEnabled);
		notificationLedCheckbox.setChecked(notificationLed);
		enhancedCanvasCheckBox.setChecked(enhancedCanvasEnabled);
		enhancedKeyboardCheckBox.setChecked(enhancedKeyboardEnabled);

		// These listeners are attached only after the initial states are set, so loading the
		// screen does not write those values back.
		notificationVibrationCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("notificationVibration",
								isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
		});

		notificationSoundCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor
								.putBoolean("notificationSound", isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
		});

		notificationLedCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("notificationLed",
								isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
				});

		notificationWakeScreenCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("notificationWakeScreen", isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
				});
		
		enhancedCanvasCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("enhancedCanvasEnabled",
								isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
		});
		
		enhancedKeyboardCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSharedPreferencesEditor.putBoolean("enhancedKeyboardEnabled",
								isChecked);
						ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					}
		});
	}

	
	private void logout() {
		// The logout request runs on the thread pool while the activity finishes at once; result
		// code 1 lets the caller tell a logout apart from the result 0 set by onBackPressed.
		new LogoutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		setResult(1);
		finish();
	}
	
	/**
	 * A non-null sub-menu view means the notification or video sub-menu is open, so the on-screen
	 * back button returns to the general settings; otherwise it closes the activity.
	 */
	private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mCurrentlyVisibleAdvancedSettingsView != null) {
			backFromAdvancedSettingsMenu();
			} else {
			finish();
			}
		}
	};
	
	private View.OnClickListener mClearFeedClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The unviewed count picks the prompt: zero gives a plain confirm message with no
			// title, and any other count, such as 3, gives a title plus a message formatted with
			// that number.
			int numUnviewedSnaps = User.getInstanceUnsafe().getNumSnapsReceivedAndUnviewed();
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
	
			if (numUnviewedSnaps == 0) {
				builder.setMessage(
					R.string.settings_account_actions_clear_feed_confirm);
			} else {
				builder.setTitle(R.string.settings_account_actions_clear_feed);
				builder.setMessage(getString(R.string.settings_account_actions_clear_feed_confirm_with_snaps, numUnviewedSnaps));
			}

			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The feed is cleared only after the user confirms, by a background task on
					// the thread pool.
					new ClearFeedTask(SettingsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			// A null listener makes No simply dismiss the dialog.
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	};

	/**
	 * Email editor that opens with the current address and an email-address keyboard, and sends
	 * the edited value to the server on save.
	 */
	private class EditEmailDialog extends EditTextDialog {
  	
		protected EditEmailDialog(Context context, String initialString) {
		super(
				context,
				getString(R.string.settings_email_change),
				initialString,
				null,
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	protected void doSaveAction(String input) {
		// The label is updated right away for non-null input, before the server replies;
		// SettingsTask.onSuccess later sets the User's email and refreshes the label from it.
		new SettingsTask(SettingsActivity.this, "updateEmail",
			input).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (input != null) {
			mEmailTextView.setText(input);
		}
		}
	}

	private View.OnClickListener mEmailClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Starts from the cached User's email, which may be null if none is stored.
			EditEmailDialog dialog = new EditEmailDialog(SettingsActivity.this, mUser.getEmail());
			dialog.show();
		}
	};

	/**
	 * Logging out needs this confirmation; only Yes calls logout, and No leaves the screen as it
	 * was.
	 */
	private class ConfirmLogoutDialog extends TwoButtonDialog {
		public ConfirmLogoutDialog() {
			super(mSelf, getString(R.string.settings_account_actions_logout_confirm));
		}
	
		@Override
		protected void doYesAction() {
			logout();
		}
	
		@Override
		protected void doNoAction() {
			// Nothing to do
		}
	}

	private View.OnClickListener mLogoutOnClickListener = new View.OnClickListener() {
		
		public void onClick(View view) {
			ConfirmLogoutDialog confirmLogoutDialog = new ConfirmLogoutDialog();
			confirmLogoutDialog.show();
		}
	};

	private class SendTextDialog extends TwoButtonDialog {
		protected SendTextDialog(Context context, String message) {
			super(context, message, getString(R.string.send), getString(R.string.cancel));
		}

		@Override
		protected void doYesAction() {
			// Sends an SMS carrying the verification key to the number the User holds for
			// verification, so the server can match the sender's number to this account.
			String sendToNumber = mUser.getMobileVerificationSendToNumber();
			String messageBody = "Send this text to verify your mobile number. (" + mUser.getMobileVerificationKey() + ")";
			TelephonyUtils.sendSMS(SettingsActivity.this, sendToNumber, messageBody); 
		}

		@Override
		protected void doNoAction() {
			// Nothing to do
		}
	}
		

	private View.OnClickListener mMobileNumberClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// An empty label means no number is stored, so the generic confirm prompt is shown;
			// otherwise the number is placed between the two halves of the confirmed-number
			// message.
			String currentConfirmedNumber = mMobileTextView.getText().toString();
			String message;
			if (!currentConfirmedNumber.equals("")) {
				message = getString(R.string.confirmed_number_first) + currentConfirmedNumber + getString(R.string.confirmed_number_second);
			} else {
				message = getString(R.string.settings_confirm_number);
			}

			SendTextDialog dialog = new SendTextDialog(SettingsActivity.this, message);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.send), (Message) null);
			dialog.show();
		}
	};
	
	// This is a handle to the view that we use when swapping the different settings menus!
	ScrollView mCurrentlyVisibleAdvancedSettingsView;

	/**
	 * Hides the general settings, shows the notification sub-menu, and records it so both back
	 * paths can undo the swap.
	 */
	private View.OnClickListener mNotificationSettingsButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.general_settings_scrollview).setVisibility(View.GONE);
			mCurrentlyVisibleAdvancedSettingsView = (ScrollView) findViewById(R.id.notification_settings_scrollview);
			mCurrentlyVisibleAdvancedSettingsView.setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.settings_title)).setText(R.string.notification_settings_title);
		}
	};
	
	/**
	 * Each privacy row opens a single-choice dialog fragment; the tag names the fragment in the
	 * support fragment manager.
	 */
	private View.OnClickListener mSnapPrivacyClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			DialogFragment newFragment = new SnapPrivacyDialogFragment();
			newFragment.show(getSupportFragmentManager(), "snapPrivacy");
		}
	};
	
	private View.OnClickListener mStoryPrivacyClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			DialogFragment newFragment = new StoryPrivacyDialogFragment();
			newFragment.show(getSupportFragmentManager(), "storyPrivacy");
		}
	};
	
	private class StoryPrivacyDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			// The current story privacy index preselects the matching choice in the list.
			builder.setSingleChoiceItems(R.array.settings_privacy_options, User.getInstance(SettingsActivity.this).getStoryPrivacySetting(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The User and the label change before the request is sent, and onSuccess sets
					// the same value again before saving.
					User.getInstance(SettingsActivity.this).setStoryPrivacySetting(which);
					mStoryPrivacyTextView.setText(getResources().getStringArray(R.array.settings_privacy_options)[which]);
					// Story privacy is sent by constant name, for example index 1 becomes
					// "FRIENDS"; an index of 3 or more would throw, so the options array must not
					// list more choices than PrivacyOptions has.
					String data = PrivacyOptions.values()[which].toString();
					new SettingsTask(SettingsActivity.this, "updateStoryPrivacy", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					dialog.dismiss();
				}
			});
			return builder.create();
		}
	}

	private class SnapPrivacyDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setSingleChoiceItems(R.array.settings_privacy_options, User.getInstance(SettingsActivity.this).getSnapPrivacySetting(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					User.getInstance(SettingsActivity.this).setSnapPrivacySetting(which);
					mSnapPrivacyTextView.setText(getResources().getStringArray(R.array.settings_privacy_options)[which]);
					// Snap privacy is sent as the index in text form, for example "1", which
					// onSuccess parses back with Integer.parseInt.
					new SettingsTask(SettingsActivity.this, "updatePrivacy", Integer.toString(which)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					dialog.dismiss();
				}
			});
			return builder.create();
		}
	}
	
	private class VideoQualityDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			// Preselects the stored quality index, or the camera's default bitrate index when none
			// is stored.
			builder.setSingleChoiceItems(R.array.video_quality_choices, mSharedPreferences.getInt("videoQuality",
					VideoCamera.getDefaultBitrateSetting()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					mSharedPreferencesEditor.putInt("videoQuality", which);
					ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					// Picking the automatic choice also pops an information dialog, while the
					// choice itself is still stored and shown like the others.
					if (which == 2) { // If it's automatic
						new AutomaticVideoSettingInformationDialog().show();
					}
					mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality_choices)[which]);
					dialog.dismiss();
				}
			});
			return builder.create();
		}
	}

	private View.OnClickListener mVideoQualityClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			DialogFragment newFragment = new VideoQualityDialogFragment();
			newFragment.show(getSupportFragmentManager(), "video_quality");
		}
	};
			
	private View.OnClickListener mCameraOrientationClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			DialogFragment newFragment = new CameraOrientationDialogFragment();
			newFragment.show(getSupportFragmentManager(), "camera_orientation");
		}
	};
			
	private class CameraOrientationDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			// The chosen index is saved under videoOrientation, the same key initViews reads to
			// label the row.
			builder.setSingleChoiceItems(R.array.camera_orientation_choices, mSharedPreferences.getInt("videoOrientation", 0), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSharedPreferencesEditor.putInt("videoOrientation", which);
					ApiHelper.safeSharedPreferencesSave(mSharedPreferencesEditor);
					mCameraOrientationTextView.setText(getResources().getStringArray(R.array.camera_orientation_choices)[which]);
					dialog.dismiss();
				}
			});
			return builder.create();
		}
	}

	private View.OnClickListener mVideoSettingsButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.general_settings_scrollview).setVisibility(View.GONE);
			// Same swap as the notification sub-menu, but for the video settings view and title.
			mCurrentlyVisibleAdvancedSettingsView = (ScrollView) findViewById(R.id.video_settings_scrollview);
			mCurrentlyVisibleAdvancedSettingsView.setVisibility(View.VISIBLE);
	
			((TextView) findViewById(R.id.settings_title)).setText(R.string.video_settings_title);
			}
	};

	private class AutomaticVideoSettingInformationDialog extends OneButtonDialog {
	public AutomaticVideoSettingInformationDialog() {
		// Built with mSelf, which onCreate has set by the time a quality choice can be made.
		super(mSelf, getString(R.string.video_settings_quality_dialog));
		}

		@Override
		protected void doOkayAction() {
			// Nothing to do
		}
	}

	private class ChangelogDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(R.string.settings_changelog_title);
			// The raw changelog resource is read as text and shown in the dialog body with a
			// single okay button.
			String changelog = RawResourceReader.readTextFileFromRawResource(SettingsActivity.this, R.raw.changelog);
			builder.setMessage(changelog);
			builder.setPositiveButton(R.string.okay, null);
			return builder.create();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The system back key follows the same rule as the on-screen back button, but sets result
		// 0 before the default handling closes the activity.
		if (mCurrentlyVisibleAdvancedSettingsView != null) {
			backFromAdvancedSettingsMenu();
		} else {
			setResult(0);
			super.onBackPressed();
		}
	}
	
	/**
	 * Must only be called while a sub-menu is recorded, because it hides that view before clearing
	 * the reference, then restores the general view and title.
	 */
	private void backFromAdvancedSettingsMenu() {
		mCurrentlyVisibleAdvancedSettingsView.setVisibility(View.GONE);
		mCurrentlyVisibleAdvancedSettingsView = null;
		findViewById(R.id.general_settings_scrollview).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.settings_title))
				.setText(R.string.settings_title);
	}

	/**
	 * Sends one settings change to the server: the action names what changes and the data carries
	 * the new value in the form that action expects.
	 */
	public class SettingsTask extends RequestTask {
	private static final String TASK_NAME = "SettingsTask";

	private String mAction;
	private String mData;
	private User mUser;
	
	public SettingsTask(Context context, String action, String data) {
		super(context);
		mAction = action;
		mData = data;
		// Holds the activity's cached User, so changes made in onSuccess are seen by the rest of
		// the screen.
		mUser = SettingsActivity.this.mUser;
	}
	
	@Override
	protected void onSuccess(ServerResponse response) {
		// Shows the server's message, copies the sent value into the User for the matching action,
		// then saves the User whatever the action was.
		Toast.makeText(SettingsActivity.this, response.message, Toast.LENGTH_LONG).show();
		if (mAction.equals("updateEmail")) {
			mUser.setEmail(mData);
			mEmailTextView.setText(mUser.getEmail());
		}
		if (mAction.equals("updatePrivacy")) {
			mUser.setSnapPrivacySetting(Integer.parseInt(mData));
		}
		if (mAction.equals("updateStoryPrivacy")) {
			// Turns the constant name back into its index, for example "FRIENDS" gives 1; a name
			// outside PrivacyOptions would make valueOf throw.
			mUser.setStoryPrivacySetting(PrivacyOptions.valueOf(mData).ordinal());
		}
		mUser.save();
	}
	
	@Override
	protected void onFail(String message) {
		// On failure only an alert is shown.
		AlertDialogUtils.showOneButtonAlertDialog(SettingsActivity.this, message);
	}
	
	@Override
	protected String getPath() {
		return "/ph/settings";
		}
	
	@Override
	protected Bundle getParams() {
		// For example, updateStoryPrivacy with data "FRIENDS" yields action, username and
		// privacySetting=FRIENDS, while updateEmail adds email instead of privacySetting.
		Bundle params = new Bundle();
		params.putString("action", mAction);
		params.putString("username", mUser.getUsername());
		if (mAction.equals("updateEmail")) {
			params.putString("email",mData);
		}
		if (mAction.equals("updatePrivacy") || mAction.equals("updateStoryPrivacy")) {
			params.putString("privacySetting", mData);
		}
		return params;
	}
	
	@Override
	protected String getTaskName() {
		return TASK_NAME;
	}
	}
	
}
