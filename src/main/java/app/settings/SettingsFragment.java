/*
 * Builds the settings screen from a preference XML picked by SDK level. It hides permission and
 * feature options depending on stored flags, the SDK level and whether an autostart activity
 * resolves, then wires click handlers for the daily verse time, subscription and text size.
 * Preference edits arrive in onSharedPreferenceChanged, which asks for permissions, stops or
 * starts the toolbar service, flips night mode and reschedules the daily verse alarm through the
 * shared helper. A TextToSpeech engine created during setup calls back onInit, which fills the
 * audio language list and then the voice list filtered by that language. EasyPermissions results
 * come back through onPermissionsGranted and onPermissionsDenied, and the overlay result comes
 * back through onActivityResult.
 */
package app.settings;

import download.bible.ui.SubscriptionActivity;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.StraitHands;
import download.bible.DiscoveManner;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.ui.popup.FontSizePopup;
import download.bible.R;
import download.bible.activity.NotesActivity;
import download.bible.activity.FavoritesActivity;
import download.bible.pabjxpity.AppHelper;
import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.ToolbarService;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * The fragment is its own listener for preference changes, the system time picker, speech engine
 * start-up and EasyPermissions results, so all four callbacks land in this class and share its
 * fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {
	/**
	 * Default shared preferences holding the pref_* keys that the preference widgets write;
	 * separate from the store returned by helper.getPrefs, which holds modType, fontSize, toolbar
	 * and the other app flags read below.
	 */
	private SharedPreferences prefs;
	/**
	 * Set in onAttach, replaced by the application context in onCreatePreferences if still null,
	 * and set back to null in onDetach until the next attach.
	 */
	private Context context;
	/**
	 * Captured in onAttach; used to start menu intents and to skip showing dialogs when it is null
	 * or finishing.
	 */
	private Activity activity;
	private SwitchPreference locationPreference, statePreference, overlayPreference;
	/**
	 * Turns true as soon as any of helper.autostartIntents resolves to an activity; it decides
	 * whether the autostart switch is shown.
	 */
	private boolean autostartAvailable = false;
	private Dialog timeDialog;
	private TimePickerDialog timePickerDialog;
	private final AppHelper helper = AppHelper.INSTANCE;
	/**
	 * Time read from "verTime" and split on ":" into a 24-hour hour and a minute; "0:00" is
	 * treated as unset and replaced by the helper's default.
	 */
	private String dailyTime;
	/**
	 * Per the code's comments, the daily verses value "0" means daily, "1" weekly and "2" never.
	 */
	private ListPreference dailyVersesPreference, audioLangPreference, voicesPreference;
	private TextToSpeech tts;
	/**
	 * Set when the text size popup is opened so that onStop and onDestroy release the popup only
	 * if it was shown.
	 */
	private boolean pendingTextSize;
	/**
	 * Theme mode passed straight to AppCompatDelegate.setDefaultNightMode: 1 is MODE_NIGHT_NO
	 * (light) and 2 is MODE_NIGHT_YES (dark); the stored default is 1.
	 */
	private int modType;
	private final Analytics tracker = Analytics.INSTANCE;


	/**
	 * True only on API 21 and 22; showTimePicker combines it with API 23 to choose the spinner
	 * dialog over the system TimePickerDialog.
	 */
	private static boolean isLollipop() {
		return isSdkInRange(21,22);
	}

	/**
	 * Both bounds are inclusive, so isSdkInRange(21, 22) accepts exactly SDK 21 and 22.
	 */
	private static boolean isSdkInRange(final int minSdk, final int maxSdk) {
		return (Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		int settings;

		// API 21 and later load R.xml.pref, older devices R.xml.pref_low; the branches further
		// down look up the same keys as SwitchPreference or CheckBoxPreference to match.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings = R.xml.pref;
		}else {
			settings = R.xml.pref_low;
		}
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
		// called.
		setHasOptionsMenu(true);
		addPreferencesFromResource(settings);

		// onAttach normally sets context before this runs; the application context is only a
		// fallback.
		if (context == null) {
			context = StraitHands.getAppContext();
		}
		if (getActivity() != null && getActivity().getWindow() != null) {
			helper.setupWindow(context, getActivity().getWindow());
		}

		final SharedPreferences settingsPrefs = helper.getPrefs(context);

		modType = settingsPrefs.getInt("modType", 1);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The defaults come from string resources parsed with Integer.parseInt, so each resource
		// must hold a plain integer or parsing throws NumberFormatException.
		int fontSize = settingsPrefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.dnestsObededo)));
		int stateSetting = settingsPrefs.getInt("state", Integer.parseInt(context.getString(R.string.hvineyarJosep)));
		int findSetting = settingsPrefs.getInt("find", Integer.parseInt(context.getString(R.string.dfyemrExchan)));

		locationPreference = findPreference("pref_perm_location");
		statePreference = findPreference("pref_perm_state");
		overlayPreference = findPreference("pref_perm_overlay");
		SwitchPreference autostartPreference = findPreference("pref_perm_autostart");

		dailyVersesPreference = findPreference("pref_daily_verses");
		audioLangPreference = findPreference("pref_audio_lang");
		voicesPreference = findPreference("pref_audio_voices");
		// The scale is built as text: fontSize 2 gives "1.2f", which Float.parseFloat reads as 1.2
		// because it accepts a trailing f; fontSize 0 gives 1.0.
		String mFont = "1."+fontSize+"f";

		//Apply the saved font size when the user opens the settings
		helper.applyFontScale(requireActivity(), getResources().getConfiguration(), Float.parseFloat(mFont));

		// The phone state switch starts hidden on every SDK level; onSharedPreferenceChanged shows
		// it again only when pref_caller is switched on.
		if (statePreference != null) {
			statePreference.setVisible(false);
		}

		// findPreference casts to the declared type, so each branch must use the widget class of
		// the XML it loaded or the assignment throws ClassCastException.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			SwitchPreference connectToolbarPreference = findPreference("pref_toolbar");
			SwitchPreference connectCallerPreference = findPreference("pref_caller");
			SwitchPreference darkThemePreference = findPreference("pref_night_mode");

			if (connectToolbarPreference != null) {
				//Hide the toolbar option when it is turned off or unavailable
				if (settingsPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.default_toolbar))) == 0 || helper.isToolbarUnavailable(context)) {
					connectToolbarPreference.setVisible(false);
				}
			}

			// A stored "state" of 0 hides the caller option and the overlay permission switch.
			if (stateSetting == 0) {
				if (connectCallerPreference != null) {
					connectCallerPreference.setVisible(false);
				}
				if (overlayPreference != null) {
					overlayPreference.setVisible(false);
				}
			}

			// The dark theme switch mirrors the stored mode and is checked only for modType 2.
			if (modType == 2 && darkThemePreference != null) {
				darkThemePreference.setChecked(true);
			}else if (darkThemePreference != null) {
				darkThemePreference.setChecked(false);
			}
		}else {
			CheckBoxPreference connectToolbarPreference = findPreference("pref_toolbar");
			CheckBoxPreference connectCallerPreference = findPreference("pref_caller");
			CheckBoxPreference darkThemePreference = findPreference("pref_night_mode");

			if (connectToolbarPreference != null) {
				//Hide the toolbar option when it is turned off or unavailable
				if (settingsPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.default_toolbar))) == 0 || helper.isToolbarUnavailable(context)) {
					connectToolbarPreference.setVisible(false);
				}
			}

			if (stateSetting == 0) {
				if (connectCallerPreference != null) {
					connectCallerPreference.setVisible(false);
				}
				if (statePreference != null) {
					statePreference.setVisible(false);
				}
				if (overlayPreference != null) {
					overlayPreference.setVisible(false);
				}
			}

			if (modType == 2 && darkThemePreference != null) {
				darkThemePreference.setChecked(true);
			}else if (darkThemePreference != null) {
				darkThemePreference.setChecked(false);
			}
		}

		// Runtime permissions only exist from API 23, so below it every permission switch and the
		// whole permission category are hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//Below Android 6

			if (locationPreference != null) {
				locationPreference.setVisible(false);
			}
			if (statePreference != null) {
				statePreference.setVisible(false);
			}
			if (overlayPreference != null){
				overlayPreference.setVisible(false);
			}
			if (autostartPreference != null){
				autostartPreference.setVisible(false);
			}

			//Hide permission category
			PreferenceCategory cat_permissions = findPreference("pref_permissions");
			if (cat_permissions != null) {
				cat_permissions.setVisible(false);
			}
		}else if (findSetting == 0) {
			locationPreference.setVisible(false);
		}

		//Validate that we have a handler for autostart intent, if not make the menu item inactive
		for(Intent intent : helper.autostartIntents) {
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
			// startActivity would actually open.
			ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if(res != null) {
				autostartAvailable = true;
				break;
			}
		}

		if (autostartPreference != null) {
			autostartPreference.setVisible(autostartAvailable);
		}

		// Initialize text-to-speech. This is asynchronous; languages and voices are filled in onInit(int status)
		String package_name = "com.google.android.tts";

		// The third argument names the engine package; the engine calls onInit on this fragment
		// once binding ends, and onInit does not look at the status.
		tts = new TextToSpeech(StraitHands.getAppContext(), this, package_name);

		//Record event
		tracker.logScreenView(activity, "Settings");

		//Register the listener
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

		//Pick the daily verse time
		Preference btnDateFilter = this.findPreference("btnDateFilter");
		if (btnDateFilter != null) {
			btnDateFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showTimePicker();
					// Returning false leaves the preference's own click handling to run after the
					// time picker opens.
					return false;
				}

			});
		}

		//Subscribe button
		Preference subscribePref = this.findPreference("pref_subscribe");
		if (subscribePref != null) {
			subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					tracker.logEvent(context, "Preferences", "Button", "Subscribe");

					// Both this preference and the "remove ads" menu item lead to
					// SubscriptionActivity.
					Intent menuIntent = new Intent(activity, SubscriptionActivity.class);
					startActivity(menuIntent);

					return true;
				}

			});
		}

		//Select Text Size
		Preference pref_text_size = this.findPreference("pref_text_size");
		if (pref_text_size != null) {
			pref_text_size.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					FontSizePopup.INSTANCE.showFontSize(context, 1, 1, 1, 1, "",7);

					// The popup holds state that must be released later, which onStop and
					// onDestroy do only when this flag is set.
					pendingTextSize = true;
					return true;
				}

			});
		}

		//If no permission option is shown
		if (statePreference != null && !statePreference.isVisible()) {
			if (autostartPreference != null && !autostartPreference.isVisible()) {
				if (locationPreference != null && !locationPreference.isVisible()) {
					if (overlayPreference != null && !overlayPreference.isVisible()){
						//Hide permission category
						PreferenceCategory cat_permissions = findPreference("pref_permissions");
						if (cat_permissions != null) {
							cat_permissions.setVisible(false);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Remains null for the cases that return early and for "remove ads" when billing strings
		// are empty; in those cases no activity is started at the end.
		Intent menuIntent = null;
		switch (menuItem.getItemId()) {
		    // Home runs the activity's back handling and then still passes the item to the
		    // superclass.
		    case android.R.id.home:
			    activity.onBackPressed();
			    return super.onOptionsItemSelected(menuItem);
            case R.id.menu_home:
                tracker.logEvent(context, "Conf menu", "Click", "Home");
                menuIntent = new Intent(activity,DiscoveManner.class);
                break;
            case R.id.menu_notes:
                tracker.logEvent(context, "Conf menu", "Click", "Notes");
				menuIntent = new Intent(activity,NotesActivity.class);
				break;
            case R.id.menu_fav:
                tracker.logEvent(context, "Conf menu", "Click", "Favorites");
				menuIntent = new Intent(activity,FavoritesActivity.class);
				break;
			case R.id.menu_high:
				tracker.logEvent(context, "Conf menu", "Click", "High");
				menuIntent = new Intent(activity,HighlightedVersesActivity.class);
				break;
			case R.id.menu_video:
				tracker.logEvent(context, "Conf menu", "Click", "Video");
				// Video and store go through helper.openFeature with the same short keys that
				// onCreateOptionsMenu checks with isFeatureEnabled to hide these items.
				helper.openFeature(context,"vid");
				return true;
			case R.id.menu_store:
				tracker.logEvent(context, "Conf menu", "Click", "Store");
				helper.openFeature(context,"str");
				return true;
			case R.id.menu_ads:
				tracker.logEvent(context, "Conf menu", "Click", "Remove ads");

				//Only when billing is configured
				if (!(context.getResources().getString(R.string.mfalselFall).equals("")) && !(context.getResources().getString(R.string.kfearingLinge).equals(""))) {
					menuIntent = new Intent(activity, SubscriptionActivity.class);
				}

				break;
			case R.id.menu_feedback:
				tracker.logEvent(context, "Conf menu", "Click", "Feedback");
				// ACTION_SEND with type message/rfc822 and the recipient as a String array in
				// EXTRA_EMAIL makes the chooser offer mail apps, with the package name appended to
				// the subject.
				Intent intent=new Intent(Intent.ACTION_SEND);
				String[] recipients={getResources().getString(R.string.fcubitSold)};
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pxpiqgEternal)+": "+ context.getPackageName());
				intent.setType("message/rfc822");
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.ytherewiDxavs)));
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}

		if (menuIntent != null) {
			activity.startActivity(menuIntent);
		}

		return true;
	}

	/**
	 * Reads the saved verse time and shows one of two pickers; both end by scheduling the alarm
	 * through helper.scheduleAlarm.
	 */
	private void showTimePicker() {
		dailyTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", helper.getDefaultVerseTime());

		if (dailyTime.equals("0:00")) {
			dailyTime = helper.getDefaultVerseTime();
		}

		// The saved value must contain ":" with numbers on both sides, since index 1 is read and
		// both parts are parsed as integers.
		String[] alarmTime = dailyTime.split(":");

		int mMinute = Integer.parseInt(alarmTime[1]);
		int mHour = Integer.parseInt(alarmTime[0]);

		// API 21 to 23 get a custom dialog with hour, minute and AM/PM spinners; all other levels
		// get the system TimePickerDialog in 24-hour mode.
		if(isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			int hourOfDay;
			String amOrPm;

			// The stored time uses a 24-hour clock. For example, 14 becomes hour 2 with "PM",
			// 12 becomes hour 0 with "PM" and hours 0 to 11 are kept as they are with "AM".
			if (mHour >= 12) {
				hourOfDay = mHour - 12;
				amOrPm = "PM";
			}else {
				hourOfDay = mHour;
				amOrPm = "AM";
			}
			String hourText;
			// Hour and minute are zero-padded so they match the spinner entries exactly;
			// ArrayAdapter.getPosition returns -1 when the text is not in the list.
			if (hourOfDay < 10) {
				hourText = "0" + hourOfDay;
			}else {
				hourText = String.valueOf(hourOfDay);
			}
			String minuteText;
			if (mMinute < 10) {
				minuteText = "0" + mMinute;
			}else {
				minuteText = String.valueOf(mMinute);
			}


			// Hours run from "00" to "12", thirteen entries, so both the converted "00" for 12
			// o'clock and a user-picked "12" can be selected.
			final ArrayList<String> hours = new ArrayList<>();
			for (int l = 0; l<=12; l++) {
				String number = Integer.toString(l);
				if (l < 10) {
					number = "0" + number;
				}
				hours.add(number);
			}
			ArrayAdapter<String> hourList = new ArrayAdapter<>(context, R.layout.spinner_item, hours);

			final ArrayList<String> minutes = new ArrayList<>();
			for (int l = 0; l<=59; l++) {
				String number = Integer.toString(l);
				if (l < 10) {
					number = "0" + number;
				}
				minutes.add(number);
			}
			ArrayAdapter<String> minuteList = new ArrayAdapter<>(context, R.layout.spinner_item, minutes);

			final ArrayList<String> ampm =new ArrayList<>();
			ampm.add("AM");
			ampm.add("PM");
			ArrayAdapter<String> ampmList = new ArrayAdapter<>(context, R.layout.spinner_item, ampm);

			timeDialog = new Dialog(context, R.style.popupRationaleStyle);
			timeDialog.setCancelable(true);
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_time_picker, null);

			final Spinner hour = layout.findViewById(R.id.spinner_hour);
			hour.setAdapter(hourList);

			final Spinner minute = layout.findViewById(R.id.spinner_minute);
			minute.setAdapter(minuteList);

			final Spinner ampmSpinner = layout.findViewById(R.id.spinner_ampm);
			ampmSpinner.setAdapter(ampmList);

			hour.setSelection(hourList.getPosition(hourText));
			minute.setSelection(minuteList.getPosition(minuteText));
			ampmSpinner.setSelection(ampmList.getPosition(amOrPm));

			Button buttonCancel = layout.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timeDialog.dismiss();
				}
			});

			Button buttonOk = layout.findViewById(R.id.button_ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int hourOfDay;
					// "% 12" turns "12" into 0, so 12 AM becomes hour 0 and 12 PM becomes 12; for
					// example "03" with PM gives 3 + 12 = 15, and with minute "05" the alarm time
					// is "15:05".
					hourOfDay = Integer.parseInt(hour.getSelectedItem().toString()) % 12;

					if (ampmSpinner.getSelectedItem().toString().equals("PM")) {
						hourOfDay = hourOfDay + 12;
					}

					// Only daily and weekly schedule an alarm; with "2" (never) the chosen time is
					// dropped and the dialog just closes.
					if (dailyVersesPreference.getValue().equals("0")) {
						//Daily
						helper.scheduleAlarm(1, hourOfDay + ":" + minute.getSelectedItem().toString(), context, "day", "shelomiqtph.PorteEnemie", 1, "verTime");
					}else if (dailyVersesPreference.getValue().equals("1")) {
						//Weekly
						helper.scheduleAlarm(1, hourOfDay + ":" + minute.getSelectedItem().toString(), context, "week", "shelomiqtph.PorteEnemie", 1, "verTime");
					}
					timeDialog.dismiss();
				}
			});

			timeDialog.setContentView(layout);

			if (timeDialog.getWindow() != null) {
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the
				// layout.
				timeDialog.getWindow().setLayout(-1, -2);
			}

			if (activity != null && !activity.isFinishing()) {
				timeDialog.show();
			}

		}else {
			// Theme 0 takes the default dialog theme, the last argument requests 24-hour mode, and
			// the chosen time comes back through onTimeSet on this fragment.
			timePickerDialog = new TimePickerDialog(getActivity(), 0, this, mHour, mMinute, true);

			if (activity != null && !activity.isFinishing()) {
				timePickerDialog.show();
			}


		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Do something with the time chosen by the user
		if (dailyVersesPreference.getValue().equals("0")) {
			//Daily
			helper.scheduleAlarm(1, hourOfDay + ":" + minute, context, "day", "shelomiqtph.PorteEnemie", 1, "verTime");
		}else if (dailyVersesPreference.getValue().equals("1")) {
			//Weekly
			helper.scheduleAlarm(1, hourOfDay + ":" + minute, context, "week", "shelomiqtph.PorteEnemie", 1, "verTime");
		}
	}

	@Override
	public void onDestroyView() {
		// Speech is stopped and shut down with the view; onDetach and onDestroy run the same stop
		// and shutdown on the same instance again.
		stopSpeech(tts);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// After this, context is null until the next onAttach.
		context = null;
	}

	@Override
	public void onDestroy() {
		stopSpeech(tts);

		if (pendingTextSize) {
			FontSizePopup.INSTANCE.release();
		}

		// Both pickers are dismissed and cancelled so no dialog stays attached to a window after
		// the fragment is destroyed.
		if (timeDialog != null) {
			timeDialog.dismiss();
			timeDialog.cancel();
		}

		if (timePickerDialog != null) {
			timePickerDialog.dismiss();
			timePickerDialog.cancel();
		}

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The shared main menu is inflated with group dividers, and the settings item is hidden
		// because this screen already shows settings.
		MenuCompat.setGroupDividerEnabled(menu, true);
		menuInflater.inflate(R.menu.menu_main, menu);

		//Get menu items
		MenuItem settingsItem = menu.findItem(R.id.menu_settings);
		MenuItem storeItem = menu.findItem(R.id.menu_store);
		MenuItem videoItem = menu.findItem(R.id.menu_video);

		//Hide store and video menu items when they are not available
		if (!helper.isFeatureEnabled(context,"str")) {
			storeItem.setVisible(false);
		}

		if (!helper.isFeatureEnabled(context,"vid")) {
			videoItem.setVisible(false);
		}

		settingsItem.setVisible(false);
	}

	@Override
	public void onInit(int status) {
		populateLanguages();
		populateVoices();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register prefs listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister prefs listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Only speech is stopped on pause; the engine stays bound until onDestroyView or onDetach
		// shuts it down.
		if (tts != null) tts.stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (pendingTextSize) {
			FontSizePopup.INSTANCE.release();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the raw result into calls to onPermissionsGranted or
		// onPermissionsDenied on this fragment.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//Initiate the settings data
		SharedPreferences settingsPrefs = helper.getPrefs(StraitHands.getAppContext());

		if (sharedPreferences != null){
			if (key.equals("pref_perm_location")) {
				// When the key is absent the value counts as true, so a permission request is
				// made.
				if (sharedPreferences.getBoolean("pref_perm_location", true)) {
					//Ask for location permission
					if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// The request code 25 must match the location case in onPermissionsGranted and onPermissionsDenied, which log
						// the result and reset the switch on denial.
						EasyPermissions.requestPermissions(
								helper.buildPermissionRequest(
										context,
										this,
										25,
										Manifest.permission.ACCESS_COARSE_LOCATION
								)
						);
					}
				}else {
					// Turning the switch off only shows a message; no permission is revoked here.
					Toast.makeText(
							context,
							String.valueOf(getResources().getText(R.string.permission_disabled_message)),
							Toast.LENGTH_LONG
					).show();
				}
			}

			if (key.equals("pref_perm_state")) {
				// Same flow as location: request code 35 when missing, a message when switched
				// off.
				if (sharedPreferences.getBoolean("pref_perm_state", true)) {
					//Ask for permission
					if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
						// The request code 35 must match the phone-state case in onPermissionsGranted and onPermissionsDenied.
						EasyPermissions.requestPermissions(
								helper.buildPermissionRequest(
										context,
										this,
										35,
										Manifest.permission.READ_PHONE_STATE
								)
						);
					}
				}else {
					Toast.makeText(
							context,
							String.valueOf(getResources().getText(R.string.permission_disabled_message)),
							Toast.LENGTH_LONG
					).show();
				}
			}

			if (key.equals("pref_perm_overlay")) {
				if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
					// The overlay grant result is checked in onActivityResult, which unchecks the
					// switch if drawing over other apps is still not allowed.
					helper.requestOverlayPermission(context, this);
				}
			}

			if (key.equals("pref_perm_autostart")) {
				//Go for the autostart panel
				for(Intent intent : helper.autostartIntents) {
					if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						startActivity(intent);
						if (settingsPrefs != null) {
							settingsPrefs.edit().putInt("chinesePermission", 1).apply();
						}
						break;
					}
				}
			}

			if (key.equals("pref_toolbar")) {
				// The toolbar state comes from the helper, not from the sharedPreferences value
				// passed in.
				boolean isToolbarChecked = helper.isToolbarEnabled(context);

				if (!isToolbarChecked) {
					Intent toolbarService = new Intent(context, ToolbarService.class);
					context.stopService(toolbarService);
					if (settingsPrefs != null) {
						settingsPrefs.edit().putInt("toolbar_mode", 2).apply();//Pause
					}
				}else {
					if (settingsPrefs != null) {
						settingsPrefs.edit().putInt("toolbar_mode", 1).apply();//Start
					}
					helper.startToolbar(context);
				}

				tracker.logEvent(context, "Preferences", "Toolbar", String.valueOf(isToolbarChecked));
			}

			if (key.equals("pref_caller")) {
				// The caller switch drives the visibility of both the phone state and the overlay
				// switches; when absent it counts as on.
				boolean isActive = sharedPreferences.getBoolean("pref_caller", true);

				if (statePreference != null) {
					statePreference.setVisible(isActive);
				}

				if (overlayPreference != null) {
					overlayPreference.setVisible(isActive);
				}
			}

			if (key.equals("pref_night_mode")) {
				tracker.logEvent(StraitHands.getAppContext(), "Preferences", "Action", "NightMode");

				//Check which mode is on
				if (modType == 2) {
					//Go to light
					modType = 1;
					if (settingsPrefs != null) {
						settingsPrefs.edit().putInt("modType", modType).apply();
					}
					AppCompatDelegate.setDefaultNightMode(1);
				} else if (modType == 1){
					//Go to dark
					modType = 2;
					if (settingsPrefs != null) {
						settingsPrefs.edit().putInt("modType", modType).apply();
					}
					AppCompatDelegate.setDefaultNightMode(2);
				}else {
					modType = 1;
					if (settingsPrefs != null) {
						settingsPrefs.edit().putInt("modType", modType).apply();
					}
					//Go to light
					AppCompatDelegate.setDefaultNightMode(1);
				}
			}

			if (key.equals("pref_audio_voices")) {
				if (voicesPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Writes the list's current value back under the same key, which is only done
					// on API 21 and later.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("pref_audio_voices", voicesPreference.getValue());
					editor.apply();
				}
			}

			if (key.equals("pref_audio_lang")) {
				// A new audio language rebuilds the voice list, since voices are filtered by the
				// language part of this value.
				populateVoices();
			}

			if (key.equals("pref_daily_verses") && dailyVersesPreference != null) {
				// Changing the frequency reschedules with the stored time; "never" still calls
				// scheduleAlarm, with the "never" mode.
				dailyTime = sharedPreferences.getString("verTime", helper.getDefaultVerseTime());

				if (dailyTime.equals("0:00")) {
					dailyTime = helper.getDefaultVerseTime();
				}

				String[] alarmTime = dailyTime.split(":");

				int mMinute = Integer.parseInt(alarmTime[1]);
				// The parts are rebuilt from ints, so "18:30" stays "18:30" but "7:05" is passed
				// on as "7:5".
				int mHour = Integer.parseInt(alarmTime[0]);

				switch (dailyVersesPreference.getValue()) {
					case "0":
						//Daily
						helper.scheduleAlarm(1, mHour + ":" + mMinute, context, "day", "shelomiqtph.PorteEnemie", 1, "verTime");
						tracker.logEvent(context, "Alarm", "Set", "day");
						break;
					case "1":
						//Weekly
						helper.scheduleAlarm(1, mHour + ":" + mMinute, context, "week", "shelomiqtph.PorteEnemie", 1, "verTime");
						tracker.logEvent(context, "Alarm", "Set", "week");
						break;
					case "2":
						//Never
						tracker.logEvent(context, "Alarm", "Set", "never");
						helper.scheduleAlarm(1, mHour + ":" + mMinute, context, "never", "shelomiqtph.PorteEnemie", 1, "verTime");
						break;
				}
			}
		}
	}

    /**
     * Does nothing when no engine was created.
     */
    private void stopSpeech(TextToSpeech mTextToSpeech) {
        if (mTextToSpeech != null){
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
    }


	/**
	 * Holds a stored value (key) and a display text (label); the lists below are sorted with
	 * BY_LABEL.
	 */
	static class SortableEntry implements Comparable<SortableEntry> {
		private final String label;
		private final String key;

		SortableEntry(String key, String label) {
			this.key = key;
			this.label = label;
		}

		@Override
		public int compareTo(SortableEntry another) {
			return 0;
		}

		public static Comparator<SortableEntry> BY_LABEL = new Comparator<SortableEntry>() {

			@Override
			public int compare(SortableEntry one, SortableEntry two) {
				// Both labels are uppercased and then compared ignoring case, so sorting is
				// case-insensitive, e.g. "español" sorts before "Français".
				return one.getLabel().toUpperCase().compareToIgnoreCase(two.getLabel().toUpperCase());
			}

		};

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Fills the audio language list with every available locale whose language the speech engine
	 * supports, sorted by display name.
	 */
	private void populateLanguages() {
		List<SortableEntry> entries = new ArrayList<>();
		Locale[] locales = Locale.getAvailableLocales();

			for (Locale locale : locales) {
				try {
					// Only an exact LANG_AVAILABLE answer is kept; LANG_COUNTRY_AVAILABLE and
					// LANG_COUNTRY_VAR_AVAILABLE are different values and drop out.
					if (tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
						// Only the first letter is uppercased, so a display name "español
						// (México)" becomes "Español (México)".
						String label = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
						// The stored key is Locale.toString, for example "en" or "en_US", which
						// populateVoices later cuts at "_".
						entries.add(new SortableEntry(String.valueOf(locale), label));
					}
				} catch (MissingResourceException e) {
					// thrown when a locale has no ISO3 code available
				}
			}

		Collections.sort(entries, SortableEntry.BY_LABEL);
		CharSequence[] labels = new CharSequence[entries.size()];
		CharSequence[] keys = new CharSequence[entries.size()];

		for (int i = 0; i < labels.length; i++) {
			labels[i] = entries.get(i).label;
			keys[i] = entries.get(i).key;
		}

		//Make sure that there is at least a language in the list
		if (labels.length > 0) {
			audioLangPreference.setEntries(labels);
			audioLangPreference.setEntryValues(keys);
			audioLangPreference.setEnabled(true);
		}

		String audioLanguage = prefs.getString("pref_audio_lang", null);

		// When no language is stored, the default resource is set; setValue persists it, and the
		// change reaches onSharedPreferenceChanged while the listener is registered.
		if (audioLanguage == null) {
			audioLangPreference.setValue(getString(R.string.default_tts_language));
		}
	}

	/**
	 * Hides the voice option when no engine exists or below API 21; otherwise lists the engine's
	 * voices whose locale starts with the chosen language.
	 */
	private void populateVoices() {
		if (tts == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			//Hide the menu if the tts engine has not been initiated
			voicesPreference.setVisible(false);
		}else {
			List<SortableEntry> entries = new ArrayList<>();
			try {
				Set<Voice> voices = tts.getVoices();
				if (voices != null){
					for (Voice voice : voices) {
						// The language is read again for each voice; "en_US" is cut to "en", so
						// voices for "en_GB" and "en_US" both match.
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

						String ttsLang = settings.getString("pref_audio_lang", getString(R.string.default_tts_language));

						//Match on the language part only
						if (ttsLang.contains("_")){
							ttsLang = ttsLang.split("_")[0];
						}

						if (voice.getLocale().toString().startsWith(ttsLang)) {
							// The stored value packs name, locale, quality, latency, the network
							// flag and features joined by ";", while the label is just the voice
							// name.
							String descriptor = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();

							entries.add(new SortableEntry(descriptor, voice.getName()));
						}
					}
				}else {
					//Install all the voices
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				}
			}catch (Exception ignored) {
			}
			Collections.sort(entries, SortableEntry.BY_LABEL);

			CharSequence[] labels = new CharSequence[entries.size()];
			CharSequence[] keys = new CharSequence[entries.size()];

			for (int i = 0; i < labels.length; i++) {
				// The voice name is rewritten for display, each check working on the result of the
				// previous one; for example "en-us-x-abc#female_1-local" becomes "en_US (" +
				// helper.localize("female 1 local") + ")".
				String key = entries.get(i).label;

				if(key.contains("#")){
					String[] details = key.split("#");
					String localized_quality = details[1].replace("_"," ").replace("-"," ");
					String[] keyParts = details[0].split("-");
					key = keyParts[0] + "_"+ keyParts[1].toUpperCase()+" ("+helper.localize(localized_quality)+")";
				}
				// Example: "en-us-x-abc-local" splits into "en-us" and "abc-local", giving "en_US
				// (" + helper.localize("abc local") + ")".
				if(key.contains("-x-")){
					String[] details = key.split("-x-");
					String[] keyParts = details[0].split("-");
					String localized_quality = details[1].replace("-"," ");
					key = keyParts[0] + "_"+ keyParts[1].toUpperCase()+" ("+helper.localize(localized_quality)+")";
				}

				// Example: "de-DE" gives "de (" + helper.localize("DE") + ")", and "en-US-std"
				// gives "en_US (" + helper.localize("std") + ")"; other dash counts leave the text
				// unchanged.
				if(key.contains("-")){
					String[] details = key.split("-");
					if(details.length==2){
						key = details[0] + " ("+ helper.localize(details[1])+")";
					}else if(details.length==3){
						key = details[0] +"_"+details[1]+" ("+ helper.localize(details[2])+")";
					}
				}
				labels[i] = key;
				// Only the label is rewritten; the stored value stays the full ";"-joined
				// descriptor built above.
				keys[i] = entries.get(i).key;
			}

			//Make sure that there is at least a voice in the list
			if (labels.length > 0) {
				voicesPreference.setEntries(labels);
				voicesPreference.setEntryValues(keys);
				voicesPreference.setEnabled(true);
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// 25 is the location request and 35 the phone state request sent from
		// onSharedPreferenceChanged; a grant is only logged.
		switch (requestCode) {
			case 25:
				tracker.logEvent(context, "Permission", "Location", "Granted");
				break;
			case 35:
				tracker.logEvent(context, "Permission", "State", "Granted");
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		TwoStatePreference switchPreference;

		// On denial the stored flag is set to false and the matching switch is unchecked so the
		// screen matches the missing permission.
		switch (requestCode) {
			case 25:
				tracker.logEvent(context, "Permission", "Location", "Denied");
				prefs.edit().putBoolean("pref_perm_location", false).apply();
				switchPreference = locationPreference;
				switchPreference.setChecked(false);
				break;
			case 35:
				tracker.logEvent(context, "Permission", "State", "Denied");
				prefs.edit().putBoolean("pref_perm_state", false).apply();
				switchPreference = statePreference;
				switchPreference.setChecked(false);
				break;
		}

		// The denial message is shown for every request code, including codes not listed above.
		Toast.makeText(
				context,
				String.valueOf(getResources().getText(R.string.permission_denied_message)),
				Toast.LENGTH_LONG
		).show();
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
		activity = getActivity();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request code: from API 23, if the app still cannot draw overlays, the
		// stored flag and the switch are turned off and a denial message is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context.getApplicationContext())) {
				prefs.edit().putBoolean("pref_perm_overlay", false).apply();
				overlayPreference.setChecked(false);
				Toast.makeText(
						context,
						String.valueOf(getResources().getText(R.string.permission_denied_message)),
						Toast.LENGTH_LONG
				).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
