package de.renrator.demosoft_2022;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import de.renrator.utils.PermissionFunctions;

import java.util.ArrayList;
import java.util.Map;

/***********************************************************************
 * MainActivity:
 * Mainactivity of App; entry point and setting screen to choose
 * demo function
 */
public class MainActivity extends AppCompatActivity {

    // Globals
    private Button mButtonStartScan;
    private Button mButtonStartSensor;
    private AlertDialog mConfigureSettingsDialog;
    /**
     * Remembers the last requested demo so that the permission callback can relaunch it. The
     * initial empty value launches nothing.
     */
    private String mSelectedFunction = "";
    private TextView mLastDeviceView;
    /**
     * Set once an NDEF intent has been inspected and cleared in onStop, so the same intent is
     * parsed at most once until the activity stops.
     */
    private boolean mNdefParsed = false;
    /**
     * True while a permission request or permission dialog is pending; onPostResume then skips its
     * Bluetooth checks.
     */
    private boolean mShowingDialog = false;
    /**
     * Set once the Bluetooth enable request was started and cleared in onStop, so a declined
     * request is not started again on every resume.
     */
    private boolean mBtEnableRequested = false;

    // Activity result handler
    ActivityResultLauncher<Intent> mStartSettingsScan = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // Retry the scan demo after returning from the settings screen
                startScanDemoActivity();
            }
    );
    /**
     * As with the scan launcher, the result code is ignored. The retry re-checks the settings and
     * shows the settings dialog again if they are still incomplete.
     */
    ActivityResultLauncher<Intent> mStartSettingsSensor = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // Retry the sensor demo after returning from the settings screen
                startSensorDemoActivity();
            }
    );

    // Permission request launcher (auto lambda)
    ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permsSelected ->
            {
                // Cleared first, because showPermissionNotGranted sets it again if another dialog
                // follows.
                mShowingDialog = false;

                // Analyze permissions and count them
                int       sizeTotal       = permsSelected.size();
                // An empty result map counts as fully granted, since both counts stay 0.
                int       sizeGranted     = 0;
                boolean   hintNeeded      = false;
                ArrayList<String> listNot = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : permsSelected.entrySet())
                {
                    if (entry.getValue())
                    {
                        sizeGranted++;
                    }
                    else
                    {
                        listNot.add(entry.getKey());
                        // One denied permission for which the system would still show a rationale
                        // is enough to offer the in-app retry with the denied list. If none
                        // qualifies, the dialog points to the app settings page instead.
                        if (shouldShowRequestPermissionRationale(entry.getKey()))
                        {
                            hintNeeded = true;
                        }
                    }
                }

                // Eval permission result
                if (sizeTotal == sizeGranted)
                {
                    // Call the function which was originally requested
                    launchFunction(mSelectedFunction);
                }
                else if (!hintNeeded)
                {
                    // Try to guess if permission was initially denied by selection
                    // "Deny + never ask again" on the system dialog
                    showPermissionNotGranted(new String[0]);
                }
                else
                {
                    // Tell user which permissions are missing
                    showPermissionNotGranted(listNot.toArray(new String[0]));
                }
            });

    /***********************************************************************
     * onCreate ():
     * Init class, getting references for buttons
     * @param Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Call super
        super.onCreate(savedInstanceState);
        // Select layout
        setContentView(R.layout.activity_main);
        // Lock screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Get references to buttons and link to onclick methods
        mButtonStartScan = findViewById(R.id.buttonStartScan);
        mButtonStartScan.setOnClickListener(
                (view-> startScanDemoActivity()));
        mButtonStartSensor = findViewById(R.id.buttonStartSensor);
        mButtonStartSensor.setOnClickListener(
                (view-> startSensorDemoActivity()));
        Button buttonSettings = findViewById(R.id.buttonSettings);
        // With no launcher, settings open without a demo retry on return.
        buttonSettings.setOnClickListener(
                (view-> startConnectionSettingsActivity(null)));
        Button buttonInfo = findViewById(R.id.buttonInfo);
        buttonInfo.setOnClickListener(
                (view-> showInfoDialog()));
        mLastDeviceView = findViewById(R.id.textView_LastDeviceName);
    }

    /***********************************************************************
     * onPostResume ():
     * May happen at various points of lifecycle, inspect for
     * ndef messages when necessary, set button states and interactions
     * depending on existing settings and permission state
     */
    @Override
    protected void onPostResume()
    {
        // Call super
        super.onPostResume();
        // Inspect intent
        try
        {
            // If app was launched by NFC, settings will be updated
            checkNdefTagIntentDiscovered(getIntent());
            // Deregister current intent to avoid unintended service calls
            // (e.g. clear ndef intent registration)
            setIntent(new Intent());
        }
        catch (Exception ex)
        {
            // Exit silently
        }
        // Init both buttons as disabled
        mButtonStartScan.setEnabled(false);
        // On the Bluetooth path the buttons stay disabled unless the adapter is found enabled,
        // which includes while a permission request or dialog is pending.
        mButtonStartSensor.setEnabled(false);
        // User has selected what to do; open preferences for read
        SharedPreferences preferencesRead = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Portname
        String portname = preferencesRead.getString(
                getString(R.string.prefkey_portname), "");
        // Porttype
        int porttype = preferencesRead.getInt(
                getString(R.string.prefkey_porttype), -1);
        // Name of saved interface
        if (!portname.isEmpty())
        {
            // With no stored port name, the view keeps its layout text.
            mLastDeviceView.setText(String.format("Last used: %s", portname));
        }
        // Check in which configuration we are (port types 5 and 6 use bluetooth)
        if ((porttype == 5) ||
            (porttype == 6))
        {
            // Operation has to fulfill following conditions:
            //  - Permissions have to be granted
            //  - Bluetooth of local adapter has to be enabled
            // Avoid post of dialog states if another one is open
            if (!mShowingDialog)
            {
                // Check permissions
                if (checkPermissionsGranted())
                {
                    // Get adapter manager
                    BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = null;
                    // Without a BluetoothManager the buttons stay disabled and no enable request
                    // is made.
                    if (btManager != null)
                    {
                        // If there was no permission check this could throw due to missing
                        // permission, anyway permission is checked before
                        try
                        {
                            btAdapter = btManager.getAdapter();
                        }
                        catch (Exception ex)
                        {
                            // Inform on foreground
                            Toast.makeText(MainActivity.this, ex.toString(),
                                    Toast.LENGTH_LONG).show();
                        }
                        // A null adapter also takes the enable-request path.
                        if ((btAdapter != null) && btAdapter.isEnabled())
                        {
                            // Enable buttons according to permission granting result
                            mButtonStartScan.setEnabled(true);
                            mButtonStartSensor.setEnabled(true);
                        }
                        else if (!mBtEnableRequested)
                        {
                            // Show the OS Bluetooth enable screen
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // On Android 12 and later the connect permission is needed for this request
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
                                    (ActivityCompat.checkSelfPermission(getApplicationContext()
                                            ,Manifest.permission.BLUETOOTH_CONNECT)
                                            == PackageManager.PERMISSION_GRANTED))
                            {
                                // On Android 12 and later without the connect permission nothing
                                // is started, and the buttons stay disabled until a later resume
                                // finds Bluetooth enabled.
                                startActivity(enableBtIntent);
                                mBtEnableRequested = true;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // No preferred communicator with bluetooth; just enable buttons
            mButtonStartScan.setEnabled(true);
            mButtonStartSensor.setEnabled(true);
        }
    }

    /***********************************************************************
     * onStop ():
     * Called when activity closes.
     * Reset flags regarding NFC reception
     */
    @Override
    protected void onStop()
    {
        // Clear NDEF parse progress flag
        mNdefParsed = false;
        mBtEnableRequested = false;
        super.onStop();
    }

    /***********************************************************************
     * checkNdefTagIntentDiscovered ():
     * Unpack ndef information and write prefs out
     * to persistent storage
     * @param Intent intent
     */
    void checkNdefTagIntentDiscovered(Intent intent)
    {
        // Check if intent process is pending
        if ((intent != null) && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) &&
                (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) && !mNdefParsed)
        {
            // Get the Intent action
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // mNdefParsed is still set after this block when no messages are present, so the
            // intent is not inspected again until onStop clears the flag.
            if (rawMessages != null)
            {
                // Parse payload
                NdefMessage[] messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++)
                {
                    // Every extra is cast to NdefMessage; any other type throws
                    // ClassCastException, which is swallowed by onPostResume.
                    messages[i] = (NdefMessage) rawMessages[i];

                    // Process the messages array.
                    NdefRecord[] records = messages[i].getRecords();
                    // Only the first record of each message is inspected. If several messages
                    // match, each one applies its own edit, and the later values overwrite the
                    // earlier ones.
                    if (records.length >= 1)
                    {
                        // Decode message
                        String rawMsg = new String(records[0].getPayload());
                        // Check if device id
                        if (rawMsg.startsWith("25SQCMICS"))
                        {
                            // Device id is available; keep the last four decimal digits
                            int deviceIdDec = Integer.parseInt(rawMsg.substring(12), 16);
                            String deviceIdGenerated = Integer.toString(deviceIdDec);
                            // Only the last four decimal digits are kept, without padding. For
                            // example, hex 1E240 is 123456 and becomes "3456", while hex 7B is 123
                            // and stays "123".
                            while (deviceIdGenerated.length() > 4)
                            {
                                deviceIdGenerated = deviceIdGenerated.substring(1);
                            }

                            // Will be stored within preferences file
                            SharedPreferences.Editor preferencesWrite = getSharedPreferences(
                                    getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                            // Set port type
                            preferencesWrite.putInt(
                                    getString(R.string.prefkey_porttype), 5);

                            // Evaluate interface type
                            switch (rawMsg.charAt(9))
                            {
                                // Port type 5 is already written above whatever this character is.
                                // Any character other than 'U' or 'H' leaves the stored interface
                                // and protocol types as they were, so checkConnectionSettings can
                                // still fail if no interface type was saved before.
                                case 'U':
                                {
                                    preferencesWrite.putInt(getString(R.string.prefkey_interfacetype),
                                            868);
                                    preferencesWrite.putInt(getString(R.string.prefkey_protocoltype),
                                            4);
                                    break;
                                }

                                case 'H':
                                {
                                    preferencesWrite.putInt(getString(R.string.prefkey_interfacetype),
                                            1356);
                                    preferencesWrite.putInt(getString(R.string.prefkey_protocoltype),
                                            3);
                                    break;
                                }
                            }

                            // Evaluate variant
                            String devName = "";
                            // A variant other than 'S' or 'P' leaves devName empty, so the stored
                            // port name is kept and the toast shows no name.
                            switch (rawMsg.charAt(10))
                            {
                                case 'S':
                                {
                                    devName = "iID PENsolid PRO " + deviceIdGenerated;
                                    break;
                                }
                                case 'P':
                                {
                                    devName = "iID POCKET PRO " + deviceIdGenerated;
                                    break;
                                }
                            }

                            // Set bluetooth name of target
                            if (!devName.isEmpty())
                            {
                                preferencesWrite.putString(
                                        getString(R.string.prefkey_portname), devName);
                            }

                            // Write out parameter set
                            preferencesWrite.apply();

                            // Shown once for each matching message.
                            Toast.makeText(getApplicationContext(),
                                    "Settings load from NDEF contents\n" + devName,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // Register current ndef intent call
            mNdefParsed = true;
        }
    }

    /***********************************************************************
     * startScanDemoActivity ():
     * Start demo activity scan
     */
    private void startScanDemoActivity()
    {
        // Save the function requested for re-launch after permissions dialog
        mSelectedFunction = "SCAN";
        // Check connection settings
        if (checkConnectionSettings())
        {
            // Continue only with valid settings
            // Check permissions which may be needed
            if (checkPermissionsGranted())
            {
                // Permissions granted; launch requested activity
                launchFunction(mSelectedFunction);
            }
        }
        else
        {
            // Connection settings not specified; ask for input
            showConfigureSettingsDialog(mStartSettingsScan);
        }
    }

    /***********************************************************************
     * startSensorDemoActivity ():
     * Start demo activity sensor
     */
    private void startSensorDemoActivity()
    {
        // Save the function requested for re-launch after permissions dialog
        mSelectedFunction = "SENSOR";
        // Check connection settings
        if (checkConnectionSettings())
        {
            // Continue only with valid settings
            // Check permissions which may be needed
            if (checkPermissionsGranted())
            {
                // Permissions granted; launch requested activity
                launchFunction(mSelectedFunction);
            }
        }
        else
        {
            // Connection settings not specified; ask for input
            showConfigureSettingsDialog(mStartSettingsSensor);
        }
    }

    /***********************************************************************
     * launchFunction (String):
     * Launches requested activity
     */
    private void launchFunction (String function)
    {
        // Start requested function
        // Decouple from button to allow launch after permissions dialog as well
        switch (function)
        {
            // An empty or unknown name matches no case, and then nothing is launched.
            case "SCAN":
            {
                Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
                startActivity(intent);
                break;
            }

            case "SENSOR":
            {
                Intent intent = new Intent(getApplicationContext(), SensorActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /***********************************************************************
     * showConfigureSettingsDialog ():
     * Show modal dialog to configure interface parameters
     * @param launcher
     */
    private void showConfigureSettingsDialog (ActivityResultLauncher<Intent> launcher)
    {
        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // Specify dialog content
        builder.setTitle("Settings missing")
                .setMessage("On first start, you should select how to communicate with the reader in the Settings")
                .setCancelable(false)
                .setPositiveButton("SETTINGS", (dialog, id) ->
                {
                    // Close dialog
                    mConfigureSettingsDialog.dismiss();
                    mConfigureSettingsDialog = null;
                    // Open settings screen
                    startConnectionSettingsActivity(launcher);
                })
                .setNegativeButton("EXIT", (dialog, id) ->
                {
                    mConfigureSettingsDialog.dismiss();
                    mConfigureSettingsDialog = null;
                    // Exit
                    finish();
                });
        // Show the dialog in current screen
        mConfigureSettingsDialog = builder.create();
        // Kept in the field so the button handlers can dismiss it. The dialog is not cancelable,
        // so only these buttons close it.
        mConfigureSettingsDialog.show();
    }

    /***********************************************************************
     * startConnectionSettingsActivity ():
     * Opens configuration
     * @param launcher
     */
    private void startConnectionSettingsActivity (ActivityResultLauncher<Intent> launcher)
    {
        // Open settings screen
        Intent intent = new Intent(getApplicationContext(), ConnectionSettingsActivity.class);
        if (launcher != null)
        {
            launcher.launch(intent);
        }
        else
        {
            startActivity(intent);
        }
    }

    /***********************************************************************
     * showInfoDialog ():
     * Show application info dialog
     */
    private void showInfoDialog ()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_about, null);
        TextView showVersion = dialogView.findViewById(R.id.dialog_version);
        String version = "";
        try
        {
            // versionName stays empty if the package lookup fails.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        showVersion.setText(String.format("Version: %s",version));
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /***********************************************************************
     * checkConnectionSettings ():
     * Checks if parameter values are set in persistent storage
     */
    private boolean checkConnectionSettings()
    {
        boolean ret = false;
        // User has selected what to do; open preferences for read
        SharedPreferences preferencesRead = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String portName = preferencesRead.getString(
                getString(R.string.prefkey_portname), "");
        int portType = preferencesRead.getInt(
                getString(R.string.prefkey_porttype), -1);
        int interfaceType = preferencesRead.getInt(
                getString(R.string.prefkey_interfacetype), -1);
        // All three values must be present, since the empty string and -1 are the read defaults
        // for "not stored". The protocol type is not checked.
        if (!(portName.isEmpty()) && (portType != -1) &&
                (interfaceType != -1))
        {
            ret = true;
        }
        return ret;
    }

    /***********************************************************************
     * checkPermissionsGranted ():
     * Checks if BT permissions are granted
     */
    private boolean checkPermissionsGranted()
    {
        boolean ret = true;

        // Read settings to check porttype
        SharedPreferences prefsRead = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int portType = prefsRead.getInt(
                getString(R.string.prefkey_porttype), -1);

        // Request permissions needed for the portType
        String[] permsNeeded = PermissionFunctions.getNeededPermissions(
                getApplicationContext(), portType);

        // Check if needed permissions are missing
        if (permsNeeded.length > 0)
        {
            // Check permissions and request as necessary
            requestPermissionLauncher.launch(permsNeeded);
            // Marks a request as pending so that onPostResume skips its Bluetooth checks and does
            // not launch another request. The permission callback clears it.
            mShowingDialog = true;
            // Any non-empty list from getNeededPermissions counts as not granted, and the request
            // is launched as a side effect. Callers get false and rely on the permission callback
            // to continue.
            ret = false;
        }
        return ret;
    }

    /***********************************************************************
     * showPermissionNotGranted ():
     * Open a notification dialog to inform user about missing
     * bluetooth permissions; if not provided
     * no device communication will be possible
     */
    private void showPermissionNotGranted(String [] perms)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog
                .setTitle("Missing bluetooth permissions")
                .setMessage("Various permissions are required to communicate with a " +
                        "Bluetooth device. Please grant them after pressing button below, " +
                        "otherwise the communication will not be possible.")
                .setCancelable(false)
                .setNegativeButton("EXIT", (dialog, which) ->
                {
                    mShowingDialog = false;
                    finish();
                });
        // An empty list means no rationale applies, so the user is sent to the app details
        // settings rather than asked again.
        if (perms.length == 0)
        {
            alertDialog
                    .setMessage("Various permissions are required to communicate with a " +
                            "Bluetooth device. Please grant them in Settings\n" +
                            "(accessible using button below).")
                    .setPositiveButton("OPEN SETTINGS", (dialog, which) ->
                    {
                        // Open the configuration UI for permissions
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        mShowingDialog = false;
                        startActivity(intent);
                    });
        }
        else
        {
            // Show dialog with button to reopen system request on foreground
            alertDialog
                    .setMessage("Various permissions are required to communicate with a " +
                            "Bluetooth device. Please grant them after pressing button below, " +
                            "otherwise the communication will not be possible.")
                    .setPositiveButton("GRANT PERMISSIONS", (dialog, which) ->
                    {
                        mShowingDialog = false;
                        // Asks again only for the permissions that were denied.
                        requestPermissionLauncher.launch(perms);
                    });
        }
        // Set before showing so that onPostResume does not start a new permission request while
        // this dialog is up. Every button clears it again.
        mShowingDialog = true;
        alertDialog.create().show();
    }
}
