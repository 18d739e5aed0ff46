/*
 * Runs a sensor demo screen that connects to an RFID reader using saved connection preferences,
 * then keeps reading sensor tags and shows each tag's latest value, its minimum, its maximum and a
 * history list. startConnect builds and initializes the reader object, and
 * CheckConnectingReaderThread watches that connection attempt until the reader ID can be read. It
 * then reports back through connectFinished or connectFailed, and connectFinished starts
 * ScanThread. ScanThread runs off the UI thread and only passes results on through telidFound and
 * telidMeasurementFound, which post every view and list change to the main looper. The volatile
 * mPauseScan flag is shared between the UI and the scan thread, and onStop cancels both threads
 * before terminating the reader.
 */
package de.renrator.demosoft_2022;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.demosoft_2022.helper.MeanCalculationHandler;
import de.renrator.demosoft_2022.helper.Utils;
import de.renrator.demosoft_2022.helper.recyclerSensor.MeasurementObject;
import de.renrator.demosoft_2022.helper.recyclerSensor.SensorRecyclerAdapter;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The worker threads call back into this activity's methods, and those methods hand all UI work to
 * the main thread.
 */
public class SensorActivity extends AppCompatActivity
{
    private static final String TAG = "DEBUG";
    private RecyclerView mRecyclerMeas;
    private ToneGenerator mToneGenerator;
    private RFIDFunctions mRfidFunctions;
    private CheckConnectingReaderThread mCheckConnectingThread;
    /**
     * The ID-read loop checks this before each attempt. Once errorCount goes above 30, the loop
     * flag is cleared and the watcher ends up calling connectFailed instead of connectFinished.
     */
    private final int MaxCommErrorCount=30; //error limit when reading the ReaderID
    private ProgressBar mProgressBarConnecting;
    private ScanThread mScanThread;
    private Button mButtonPauseResume;
    // for scan-pause function
    private volatile boolean mPauseScan = false;

    private TextView mTextView_Id;
    private TextView mTextView_Blink;
    private TextView mTextView_Type;
    private TextView mTextView_LastMeas;
    private TextView mTextView_Min;
    private TextView mTextView_Max;
    private TextView mTextView_ReaderInfo;
    /**
     * Min starts at the largest double and max at the most negative one, so the first measurement
     * always replaces both.
     */
    private double mCurrentMin = Double.MAX_VALUE;
    private double mCurrentMax = -Double.MAX_VALUE;
    private ProgressBar mProgressBar;
    private AlertDialog mConnectFailedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mButtonPauseResume = findViewById(R.id.sensor_buttonPauseResume);
        // The button label and the progress bar's indeterminate state follow the pause flag; see
        // pauseResume.
        mButtonPauseResume.setOnClickListener(v -> pauseResume());

        Button buttonClear = findViewById(R.id.sensor_buttonClear);
        buttonClear.setOnClickListener(v ->
        {
            // The clear runs with scanning paused so no new measurement is inserted while the list
            // is emptied. The pause is lifted afterwards only if scanning was running before the
            // click.
            boolean wasPaused;
            wasPaused=mPauseScan;
            mPauseScan=true;
            clearUI();
            if(!wasPaused)mPauseScan=false;
        });

        //UI elements
        mProgressBar = findViewById(R.id.sensor_progressBar);
        mTextView_Blink = findViewById(R.id.sensor_blink);
        mTextView_Id = findViewById(R.id.sensor_id);
        mTextView_Type = findViewById(R.id.sensor_type);
        mTextView_LastMeas = findViewById(R.id.sensor_measurement);
        mTextView_Min = findViewById(R.id.sensor_min);
        mTextView_Max = findViewById(R.id.sensor_max);
        mRecyclerMeas = findViewById(R.id.sensor_recyclerView);
        mTextView_ReaderInfo = findViewById(R.id.sensor_textViewReaderInfo);
        mProgressBarConnecting = findViewById(R.id.sensor_progressBarConnecting);

        //settings
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

        // The adapter and this activity share the same list object. Every insert or clear must be
        // followed by the matching notify call on the main thread.
        mAdapter =new SensorRecyclerAdapter(mMeasurementsListObject);
        //set LinearLayout to RecyclerView
        LinearLayoutManager linManager = new LinearLayoutManager(this);
        mRecyclerMeas.setLayoutManager(linManager);
        //set adapter to RecyclerView
        mRecyclerMeas.setAdapter(mAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A reconnect happens on every start, so coming back from the settings screen picks up a
        // newly chosen reader from the preferences.
        startConnect();
    }

    @Override
    protected void onStop()
    {
        // Both threads are only flagged to stop and are not joined. They are cancelled before the
        // reader is terminated, and the fields are nulled so a later onStart builds everything
        // fresh.
        if(mCheckConnectingThread != null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }
        if(mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }
        if(mRfidFunctions != null)
        {
            mRfidFunctions.terminate();
            mRfidFunctions = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Matches the ToneGenerator created in onCreate. It is released here rather than in onStop
        // because the activity keeps it across stop and start.
        mToneGenerator.release();
        super.onDestroy();
    }

    /**
     * Uses the application context. When the user comes back, onStart runs startConnect again with
     * whatever the settings screen saved.
     */
    private void startSettingsActivity()
    {
        Intent settingsIntent = new Intent(this.getApplicationContext(), ConnectionSettingsActivity.class);
        startActivity(settingsIntent);
    }

    public void showConnectFailedDialog()
    {
        // Any earlier dialog is dismissed first, so only one connection-failed dialog is ever
        // tracked in the field.
        if(mConnectFailedDialog != null)
        {
            mConnectFailedDialog.dismiss();
            mConnectFailedDialog = null;
        }
        mProgressBarConnecting.setVisibility(View.GONE);
        // Undoes the keep-screen-on flag that startConnect sets while connecting.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any exception while building or showing the dialog is dropped, so the screen can be left
        // with no dialog at all.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Connection failed")
                    .setMessage("Could not connect to RFID reader. Do you want to retry or search for a new one?")
                    .setCancelable(false)
                    .setPositiveButton("RETRY", (dialog, id) ->
                    {
                        // The field is cleared before startConnect, because startConnect can fail
                        // again and call this method, which would create and store a new dialog.
                        mConnectFailedDialog.dismiss();
                        mConnectFailedDialog = null;
                        startConnect();
                    })
                    .setNeutralButton("SEARCH NEW", (dialog, id) ->
                    {
                        mConnectFailedDialog.dismiss();
                        mConnectFailedDialog = null;
                        // Leaves this screen for the settings screen. The reconnect happens in
                        // onStart when the user returns.
                        startSettingsActivity();
                    })
                    .setNegativeButton("EXIT", (dialog, id) ->
                    {
                        mConnectFailedDialog.dismiss();
                        mConnectFailedDialog = null;
                        finish();
                    });
            mConnectFailedDialog = builder.create();
            mConnectFailedDialog.show();
        }
        catch(Exception e) {}
    }

    private void startConnect()
    {
        // A connection attempt already in progress is left alone. Otherwise the old reader object
        // is terminated before a new one replaces it.
        if (mRfidFunctions != null)
        {
            if(mRfidFunctions.isConnecting()) return;
            mRfidFunctions.terminate();
        }
        // The screen is kept on while connecting, and the flag is cleared again in
        // showConnectFailedDialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressBarConnecting.setVisibility(View.VISIBLE);

        SharedPreferences pref = this.getSharedPreferences(
                getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        // -1 is the fallback when no port type was saved. Only interfaceType is checked for -1
        // before use.
        int portType = pref.getInt(
                getString(R.string.prefkey_porttype),-1);
        int interfaceType = pref.getInt(
                getString(R.string.prefkey_interfacetype),-1);
        // Without a saved interface type there is nothing to connect to, so the activity closes
        // instead of trying.
        if(interfaceType == -1)
        {
            Toast.makeText(this.getApplicationContext(),"No interface type selected!? CLOSING",Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // The protocol type falls back to 4 when not saved. The watcher thread compares it with 3
        // and 4 when deciding how to read the script flag.
        int protocolType = pref.getInt(
                getString(R.string.prefkey_protocoltype),4);

        mRfidFunctions = new RFIDFunctions(this, portType);
        mRfidFunctions.setInterfaceType(interfaceType);
        mRfidFunctions.setProtocolType(protocolType);

        // Port types 5 and 6 need a device identifier. The saved MAC wins when it is non-empty,
        // and the saved port name is used only if the MAC is empty. For example, mac "" and name
        // "Reader1" gives setPortName("Reader1"), and both empty closes the activity.
        if (portType == 6 || portType == 5)
        {
            String mac = pref.getString(getString(R.string.prefkey_mac),"");
            if(!mac.isEmpty())
            {
                mRfidFunctions.setPortName(mac);
            }
            else
            {
                String name = pref.getString(getString(R.string.prefkey_portname),"");
                if(!name.isEmpty())
                    mRfidFunctions.setPortName(name);
                else
                {
                    Toast.makeText(this.getApplicationContext(),"No device selected!? CLOSING",Toast.LENGTH_LONG).show();
                    this.finish();
                    return;
                }
            }
        }
        else
        {
            // All other port types get an empty port name.
            mRfidFunctions.setPortName("");
        }

        try
        {
            // If initialize returns without throwing, the watcher thread decides the outcome by
            // polling isConnecting and isConnected. An MssException drops the reader object and
            // shows the retry dialog directly.
            mRfidFunctions.initialize();
            startCheckConnectingThread();
        }
        catch (MssException e)
        {
            mRfidFunctions = null;
            showConnectFailedDialog();
        }
    }

    public void startCheckConnectingThread()
    {
        // Any earlier watcher is flagged to stop first, so at most one watcher is tracked at a
        // time.
        if(mCheckConnectingThread != null)
        {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }
        mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
        mCheckConnectingThread.start();
    }

    public void readerInfoFound(final ReaderIDInfo readerInfo)
    {
        // Called from the watcher thread, so the text update is posted to the main looper rather
        // than touching the view directly.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            String text = readerInfo.getReaderID();
            text += " - HW: ";
            text += readerInfo.getHwInfo();
            text += " - FW: " + readerInfo.getFwInfo();
            mTextView_ReaderInfo.setText(text);
        });
    }

    public void connectFinished(boolean scriptactive)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted from the watcher thread to the main thread. Scanning starts only from here, after
        // the reader ID was read successfully.
        handler.post(() -> {
            // Posted just before onStop, this finds no reader left to scan with.
            if(mRfidFunctions == null) return;
            mProgressBarConnecting.setVisibility(View.GONE);

            // When the reader reports an active script, scanning is never started. The only way
            // out of the dialog is closing the activity.
            if(scriptactive)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("SPC mode is currently active")
                        .setMessage("The RFID reader is running a script (in SPC mode) and this mode is not compatible with SENSORdemo functionality.\nIf you wish to use this feature please set the reader in DOC mode")
                        .setCancelable(false)
                        .setNegativeButton("EXIT",
                                (dialog, id) -> finish());
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // The spinning progress bar shows that scanning is running. pauseResume switches it
            // off and on with the pause flag.
            mProgressBar.setIndeterminate(true);
            startScanThread();
        });
    }

    private void connectFailed()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted from the watcher thread. The reader info text is emptied so no details from an
        // earlier reader stay on screen.
        handler.post(() -> {
            mProgressBarConnecting.setVisibility(View.GONE);
            showConnectFailedDialog();
            mTextView_ReaderInfo.setText("");
        });
    }

    /**
     * Toggles the shared pause flag. ScanThread sees it within one 500 ms sleep or at the next tag
     * in the current result list.
     */
    private void pauseResume()
    {
        if(mPauseScan)
        {
            mPauseScan = false;
            mProgressBar.setIndeterminate(true);
            mButtonPauseResume.setText(getString(R.string.scan_button_pause));
        }
        else
        {
            mPauseScan = true;
            mProgressBar.setIndeterminate(false);
            mButtonPauseResume.setText(getString(R.string.scan_button_resume));
        }
    }

    public void startScanThread()
    {
        // Any earlier scan thread is flagged to stop first, so only the newest thread is
        // referenced.
        if(mScanThread != null)
        {
            mScanThread.cancel();
            mScanThread = null;
        }
        mScanThread = new ScanThread();
        mScanThread.start();
    }

    private void clearUI()
    {
        // The count is taken before clearing because the range notification needs the old size.
        // For example, 5 items gives notifyItemRangeRemoved(0, 5).
        int max=mMeasurementsListObject.size();
        mMeasurementsListObject.clear();
        mAdapter.notifyItemRangeRemoved(0,max);

        // Resetting the sentinels makes the next measurement become both the new min and the new
        // max.
        mCurrentMax=-Double.MAX_VALUE;
        mCurrentMin=Double.MAX_VALUE;

        mTextView_Type.setText("");
        mTextView_Id.setText("");
        mTextView_LastMeas.setText("");
        mTextView_Min.setText("");
        mTextView_Max.setText("");
    }

    /**
     * Called from ScanThread for every detected sensor tag, before any measurement for it is
     * published.
     */
    private void telidFound(String uid)
    {
        try
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // When a tag different from the one shown is seen, the previous tag's history, min
                // and max are wiped first. The same tag keeps its history. Every detection blinks
                // the indicator yellow for 100 ms.
                if (mTextView_Id.getText().toString().compareTo(uid) != 0) {
                    clearUI();
                    mTextView_Id.setText(uid);
                }
                Utils.animateViewBackgroundColorBlink(mTextView_Blink, Color.YELLOW, 100);
            });
        }
        catch(Exception e) {}
    }

    private void telidMeasurementFound(final TELIDSensorInfo si)
    {
        try {
            // The beep is played on the scan thread, and all UI updates are posted to the main
            // thread.
            Utils.playBeep(mToneGenerator);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    final double lastVal;
                    final String lastSValue;
                    // The type label is only rewritten when the description has changed.
                    if (mTextView_Type.getText().toString().compareTo(si.getTELIDDescription()) != 0)
                        mTextView_Type.setText(si.getTELIDDescription());
                    final double[] sensorValues = si.getSensorValues();
                    // Info with no values shows nothing and adds nothing to the list. Only the
                    // first value and its unit are displayed.
                    if (sensorValues.length > 0) {
                        final String[] sensorUnits = si.getSensorUnits();
                        lastVal = sensorValues[0];
                        // The pattern keeps at most one decimal. For example, 23.46 becomes "23.5"
                        // and 20.0 becomes "20".
                        lastSValue = new DecimalFormat("#.#").format(sensorValues[0]);
                        mTextView_LastMeas.setText(String.format("%s%s", lastSValue, sensorUnits[0]));
                        Utils.animateViewBackgroundColorBlink(mTextView_Blink, Color.GREEN, 100);

                        // Min and max are compared using the unrounded value, while the labels
                        // show the rounded text. A new extreme also blinks its label green.
                        if (lastVal > mCurrentMax) {
                            mTextView_Max.setText(lastSValue);
                            Utils.animateViewBackgroundColorBlink(mTextView_Max, Color.GREEN, 100);
                            mCurrentMax = lastVal;
                        }
                        if (lastVal < mCurrentMin) {
                            mTextView_Min.setText(lastSValue);
                            Utils.animateViewBackgroundColorBlink(mTextView_Min, Color.GREEN, 100);
                            mCurrentMin = lastVal;
                        }

                        //sensors and dates for recycler view
                        mMeasurementsListObject.add(0, new MeasurementObject(si));
                        mAdapter.notifyItemInserted(0);
                        mRecyclerMeas.smoothScrollToPosition(0);
                    }
                } catch (Exception e1) {}
            });
        }
        catch(Exception e) {}
    }

    /**
     * Both fields are only used on the main thread after onCreate: in onCreate, clearUI and the
     * posted measurement update.
     */
    SensorRecyclerAdapter mAdapter;
    ArrayList<MeasurementObject> mMeasurementsListObject = new ArrayList<>();

    /**
     * Keeps its own reference to the reader passed in at start, so replacing mRfidFunctions later
     * does not change which reader this thread checks.
     */
    private class CheckConnectingReaderThread extends Thread
    {
        private volatile boolean loop = true;
        private final RFIDFunctions ccrt_rfidFunctions;

        CheckConnectingReaderThread(RFIDFunctions functions)
        {
            super();
            ccrt_rfidFunctions = functions;
        }

        void cancel()
        {
            loop = false;
        }

        @Override
        public void run()
        {
            // Counts failed or empty reader-ID reads across the whole run of this thread.
            int errorCount = 0;
            while(loop)
            {
                try
                {
                    // While the reader reports it is still connecting, the thread polls every 200
                    // ms.
                    if(ccrt_rfidFunctions.isConnecting())
                    {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ie) {}
                    }
                    else
                    {
                        // Once connecting has ended, a connected reader must also answer a
                        // reader-ID request. A reader that is not connected is reported as failed
                        // at once.
                        if(ccrt_rfidFunctions.isConnected())
                        {
                            boolean scriptactive=false;

                            ReaderIDInfo idInfo;
                            //use reader ID command to check connection
                            while(loop)
                            {
                                try
                                {
                                    // cancel only clears the flag, so the current pass still makes
                                    // one more read. The inner loop then ends and the flag makes
                                    // the result a failure.
                                    if(errorCount>MaxCommErrorCount)
                                    {
                                        cancel();
                                    }

                                    idInfo = ccrt_rfidFunctions.readReaderID();
                                    if (idInfo != null)
                                    {
                                        // For protocol 3, a non-zero first byte of the EEPROM page
                                        // read marks a script as active.
                                        if(ccrt_rfidFunctions.getProtocolType()==3)
                                        {
                                            byte[] page=Reader_3000.readEEPROM(ccrt_rfidFunctions.getCommunicationHandle(),30,(byte)1);
                                            scriptactive = (page[0] != (byte) 0);
                                        }

                                        // For protocol 4, the value returned by the EEPROM read is
                                        // compared with zero in the same way.
                                        if(ccrt_rfidFunctions.getProtocolType()==4)
                                        {
                                            int read= Reader_v4.readEEPROM(ccrt_rfidFunctions.getCommunicationHandle(),(byte)0,30);
                                            scriptactive = (read != (byte) 0);
                                        }

                                        //publish result
                                        readerInfoFound(idInfo);
                                        break;
                                    }
                                    else
                                    {
                                        errorCount++;
                                        // An empty answer counts as an error and waits 200 ms. An
                                        // exception counts as an error too, but retries without
                                        // waiting.
                                        Thread.sleep(200);
                                    }
                                }
                                catch(Exception e2)
                                {
                                    errorCount++;
                                }
                            }
                            // The loop flag is still set only when the ID read succeeded without a
                            // cancel. A cancel from the error limit or from onStop leads to
                            // connectFailed.
                            if(loop)connectFinished(scriptactive);
                            else connectFailed();
                        }
                        else
                            connectFailed();
                        // Every path that gets here has already reported one outcome, so the outer
                        // loop stops.
                        cancel();
                    }
                }
                catch(Exception e2) {}
            }
        }
    }

    /**
     * Reads the current mRfidFunctions field on every pass instead of keeping its own copy.
     */
    private class ScanThread extends Thread {
        private volatile boolean loop = true;

        ScanThread() {
            super();
        }

        void cancel()
        {
            loop = false;
        }

        @Override
        public void run()
        {
            // currentUID, meanCalc and uiiMem belong to the last tag on the second branch. They
            // survive between passes, so its running mean builds up over many scans of the same
            // tag.
            String currentUID = "";
            MeanCalculationHandler meanCalc = null;
            byte[] uiiMem = null;
            while (loop) {
                try
                {
                    // Skips the pass while the reader is not connected.
                    if (!mRfidFunctions.isConnected())
                    {
                        continue;
                    }
                    // While paused, the thread only sleeps in 500 ms steps and does not talk to
                    // the reader.
                    if(mPauseScan)
                    {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {}
                        continue;
                    }
                    //read sensor values according to type
                    TELIDSensorInfo telidSensorInfo = null;
                    // Interface 1356 asks the reader for sensor data directly. Every other
                    // interface type does a UHF inventory and then handles each found tag by its
                    // UID prefix.
                    if (mRfidFunctions.getInterfaceType() == 1356)
                    {
                        telidSensorInfo = mRfidFunctions.getSensorData(0xFC); //0xFC --> TELID
                        if (telidSensorInfo != null)
                        {
                            telidFound(telidSensorInfo.getSerialNumber());
                        }
                    }
                    else
                    {
                        // An empty inventory result or tag list skips straight to the next pass.
                        final UHF_ScanResults scanResult = ISO18000_6_v4.readUIIs_AntennaRssi(mRfidFunctions.getCommunicationHandle());
                        if (scanResult == null) continue;
                        final List<UHF_TagScanInfo> list = scanResult.getFoundTags();
                        if (list == null) continue;
                        // telidSensorInfo is declared outside this loop, so after the loop it
                        // holds whatever the last matching tag left in it. A later tag that
                        // matches no prefix does not reset it.
                        for (final UHF_TagScanInfo foundTagInfo : list)
                        {
                            // A pause during a long tag list stops the work at the next tag.
                            if (mPauseScan) break;
                            final UHF_TagUII currentTagUII = foundTagInfo.getUII();
                            // Only UIIs that carry a UID are handled. Spaces are removed before
                            // the prefix checks, so a formatted "25 SQ..." string still matches.
                            if (currentTagUII.getIsUid())
                            {
                                String uid = currentTagUII.getUid().getUidString().replace(" ", "");
                                //Temperature Dongle emulation
                                if (uid.startsWith("25SQCMICSMC")) {
                                    //SensorPoint and Temperature
                                    telidFound(uid);
                                    // The temperature read returns null on failure, and then
                                    // nothing is published for this tag.
                                    telidSensorInfo=ISO18000_6_v4.readTemperature(mRfidFunctions.getCommunicationHandle(),(byte)0x01,currentTagUII.getUiiBytes());
                                    if(telidSensorInfo!=null)
                                    {
                                        //on 868 MHz reject values out of range
                                        if(mRfidFunctions.getInterfaceType() == 868)
                                        {
                                            // On 868 a single value outside -20..50 drops the
                                            // whole reading. For example, values {21.0, 55.2} are
                                            // rejected.
                                            double[] values=telidSensorInfo.getSensorValues();
                                            for(double value : values)
                                            {
                                                if(value<-20 || value>50) //reject out of range
                                                {
                                                    telidSensorInfo=null;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                //Pavometer
                                if(uid.startsWith("25SQCMICSMH2"))
                                {
                                    // The info is created with only the UID. Values are added
                                    // further down only when a valid XPC reading passes the
                                    // filters.
                                    telidFound(uid);
                                    telidSensorInfo=new TELIDSensorInfo(uid);

                                    // Memory is read and the mean is reset only when a different
                                    // tag shows up. Repeated sightings of the same tag keep
                                    // averaging.
                                    if(uid.compareTo(currentUID)!=0)
                                    {
                                        //a failed read ends this scan round, and the next one reads again
                                        byte[] mem = currentTagUII.getUiiBytes();
                                        // Debug log of the tag's UII bytes as hex.
                                        Log.d(TAG,HelperFunctions.bytesToHexStr(mem));
                                        uiiMem = ISO18000_6_v4.readWords(mRfidFunctions.getCommunicationHandle(), (byte)0x03, 116, 8, currentTagUII.getUiiBytes());
                                        // A failed read leaves meanCalc null, so no value is added
                                        // for this sighting.
                                        meanCalc = uiiMem != null ? new MeanCalculationHandler() : null;
                                        if(uiiMem != null) currentUID=uid;
                                    }
                                    if(meanCalc!=null)
                                    {
                                        // At least four XPC bytes are needed, because the reading
                                        // comes from bytes 2 and 3.
                                        byte[] xpc=currentTagUII.getXpcBytes();
                                        if(xpc!=null && xpc.length>=4)
                                        {
                                            //filter if not temp/calibrated
                                            byte[] header=new byte[2];
                                            header[0]=xpc[2];
                                            header[1]=xpc[3];
                                            // Only headers whose top six bits equal 000011 are
                                            // accepted. The low two bits of byte 2 and all of byte
                                            // 3 then form a 10-bit value from 0 to 1023.
                                            if((header[0] & 0xFC)==0x0C)
                                            {
                                                int t1= header[0] & 0x03;
                                                int msb=t1*256;
                                                long lsb=header[1] & 0xFF;
                                                long dres=msb+lsb;
                                                // Example: bytes 0x0C and 0xC8 give 0*256+200 = 200,
                                                // then (200-128)*0.161 = 11.592, which is kept.
                                                // Bytes 0x0D and 0x90 give 400, then 43.792, which
                                                // the next check rejects.
                                                double calValue=dres-128;
                                                calValue=calValue*0.161;
                                                // Values outside [0, 20) are not added to the mean
                                                // and add no sensor value.
                                                if(calValue>=0 && calValue<20)
                                                {
                                                    // The running mean over all accepted readings for
                                                    // this tag is what gets published, not the single
                                                    // reading.
                                                    double mean=meanCalc.addAndRecalculate(calValue);
                                                    //add to sensor readings
                                                    if (uiiMem != null && uiiMem.length >= 4 && uiiMem[0]==0x01 && uiiMem[1]==0x00 && uiiMem[2]==0x01 && uiiMem[3]==0x00)//ADC-Version: Humidity
                                                    {
                                                        int r0,r1,r2,r3;
                                                        r0=(uiiMem[8] & 0xFF);
                                                        r1=(uiiMem[9] & 0xFF);
                                                        r2=(uiiMem[10] & 0xFF);
                                                        r3=(uiiMem[11] & 0xFF);
                                                        // Four bytes are put together little-endian into
                                                        // float bits. For example, 00 00 80 3F gives
                                                        // 0x3F800000, which is 1.0f. The int overflow for a
                                                        // top byte of 0x80 or more still leaves the right
                                                        // bit pattern.
                                                        float func25=Float.intBitsToFloat(r0+(256*r1)+(65536*r2)+(16777216*r3));
                                                        r0=(uiiMem[12] & 0xFF);
                                                        r1=(uiiMem[13] & 0xFF);
                                                        r2=(uiiMem[14] & 0xFF);
                                                        r3=(uiiMem[15] & 0xFF);
                                                        double frequ25=Float.intBitsToFloat(r0+(256*r1)+(65536*r2)+(16777216*r3));
                                                        if(func25!=0)
                                                        {
                                                            // Example: func25 = 2 and frequ25 = 1 give factor =
                                                            // 100/(1-0.5) = 200. A mean of 1.5 then gives rh =
                                                            // -(200/2)*1.5 + 200 = 50. The result is clamped to
                                                            // 0..100.
                                                            double factor=100/(1-(frequ25/func25));
                                                            int rh=(int)(((factor/func25)*-1*mean)+factor);
                                                            if(rh<0)rh=0;
                                                            if(rh>100)rh=100;
                                                            telidSensorInfo.addSensorValue("RH",rh,"%");
                                                        }
                                                    }
                                                    else //Temperature-Version: Moisture
                                                    {
                                                        // Any other memory layout publishes the mean itself
                                                        // as value "C" with unit pF.
                                                        telidSensorInfo.addSensorValue("C",mean,"pF");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                //Humidity Dongle emulation
                                else if(uid.startsWith("25SQCMICSMA1") || uid.startsWith("25SQCMICSMA3"))
                                {
                                    // The info is created with only the UID. Exactly two status
                                    // values must be added below, or the reading is dropped.
                                    telidFound(uid);
                                    telidSensorInfo=new TELIDSensorInfo(uid);
                                    //send internal Command to get humidity
                                    try
                                    {
                                        // Emulation command
                                        byte[] cmd1 = new byte[]{(byte) 0x02, (byte) 0xAA, (byte) 0x00, (byte) 0x07, (byte) 0x10, (byte) 0x14, (byte) 0xFF, (byte) 0x10, (byte) 0x01, (byte) 0x14, (byte) 0xD5};
                                        // The exchange goes on only if the reply has at least six
                                        // bytes and byte 4 is zero.
                                        byte[] resp1 = mRfidFunctions.getCommunicationHandle().sendAndReceive(cmd1, (mRfidFunctions.getPortType() != 4), false);
                                        if (resp1 != null && resp1.length >= 6 && resp1[4] == (byte) 0x00) {
                                            //get selected tag
                                            Thread.sleep(300);
                                            // The first two bytes of the select reply are copied
                                            // into the start of every enable and status frame that
                                            // follows.
                                            byte[] select = ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0x00, currentTagUII.getUiiBytes());
                                            if (select != null) {
                                                // Humidity Sensor Enable (A2-XX)
                                                byte[] sensenable = new byte[]{select[0], select[1], (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x0C, (byte) 0x00, (byte) 0x06, (byte) 0x01};
                                                byte[] resen = ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0xA2, sensenable);
                                                if (resen != null) {
                                                    //Get Sensor Status
                                                    byte[] send = new byte[]{select[0], select[1], (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x0C, (byte) 0x00, (byte) 0x01};
                                                    byte[] sen = ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0xA1, send);
                                                    if (sen != null) {
                                                        //Sensor Status bit 3
                                                        if ((sen[3] & 0x08) != 0) {
                                                            telidSensorInfo.addSensorValue("?",1,"");
                                                        } else {
                                                            telidSensorInfo.addSensorValue("?",0,"");
                                                        }
                                                        sensenable = new byte[]{select[0], select[1], (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x0C, (byte) 0x00, (byte) 0x04, (byte) 0x01};
                                                        resen = ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0xA2, sensenable);
                                                        if (resen != null) {
                                                            //Get Sensor Status
                                                            send = new byte[]{select[0], select[1], (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x0C, (byte) 0x00, (byte) 0x01};
                                                            sen = ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0xA1, send);
                                                            if (sen != null) {
                                                                //Sensor Status bit 3
                                                                if ((sen[3] & 0x08) != 0) {
                                                                    telidSensorInfo.addSensorValue("?",1,"");
                                                                } else {
                                                                    telidSensorInfo.addSensorValue("?",0,"");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch(MssException msex)
                                    {
                                        // Only MssException is caught here, and it discards the
                                        // reading. Other exceptions still run the finally block
                                        // and then reach the outer catch.
                                        telidSensorInfo = null;
                                    }
                                    finally
                                    {
                                        // Both cleanup commands always run, each inside its own
                                        // try, so a failure in the first does not skip the second.
                                        try
                                        {
                                            // disable internal command mode
                                            ISO18000_6_v4.executeDirectCommand(mRfidFunctions.getCommunicationHandle(), (byte) 0x01, null);
                                        }
                                        catch (Exception ee) {}
                                        try
                                        {
                                            //Stop Inventory
                                            byte[] cmd2 = new byte[]{(byte) 0x02, (byte) 0xBB, (byte) 0x00, (byte) 0x07, (byte) 0x10, (byte) 0x14, (byte) 0xFF, (byte) 0x10, (byte) 0x00, (byte) 0x5A, (byte) 0x1E};
                                            mRfidFunctions.getCommunicationHandle().sendAndReceive(cmd2, (mRfidFunctions.getPortType() != 4), false);
                                        }
                                        catch (Exception e) {}
                                    }
                                    if (telidSensorInfo != null)
                                    {
                                        // A missing status round leaves fewer than two values, and
                                        // then nothing is published.
                                        if(telidSensorInfo.getSensorValues().length!=2)telidSensorInfo=null;
                                    }
                                }
                            }
                        }
                    }
                    if (telidSensorInfo != null)
                    {
                        // The pause flag is checked again, so a pause pressed during a slow tag
                        // exchange keeps its result off screen. The 500 ms sleep after publishing
                        // limits how often measurements appear.
                        if(!mPauseScan) //if paused while scanning
                        {
                            telidMeasurementFound(telidSensorInfo);
                            Thread.sleep(500);
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception in a pass is logged with an empty message and the loop goes
                    // on, as long as the thread has not been cancelled.
                    Log.d(TAG,"");
                }
            }
        }
    }
}
