/*
 * Collects a support request (a PIN plus optional name, customer number, email and problem
 * description) and exchanges it with the support web service for agent session settings, then
 * starts the Applet activity. Submitting runs sendRequest(), which validates input and either
 * calls getRegion() to look the PIN's region up or goes straight to sendRequest(region) with
 * "legacy". On a valid reply the returned credentials are saved to the "serverSettings"
 * preferences and the form is cleared. The "appSettings" preferences shared by several methods
 * hold the dark theme, advanced-options and stage flags. A file browser fragment can be overlaid
 * on top, gated by a storage permission request.
 */
package com.britedor.baseapplet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.britedor.baseapplet.connection.network.WSDefs;
import com.britedor.baseapplet.connection.structs.BAAsyncHttpClient;
import com.britedor.baseapplet.crusher.CrashCrusher;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.baseapplet.xml.PINCodeResponse;
import com.britedor.baseapplet.xml.XmlProcessor;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
  *	Class to show Main UI with requestSupport form
  *
  */
public class MainActivity
		extends AppCompatActivity
{

	//-----------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------
	private static final int REQUEST_EXTERNAL_STORAGE = 0;

	/* Storage permissions requested before showing the file browser */
	private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


	// ++ Variables -------------------------------------------------------------------------------------------------
	private Context context;

	private Toolbar toolbar;
	private LinearLayout llTopView, llTopImageLogo, llPin, llAdvancedOptions;
	private ImageView ivLogo, ivBackground, ivLogoText;
	private TextView tvPin;
	private ImageButton ibClearPin, ibAdvancedOptionsExpand;
	private EditText etPin, etName, etNumber, etEmail, etDescription;
	private Button btnSendRequest, btnDisclaimer, btnAdvancedOptions;
	private ScrollView scrollView;
	private RelativeLayout rrLoading;
	private CheckBox cbStage;

	/**
	 * File browser fragment currently or last shown; assigned by showFtp and the logs-folder menu
	 * item and removed by hideFtp, so hideFtp must only run after one of them has set it.
	 */
	private FTP ftp;
	/**
	 * True while a storage permission request made by showFtp is pending, so
	 * onRequestPermissionsResult knows to open the browser once access is granted; showFilesFile
	 * keeps the start folder for that retry.
	 */
	private boolean showFiles;
	private File showFilesFile;


	//-----------------------------------------------------------------------------
	// Public methods
	//-----------------------------------------------------------------------------
	/**
	 * Initialice activity and assign variables
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		context = this;

		toolbar = findViewById(R.id.toolbar);
		llTopView = findViewById(R.id.llTopView);
		llTopImageLogo = findViewById(R.id.llTopImageLogo);
		llPin = findViewById(R.id.llPin);
		ivLogo = findViewById(R.id.ivLogo);
		ivBackground = findViewById(R.id.ivBackground);
		ivLogoText = findViewById(R.id.ivLogoText);
		tvPin = findViewById(R.id.tvPin);
		ibClearPin = findViewById(R.id.ibClearPin);
		etPin = findViewById(R.id.etPin);
		etName = findViewById(R.id.etName);
		etNumber = findViewById(R.id.etNumber);
		etEmail = findViewById(R.id.etEmail);
		etDescription = findViewById(R.id.etDescription);
		btnSendRequest = findViewById(R.id.btnSendRequest);
		btnDisclaimer = findViewById(R.id.btnDisclaimer);
		btnAdvancedOptions = findViewById(R.id.btnAdvancedOptions);
		ibAdvancedOptionsExpand = findViewById(R.id.ibAdvancedOptionsExpand);
		llAdvancedOptions = findViewById(R.id.llAdvancedOptions);
		scrollView = findViewById(R.id.scrollView);
		rrLoading = findViewById(R.id.rrLoading);
		cbStage = findViewById(R.id.cbStage);

		setSupportActionBar(toolbar);

		etPin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the PIN field has text, so clearing it through
				// ibClearPin also hides the button.
				ibClearPin.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

				// The listener is removed while the text is rewritten, since setText would
				// otherwise call afterTextChanged again and loop forever.
				etPin.removeTextChangedListener(this);
				// Spaces are stripped and then reinserted after the third and seventh characters,
				// e.g. "123456789" becomes "123 456789" and then "123 456 789"; "123456" becomes
				// "123 456" (length 7, so no second space).
				StringBuilder text = new StringBuilder(etPin.getText().toString().replace(" ", ""));
				if(text.length() > 3)
					text.insert(3, " ");
				if(text.length() > 7)
					text.insert(7, " ");

				etPin.setText(text.toString());
				// setText moves the cursor, so it is put back at the end to let typing continue
				// after the inserted spaces.
				etPin.setSelection(text.length());
				etPin.addTextChangedListener(this);
			}
		});
		etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Pressing Done on the keyboard hides it and submits the form, the same as tapping
				// the send button.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					etPin.clearFocus();

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);

					btnSendRequest.performClick();
				}
				// Returning false leaves the editor action unconsumed, so the default handling for
				// the action still runs after the submit.
				return false;
			}
		});
		ibClearPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				etPin.setText("");
			}
		});
		btnAdvancedOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showHideAdvancedOptions();
			}
		});
		ibAdvancedOptionsExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showHideAdvancedOptions();
			}
		});
		btnSendRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				sendRequest();
			}
		});
		btnDisclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				showDisclaimerPopup();
			}
		});
		// Returning true consumes the touches this listener receives, so the scroll view's own
		// touch handling does not run and a drag does not scroll it; children still get taps, and
		// scrolling happens through the fullScroll calls in showHideAdvancedOptions.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// Restores the expanded state saved by showHideAdvancedOptions; because that method
		// toggles, this expands the panel only if it starts out GONE.
		if(getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("advancedOptionsExtended", false))
			showHideAdvancedOptions();

		llTopImageLogo.setVisibility(View.GONE);
		ivLogo.setVisibility(View.VISIBLE);

		// The stage checkbox mirrors the "is_stage" preference, and every change is written
		// straight back so the value survives restarts.
		cbStage.setChecked(getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("is_stage", false));
		cbStage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("is_stage", isChecked).apply();
			}
		});

		// Initial log info is written before crash reports are sent, so the log records this start
		// before any upload.
		startLogger();

		// Send any existing crashes to backend
		CrashCrusher crushers = new CrashCrusher(context);
		// Crash reports saved by CrashCrusher are sent on every creation of this activity, not
		// only on the first launch.
		crushers.sendCrashesToServer();
	}

	@Override
	public void onBackPressed()
	{
		// check if we are showing ftp and distribute back pressed event
		if(ftp != null && ftp.isVisible())
		{
			// While the file browser is visible, the back key goes to it first; when
			// checkBackPressed returns false the fragment is removed. Either way the exit dialog
			// is not shown.
			if(!ftp.checkBackPressed())
				hideFtp();

			return;
		}

		// The exit confirmation follows the saved theme; it cannot be cancelled by touching
		// outside, so the user must pick Cancel or Exit, and Exit finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight );
		builder.setCancelable(false)
				.setTitle(getResources().getString(R.string.close_applet_title))
				.setMessage(getResources().getString(R.string.close_applet));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.exit_string, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
		// The Dark theme menu check mark is set from the stored preference each time the menu is
		// built, including after invalidateOptionsMenu calls in showFtp and hideFtp.
		MenuItem darkTheme = menu.findItem(R.id.darkTheme);
		darkTheme.setChecked(getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			// Opens the file browser with no start folder; showFtp handles the permission check.
			case R.id.fileManager:
				showFtp();
				return true;
			case R.id.logsFolder:
				// Prepares a browser with share enabled, a close listener that removes it and a
				// start folder of "/Logs" under the first storage root returned by
				// UtilsJava.getStorage.
				ftp = new FTP();
				ftp.setActivity(this);
				ftp.allowShare(true);

				File path = UtilsJava.getStorage(this).get(0);
				File logFiles = new File(path.getPath() + "/Logs");
				ftp.setStartFilePath(logFiles);

				ftp.setOnCloseListener(new OnCloseListener()
				{
					@Override
					public void onClose()
					{
						hideFtp();
					}
				});
				// showFtp repeats the permission check and, when access is granted, builds and
				// adds its own FTP instance, assigning it to ftp.
				showFtp(logFiles);
				return true;
			// Flips the check mark, stores the new value under "darkTheme" and repaints the screen
			// at once; the dialogs read the same flag when they are built.
			case R.id.darkTheme:
				item.setChecked(!item.isChecked());
				getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("darkTheme", item.isChecked()).apply();
				setTheme(item.isChecked());
				return true;
			default:
				break;
		}

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Theme and layout are reapplied on every resume, so a theme change takes effect here as
		// well.
		setTheme(getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false));
		alignViews();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// hide the keyboard when touching outside the focused EditText
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Only an EditText that has focus is considered; a touch outside its visible on-screen
			// bounds clears focus and hides the keyboard. The event is always passed on
			// afterwards, so the touched view still receives it.
			View v = getCurrentFocus();
			if(v instanceof EditText)
			{
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if(!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
				{
					v.clearFocus();

					InputMethodManager imm =
							(InputMethodManager)getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked, which matches READ_EXTERNAL_STORAGE, the first entry
		// of PERMISSIONS_STORAGE.
		if(requestCode == REQUEST_EXTERNAL_STORAGE)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The browser opens only if showFtp started this request, using the start folder
				// it saved; if access is denied nothing opens and showFiles stays true.
				if(showFiles)
				{
					showFtp(showFilesFile);
				}
			}
		}
	}


	//-----------------------------------------------------------------------------
	// Private methods
	//-----------------------------------------------------------------------------
	/**
	 * Write the initial log info
	 */
	private void startLogger()
	{
		// Write the log
		BALog.LogInitialInfo(context);
	}

	/**
	 * Align Layout views
	 */
	private void alignViews()
	{
		// The scroll view is hidden while the background margin is adjusted and shown again
		// afterwards.
		scrollView.setVisibility(View.INVISIBLE);

		// Heights are converted from pixels to dp so the comparison does not depend on screen
		// density.
		int viewHeight = (int) Utils.PixelsToDp(scrollView.getHeight(), context);
		int topViewHeight = (int) Utils.PixelsToDp(llTopView.getHeight(), context);

		// The margin is applied only when the top view is under half the scroll view height; e.g.
		// 250dp against 600dp gives 500 < 600 and is applied, while 320dp gives 640 and is not.
		if ((topViewHeight * 2) < viewHeight)
		{
			((LinearLayout.LayoutParams)ivBackground.getLayoutParams()).topMargin = Utils.DpToPixels(-30, context);
			((LinearLayout.LayoutParams)ivBackground.getLayoutParams()).topMargin = Utils.DpToPixels(56, context);
			// The params object was changed in place, so it is set back on the view to make the
			// new margin take effect.
			ivBackground.setLayoutParams(ivBackground.getLayoutParams());
		}

		scrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set diferent themes used in application
	 * Light - Default theme
	 * Dark - Dark gray theme
	 * @param dark Boolean
	 */
	private void setTheme(boolean dark)
	{
		// Each branch sets the same group of views, root and top background, PIN colours and box,
		// logo images and advanced-option rows, so a view added to one branch must also be added
		// to the other.
		if(dark)
		{
			// background
			findViewById(R.id.rootView).setBackgroundColor(ContextCompat.getColor(this, R.color.Black));

			// top layout
			llTopView.setBackgroundColor(ContextCompat.getColor(this, R.color.Black));

			// pin
			etPin.setTextColor(ContextCompat.getColor(this, R.color.White));
			etPin.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_pin_box_dark));

			// images
			ivLogoText.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sw_msp_text_icon_white));
			ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.brand_logo_dark));

			//advanced options
			for(int i=0; i<llAdvancedOptions.getChildCount(); i++)
			{
				// Each child of llAdvancedOptions must be a LinearLayout whose first child is a
				// TextView, otherwise these casts throw ClassCastException.
				LinearLayout ll = (LinearLayout) llAdvancedOptions.getChildAt(i);
				ll.setBackgroundColor(ContextCompat.getColor(this, R.color.GraySeparator));
				((TextView)ll.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.Gray));
			}
		}
		else
		{
			// background
			findViewById(R.id.rootView).setBackgroundColor(ContextCompat.getColor(this, R.color.LightGray));

			// top layout
			llTopView.setBackgroundColor(ContextCompat.getColor(this, R.color.White));

			// pin
			etPin.setTextColor(ContextCompat.getColor(this, R.color.Black));
			etPin.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_pin_box));

			// images
			ivLogoText.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sw_msp_text_icon));
			ivLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.brand_logo));

			//advanced options
			for(int i=0; i<llAdvancedOptions.getChildCount(); i++)
			{
				LinearLayout ll = (LinearLayout) llAdvancedOptions.getChildAt(i);
				ll.setBackgroundColor(ContextCompat.getColor(this, R.color.White));
				((TextView)ll.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.DarkGray));
			}
		}
	}

	/**
	 * Show or Hide advanced options and animate arrow
	 */
	private void showHideAdvancedOptions()
	{
		// The panel state is read from its visibility, and the choice is saved under
		// "advancedOptionsExtended" for onCreate to restore.
		if (llAdvancedOptions.getVisibility() == View.GONE)
		{
			llAdvancedOptions.setVisibility(View.VISIBLE);
			ibAdvancedOptionsExpand.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select_up));
			getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("advancedOptionsExtended", true).apply();
			// Scrolling to the bottom is posted so it runs after the newly visible options have
			// been laid out; done at once, it would stop short of them.
			scrollView.postDelayed(new Runnable()
			{
				public void run()
				{
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, 1);
		} else
		{
			// When collapsing, the scroll to the top is posted at 1 ms and hiding at 10 ms, so the
			// view scrolls up before the options disappear.
			scrollView.postDelayed(new Runnable()
			{
				public void run()
				{
					scrollView.fullScroll(View.FOCUS_UP);
				}
			}, 1);
			llAdvancedOptions.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					llAdvancedOptions.setVisibility(View.GONE);
					ibAdvancedOptionsExpand.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_page_right));
					getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("advancedOptionsExtended", false).apply();
				}
			}, 10);
		}
	}

	/**
	 * Show an AlertDialog with Disclaimer Text
	 */
	public void showDisclaimerPopup()
	{
		BALog.WriteToLog("[MainActivity] showDisclaimerPopup");
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight);
		builder.setTitle(getResources().getString(R.string.disclaimer_title))
			.setMessage(Html.fromHtml(getString(R.string.disclaimer)))
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

		// The message view only exists once the dialog is shown, so the link handling is attached
		// after show().
		AlertDialog dialog = builder.show();
		// LinkMovementMethod makes the links in the HTML disclaimer text open when tapped.
		if(dialog.findViewById(android.R.id.message) != null)
			((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Show the FTP file browser fragment
	 */
	public void showFtp()
	{
		showFtp(null);
	}
	public void showFtp(File startFile)
	{
		// Without write access the request is saved in showFiles and showFilesFile and permission
		// is asked for; onRequestPermissionsResult calls back here when it is granted.
		if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			showFiles = true;
			showFilesFile = startFile;
			ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		} else
		{
			showFiles = false;
			showFilesFile = null;

			ftp = new FTP();
			ftp.setActivity(this);
			ftp.allowShare(true);

			// A start path is set only when one is given and is not a regular file, so a folder or
			// a path that does not exist yet is passed on, while a file is ignored and the
			// browser's default start is used.
			if(startFile != null && !startFile.isFile())
				ftp.setStartFilePath(startFile);

			ftp.setOnCloseListener(new OnCloseListener()
			{
				@Override
				public void onClose()
				{
					hideFtp();
				}
			});

			// The fragment is added over android.R.id.content, on top of the whole layout, and
			// committed synchronously even if state has already been saved.
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.add(android.R.id.content, ftp)
					.commitNowAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			// The action bar is hidden while the browser covers the screen and the menu is
			// rebuilt; hideFtp reverses both.
			getSupportActionBar().hide();

			invalidateOptionsMenu();
		}
	}

	/**
	 * Hide the FTP file browser fragment
	 */
	public void hideFtp()
	{
		// Removes the fragment held in ftp; executePendingTransactions forces the asynchronous
		// commit to finish before the action bar comes back.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
				.remove(ftp)
				.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();

		getSupportActionBar().show();

		invalidateOptionsMenu();
	}

	/**
	 * Check internet, PIN and Email before requesting support
	 */
	public void sendRequest()
	{
		// Checks run in order (network, PIN length, email), and only when all pass does the
		// loading overlay appear and a request start; each failure shows a red snackbar.
		BALog.WriteToLog("[MainActivity] sendRequest");

		// check if there is internet connection
		if(!Utils.isNetworkConnected(context))
		{
			BALog.WriteToLog("[MainActivity] sendRequest - Network not connected");
			Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.not_internet_available), Snackbar.LENGTH_LONG);
			snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
			snackbar.show();

			return;
		}

		// With the formatting applied by the PIN watcher, six digits give length 7 ("123 456") and
		// use the legacy region directly, while seven or more digits give length 8 or more and
		// need a region lookup first; shorter input is rejected.
		if(etPin.length() > 7)
		{
			// Email is optional; it is validated only when something was typed.
			if(etEmail.length() > 0 && !Utils.isValidEmail(etEmail.getText()))
			{
				BALog.WriteToLog("[MainActivity] sendRequest - Invalid email");
				Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.invalid_email), Snackbar.LENGTH_LONG);
				snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
				snackbar.show();

				return;
			}

			// The overlay starts at alpha 0 and fades in over 500 ms; it stays up until a response
			// handler fades it out.
			rrLoading.setAlpha(0);
			rrLoading.setVisibility(View.VISIBLE);
			rrLoading.animate().alpha(1f).setDuration(500);

			getRegion();
		}
		else if(etPin.length() == 7)
		{
			if(etEmail.length() > 0 && !Utils.isValidEmail(etEmail.getText()))
			{
				BALog.WriteToLog("[MainActivity] sendRequest - Invalid email");
				Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.invalid_email), Snackbar.LENGTH_LONG);
				snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
				snackbar.show();

				return;
			}

			rrLoading.setAlpha(0);
			rrLoading.setVisibility(View.VISIBLE);
			rrLoading.animate().alpha(1f).setDuration(500);

			// sending request with region legacy
			sendRequest("legacy");
		}
		else
		{
			// Five or fewer digits end here without any network call.
			BALog.WriteToLog("[MainActivity] sendRequest - Invalid Pin");
			Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.invalid_pin), Snackbar.LENGTH_LONG);
			snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
			snackbar.show();
		}
	}
	private void getRegion()
	{
		BALog.WriteToLog("[MainActivity] getRegion");
		// Asks the service which region the PIN belongs to; the PIN is sent with its display
		// spaces removed.
		AsyncHttpClient client = new BAAsyncHttpClient((Activity)context);
		RequestParams params = new RequestParams();
		params.add("pinCode", etPin.getText().toString().replace(" ", ""));
		params.add("lang", "en");
		params.add("Version", "3.0");
		params.put("isAndroid", "1");
		params.put("os", "android");

		client.post(WSDefs.COMSERVER_CHECK_PIN_REGION, params, new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result)
			{
				BALog.WriteToLog("[MainActivity] getRegion - onSuccess");
				if (result == null)
				{
					BALog.WriteToLog("[MainActivity] getRegion - null response");
					rrLoading.animate().alpha(0).setDuration(500);
					Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.unknow_pinerror), Snackbar.LENGTH_LONG);
					snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
					snackbar.show();
				}
				else if(SimpleXML.Extract(result, "success").equals("1") && SimpleXML.FindVariable(result, "region"))
				{
					// A reply counts as valid only when "success" is "1" and a "region" element
					// exists; the region is then passed on, and the overlay stays up for the
					// second request.
					String region = SimpleXML.Extract(result, "region");
					sendRequest(region);
				}
				else
				{
					BALog.WriteToLog("[MainActivity] getRegion - invalid");
					rrLoading.animate().alpha(0).setDuration(500);
					Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.unknow_pinerror), Snackbar.LENGTH_LONG);
					snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
					snackbar.show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Network or HTTP errors fade the overlay out and show the same generic PIN error
				// as an invalid reply.
				BALog.WriteToLog("[MainActivity] getRegion - onFailure - " + responseString + " - " + throwable.getLocalizedMessage());
				rrLoading.animate().alpha(0).setDuration(500);
				Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.unknow_pinerror), Snackbar.LENGTH_LONG);
				snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
				snackbar.show();
			}
		});
	}
	/**
	 * Send the request to the Support server
	 * The response contains agent parameters
	 * @param region String
	 */
	private void sendRequest(String region)
	{
		BALog.WriteToLog("[MainActivity] sendRequest - Region: " + region);
		// The target URL is built from the region's base address, "legacy" included, plus
		// "verifyserver.php"; the PIN is sent without spaces along with the form fields and the
		// device model.
		BAAsyncHttpClient client = new BAAsyncHttpClient((Activity)context, true);

		RequestParams params = new RequestParams();
		params.add("ServerUniqueID", "");
		params.add("PINCode", etPin.getText().toString().replace(" ", ""));
		params.add("CustomerName", etName.getText().toString());
		params.add("CustomerEmail", etEmail.getText().toString());
		params.add("CustomerClientNum", etNumber.getText().toString());
		params.add("ProblemDescr", etDescription.getText().toString());
		params.add("CustomerComputerName", android.os.Build.MODEL);
		params.add("CustomerComputerDomain", "");
		params.add("Suspended", "true");
		params.add("lang", "en");
		params.add("Version", "3.0");
		params.put("isAndroid", "1");
		params.put("os", "android");

		client.post(WSDefs.getTechWsURL(region) + "verifyserver.php" , params ,new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString)
			{
				BALog.WriteToLog("[MainActivity] sendRequest - onSuccess");
				if (responseString == null)
				{
					BALog.WriteToLog("[MainActivity] sendRequest - null response");
					rrLoading.animate().alpha(0).setDuration(500);
					Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.unknow_pinerror), Snackbar.LENGTH_LONG);
					snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
					snackbar.show();
				}
				else
				{
					final PINCodeResponse pinCodeResponse = XmlProcessor.ParsePINCodeResponse(responseString);
					// A "valid" value of "1" means the PIN was accepted; any other value shows the
					// server's failure dialog.
					if(pinCodeResponse.valid.equals("1"))
					{
						BALog.WriteToLog("[MainActivity] sendRequest - valid");
						// Stores everything the Applet session needs in the "serverSettings"
						// preferences, written with apply so the write finishes in the background.
						SharedPreferences.Editor serverSettingsSharedPreferences = context.getSharedPreferences("serverSettings", Context.MODE_PRIVATE).edit();
						serverSettingsSharedPreferences.putString("serverUniqueID", pinCodeResponse.macsuid);
						serverSettingsSharedPreferences.putString("serverid", pinCodeResponse.serverid);
						serverSettingsSharedPreferences.putString("serverpasswd", pinCodeResponse.serverpasswd);
						serverSettingsSharedPreferences.putString("gatewayip", pinCodeResponse.gatewayip);
						serverSettingsSharedPreferences.putString("gatewaytcpport", pinCodeResponse.gatewaytcpport);
						serverSettingsSharedPreferences.putString("supportrequestid", pinCodeResponse.supportrequestid);
						// With no name entered, the nickname becomes the device model followed by
						// "'s User", e.g. "ABC-1's User" for a model "ABC-1".
						serverSettingsSharedPreferences.putString("nickname", etName.length() > 0 ? etName.getText().toString() : android.os.Build.MODEL + "'s User");
						serverSettingsSharedPreferences.putString("agentPublicKey", pinCodeResponse.agentPublicKey);
						serverSettingsSharedPreferences.putString("agentPublicKeySign", pinCodeResponse.agentPublicKeySign);
						serverSettingsSharedPreferences.putString("agentPrivateKey", pinCodeResponse.agentPrivateKey);
						serverSettingsSharedPreferences.putString("agentSignSid", pinCodeResponse.agentSignSid);
						serverSettingsSharedPreferences.apply();

						// Update the serverid in the crash crusher preferences
						context.getSharedPreferences("crashCrusher", Context.MODE_PRIVATE).edit()
								.putString("serverid", pinCodeResponse.serverid)
								.apply();

						// The Applet activity gets the mandatory survey URL and the region as
						// extras; the other session values reach it through the saved preferences.
						Intent intent = new Intent(getApplicationContext(), Applet.class);
						intent.putExtra("mandatorySurvey", pinCodeResponse.mandatory_survey_url);
						intent.putExtra("region", region);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

						// The form is reset 500 ms after the Applet starts; Timer runs its task on
						// a background thread, so the view changes are posted to the UI thread.
						new Timer().schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// Clearing etPin runs its watcher, which also hides the clear
								// button.
								runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										// hide loading elements
										rrLoading.setAlpha(1);
										rrLoading.setVisibility(View.GONE);
										rrLoading.animate().alpha(0).setDuration(500);

										// clear elements
										etPin.setText("");
										etName.setText("");
										etEmail.setText("");
										etNumber.setText("");
										etDescription.setText("");
									}
								});
							}
						}, 500);
					}
					else
					{
						BALog.WriteToLog("[MainActivity] sendRequest - Invalid");
						// hide loading elements
						rrLoading.animate().alpha(0).setDuration(500);

						// The failure dialog follows the saved theme and prefers the server's
						// title and message, using the built-in invalid PIN strings when they are
						// empty.
						AlertDialog.Builder builder = new AlertDialog.Builder(context, getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false) ? R.style.AlertDialogDark : R.style.AlertDialogLight);
						builder.setTitle(!pinCodeResponse.failureTitle.isEmpty() ? pinCodeResponse.failureTitle : getResources().getString(R.string.invalid_pin_title));
						builder.setMessage(!pinCodeResponse.failureMessage.customError.errorMsg.isEmpty() ? pinCodeResponse.failureMessage.customError.errorMsg : getResources().getString(R.string.invalid_pin));

						// Error type "2" gets Yes and No buttons, each opening its own server URL
						// if one was given; any other type gets a single Ok button with its own
						// optional URL.
						if(pinCodeResponse.failureMessage.customError.errorType.equals("2"))
						{
							builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// URLs are trimmed before being opened, and a null URL
										// simply closes the dialog.
										if(pinCodeResponse.failureMessage.customError.errorYesUrl != null)
											Utils.browseURL(pinCodeResponse.failureMessage.customError.errorYesUrl.trim(), context);
										dialog.dismiss();
									}
								})
								.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if(pinCodeResponse.failureMessage.customError.errorNoUrl != null)
											Utils.browseURL(pinCodeResponse.failureMessage.customError.errorNoUrl.trim(), context);
										dialog.dismiss();
									}
								});
						} else
						{
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if(pinCodeResponse.failureMessage.customError.errorOkUrl != null)
											Utils.browseURL(pinCodeResponse.failureMessage.customError.errorOkUrl.trim(), context);
										dialog.dismiss();
									}
								});
						}

						builder.show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Logs the server's response text and the error message, then reports the same
				// generic PIN error as a null response.
				BALog.WriteToLog("[MainActivity] sendRequest - onFailure - " + responseString + " - " + throwable.getLocalizedMessage());
				rrLoading.animate().alpha(0).setDuration(500);
				Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.unknow_pinerror), Snackbar.LENGTH_LONG);
				snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Red));
				snackbar.show();
			}
		});
	}
}
