/*
 * Lets the user choose a reader interface (HF with a system-mask spinner, or UHF) and a connection
 * port (USB or a Bluetooth device), and saves the choice to private shared preferences.
 * onPostResume loads the stored values into the mLast* fields and sets the widgets, whose
 * listeners then drive the rest of the UI. Choosing Bluetooth first checks permissions, then lists
 * bonded devices and starts a BLE scan that adds or updates entries in mDeviceList. Every change
 * calls setSaveButtonVisibility, which compares the widgets with the mLast* snapshot and shows
 * Save only when they differ. Save writes the preferences and finishes the activity, and onPause
 * stops any running scan.
 */
package de.renrator.demosoft_2022;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.renrator.demosoft_2022.helper.recyclerSettings.BtDeviceObject;
import de.renrator.demosoft_2022.helper.recyclerSettings.DeviceRecyclerAdapter;
import de.renrator.demosoft_2022.helper.recyclerSettings.DeviceRecyclerCallback;
import de.renrator.utils.PermissionFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConnectionSettingsActivity extends AppCompatActivity
{

    RadioButton mRB_InterfaceHf, mRB_InterfaceUhf, mRB_PortUsb, mRB_PortBtAll;
    ConstraintLayout mCl_SystemMask, mCl_BtDevices, mCl_DeviceNotFound;
    Spinner mSp_SystemMask;
    TextView mTv_BtStatus, mTv_BleLocationDisabled;
    Button mB_Save;
    ProgressBar mPb_Scanning;
    Calendar mBleScanStart;

    /**
     * Snapshot of the stored preferences, refreshed in each onPostResume. getSettingsChanged
     * compares the current widgets against it, so Save appears only after a real difference.
     */
    private int mLastInterfaceType, mLastSystemMaskIndex, mLastPortType;
    private String mLastDeviceName, mLastDeviceMac;

    /**
     * These constants serve both as the spinner labels and as the switch cases in
     * saveSelectedSettings. They must stay compile-time constants for the switch to compile, and
     * editing one of the texts changes which mask gets saved.
     */
    private final String systemMaskISO15 = "ISO15693";
    private final String systemMaskISO14 = "ISO14443A";
    private final String systemMaskISO15_14 = "ISO15693 & ISO14443A";

    DeviceRecyclerAdapter mAdapter;
    /**
     * Backing list shared with mAdapter. Every add or clear here is followed by the matching
     * notify call on the adapter.
     */
    ArrayList<BtDeviceObject> mDeviceList = new ArrayList<>();
    /**
     * Runs its posts on the main looper. stopBleScan removes all of its pending posts at once,
     * including the delayed not-found hint and any queued Save visibility update.
     */
    Handler mConnSettingsHandler = new Handler(Looper.getMainLooper());

    /**
     * Given to the adapter in onCreate. Whenever it is invoked, it re-checks whether Save should
     * be shown.
     */
    private final DeviceRecyclerCallback mDevicesCallback = () ->
    {
        setSaveButtonVisibility();
    };

    /**
     * Registered as a field initializer because the result API requires registration before the
     * activity is started.
     */
    ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                int permissionsCount = result.size();
                int countPermissionGranted = 0;
                ArrayList<String> permissionsDenied = new ArrayList<>();
                boolean shouldShowRationale = false;
                // Counts the grants and collects the denials. A single denied permission that
                // still allows a rationale switches the dialog to re-request mode.
                for (Map.Entry<String, Boolean> entry : result.entrySet())
                {
                    if (entry.getValue())
                        countPermissionGranted++;
                    else
                    {
                        permissionsDenied.add(entry.getKey());
                        if (shouldShowRequestPermissionRationale(entry.getKey()))
                            shouldShowRationale = true;
                    }
                }

                // Runs only when every requested permission was granted. performBluetoothSelected
                // unchecked the radio before requesting, so checking it again here counts as a
                // change, fires its listener and reruns the Bluetooth setup with the permissions
                // now present.
                if (permissionsCount == countPermissionGranted)
                    mConnSettingsHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            mRB_PortBtAll.setChecked(true);
                        }
                    });
                else
                {
                    // An empty array makes showPermissionNotGranted offer the app settings page.
                    // Otherwise it offers to request exactly the denied permissions again.
                    if (!shouldShowRationale)
                        showPermissionNotGranted(new String[0]);
                    else
                        showPermissionNotGranted(permissionsDenied.toArray(new String[0]));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectionsettings);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mRB_InterfaceHf = findViewById(R.id.settings_radioHf);
        mRB_InterfaceUhf = findViewById(R.id.settings_radioUhf);
        mCl_SystemMask = findViewById(R.id.settings_layoutSystemMask);
        mSp_SystemMask = findViewById(R.id.settings_spinnerSystemMask);
        mRB_PortUsb = findViewById(R.id.settings_radioUsb);
        mRB_PortBtAll = findViewById(R.id.settings_radioBtAll);
        mCl_BtDevices = findViewById(R.id.settings_layoutBtDevices);
        mTv_BtStatus = findViewById(R.id.settings_textViewBtStatus);
        mTv_BleLocationDisabled = findViewById(R.id.settings_textLocationDisabled);
        mCl_DeviceNotFound = findViewById(R.id.settings_layoutNotFinding);
        Button buttonOpenBtSettings = findViewById(R.id.settings_buttonOpenBtSettings);
        mPb_Scanning = findViewById(R.id.settings_progressBarBleScan);
        RecyclerView rv_devices = findViewById(R.id.settings_recyclerBtDevices);
        mB_Save = findViewById(R.id.settings_buttonSave);

        mAdapter = new DeviceRecyclerAdapter(mDeviceList, mDevicesCallback);

        rv_devices.setLayoutManager(new LinearLayoutManager(this));
        rv_devices.setAdapter(mAdapter);


        // Only the newly checked button acts. HF shows the system-mask spinner and UHF hides it,
        // since a mask is saved only for HF.
        mRB_InterfaceHf.setOnCheckedChangeListener((view, isChecked) ->
        {
            if (isChecked)
            {
                mCl_SystemMask.setVisibility(View.VISIBLE);
                setSaveButtonVisibility();
            }
        });

        mRB_InterfaceUhf.setOnCheckedChangeListener((view, isChecked) ->{
            if (isChecked)
            {
                mCl_SystemMask.setVisibility(View.GONE);
                setSaveButtonVisibility();
            }
        });

        // Position 0 has no matching constant, so saveSelectedSettings stores -1 for it. Positions
        // 1 to 3 correspond to the masks 1, 256 and 257.
        List<String> list = new ArrayList<>();
        list.add("< All supported >");
        list.add(systemMaskISO15);
        list.add(systemMaskISO14);
        list.add(systemMaskISO15_14);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSp_SystemMask.setAdapter(dataAdapter);
        // Defaults to ISO15693; onPostResume overwrites this from the stored mask.
        mSp_SystemMask.setSelection(1);
        mSp_SystemMask.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setSaveButtonVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Switching to USB hides all Bluetooth views and stops the scan, which also clears the
        // keep-screen-on flag and any pending handler posts.
        mRB_PortUsb.setOnCheckedChangeListener((view, isChecked) ->
        {
            if (isChecked)
            {
                mTv_BleLocationDisabled.setVisibility(View.GONE);
                mCl_DeviceNotFound.setVisibility(View.GONE);
                mCl_BtDevices.setVisibility(View.GONE);

                stopBleScan();
                setSaveButtonVisibility();
            }
        });

        mRB_PortBtAll.setOnCheckedChangeListener((view, isChecked) ->
        {
            if (isChecked)
                performBluetoothSelected(view);
        });

        mTv_BleLocationDisabled.setVisibility(View.GONE);
        mCl_DeviceNotFound.setVisibility(View.GONE);
        buttonOpenBtSettings.setOnClickListener(view ->
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
        // Stays hidden until getSettingsChanged reports a difference.
        mB_Save.setVisibility(View.GONE);
        // On failure the activity stays open. A save fails when Bluetooth is chosen with no device
        // selected, or when commit returns false.
        mB_Save.setOnClickListener(v -> {
            if (saveSelectedSettings())
            {
                Toast.makeText(getApplicationContext(), "Settings saved", Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
            else
                Toast.makeText(getApplicationContext(),
                        "Error saving selected settings. Please check missing selections", Toast.LENGTH_SHORT)
                        .show();
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                // A visible Save button means unsaved differences exist, so they are announced as
                // discarded.
                if (mB_Save.getVisibility() == View.VISIBLE)
                    Toast.makeText(getApplicationContext(), "Changes discarded", Toast.LENGTH_LONG)
                            .show();

                // Disables this callback before re-dispatching, so the dispatcher falls through to
                // the default back handling instead of calling this method again.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    /**
     * Has three outcomes. Missing permissions are requested and the radio is unchecked until the
     * result arrives. A started scan clears the list, fills it with bonded devices and shows the
     * device panel. A scan that fails to start shows a toast and unchecks the radio.
     */
    private void performBluetoothSelected(CompoundButton button)
    {
        // A non-empty result lists the permissions that still have to be requested.
        String[] permissionsNeeded = PermissionFunctions.getNeededPermissions(getApplicationContext(), 5);
        if (permissionsNeeded.length > 0)
        {
            requestPermissionLauncher.launch(permissionsNeeded);

            button.setChecked(false);
        }
        else if (startBleScan())
        {
            mTv_BtStatus.setText(getString(R.string.settings_blescan));
            // The location hint is only shown; the scan keeps running whatever the location state.
            if (!isLocationServicesEnabled())
                mTv_BleLocationDisabled.setVisibility(View.VISIBLE);
            // Clears entries left from an earlier Bluetooth selection before bonded devices are
            // added. Scan results later update those entries by MAC rather than adding them a
            // second time.
            removeAllDevicesFromUI();
            mPb_Scanning.setIndeterminate(true);

            mCl_BtDevices.setVisibility(View.VISIBLE);
            // Stays on until stopBleScan clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showBtAllPairedDevices(mLastDeviceName);
            setSaveButtonVisibility();
        }
        else
        {
            Toast.makeText(getApplicationContext(), "BLE search is not possible",
                    Toast.LENGTH_SHORT).show();
            button.setChecked(false);
        }
    }

    /**
     * Reloads the stored preferences on every resume. Missing keys default to empty name and MAC,
     * port and interface -1, and mask 1. Setting the radios here fires their listeners, which
     * update the panels and the Save visibility.
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        mLastDeviceName = sharedPref.getString(getString(R.string.prefkey_portname), "" );
        mLastDeviceMac = sharedPref.getString(getString(R.string.prefkey_mac), "" );
        mLastPortType = sharedPref.getInt(getString(R.string.prefkey_porttype), -1);
        mLastInterfaceType = sharedPref.getInt(getString(R.string.prefkey_interfacetype), -1);
        long lastSystemMask = sharedPref.getLong(getString(R.string.prefkey_systemmask), 1L);


        // 868: UHF interface, anything else is treated as HF
        if (mLastInterfaceType == 868)
            mRB_InterfaceUhf.setChecked(true);
        else
            mRB_InterfaceHf.setChecked(true);

        // Map the stored system mask back to the spinner index
        if (lastSystemMask == 1L) {
            mSp_SystemMask.setSelection(1);
            mLastSystemMaskIndex = 1;
        }
        else if (lastSystemMask == 256L) {
            mSp_SystemMask.setSelection(2);
            mLastSystemMaskIndex = 2;
        }
        else if (lastSystemMask == 257L) {
                mSp_SystemMask.setSelection(3);
                mLastSystemMaskIndex = 3;
        }
        else {
            // 257 is 1 plus 256, the two single masks combined, and maps to index 3. Any other
            // value, including the -1 saved for "< All supported >", lands on index 0.
            mSp_SystemMask.setSelection(0);
            mLastSystemMaskIndex = 0;
        }

        // Port types 2, 5 and 6 are Bluetooth ports
        if (mLastPortType == 2 ||
                mLastPortType == 5 ||
                mLastPortType == 6)
        {
            // A radio that is already checked would not fire its listener again, and onPause
            // stopped the scan, so the Bluetooth setup is called directly to restart it.
            if (mRB_PortBtAll.isChecked())
                performBluetoothSelected(mRB_PortBtAll);
            else
                mRB_PortBtAll.setChecked(true);
        }
        else
            mRB_PortUsb.setChecked(true);
    }

    @Override
    protected void onPause()
    {
        // Stopping here means no scan continues while the activity is paused. stopBleScan does
        // nothing if no scan is running.
        stopBleScan();

        super.onPause();
    }

    /**
     * Posted rather than run inline, so the check runs after the current listener or adapter
     * callback returns.
     */
    private void setSaveButtonVisibility()
    {
        mConnSettingsHandler.post(() -> {
            if (getSettingsChanged())
                mB_Save.setVisibility(View.VISIBLE);
            else
                mB_Save.setVisibility(View.GONE);
        });
    }

    /**
     * Checks the interface first: UHF counts as changed unless 868 is stored; HF counts as changed
     * unless 1356 is stored and the spinner index matches. Then the port: USB decides alone, while
     * Bluetooth counts as changed unless 5 or 6 is stored, so a stored 2 shows Save. Finally the
     * first selected device is checked. Example: on first use the interface is -1, the HF branch
     * sees -1 differ from 1356, and Save appears.
     */
    private boolean getSettingsChanged()
    {
        boolean hasChanged;

        if (mRB_InterfaceUhf.isChecked())
            hasChanged = (mLastInterfaceType != 868);
        else
        {
            hasChanged = (mLastInterfaceType != 1356);
            hasChanged = hasChanged ||
                    (mSp_SystemMask.getSelectedItemPosition() != mLastSystemMaskIndex);
        }
        if (hasChanged)
            return true;

        if (mRB_PortUsb.isChecked())
            return mLastPortType != 4;
        else if (mRB_PortBtAll.isChecked())
            hasChanged = (mLastPortType != 6) &&
                    (mLastPortType != 5);
        if (hasChanged)
            return true;

        BtDeviceObject selectedDevice = mDeviceList.stream().filter(x -> x.isSelected()).findFirst().orElse(null);
        if (selectedDevice == null)
            return true;
        else
        {
            // hasChanged now holds whether the names are equal, so a different name returns true
            // on the next line.
            hasChanged = Objects.equals(mLastDeviceName, selectedDevice.getDeviceName());
            if (!hasChanged)
                return true;

            // A stored MAC must also match. With no MAC stored, a matching name alone means
            // unchanged.
            if (!mLastDeviceMac.isEmpty())
                return !Objects.equals(mLastDeviceMac, selectedDevice.getMacText());
            else
                return false;
        }

    }

    /**
     * Writes the interface, the protocol and, for HF, the system mask, then the port data. When
     * Bluetooth has no selected device it returns false and the editor is dropped without commit,
     * so nothing is written. Otherwise it returns the result of commit. The USB branch leaves any
     * previously stored MAC in place.
     */
    private boolean saveSelectedSettings()
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (mRB_InterfaceUhf.isChecked())
        {
            editor.putInt(getString(R.string.prefkey_interfacetype), 868);
            editor.putInt(getString(R.string.prefkey_protocoltype), 4);
        }
        else
        {
            editor.putInt(getString(R.string.prefkey_interfacetype), 1356);
            editor.putInt(getString(R.string.prefkey_protocoltype), 3);
            // Matched by label text. "< All supported >" falls to the default case and stores -1,
            // which onPostResume maps back to index 0.
            String systemMaskSelected = mSp_SystemMask.getSelectedItem().toString();
            switch (systemMaskSelected)
            {
                case systemMaskISO14:
                    editor.putLong(getString(R.string.prefkey_systemmask), 256L);
                    break;
                case systemMaskISO15_14:
                    editor.putLong(getString(R.string.prefkey_systemmask), 257L);
                    break;
                case systemMaskISO15:
                    editor.putLong(getString(R.string.prefkey_systemmask), 1L);
                    break;
                default:
                    editor.putLong(getString(R.string.prefkey_systemmask), -1L);
                    break;
            }
        }

        if (mRB_PortUsb.isChecked()) {
            editor.putInt(getString(R.string.prefkey_porttype), 4);
            editor.putString(getString(R.string.prefkey_portname), "USB");
        }
        else
        {
            BtDeviceObject selectedDevice = mDeviceList.stream().filter(x -> x.isSelected()).findFirst().orElse(null);
            if (selectedDevice == null)
                return false;
            // The port type is derived from the device name by getBtPortType rather than chosen by
            // the user.
            editor.putString(getString(R.string.prefkey_portname), selectedDevice.getDeviceName());
            editor.putString(getString(R.string.prefkey_mac), selectedDevice.getMacText());
            editor.putInt(getString(R.string.prefkey_porttype),
                    getBtPortType(selectedDevice.getDeviceName()));
        }

        return editor.commit();
    }

    /**
     * Returns false when there is no LocationManager. From Android P, a disabled master location
     * switch returns false before any provider is checked. Otherwise either the GPS or the network
     * provider being enabled counts as enabled.
     */
    private boolean isLocationServicesEnabled()
    {
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !lm.isLocationEnabled())
                return false;
            isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return isGpsEnabled || isNetworkEnabled;
    }

    /**
     * Only names containing "iID", case-sensitive, are listed, whether they come from bonded
     * devices or from scan results.
     */
    private boolean isMssDevice(String deviceName)
    {
        return deviceName.contains("iID");
    }

    /**
     * Example: "iID PRO 1" gives 5, "My wearable" gives 5, and "iID 2" gives 6. The "PRO" test is
     * case-sensitive, while "wearable" accepts either case for its first letter.
     */
    private int getBtPortType(String deviceName)
    {
        boolean isWearable = deviceName.contains("wearable") || deviceName.contains("Wearable");
        if (!isWearable)
            isWearable = deviceName.contains("iID") && deviceName.contains("PRO");

        return isWearable ? 5 : 6;
    }

    /**
     * Lists bonded devices whose names pass isMssDevice. Below Android S no runtime connect
     * permission is checked. A missing adapter or any exception leaves the list unchanged.
     */
    private void showBtAllPairedDevices(String previousSelected)
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter != null ?
                        bluetoothAdapter.getBondedDevices() : null;

                if (pairedDevices != null && !pairedDevices.isEmpty())
                {
                    for (BluetoothDevice device : pairedDevices)
                    {
                        String deviceName = device.getName();
                        if (deviceName == null || deviceName.isEmpty())
                            continue;
                        if (isMssDevice(deviceName))
                            addNewPairedDevice(deviceName, device.getAddress(), previousSelected);
                    }
                }
            }
        }
        catch (Exception err) {}
    }

    /**
     * Marks the entry as selected when its name equals previousSelected, ignoring case. Selection
     * goes by name, not MAC, so several devices with the same name would all be marked, and later
     * lookups take the first one.
     */
    private void addNewPairedDevice(String name, String address, String previousSelected)
    {
        BtDeviceObject newDevice = new BtDeviceObject(name, address);
        newDevice.setSelected(
                previousSelected.toLowerCase(Locale.ROOT).compareTo(
                name.toLowerCase(Locale.ROOT)) == 0);
        mDeviceList.add(newDevice);
        mAdapter.notifyItemInserted(mDeviceList.size() - 1);
    }

    /**
     * Scan results are dropped on Android S and later without BLUETOOTH_CONNECT, since reading the
     * device name needs it. Each result is passed on with the stored device name for preselection.
     */
    private final ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            if (result == null)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                    getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;


            BluetoothDevice device = result.getDevice();
            if (device != null)
                deviceBleFound(device.getName(), device.getAddress(), result.getRssi(), mLastDeviceName);
        }
    };

    /**
     * Lets stopBleScan do its stop and cleanup only after a scan has actually started.
     */
    private volatile boolean mBleScanning = false;
    /**
     * Returns whether a scan is now running: false when BLUETOOTH_SCAN is missing on Android S or
     * later, or when any call throws, for example with no adapter. After 30000 ms the not-found
     * help appears unless stopBleScan has removed that post.
     */
    private boolean startBleScan()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                    getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                return false;

            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(mScanCallback);
            mBleScanning = true;
            mBleScanStart = Calendar.getInstance();
            mConnSettingsHandler.postDelayed(() ->
                    mCl_DeviceNotFound.setVisibility(View.VISIBLE), 30000);
        }
        catch (Exception err) {}

        return mBleScanning;
    }

    private void stopBleScan()
    {
        if (mBleScanning)
        {
            // Clears the flag first, so a second call does nothing. Without the scan permission on
            // Android S or later, the method returns before the keep-screen-on flag and the
            // handler posts are cleared.
            mBleScanning = false;
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                        getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    return;

                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
            }
            catch (Exception err) {}
            try { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            catch (Exception err) {}
            // Passing null drops every pending runnable of this handler, not only the 30-second
            // hint.
            try { mConnSettingsHandler.removeCallbacksAndMessages(null); }
            catch (Exception err) {}
        }
    }

    /**
     * Entries are matched by MAC. A known MAC only gets its RSSI refreshed and its row redrawn
     * with a payload. A new MAC is appended and preselected when its name equals the stored name,
     * ignoring case. Example: a bonded "iID A" is listed, then a scan result with the same MAC and
     * RSSI -60 updates that row instead of adding a second one.
     */
    private void deviceBleFound(String deviceName, String macAddress, int rssi, String previousSelected)
    {
        if (deviceName == null || !isMssDevice(deviceName))
            return;

        BtDeviceObject searchObject = mDeviceList.stream().filter(
                x -> x.getMacText().compareTo(macAddress) == 0).findFirst().orElse(null);
        if (searchObject != null)
        {
            int index = mDeviceList.indexOf(searchObject);
            searchObject.setRssi(rssi);
            mAdapter.notifyItemChanged(index, searchObject);
        }
        else
        {
            BtDeviceObject newDevice = new BtDeviceObject(deviceName, macAddress);
            newDevice.setRssi(rssi);
            boolean isSelected = newDevice.getDeviceName().toLowerCase(Locale.ROOT).compareTo(
                    previousSelected.toLowerCase(Locale.ROOT)) == 0;
            newDevice.setSelected(isSelected);

            mDeviceList.add(newDevice);
            mAdapter.notifyItemInserted(mDeviceList.size() - 1);

            // A preselected device can change the result of getSettingsChanged, so the Save
            // visibility is evaluated again.
            if (isSelected)
                setSaveButtonVisibility();
        }
    }

    private void removeAllDevicesFromUI()
    {
        // The size is taken before the clear because the adapter needs the number of removed
        // items.
        int itemCount = mDeviceList.size();
        mDeviceList.clear();
        mAdapter.notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * An empty array offers the app's system settings page; a non-empty one re-launches the
     * request for exactly the denied permissions. The message set first on the builder is replaced
     * in both branches.
     */
    private void showPermissionNotGranted(String[] permissionsDenied)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionSettingsActivity.this);
        builder.setTitle("Missing bluetooth permissions")
                .setMessage("Various permissions are required to communicate with a Bluetooth " +
                        "device. Please grant them after pressing button below, otherwise the " +
                        "communication will not be possible.");

        if (permissionsDenied.length == 0)
        {
            builder.setMessage("Various permissions are required to communicate with a Bluetooth " +
                            "device. Please grant them in Settings\n(accessible using button below).")
                    .setPositiveButton("OPEN SETTINGS",(dialogInterface, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    });
        }
        else
        {
            builder.setMessage("Various permissions are required to communicate with a Bluetooth device." +
                            " Please grant them after pressing button below, otherwise the communication will" +
                            " not be possible.")
                    .setPositiveButton("GRANT PERMISSIONS", (dialogInterface, which) -> {
                        requestPermissionLauncher.launch(permissionsDenied);
                    });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
