/*
 * Builds and runs the settings screen for the bubble wallpaper, keeping every value in the shared
 * preferences file "bubblesnewsettings". createPreferenceHierarchy assembles the categories in
 * code. Most clicks go through showDialog with one of the numbered dialog ids: onCreateDialog
 * builds each dialog once, and onPrepareDialog refreshes it on every show. A background can come
 * from the default list, from a photo picked through onActivityResult, or from a web gallery. That
 * gallery is loaded on a worker thread that reports back through messageHandler, and an AsyncTask
 * then saves the chosen image to the SD card. A picked or downloaded photo turns localization off,
 * and enabling localization clears the photo path. msgerror carries the text for both the error
 * dialog and the info dialog, so it must be set before either is shown.
 */
package zenmelix.wallpaper.bubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import zenmelix.app.xml.ParserXML;
import zenmelix.wallpaper.utility.Global;
import zenmelix.wallpaper.utility.ImageWebAdapter;
import zenmelix.wallpaper.utility.Locator;
import zenmelix.wallpaper.utility.SDCardUtility;
import zenmelix.wallpaper.utility.SunriseSunset2;

public class BubbleWallpaper2Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Created by AlertBackWebGalleryDialog. It is dismissed by that dialog's own handlers and also
	 * by the OK button of the info dialog, so a finished download closes the gallery as well.
	 */
	AlertDialog alertDialogBackImage;
	/**
	 * Reassigned by AlertLocationDialog each time the location dialog is built or prepared, so the
	 * OK and Cancel handlers always act on the dialog currently shown.
	 */
	public AlertDialog alertDialogLocation;	
	PreferenceScreen root;
	EditTextPreference editTextPref;
	CustomListPreference listPrefBack;
	private CheckBoxPreference localBoxPref;
	private Preference location;
	Intent intent;
	/**
	 * Exists only after DIALOG_NUM_BUBBLES has been created; onPrepareDialog relies on that order
	 * when it resets the bar.
	 */
	private SeekBar seekbarNumber;
	/**
	 * Mirrors the saved "num_bubble" value, with 10 as the default in both places, and sets the
	 * slider position as value minus one.
	 */
	private int numBubbles = 10;
	/**
	 * Request code for startActivityForResult; onActivityResult switches on it. It lives apart
	 * from the dialog ids below.
	 */
	private static final int PICK_IMAGE = 10;
	private static final int OPTION_PICK_IMAGE = 20;
	private AlertLocationDialog alertlocation;
	private static final int DIALOG_WEBBACK = 140;
	private ImageWebAdapter adapter;	
	private AlertBackWebGalleryDialog alertWebBack;	
	/**
	 * Full-size image URLs written by setImageAdapterWeb on the worker thread. Index i holds the
	 * image whose thumbnail sits at gallery position i.
	 */
	private String[] remoteImages;
	private ProgressDialog progressDialog;
	/**
	 * Shared message text. Writers set it before calling showDialog(DIALOG_ERROR) or
	 * showDialog(DIALOG_INFO), and onPrepareDialog copies it into the cached dialog.
	 */
	private String msgerror;	
	private AlertDialog alertErrorDialog;
    /**
     * Dialog ids for showDialog. The activity caches one dialog per id, so each value must be
     * distinct.
     */
    private static final int DIALOG_ERROR = 120;
    private static final int DIALOG_INFO = 150;
    private static final int DIALOG_LOCATION = 110;
	/**
	 * Same text as the literal that the code writes to "text_location" when no location is known;
	 * the localization click tests for it with startsWith.
	 */
	private static String NO_LOCATION = "No location set.";
	protected static final int DIALOG_NUM_BUBBLES = 130;	
    
	/**
	 * The Handler that gets information back from the Thread
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the thread that built the activity, so the worker thread started from the
			// web-backgrounds click can open dialogs through it. The value -11 means the load
			// failed and msgerror already holds the reason. Any other value means adapter and
			// remoteImages are filled. The progress dialog is dismissed in both cases.
			if(msg.what==-11)
				showDialog(DIALOG_ERROR);
			else {
				showDialog(DIALOG_WEBBACK);
			}
			progressDialog.dismiss();
		}		
	};
    /**
     * The preferences file name must be set before the hierarchy is built. Otherwise the
     * preferences created here would persist to the default file instead of "bubblesnewsettings",
     * which the direct getSharedPreferences calls read. The listener registered here is removed in
     * onDestroy.
     */
    @Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName("bubblesnewsettings");
        setPreferenceScreen(createPreferenceHierarchy());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Categories are added to root in the order they appear on screen: general, background,
        // shake, sound, then the link categories.
        root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
        dialogBasedPrefCat.setTitle(R.string.dialog_based_preferences);
        root.addPreference(dialogBasedPrefCat);
        setPreferenceScreen(root);
        
        // number of bubbles
        
        PreferenceScreen bubblesNumber = getPreferenceManager().createPreferenceScreen(this);
        // This screen holds no value of its own. Its click opens the slider dialog, which saves
        // the count under "num_bubble" instead.
        bubblesNumber.setKey("num_list_preference");
		bubblesNumber.setTitle(R.string.num_title_list_preference);
		dialogBasedPrefCat.addPreference(bubblesNumber);
		bubblesNumber.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_NUM_BUBBLES);
				return false;
			}
		});        
        
        // List preference 0
		CustomListPreference listPref = new CustomListPreference(this);
		listPref.setEntries(R.array.cube2_shapenames);
		listPref.setEntryValues(R.array.cube2_shapeprefix);
		listPref.setDialogTitle(R.string.dialog_title_list_preference);
		listPref.setKey("cube2_shape");
		listPref.setTitle(R.string.dialog_title_list_preference);
		listPref.setDefaultValue("140");
		
		dialogBasedPrefCat.addPreference(listPref);
		
		//list preference 1
		
		CustomListPreference listPrefSpeed = new CustomListPreference(this);
		listPrefSpeed.setEntries(R.array.speed_entries_list_preference);
		listPrefSpeed.setEntryValues(R.array.speed_entryvalues_list_preference);
		listPrefSpeed.setDialogTitle(R.string.speed_title_list_preference);
		listPrefSpeed.setKey("speed_list_preference");
		listPrefSpeed.setTitle(R.string.speed_title_list_preference);
		listPrefSpeed.setDefaultValue("N");
		
		dialogBasedPrefCat.addPreference(listPrefSpeed);				
        PreferenceCategory dialogBasedPrefBack = new PreferenceCategory(this);
        dialogBasedPrefBack.setTitle(R.string.dialog_based_back_preferences);
        root.addPreference(dialogBasedPrefBack);
		//Back SD List preference
		editTextPref = new EditTextPreference(this);
		// The default background list. Its value is cleared to "" whenever a gallery photo or a
		// web download becomes the background.
		listPrefBack = new CustomListPreference(this);
		listPrefBack.setEntries(R.array.back_entries_list_preference);
		listPrefBack.setEntryValues(R.array.back_entryvalues_list_preference);
		listPrefBack.setDialogTitle("Default Background");
		listPrefBack.setKey("back_list_preference");
		listPrefBack.setTitle("Default Background");
		listPrefBack.setDefaultValue("sfondo1");
		listPrefBack.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the photo text leaves the list choice as the active background. If
				// localization was on, it is switched off and msgerror is set before the warning
				// dialog is shown.
				editTextPref.setText("");				
				if (localBoxPref.isChecked()) {
					msgerror = "The localization will be disabled";
					localBoxPref.setChecked(false);					
					showDialog(DIALOG_ERROR);
				} 			
				return true;
			}
		});		
		dialogBasedPrefBack.addPreference(listPrefBack);
		

		// Back SD Text preference Photo


		editTextPref.setDialogTitle("Backgroud photo");
		// Its text is stored under "photo_path" and holds the URI of the picked photo. The same
		// key is also written directly by the localization click and by the download task.
		editTextPref.setKey("photo_path");
		editTextPref.setTitle("Gallery Background");
		editTextPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent();
				// Show only images, no videos or anything else
				intent.setType("image/*");
				// Preference.performClick runs the preference's own onClick before this listener,
				// so the text dialog is already open when the picker starts. onActivityResult
				// cancels that dialog once a photo comes back.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PICK_IMAGE);
				// The list value is cleared as soon as the picker starts, before any result
				// arrives.
				listPrefBack.setValue("");

				return false;
			}
		});
		dialogBasedPrefBack.addPreference(editTextPref);

		final CustomListPreference listPrefOptFoto = new CustomListPreference(this);
		listPrefOptFoto.setEntries(R.array.optFotoString_text);
		listPrefOptFoto.setEntryValues(R.array.optFotoString_values);
		listPrefOptFoto.setDialogTitle("How to fit");
		listPrefOptFoto.setKey("opt_Foto");
		listPrefOptFoto.setTitle("How to fit");
		listPrefOptFoto.setSummary("Set how to fit your custom background on the screen");
		dialogBasedPrefBack.addPreference(listPrefOptFoto);
		listPrefOptFoto.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {		
				return false;
			}
		});
		listPrefOptFoto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	
			public boolean onPreferenceChange(Preference preference, Object newValue) {		
				return true;
			}
		});				
		
		// The swipe, shake and sound checkboxes only persist booleans under their keys, and
		// nothing on this screen reacts to them.
		CheckBoxPreference swipeBoxPref = new CheckBoxPreference(this);
		swipeBoxPref.setKey("enable_swipe_preference");
		swipeBoxPref.setTitle("Enable Swipe effect");
		swipeBoxPref.setSummary("Only for the default backgrounds");
		dialogBasedPrefBack.addPreference(swipeBoxPref);		
		   				
		SharedPreferences settings = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE);
		// Seeds the Location summary with the saved text, using the same fallback literal that
		// other code writes when no location is known.
		String textnome = settings.getString("text_location", "No location set.");							

		//localization
		localBoxPref = new CheckBoxPreference(this);
		localBoxPref.setKey("EnableLocalization");
		localBoxPref.setDefaultValue(false);
		localBoxPref.setTitle("Enable Localization");
		localBoxPref.setSummary("Only for the default backgrounds");
		localBoxPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {				
				// The checkbox toggles itself before this listener runs, so isChecked() being true
				// means the user has just turned localization on. The photo path is then cleared
				// in both the preference and the file. If no location has been saved, the location
				// dialog opens, and its Cancel button unchecks the box again.
				if (((CheckBoxPreference)preference).isChecked()) {									
					editTextPref.setText("");
					SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();					
					prefs.putString("photo_path", "");
					prefs.commit();	
					SharedPreferences settings = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE);
					String textnome = settings.getString("text_location", "No location set.");										
					if (textnome.startsWith("No location set")) {			
						showDialog(DIALOG_LOCATION);
					}
				} 												
				return true;
			}
		});	
		dialogBasedPrefBack.addPreference(localBoxPref);
		location = getPreferenceManager().createPreferenceScreen(this);
		location.setKey("location_city");
		location.setTitle("Location");
		location.setSummary(textnome);
		location.setLayoutResource(R.layout.my_preference);
		location.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {				
				showDialog(DIALOG_LOCATION);				
				return false;
			}
		});        	
		// Keeps the Location row disabled while the localization checkbox is unchecked.
		location.setDependency("EnableLocalization");
		dialogBasedPrefBack.addPreference(location);

		Preference webBack = new Preference(this);
		webBack.setKey("web_backgrounds");
		webBack.setTitle("Web Backgrounds");
		webBack.setSummary("Download a background from the web");
		webBack.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The progress dialog is shown on the UI thread. The XML and thumbnail downloads
				// then run on a plain Thread, and messageHandler dismisses the progress dialog
				// when that thread posts its result.
				showProgressDialog("Loading please wait...");
				new Thread() {
					public void run() {
						try {
							// adapter and remoteImages are assigned before the message is sent, so
							// handleMessage and the later DIALOG_WEBBACK preparation see the
							// filled values.
							adapter = setImageAdapterWeb();
							messageHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							// A missing remote file gets its own text, and every other failure is
							// reported as no connection.
							msgerror = (e instanceof FileNotFoundException)
									? "File Not Found. Please contact support at support@studio.example"
									: "Cannot show the backgrounds from the web, because the phone is not connected to the internet";
							e.printStackTrace();
							messageHandler.sendEmptyMessage(-11);
						}
					}
				}.start();
				return true;
			}
		});
		dialogBasedPrefBack.addPreference(webBack);
		
		PreferenceCategory dialogBasedShakeBack = new PreferenceCategory(this);
        dialogBasedShakeBack.setTitle("Shake");
        root.addPreference(dialogBasedShakeBack);
        CheckBoxPreference shakeBoxPref = new CheckBoxPreference(this);
        shakeBoxPref.setKey("Shake");
        shakeBoxPref.setTitle("Enable Shake effect");
        dialogBasedShakeBack.addPreference(shakeBoxPref);

        PreferenceCategory dialogBasedSound = new PreferenceCategory(this);
        dialogBasedSound.setTitle("Sound");
        root.addPreference(dialogBasedSound);
        CheckBoxPreference soundBoxPref = new CheckBoxPreference(this);
		soundBoxPref.setKey("enable_sound_preference");
		soundBoxPref.setTitle("Enable Sound");
		dialogBasedSound.addPreference(soundBoxPref);
		// The link categories go after Sound, at the bottom of the screen.
		addLinksToOtherApps();
		return root;
    }

	/**
	 * Only PICK_IMAGE results are handled, and only when resultCode is RESULT_OK. A cancelled pick
	 * leaves the text dialog open and the list value already cleared.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case PICK_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// A picked photo always turns localization off, with a warning when it was on.
				boolean wasLocalized = localBoxPref.isChecked();
				if (wasLocalized)
					localBoxPref.setChecked(false);
				Uri selectedImage = data.getData();
				editTextPref.setText(selectedImage.getScheme() + "://"+selectedImage.getAuthority()+selectedImage.getPath());
				// Closes the text dialog that the preference opened on its own click.
				editTextPref.getDialog().cancel();
				listPrefBack.setValue("");
				if (wasLocalized) {
					msgerror = "The localization will be disabled";
					showDialog(DIALOG_ERROR);
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}

	/**
	 * Called once per id. The framework then reuses the returned dialog, and onPrepareDialog runs
	 * before every show. Unknown ids, or an exception while building the location or web dialogs,
	 * return null.
	 */
	@Override
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog dialog = null;
    	switch (id) {
	    	case DIALOG_LOCATION:
	    		try {	    			    			
	    			alertlocation = new AlertLocationDialog();
	    			dialog = alertlocation.getDialogLocation();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}			    
	    		break;
	    	case DIALOG_ERROR:
	    		dialog = getDialogError(msgerror);
	    		break;
	    	case DIALOG_NUM_BUBBLES:
				LayoutInflater inflaterBubbles = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflaterBubbles.inflate(R.layout.lights,	(ViewGroup) findViewById(R.id.layout_back));
				layout.setMinimumHeight(150);
				layout.setMinimumWidth(220);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				final AlertDialog alertDialogNumber = builder.create();
				final TextView text = (TextView) layout.findViewById(R.id.textLabelNumber);
				seekbarNumber = (SeekBar) layout.findViewById(R.id.seekrotate);
				// progress 0..14 maps to 1..15 bubbles
				seekbarNumber.setMax(14);
				// With the default of 10 bubbles, the slider starts at progress 9.
				seekbarNumber.setProgress(numBubbles-1);
				text.setText(numBubbles+"");								
				seekbarNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Shows the count, not the raw progress. For example, progress 0 reads "1"
						// and progress 14 reads "15".
						text.setText((seekbarNumber.getProgress()+1)+"");										
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});		
			Button btnClose = (Button) layout.findViewById(R.id.buttonclose);
				btnClose.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Closing discards the slider position. onPrepareDialog restores the saved
						// count on the next show.
						alertDialogNumber.dismiss();
						alertDialogNumber.cancel();
					}
				});
				Button btnok = (Button) layout.findViewById(R.id.buttonok);
				btnok.setOnClickListener(new OnClickListener() {					
					public void onClick(View v) {
						// Only OK persists the count, as progress plus one. For example, progress
						// 6 saves 7 under "num_bubble".
						numBubbles = seekbarNumber.getProgress()+1;
						SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();
						prefs.putInt("num_bubble", numBubbles);						
						prefs.commit();
						alertDialogNumber.dismiss();
						alertDialogNumber.cancel();
					}
				});	
				dialog = alertDialogNumber;
				break;	    	
	    	case DIALOG_WEBBACK:
	    		try {
	    			alertWebBack = new AlertBackWebGalleryDialog(this,remoteImages,adapter);
	    			dialog = alertWebBack.getDialogBackImage();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}			    
	    		break;
	    	case DIALOG_INFO:
	    		dialog = getDialogInfo();
	    		break;
	    		
    	}
    	return dialog;
	}
		
	/**
	 * Refreshes cached dialogs before each show, because onCreateDialog ran only the first time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LOCATION:
			try {
				// Re-queries the locator and re-binds every control on each show. A failure swaps
				// in the error dialog with a fixed message.
				alertlocation.prepareDialogLocation(dialog);
			} catch (Exception e) {
				msgerror = "Exception on Calling Locator.\nEnable Location impossible. Try later.";
				showDialog(DIALOG_ERROR);				
				e.printStackTrace();
			}			    
			break;
		case DIALOG_ERROR:
		case DIALOG_INFO:
			// The error and info dialogs are cached after their first creation, so the current
			// msgerror has to be set into them on each show.
			TextView lText = (TextView) dialog.findViewById(R.id.textDialog);
			lText.setText(msgerror);
			break;
		case DIALOG_NUM_BUBBLES:
			// Re-reads the saved count so that slider moves from a closed dialog are not kept. For
			// example, a saved 7 sets progress 6.
			numBubbles = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).getInt("num_bubble", 10);
			seekbarNumber.setProgress(numBubbles-1);
			break;
		case DIALOG_WEBBACK:
			try {
				// Hands the cached dialog the adapter from the latest worker run, because the
				// helper was built with whatever adapter existed at first creation. Exceptions of
				// other types keep the previous msgerror.
				alertWebBack.prepareWebBackDialog((AlertDialog)dialog,adapter);
			} catch (Exception e) {
				if (e instanceof FileNotFoundException) {
					msgerror = "File Not Found. Please contact support at support@studio.example";
				}
				if (e instanceof UnknownHostException) {
					msgerror = "Cannot show the backgrounds from the web, because the phone is not "+
					"connected to the internet";
				}
				showDialog(DIALOG_ERROR);				
				e.printStackTrace();
			}					
			break;
		}
	}
	/**
	 * Each entry is a PreferenceScreen carrying only an ACTION_VIEW intent with a market-scheme
	 * URI for a package id. With no click listener set, performClick starts that intent.
	 */
	private void addLinksToOtherApps() {
		PreferenceCategory launchPrefCat = new PreferenceCategory(this);
		launchPrefCat.setTitle("Other Example Studio Live Wallpapers");
		root.addPreference(launchPrefCat);

		PreferenceScreen intentButterfly = getPreferenceManager().createPreferenceScreen(this);
		intentButterfly.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.butterfly")));
		intentButterfly.setTitle("Butterfly");
		intentButterfly.setSummary("Butterfly Live Wallpaper");
		launchPrefCat.addPreference(intentButterfly);
		
		PreferenceScreen intentDiamonds = getPreferenceManager().createPreferenceScreen(this);
		intentDiamonds.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.diamonds")));
		intentDiamonds.setTitle("Rain of Diamonds");
		intentDiamonds.setSummary("Rain of Diamonds Live Wallpaper");
		launchPrefCat.addPreference(intentDiamonds);
		
		PreferenceScreen intentRobot = getPreferenceManager().createPreferenceScreen(this);
		intentRobot.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.robot")));
		intentRobot.setTitle("Bombs On Apples");
		intentRobot.setSummary("Bombs On Apples Live Wallpaper");
		launchPrefCat.addPreference(intentRobot);
		
		PreferenceScreen intentRobotFree = getPreferenceManager().createPreferenceScreen(this);
		intentRobotFree.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.robotlite")));
		intentRobotFree.setTitle("Bombs On Apples Free");
		intentRobotFree.setSummary("Bombs On Apples Free Live Wallpaper  (Free)");
		launchPrefCat.addPreference(intentRobotFree);
		
		PreferenceScreen intentSizeVal = getPreferenceManager().createPreferenceScreen(this);
		intentSizeVal.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.valentine")));
		intentSizeVal.setTitle("Be My Valentine");
		intentSizeVal.setSummary("Be My Valentine Live Wallpaper");
		launchPrefCat.addPreference(intentSizeVal);
		
		PreferenceScreen intentSizeValLite = getPreferenceManager().createPreferenceScreen(this);
		intentSizeValLite.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.valentinelite")));
		intentSizeValLite.setTitle("Be My Valentine Lite");
		intentSizeValLite.setSummary("Be My Valentine Lite Live Wallpaper (Free)");
		launchPrefCat.addPreference(intentSizeValLite);
		
		PreferenceScreen intentShamrock = getPreferenceManager().createPreferenceScreen(this);
		intentShamrock.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.shamrock")));
		intentShamrock.setTitle("Shamrock");
		intentShamrock.setSummary("Shamrock Live Wallpaper (Free)");
		launchPrefCat.addPreference(intentShamrock);
		
		PreferenceScreen intentFantasia = getPreferenceManager().createPreferenceScreen(this);
		intentFantasia.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.fantasia")));
		intentFantasia.setTitle("Fantasia Nr.7");
		intentFantasia.setSummary("Fantasia Nr.7 Live Wallpaper (Free)");
		launchPrefCat.addPreference(intentFantasia);
		
		PreferenceScreen intentFunnyFountain = getPreferenceManager().createPreferenceScreen(this);
		intentFunnyFountain.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.funnyfountain")));
		intentFunnyFountain.setTitle("Funny Fountain");
		intentFunnyFountain.setSummary("Funny Fountain Live Wallpaper (Free)");
		launchPrefCat.addPreference(intentFunnyFountain);	
		
		PreferenceScreen intentFullMoon = getPreferenceManager().createPreferenceScreen(this);
		intentFullMoon.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.fullmoon")));
		intentFullMoon.setTitle("Make a Wish");
		intentFullMoon.setSummary("Make a Wish Live Wallpaper");
		launchPrefCat.addPreference(intentFullMoon);	
		
		PreferenceScreen intentSizeTree = getPreferenceManager().createPreferenceScreen(this);
		intentSizeTree.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.christmastree")));
		intentSizeTree.setTitle("Christmas Tree");
		intentSizeTree.setSummary("Christmas Tree Live Wallpaper (Free)");
		launchPrefCat.addPreference(intentSizeTree);	
		
		PreferenceScreen intentSizeTreePro = getPreferenceManager().createPreferenceScreen(this);
		intentSizeTreePro.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.christmastreepro")));
		intentSizeTreePro.setTitle("My Christmas Tree");
		intentSizeTreePro.setSummary("My Christmas Tree Live Wallpaper");
		launchPrefCat.addPreference(intentSizeTreePro);	
		
		PreferenceScreen intentSizeEaster = getPreferenceManager().createPreferenceScreen(this);
		intentSizeEaster.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.easter")));
		intentSizeEaster.setTitle("Easter in bloom");
		intentSizeEaster.setSummary("Easter in Bloom Tree Wallpaper");
		launchPrefCat.addPreference(intentSizeEaster);	
		
		PreferenceScreen intentSizeEasterLite = getPreferenceManager().createPreferenceScreen(this);
		intentSizeEasterLite.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.wallpaper.easterlite")));
		intentSizeEasterLite.setTitle("Easter in bloom Lite");
		intentSizeEasterLite.setSummary("Easter in Bloom Live Wallpaper  (Free)");
		launchPrefCat.addPreference(intentSizeEasterLite);	
		
		PreferenceCategory appPrefCat = new PreferenceCategory(this);
		appPrefCat.setTitle("Other Example Studio Applications");
		root.addPreference(appPrefCat);
		
		PreferenceScreen nickyGreetings = getPreferenceManager().createPreferenceScreen(this);
		nickyGreetings.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.app.nickygreetingspro"))); 
		nickyGreetings.setTitle("Nicky Greetings Pro");
		nickyGreetings.setSummary("Create your custom greeting cards for every recurrence and share them with your friends");
		appPrefCat.addPreference(nickyGreetings);	
		
		PreferenceScreen oneTouch = getPreferenceManager().createPreferenceScreen(this);
		oneTouch.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.widget.onetouch")));
		oneTouch.setTitle("One Touch Widget");
		oneTouch.setSummary("Call quickly your preferred contacts (SMS & mail too) with a single tap.\n A full set of nice icons to associate with your preferred contact.");
		appPrefCat.addPreference(oneTouch);	
		
		PreferenceScreen nickyValentine = getPreferenceManager().createPreferenceScreen(this);
		nickyValentine.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.app.nickygreetingsvalentine"))); 
		nickyValentine.setTitle("Nicky Greetings Valentine");
		nickyValentine.setSummary("Use Nicky Greetings Valentine to customize your Valentine's day greeting cards (Free)");
		appPrefCat.addPreference(nickyValentine);	
		
		PreferenceScreen nickyPaintPro = getPreferenceManager().createPreferenceScreen(this);
		nickyPaintPro.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.app.nickypaintpro"))); 
		nickyPaintPro.setTitle("Nicky Paint Pro");
		nickyPaintPro.setSummary("Make nice drawings and modify your photos");
		appPrefCat.addPreference(nickyPaintPro);	
		
		PreferenceScreen nickyPaint = getPreferenceManager().createPreferenceScreen(this);
		nickyPaint.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenmelix.app.nickypaint"))); 
		nickyPaint.setTitle("Nicky Paint");
		nickyPaint.setSummary("An easy and funny program that produces nice drawings (Free)");
		appPrefCat.addPreference(nickyPaint);	
	}
	/**
	 * Builds the shared simple dialog layout. The parameter fills the text at creation, and
	 * onPrepareDialog overwrites it on later shows. The dialog is stored in a field so the button
	 * handler can reach it.
	 */
	public AlertDialog getDialogError(String msgerror) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.simpledialog,
				(ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		alertErrorDialog = builder.create();
		TextView lText = (TextView) layout.findViewById(R.id.textDialog);
		lText.setText(msgerror);
		Button lButt = (Button) layout.findViewById(R.id.buttDialog);
		lButt.setText("Ok");
		lButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertErrorDialog.cancel();
				alertErrorDialog.dismiss();
			}
		});

		return alertErrorDialog;
	}	
	/**
	 * Wraps the web gallery dialog. It holds its own adapter and the URL array passed at
	 * construction. The first creation comes from onCreateDialog, and prepareWebBackDialog swaps
	 * in newer adapters.
	 */
	private class AlertBackWebGalleryDialog {

		Gallery g;
		protected int mposition;
		protected Bitmap bm;
		private ProgressDialog progressDialog;
		private Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==-11)
					showDialog(DIALOG_ERROR);
				adapter.clearBitmap();
				alertDialogBackImage.dismiss();
				progressDialog.dismiss();
			}		
		};
		ImageWebAdapter adapter;
		private String[] remoteImages;
		public AlertBackWebGalleryDialog(BubbleWallpaper2Settings frame,String[] images,ImageWebAdapter aadapter) { 		
			remoteImages = images;
			adapter = aadapter;
		}
		/**
		 * Builds only the dialog shell. The gallery gets its adapter and click handler later, in
		 * prepareWebBackDialog.
		 */
		public AlertDialog getDialogBackImage()throws Exception {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.backwebimagegallery,	(ViewGroup) findViewById(R.id.layout_back));

			AlertDialog.Builder builder = new AlertDialog.Builder(BubbleWallpaper2Settings.this);
			builder.setView(layout);
			alertDialogBackImage = builder.create();
			layout.setMinimumWidth(Global.MIN_H_ICON_GALLERY);
			
			g = (Gallery)layout.findViewById(R.id.gallery);
			
			Button lButt = (Button) layout.findViewById(R.id.buttClose);
			
			lButt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Closing also frees the thumbnail bitmaps through the adapter that
					// prepareWebBackDialog last installed.
					if (alertDialogBackImage != null) {
						alertDialogBackImage.cancel();
						alertDialogBackImage.dismiss();
					}
					if (adapter != null) {
						adapter.clearBitmap();												
					}
				}
			});
			return alertDialogBackImage;
		}
		public void prepareWebBackDialog(AlertDialog dialog,ImageWebAdapter newAdapter) throws Exception {
			// Replaces the helper's adapter so that Close and the info dialog free the current
			// thumbnails.
			adapter = newAdapter;
			g.setAdapter(adapter);
			alertDialogBackImage = dialog;
			//gestisci il click sull'immagine
			g.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					// mposition is stored on the helper because doInBackground reads it to name
					// the SD card file for this image.
					mposition = position;
					DownloadImageTask downloadImageTask = new DownloadImageTask(remoteImages[mposition]);
					downloadImageTask.execute(remoteImages[mposition]);
				}
			});
		}		
		/**
		 * The download Task, implemented as an Inner Class
		 */
		private class DownloadImageTask extends AsyncTask<String, Integer, String> {

			/**
			 * status stays DOWNLOADING for the whole read loop, and the loop leaves only through
			 * the end-of-stream break or an exception. fileSize comes from the Content-Length,
			 * which is -1 when the server does not send one.
			 */
			public static final int DOWNLOADING = 0;
			public static final int COMPLETE = 1;
			private static final int MAX_BUFFER_SIZE = 1024;
			private InputStream stream;
			private FileOutputStream out;
			private ProgressDialog progressDialog2;
			private int status = 0;
			private Drawable d = null;
			private HttpURLConnection conn = null;
			private double fileSize = 0.0d;
			private double downloaded = 0.0d;
			private String url;

			/**
			 * Instantiate the DownloadImageTask with the required URL
			 * 
			 * @param aurl
			 */
			public DownloadImageTask(String aurl) {
				this.status = 0;
				this.url = aurl;
			}

			/**
			 * Always reports the phone as online
			 * 
			 * @return true
			 */
			public boolean isOnline() {
				return true;
				
			}

			/**
			 * Downloads the image to the SD card on a background thread.
			 * Returns an empty string on success and null on failure.
			 */
			@Override
			protected String doInBackground(String... urls) {

				// The output file is opened and BubbleWallpaper.pathWallpaper is set before any
				// bytes arrive; onPostExecute later reads that static field to save "photo_path".
				try {
					conn = (HttpURLConnection) new URL(urls[0]).openConnection();															
					fileSize = conn.getContentLength();								
					out = SDCardUtility.getFileImageonSDCard(getApplicationContext(),mposition);
					BubbleWallpaper.pathWallpaper = "file://"+ SDCardUtility.getNameImage(mposition); 
					
					//get the response and write the bytes into the file
					conn.connect();
					stream = conn.getInputStream();
					for (byte[] buffer = new byte[MAX_BUFFER_SIZE]; this.status == DOWNLOADING;) {
						// Reads in 1024-byte chunks, and trims the last buffer to the bytes still
						// expected. For example, with fileSize 2500 and two full reads, 452 bytes
						// remain, so the last buffer is 452 bytes. A remaining count of zero or
						// less, as with an unknown length, keeps the 1024 size.
						if (fileSize - downloaded > MAX_BUFFER_SIZE || fileSize - downloaded <= 0) {
							buffer = new byte[MAX_BUFFER_SIZE];
						} else {
							buffer = new byte[(int) (fileSize - downloaded)];
						}
						int read = stream.read(buffer);
						if (read == -1) {
							this.publishProgress(100);
							break;
						}
						out.write(buffer, 0, read);
						downloaded += read;
						// Percent done. For example, 1024 of 2500 bytes gives 40.
						final int progress = (int) ((downloaded / fileSize) * 100);
						this.publishProgress(progress);
					}

					if (this.status == DOWNLOADING) {
						this.status = COMPLETE;
					}
				} catch (Exception e) {
					// The exception text becomes the message that onPostExecute shows when the
					// result is null.
					msgerror = e.getMessage();
					e.printStackTrace();
					return null;
				}
				finally {
					// The output file is flushed and closed, and the connection released, on both
					// success and failure.
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) conn.disconnect();
				}
				return "";
			}

			/**
			 * Runs on the UI thread with the values passed to publishProgress.
			 */
			@Override
			protected void onProgressUpdate(Integer... changed) {
				progressDialog2.setProgress(changed[0]);
			}

			/**
			 * The horizontal bar cannot be cancelled, so it stays on screen until onPostExecute
			 * dismisses it.
			 */
			@Override
			protected void onPreExecute() {
				progressDialog2 = new ProgressDialog(BubbleWallpaper2Settings.this);
				progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog2.setMessage("Downloading from web...");
				progressDialog2.setCancelable(false);
				progressDialog2.show();
			}

			/**
			 * Called after the download finishes; closes the Download Dialog
			 */
			@Override
			protected void onPostExecute(String result) {
			    	// On success, the path goes straight to the preferences file rather than
			    	// through editTextPref, the list value is cleared, and localization is
			    	// unchecked with a note added to the message. On failure, the error dialog
			    	// shows the msgerror set in doInBackground.
			    	try {
						if (result != null) {
							progressDialog2.dismiss();
							String path = BubbleWallpaper.pathWallpaper;
			            	SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();
		                	prefs.putString("photo_path", path);
		                	prefs.commit();		            	
		                	listPrefBack.setValue("");
		                	String lMessageInfo = "The wallpaper has been stored on the SDCard.\nPress the back button to see the new wallpaper."; 
							if (localBoxPref.isChecked()) {
								lMessageInfo = lMessageInfo+"\nThe localization will be disabled.";
								localBoxPref.setChecked(false);
							}
		                	// Goes through showDialogInfo so the text reaches the cached info
		                	// dialog via msgerror.
		                	showDialogInfo(lMessageInfo);
						} else {  // Image failed
			                progressDialog2.dismiss();			                	
			                showDialog(DIALOG_ERROR);
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        return;						
			}
		}				
	}
	/**
	 * Builds and wires the location dialog. nome, latitude and longitude carry the chosen place
	 * from prepareDialogLocation to the OK handler, and latitude and longitude start as "0".
	 */
	private class AlertLocationDialog {
		private TextView ltx;
		private Spinner spAllCity;
		private Spinner spCity;	
		private CheckBox chManually;
		private String nome;
		private String latitude = "0";
		private String longitude = "0";

		public AlertLocationDialog() {
		}

		/**
		 * Returns an empty shell, because prepareDialogLocation redoes all the wiring on every
		 * show.
		 */
		public AlertDialog getDialogLocation()throws Exception {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.location,	(ViewGroup) findViewById(R.id.layout_back));

			AlertDialog.Builder builder = new AlertDialog.Builder(BubbleWallpaper2Settings.this);
			builder.setView(layout);
			alertDialogLocation = builder.create();			
			return alertDialogLocation;
		}
		public void prepareDialogLocation(Dialog dialog) throws Exception {
			alertDialogLocation = (AlertDialog)dialog;
			Locator loc = new Locator(getApplicationContext());
			ltx = (TextView)alertDialogLocation.findViewById(R.id.Textlocation);			

			// A locator latitude of exactly 0 counts as no fix. The code then falls back to the
			// saved "location", where "-" means nothing has been saved.
			if (loc.getLatitude() == 0 && ltx != null) {
				SharedPreferences prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE);
				nome = prefs.getString("location", "-");							
				if (!nome.equals("-")) {
					ltx.setText(nome);
					// Reuses the saved coordinates and name, and mirrors the name into
					// "text_location" for the summary shown at startup.
					latitude = prefs.getString("latitude", "0");
					longitude = prefs.getString("longitude", "0");
					SharedPreferences.Editor prefsedit = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();				
					prefsedit.putString("text_location", nome);
					prefsedit.commit();
					location.setSummary(nome);
				} else {
					ltx.setText("Set manually your location. \nIt is impossible to connect to your locator.");
					SharedPreferences.Editor prefsedit = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();				
					// Writes the exact literal that the localization click tests with startsWith,
					// so enabling localization again reopens this dialog.
					prefsedit.putString("text_location", "No location set.");
					prefsedit.commit();				
					location.setSummary("No location set!");					
				}
			} else {
				latitude = String.valueOf(loc.getLatitude());						
				longitude = String.valueOf(loc.getLongitude());						
				// With a fix, the label reads, for example, "lat. 45.1 long. 7.6", and that text
				// becomes both the summary and "text_location".
				nome = "lat. "+latitude+" long. "+longitude;
				ltx.setText(nome);
				location.setSummary(nome);
				SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();				
				prefs.putString("text_location", nome);
				prefs.commit();										
			}						
			
			spAllCity = (Spinner) alertDialogLocation.findViewById(R.id.allcity);
			spCity = (Spinner)alertDialogLocation.findViewById(R.id.cities);
			// The city pickers stay hidden and disabled until the manual checkbox is ticked, and
			// that checkbox is reset on every show.
			spAllCity.setVisibility(View.INVISIBLE);
			spCity.setVisibility(View.INVISIBLE);
			spAllCity.setEnabled(false);
			spCity.setEnabled(false);
			chManually = (CheckBox)alertDialogLocation.findViewById(R.id.checkboxManually);
			chManually.setChecked(false);
			chManually.setOnCheckedChangeListener(new OnCheckedChangeListener() {						
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						spAllCity.setVisibility(View.VISIBLE);
						spCity.setVisibility(View.VISIBLE);
						spAllCity.setEnabled(true);
						spCity.setEnabled(true);
					} else {
						spAllCity.setVisibility(View.INVISIBLE);
						spCity.setVisibility(View.INVISIBLE);
						spAllCity.setEnabled(false);
						spCity.setEnabled(false);
					}					
				}
			});
			ArrayAdapter<CharSequence> adaptercities = ArrayAdapter.createFromResource(BubbleWallpaper2Settings.this, R.array.allcity, R.layout.spinnerstyle);
  	        adaptercities.setDropDownViewResource(R.layout.spinnerrow);
  	        spAllCity.setAdapter(adaptercities);

    		spAllCity.setOnItemSelectedListener(new OnItemSelectedListener() {
  	        	public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
  	        		// The region index selects the city list: 0 an empty list, 1 uscity, 2
  	        		// cancity, 3 intcity. Any other index leaves the city spinner's adapter
  	        		// unchanged.
  	        		if (spAllCity.getSelectedItemId() == 0) {
  	        			ArrayAdapter<CharSequence> uscities = ArrayAdapter.createFromResource(BubbleWallpaper2Settings.this, R.array.none, R.layout.spinnerstyle);
  	        	        uscities.setDropDownViewResource(R.layout.spinnerrow);
  	        	        spCity.setAdapter(uscities); 
  	        		}
  	        		if (spAllCity.getSelectedItemId() == 1) {
  	        			ArrayAdapter<CharSequence> uscities = ArrayAdapter.createFromResource(BubbleWallpaper2Settings.this, R.array.uscity, R.layout.spinnerstyle);
  	        	        uscities.setDropDownViewResource(R.layout.spinnerrow);
  	        	        spCity.setAdapter(uscities);
  	        		}    	        		  	        		
  	        		if (spAllCity.getSelectedItemId() == 2) {
  	        			ArrayAdapter<CharSequence> cancities = ArrayAdapter.createFromResource(BubbleWallpaper2Settings.this, R.array.cancity, R.layout.spinnerstyle);
  	        			cancities.setDropDownViewResource(R.layout.spinnerrow);
  	        			spCity.setAdapter(cancities);
  	        		}	        		
  	        		if (spAllCity.getSelectedItemId() == 3) {
  	        			ArrayAdapter<CharSequence> intcities = ArrayAdapter.createFromResource(BubbleWallpaper2Settings.this, R.array.intcity, R.layout.spinnerstyle);
  	        			intcities.setDropDownViewResource(R.layout.spinnerrow);
  	        			spCity.setAdapter(intcities);
  	        		}	        			        		        		  
  	        	}
  	        	public void onNothingSelected(AdapterView<?> parent) {
  	        	}
  	        });  	        
			spCity.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
					// Position 0 of a city list is skipped, and any later city is copied to the
					// label and saved as "text_location".
					if (position > 0) {
						ltx.setText((CharSequence)spCity.getSelectedItem());
						SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();				
						prefs.putString("text_location", (String)ltx.getText());
						prefs.commit();
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});  	        									
			Button bottOk = (Button) alertDialogLocation.findViewById(R.id.ok);			
			bottOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A manual pick reads the parallel array named for the region, such as
					// "uscitylocation", at the same position as the chosen city. Each entry splits
					// on ";" into name, longitude and latitude.
					int position = spCity.getSelectedItemPosition();
					if ((position > 0) && chManually.isChecked()) {
						String arrayCity = "";
						if (spAllCity.getSelectedItemPosition()==1) { 
							arrayCity = "uscitylocation";
						}
						if (spAllCity.getSelectedItemPosition()==2) { 
							arrayCity = "cancitylocation";
						}
						if (spAllCity.getSelectedItemPosition()==3) { 
							arrayCity = "intcitylocation";
						}
						int pid = getResources().getIdentifier(arrayCity, "array", getPackageName());			
						String[] p = getResources().getStringArray(pid);
						String[] coord = p[position].split(";");				
						nome = coord[0];
						longitude = coord[1];
						// Flips the sign of the stored longitude. For example, "74.0" becomes
						// "-74.0" and "-3.7" becomes "3.7".
						if (longitude.startsWith("-"))
							longitude = longitude.substring(1);
						else 
							longitude = "-"+longitude;
						latitude = coord[2];		
					} else {						
						// A manual mode with no city chosen, or an automatic mode where neither a
						// fix nor a saved place exists, shows an error and returns without saving.
						// The dialog stays open. Otherwise the coordinates from
						// prepareDialogLocation are kept.
						if (((position<=0) && chManually.isChecked()) || (nome.equals("-"))) {							 
							msgerror = "Set a valid Location manually.";
							showDialog(DIALOG_ERROR);
							return;
						}
					}
					Date dateNow = new Date ();							    							    
					SimpleDateFormat timezoneNow = new SimpleDateFormat("Z");  
					//          	convert into hours
					double d = Double.parseDouble(timezoneNow.format(dateNow)) / 100d;							        	                								
					// Sunrise and sunset are computed from the chosen coordinates and saved with
					// them. The localization box is checked here, after a place has been
					// confirmed.
					SunriseSunset2 ss = new SunriseSunset2(latitude,longitude);												
					SharedPreferences.Editor prefs = getSharedPreferences("bubblesnewsettings", Context.MODE_PRIVATE).edit();
					localBoxPref.setChecked(true);
					prefs.putString("sunrise", ss.getSunrise());
					prefs.putString("sunset", ss.getSunset());			
					prefs.putString("latitude", latitude);
					prefs.putString("longitude", longitude);
					prefs.putString("location", nome);
					location.setSummary(nome);
					prefs.commit();															
					alertDialogLocation.cancel();
					alertDialogLocation.dismiss();
				}
			});
			Button bottCancel = (Button) alertDialogLocation.findViewById(R.id.cancel);
			bottCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cancelling always leaves localization off, even when it was checked before
					// the dialog opened.
					localBoxPref.setChecked(false);
					alertDialogLocation.cancel();
					alertDialogLocation.dismiss();
				}
			});
		}
	}
    /**
     * The dialog is kept in a field so that messageHandler can dismiss it from the UI thread once
     * the worker finishes.
     */
    protected void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(BubbleWallpaper2Settings.this);
		progressDialog.setTitle("");
		progressDialog.setMessage("Loading please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_indeterminate));        
		progressDialog.show();
    }    
    /**
     * Blocks on the network for the XML and for every thumbnail in turn, so it runs only on the
     * worker thread. The XML gives the count, the first number, the extension and the base name.
     * For example, base "b", first 3 and ".png" give "b3.png" at i=0, with thumbnail "tn_b3.jpg",
     * both under the Global.DIR_SIZE_SCREEN folder. Any failed fetch aborts the whole load.
     */
    private ImageWebAdapter setImageAdapterWeb()  throws IOException, SAXException, ParserConfigurationException {
        URL url = new URL("http://www.studio.example/topic1/wall/bubble/res.xml");
        ParserXML parser = new ParserXML();
		parser.init(url);
		int tot = parser.getParsedDataSet().getNumBack();
		int first = parser.getParsedDataSet().getNumStart();
		String extension = parser.getParsedDataSet().getExtension();
		String nome = parser.getParsedDataSet().getNameBack();
		remoteImages = new String[tot];
		String[] remoteThumbImages = new String[tot];
		Bitmap[] thumbnail = new Bitmap[tot];
		for (int i=0; i<tot; i++) {
			remoteImages[i] = "http://www.studio.example/topic1/wall/bubble/"+Global.DIR_SIZE_SCREEN+"/"+nome+(first+(i))+extension;
			remoteThumbImages[i] = "http://www.studio.example/topic1/wall/bubble/"+Global.DIR_SIZE_SCREEN+"/tn_"+nome+(first+(i))+".jpg";
			thumbnail[i] = getBitmap(remoteThumbImages[i]);
		}    	    	
    	ImageWebAdapter adapter = new ImageWebAdapter(this.getApplicationContext(),thumbnail);
    	return adapter;
    }
	public Bitmap getBitmap(String urlBitmap) throws IOException,SAXException, ParserConfigurationException {
		URL aURL = new URL(urlBitmap);
		URLConnection conn = aURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		// BitmapFactory.decodeStream returns null when the bytes are not a decodable image, so a
		// thumbnail slot can be null.
		Bitmap bm = BitmapFactory.decodeStream(bis);
		bis.close();
		is.close();
		return bm;
	}
	/**
	 * msgerror also carries info text, because getDialogInfo and onPrepareDialog read it.
	 */
	public void showDialogInfo(String message) {
    	msgerror = message;
    	showDialog(DIALOG_INFO);
    }
    /**
     * Built once, like the error dialog, and refreshed through msgerror in onPrepareDialog. OK
     * also closes the web gallery and frees its thumbnails through the activity's adapter, because
     * the info dialog follows a successful download.
     */
    private AlertDialog getDialogInfo() {
    	    	

    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layoutSimple = inflater.inflate(R.layout.simpledialog, (ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);
		builderInfo.setView(layoutSimple);
		final AlertDialog alertInfoDialog = builderInfo.create();
		TextView lText = (TextView) layoutSimple.findViewById(R.id.textDialog);
		lText.setText(msgerror);
		Button lButt = (Button) layoutSimple.findViewById(R.id.buttDialog);
		lButt.setText("Ok");
		lButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertInfoDialog.cancel();
				alertInfoDialog.dismiss();							
				if (alertDialogBackImage != null) {
					alertDialogBackImage.dismiss();
				}
				if (adapter != null) {
					adapter.clearBitmap();								
				}																												
			}
		});

		return alertInfoDialog;    	    
    }    
}
