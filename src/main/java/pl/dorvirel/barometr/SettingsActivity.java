/*
 * Runs the app's settings screen and backs up and restores its default shared preferences.
 * onCreate shows a SettingsFragment under FRAGMENT_TAG and registers the activity as a preference
 * change listener, so each saved change is routed by key to a broadcast, a service start or a
 * fragment update. The backup and restore preferences call onPreferenceClick, which begins a
 * backup or restore on external storage. When the backup file already exists, a
 * ConfirmationDialogFragment is shown, and its tag tells onDialogPositiveClick which action to
 * finish. A backup is the whole preference map written as one serialized object, and a restore
 * reads it back through a stream that admits only listed classes.
 */
package pl.dorvirel.barometr;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.dorvirel.barometr.altimeter.QNHDownloaderReceiver;
import pl.dorvirel.barometr.barometer.services.PressureService;
import pl.dorvirel.barometr.utils.ColorPickerActivity;

/**
 * The android.preference classes used here, such as PreferenceFragment, are deprecated, so their
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, INoticeDialogListener
{
  // handle for accessing backup file
  private File backupFile;

  /**
   * Name of the backup file inside the folder returned by getDirectory; backup and restore both
   * use it, so a backup is always written to the file that a restore reads.
   */
  private static final String BACKUP_FILENAME = "Barometer+Backup";
  public static final String SETTINGSCHANGED = "settingsChanged";
  /**
   * The same tag is used to add the fragment in onCreate and after a restore, and to find it again
   * in onSharedPreferenceChanged, so all three must agree.
   */
  private static final String FRAGMENT_TAG = "preferenceFramgment";

  // classes that may appear in a backup written by saveSharedPreferencesToFile
  private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
      "java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
      "java.lang.String", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer",
      "java.lang.Long", "java.lang.Float"));

  // need this for unregistering preference change listener
  private SharedPreferences sharedPref;

  /**
   * The listener registered here stays active until onDestroy, so changes made through the
   * fragment or by a restore reach onSharedPreferenceChanged.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Display the fragment as the main content.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), FRAGMENT_TAG).commit();

    // Set a change listener on the SharedPreference
    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPref.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    sharedPref.unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Builds the preference list from main_preferences, sets the custom wheel range field's enabled
   * state from the saved wheelRange, and gives each colour preference an intent that opens
   * ColorPickerActivity with that preference's key.
   */
  public static class SettingsFragment extends PreferenceFragment
  {
    private EditTextPreference customWheelPreference;

    public EditTextPreference getCustomWheelPreference()
    {
      return this.customWheelPreference;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.main_preferences);

      // With no saved value the default "-1" leaves the custom field disabled; only "0" turns it
      // on.
      String wheelRangeSelectedValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("wheelRange", "-1");

      this.customWheelPreference = (EditTextPreference) findPreference("wheelRangeCustom");
      if (wheelRangeSelectedValue.equals("0"))
      {
        this.customWheelPreference.setEnabled(true);
      }
      else
      {
        this.customWheelPreference.setEnabled(false);
      }

      // The cast requires the fragment to be hosted by SettingsActivity; any other host would
      // throw ClassCastException here.
      findPreference("backup").setOnPreferenceClickListener((SettingsActivity) this.getActivity());
      findPreference("restore").setOnPreferenceClickListener((SettingsActivity) this.getActivity());

      Preference donate = findPreference("donate");
      Intent donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
      donate.setIntent(donateIntent);

      // A preference with an intent and no click listener starts that intent when tapped, so these
      // preferences open the colour picker directly, with the key passed under SETTING_KEY.
      findPreference("widgetTextColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "widgetTextColor"));
      findPreference("widgetBackgroundColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "widgetBackgroundColor"));

      findPreference("barometerBaseColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "barometerBaseColor"));
      findPreference("barometerTextColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "barometerTextColor"));
      findPreference("barometerNeedleColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "barometerNeedleColor"));
      findPreference("barometerMarkerColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "barometerMarkerColor"));
      findPreference("barometerBordersColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "barometerBordersColor"));

      findPreference("altimeterBaseColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterBaseColor"));
      findPreference("altimeterTextColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterTextColor"));
      findPreference("altimeterBigNeedleColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterBigNeedleColor"));
      findPreference("altimeterMediumNeedleColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterMediumNeedleColor"));
      findPreference("altimeterSmallNeedleColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterSmallNeedleColor"));
      findPreference("altimeterBordersColor").setIntent(new Intent(getActivity(), ColorPickerActivity.class).putExtra(ColorPickerActivity.SETTING_KEY, "altimeterBordersColor"));

    }
  }

  /**
   * Returns true, marking the click as handled, only for the backup and restore keys; every other
   * preference gets false, so its default behaviour still runs.
   */
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    String key = preference.getKey();
    boolean result = true;

    if (key.equals("backup"))
    {
      beginBackup();
    }
    else if (key.equals("restore"))
    {
      beginRestore();
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Routes each change by key into one of four groups. For example, a change to "units" restarts
   * no alarm and only asks PressureService to refresh the widget, while a change to "wheelRange"
   * updates the fragment in place.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    if (key.equals("refreshServiceOnOff") || key.equals("refreshServiceFrequency"))
    {
      // refresh alarm for PressureService
      Intent refreshIntent = new Intent(BootReceiver.ACTION_REGISTER_ALARM);
      sendBroadcast(refreshIntent);
    }
    else if (key.equals("widgetClickAction") || key.equals("widget_pressure_accuracy") || key.equals("widgetBackgroundColor") || key.equals("widgetTextColor")
        || key.equals("units"))
    {
      // update widget if preferences such as background color or click action change
      Intent widgetRefreshIntent = new Intent(this, PressureService.class);
      widgetRefreshIntent.setAction(PressureService.ACTION_REFRESHWIDGET);
      startService(widgetRefreshIntent);
    }
    else if (key.equals("wheelRange"))
    {
      // Uses FRAGMENT_TAG to find the fragment currently shown, so the custom field of the visible
      // list is the one enabled or disabled.
      SettingsFragment prefFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
      EditTextPreference customWheelPreference = prefFragment.getCustomWheelPreference();
      if (customWheelPreference != null)
      {
        String wheelRangeSelectedValue = sharedPreferences.getString(key, "-1");

        if (wheelRangeSelectedValue.equals("0"))
        {
          customWheelPreference.setEnabled(true);
        }
        else
        {
          customWheelPreference.setEnabled(false);
        }
      }
    }
    else if(key.equals("QNHDownloaderServiceOnOff") || key.equals("QNHDownloaderServiceFrequency"))
    {
      // refresh alarm for QNHDownloaderService
      Intent QNHDownloaderIntent = new Intent(QNHDownloaderReceiver.ACTION_REGISTER_ALARM);
      sendBroadcast(QNHDownloaderIntent);
    }
  }

  /**
   * The dialog tag is the only thing that tells a backup overwrite apart from a restore, so each
   * string here must match the one passed to show.
   */
  @Override
  public void onDialogPositiveClick(DialogFragment dialog)
  {
    String tag = dialog.getTag();
    // Set again here, as beginBackup and beginRestore set it, because an activity recreated while
    // the dialog was shown (a rotation) starts with no backupFile.
    backupFile = new File(getDirectory(), BACKUP_FILENAME);
    if (tag.equals("overwriteebackupfile"))
    {
      // The tag compared here must match the one passed to show in beginBackup.
      if (saveSharedPreferencesToFile(backupFile))
      {
        makeToast(getString(R.string.backup_success));
      }
      else
      {
        makeToast(getString(R.string.error));
      }
    }
    else if (tag.equals("confirmsettingsrestore"))
    {
      // beginRestore shows this dialog only when the file exists.
      if (loadSharedPreferencesFromFile(backupFile))
      {
        makeToast(getString(R.string.restore_success));
        // A fresh fragment builds its preferences from the restored values, so the screen and the
        // custom field state match the file that was just loaded.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), FRAGMENT_TAG).commit();
      }
      else
      {
        makeToast(getString(R.string.error));
      }
    }

  }

  /**
   * Cancelling either dialog leaves the preferences and the backup file untouched.
   */
  @Override
  public void onDialogNegativeClick(DialogFragment dialog)
  {
  }

  /**
   * Needs mounted external storage. A missing backup file is written at once, while an existing
   * one is overwritten only after the user confirms in the dialog.
   */
  private void beginBackup()
  {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
      makeToast(getString(R.string.external_storage_not_available));
    }
    else
    {
      backupFile = new File(getDirectory(), BACKUP_FILENAME);

      if (backupFile.exists())
      {
        DialogFragment newFragment = new ConfirmationDialogFragment();
        newFragment.show(this.getFragmentManager(), "overwriteebackupfile");
      }
      else
      {
        if (saveSharedPreferencesToFile(backupFile))
        {
          makeToast(getString(R.string.backup_success));
        }
        else
        {
          makeToast(getString(R.string.error));
        }
      }
    }
  }

  /**
   * Unlike a backup, a restore always waits for the user to confirm, and it is refused outright
   * when no backup file exists.
   */
  private void beginRestore()
  {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
      makeToast(getString(R.string.external_storage_not_available));
    }
    else
    {
      backupFile = new File(getDirectory(), BACKUP_FILENAME);

      if (backupFile.exists())
      {
        DialogFragment newFragment = new ConfirmationDialogFragment();
        newFragment.show(this.getFragmentManager(), "confirmsettingsrestore");
      }
      else
      {
        makeToast(getString(R.string.backup_file_not_found));
      }
    }
  }

  // get directory for backup and restore
  private File getDirectory()
  {
    // File joins the child path under the storage root even with its leading slash; mkdir creates
    // only this one folder level.
    File directory = new File(Environment.getExternalStorageDirectory(), "/" + getString(R.string.folder_name));
    if (!directory.exists())
    {
      directory.mkdir();
    }

    return directory;
  }

  private void makeToast(String message)
  {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Serializes the map returned by getAll as a single object and returns true once writeObject has
   * finished. The stream is flushed and closed in finally on both the success and the failure
   * path.
   */
  private boolean saveSharedPreferencesToFile(File dst)
  {
    boolean res = false;
    ObjectOutputStream output = null;
    try
    {
      output = new ObjectOutputStream(new FileOutputStream(dst));
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      output.writeObject(pref.getAll());

      res = true;
    }
    catch (FileNotFoundException f)
    {
      f.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (output != null)
        {
          output.flush();
          output.close();
        }
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }

    return res;
  }

  /**
   * Every class descriptor in the stream passes through resolveClass, including superclasses such
   * as Number when an Integer is read, which is why Number is listed. Any unlisted name raises
   * InvalidClassException, an IOException, so loadSharedPreferencesFromFile returns false.
   */
  private static ObjectInputStream openBackupStream(InputStream in) throws IOException
  {
    // The ObjectInputStream constructor reads the stream header, so a short or non-serialized file
    // fails here, before the subclass is returned.
    return new ObjectInputStream(in)
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        if (!BACKUP_CLASSES.contains(desc.getName()))
        {
          throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Replaces all current preferences with the ones in src and returns true only when the map was
   * read and committed.
   */
  private boolean loadSharedPreferencesFromFile(File src)
  {
    boolean res = false;
    FileInputStream file = null;
    ObjectInputStream input = null;
    try
    {
      file = new FileInputStream(src);
      input = openBackupStream(file);
      SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
      // clear and the puts below are only staged in the editor and apply together at commit, so if
      // reading the map fails the existing preferences stay as they were.
      prefEdit.clear();
      Map<String, ?> entries = (Map<String, ?>) input.readObject();
      for (Map.Entry<String, ?> entry : entries.entrySet())
      {
        Object v = entry.getValue();
        String key = entry.getKey();

        // LinkedHashSet extends HashSet, so both set classes listed as allowed reach putStringSet.
        // Values of any type not matched below are skipped without being stored.
        if (v instanceof HashSet<?>)
        {
          prefEdit.putStringSet(key, (Set<String>) v);
        }
        else if (v instanceof Boolean)
        {
          prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
        }
        else if (v instanceof Float)
        {
          prefEdit.putFloat(key, ((Float) v).floatValue());
        }
        else if (v instanceof Integer)
        {
          prefEdit.putInt(key, ((Integer) v).intValue());
        }
        else if (v instanceof Long)
        {
          prefEdit.putLong(key, ((Long) v).longValue());
        }
        else if (v instanceof String)
          prefEdit.putString(key, ((String) v));
      }
      prefEdit.commit();

      res = true;
    }
    catch (FileNotFoundException fnfe)
    {
      fnfe.printStackTrace();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch (ClassNotFoundException cnfe)
    {
      cnfe.printStackTrace();
    }
    finally
    {
      try
      {
        // Closing the object stream also closes the file stream it wraps, so only one of the two
        // is closed.
        if (input != null)
        {
          input.close();
        }
        else if (file != null)
        {
          // The file's header could not be read, so only the file stream was opened.
          file.close();
        }
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }

    return res;
  }
}
