/*
 * Connects to an RFID reader using connection settings saved in shared preferences, then polls it
 * on a background thread and lists each distinct tag with a hit counter. onStart calls
 * startConnect, which configures and initializes an RFIDFunctions and starts
 * CheckConnectingReaderThread. That thread waits out the connection, reads the reader ID, EEPROM
 * flags and antenna data, and then posts connectFinished, which on success starts ScanThread. The
 * worker threads share mRfidFunctions, mPausedScan, mAntSelection, mIsSpcScanTriggerRunning,
 * mRestartWhenClosing and mTagListObject with the UI thread, and they post every view change to
 * the main looper. onStop stops both threads; a running scan thread releases the reader itself on
 * exit, and otherwise onStop releases it.
 */
package de.renrator.demosoft_2022;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.renrator.demosoft_2022.helper.Utils;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.utils.AntennaInformation;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScanActivity extends AppCompatActivity
{
	/**
	 * Error threshold shared by both threads: once a counter exceeds 30, meaning 31 failures, the
	 * check thread cancels itself and the scan thread shows the communication error dialog and
	 * pauses.
	 */
	private final int MaxCommErrorCount = 30;
	private ScanThread mScanThread;
	private RFIDFunctions mRfidFunctions;
	private Spinner mSp_AntSelection;
	private LinearLayout mRootScanLayout;
	/**
	 * One map per distinct tag, keyed "UID" for HF and script results or "UII" for UHF results,
	 * plus an int "Counter". An entry's list index equals the position of its row in
	 * mRootScanLayout, because rows are appended in the same order and cleared together; the
	 * update methods rely on this to find the row to refresh.
	 */
	ArrayList<HashMap<String, Object>> mTagListObject = new ArrayList<>();
	private ScrollView mScrollViewScan;
	private TextView mTextView_Count;
	private TextView mTextView_ReaderInfo;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarConnecting;
	/**
	 * Antenna value passed to setActiveAntenna. It starts as the reader's selected-antenna mask
	 * and is then set by the spinner.
	 */
	private int mAntSelection;
	private int mNumAntennas;
	/**
	 * Volatile because the scan thread reads it on every pass while the UI thread toggles it.
	 */
	private volatile boolean mPausedScan = false;
	/**
	 * Set by the check thread when the reader's EEPROM text contains "SCANtrig"; the scan thread
	 * then reads script output instead of polling for tags.
	 */
	private boolean mIsSpcScanTriggerRunning;
	private ArrayAdapter<String> mAntennaSelectionAdapter;
	private final List<String> mAntennaOptions = new ArrayList<>();
	private ToneGenerator mToneGenerator;
	private CheckConnectingReaderThread mCheckConnectingThread;
	private AlertDialog mConnectFailedDialog;
	private Button mButtonPauseResume;
	/**
	 * When true, the reader is soft-reset before it is terminated, either in onStop or at the end
	 * of ScanThread.
	 */
	private boolean mRestartWhenClosing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mSp_AntSelection = findViewById(R.id.scan_spinnerAntNumber);

		mButtonPauseResume = findViewById(R.id.scan_buttonPauseResume);
		mButtonPauseResume.setOnClickListener(v -> pauseResume());

		Button buttonClear = findViewById(R.id.scan_buttonClear);
		// Pauses while the list and rows are emptied, so the scan thread's pause check discards
		// any result read meanwhile, then restores the pause state that was in effect before.
		buttonClear.setOnClickListener(v ->
		{
			boolean oldPausedState = mPausedScan;
			mPausedScan = true;
			mTagListObject.clear();
			int count = mRootScanLayout.getChildCount();
			// Removes row 0 until no child remains, then shows a count of 0.
			while(count > 0)
			{
				mRootScanLayout.removeViewAt(0);
				count = mRootScanLayout.getChildCount();
			}
			mTextView_Count.setText(String.format(Locale.getDefault(), "%d",mTagListObject.size()));
			if(oldPausedState == false)
				mPausedScan = false;
		});

		mProgressBar = findViewById(R.id.scan_progressBar);

		mScrollViewScan = findViewById(R.id.scan_scrollView);
		mRootScanLayout = findViewById(R.id.scan_linear_layoutScanRoot);

		mTextView_Count = findViewById(R.id.scan_textViewCount);
		mTextView_ReaderInfo = findViewById(R.id.scan_textViewReaderInfo);
		mProgressBarConnecting = findViewById(R.id.scan_progressBarConnecting);

		// Volume 100 on the notification stream; Utils.playBeep uses it for each non-null scan
		// result, and onDestroy releases it.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

		// Index 0 stands for all antennas; readerInfoFound appends one entry per antenna after it.
		mAntennaOptions.add("< All antennas >");

		mAntennaSelectionAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, mAntennaOptions);
		mAntennaSelectionAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		mSp_AntSelection.setAdapter(mAntennaSelectionAdapter);
		// Hidden until readerInfoFound sees more than one antenna, and enabled only while scanning
		// is paused.
		mSp_AntSelection.setEnabled(false);
		mSp_AntSelection.setVisibility(View.GONE);

		mSp_AntSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng)
			{
				// Index 0 maps to the option count. For example, with "< All antennas >", "Antenna
				// 1" and "Antenna 2", index 0 gives 3 and index 2 gives 2.
				if(i == 0)
					mAntSelection = adapter.getCount();
				else
					mAntSelection = i;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so returning from the settings activity reconnects with the newly
		// saved preferences.
		startConnect();
	}

	@Override
	protected void onStop()
	{
		if(mCheckConnectingThread != null)
		{
			mCheckConnectingThread.cancel();
			mCheckConnectingThread = null;
		}

		// A cancelled scan thread releases the reader on its own exit path. Only when no scan
		// thread exists does onStop reset and terminate the reader here, which also makes a
		// pending connectFinished post return early.
		if(mScanThread != null)
		{
			mScanThread.cancel();
			mScanThread = null;
		}
		else if(mRfidFunctions != null)
		{
			try
			{
				// Reset errors are swallowed so that terminate still runs.
				if(mRestartWhenClosing)
					Reader_v4.softReset(mRfidFunctions.getCommunicationHandle());
			}
			catch(Exception e)
			{
			}

			mRfidFunctions.terminate();
			mRfidFunctions = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mToneGenerator.release();
		super.onDestroy();
	}

	private void startSettingsActivity()
	{
		Intent settingsActivity = new Intent(getApplicationContext(),
				ConnectionSettingsActivity.class);
		startActivity(settingsActivity);
	}

	/**
	 * Replaces any open failure dialog, hides the connecting spinner and lets the screen turn off.
	 * RETRY reconnects, SEARCH NEW opens the settings activity, and EXIT finishes. Callers reach
	 * it on the main thread, either directly from startConnect or through connectFinished's post.
	 */
	public void showConnectFailedDialog()
	{
		if(mConnectFailedDialog != null)
		{
			mConnectFailedDialog.dismiss();
			mConnectFailedDialog = null;
		}

		mProgressBarConnecting.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Connection failed")
					.setMessage("Could not connect to RFID reader. Do you want to retry or search for a new one?")
					.setCancelable(false)
					.setPositiveButton("RETRY",
							(dialog, id) ->
							{
								mConnectFailedDialog.dismiss();
								mConnectFailedDialog = null;
								startConnect();
							})
					.setNeutralButton("SEARCH NEW",
							(dialog, id) ->
							{
								mConnectFailedDialog.dismiss();
								mConnectFailedDialog = null;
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
		catch(Exception ignore)
		{
		}
	}

	private void showConnectionErrorDialog()
	{
		// Posted to the main looper because the scan thread calls this method; the only button
		// finishes the activity.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(() ->
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);

				builder.setTitle("Communication error")
						.setMessage(
								"There seems to be something wrong with the communication with RFID reader. Section will be closed, please try again")
						.setCancelable(false)
						.setNegativeButton("EXIT", (dialog, id) -> finish());

				AlertDialog createdDialog = builder.create();
				createdDialog.show();
			}
			catch(Exception ignore)
			{
			}
		});
	}

	/**
	 * Returns at once while a connection attempt is still under way. Otherwise it terminates any
	 * earlier instance and builds a new one from the saved port type, interface type, protocol
	 * (default 4), device address or name, and system mask. A missing interface type or device
	 * closes the activity with a toast.
	 */
	private void startConnect()
	{
		if(mRfidFunctions != null)
		{
			if(mRfidFunctions.isConnecting())
				return;
			mRfidFunctions.terminate();
		}

		// Only the failure dialog clears this flag, so on success the screen stays on through
		// scanning.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mProgressBarConnecting.setVisibility(View.VISIBLE);

		SharedPreferences saved_values = getSharedPreferences(getString(R.string.preference_file_key),
				MODE_PRIVATE);

		int portType = saved_values.getInt(getString(R.string.prefkey_porttype), -1);
		int interfaceType = saved_values.getInt(getString(R.string.prefkey_interfacetype),
				-1);

		if(interfaceType == -1)
		{
			Toast.makeText(getApplicationContext(),
					"No interface type selected!? CLOSING", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		int protocolType = saved_values.getInt(getString(R.string.prefkey_protocoltype),
				4);

		mRfidFunctions = new RFIDFunctions(this, portType);

		mRfidFunctions.setInterfaceType(interfaceType);
		mRfidFunctions.setProtocolType(protocolType);

		// Port types 5 and 6 need a device address or name
		if(portType == 6 || portType == 5)
		{
			// A saved address takes precedence over a saved name; an empty string is the default
			// when nothing was saved.
			String btMacAddress = saved_values.getString(getString(R.string.prefkey_mac), "");
			if(!btMacAddress.isEmpty())
			{
				mRfidFunctions.setPortName(btMacAddress);
			}
			else
			{
				String btName = saved_values.getString(getString(R.string.prefkey_portname), "");

				if(!btName.isEmpty())
					mRfidFunctions.setPortName(btName);
				else
				{
					Toast.makeText(getApplicationContext(),
							"No device selected!? CLOSING", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		}
		else
		{
			mRfidFunctions.setPortName("");
		}

		// A missing key yields 1; a stored -1 leaves the reader's mask unset.
		long systemMask = saved_values.getLong(getString(R.string.prefkey_systemmask), 1);

		if(systemMask != -1)
			mRfidFunctions.setSystemMask(systemMask);

		try
		{
			// Once initialization returns, the check thread polls isConnecting and isConnected for
			// the outcome. An MssException means setup failed at once, so the failure dialog is
			// shown directly.
			mRfidFunctions.initialize();
			startCheckConnectingThread();
		}
		catch(MssException e)
		{
			mRfidFunctions = null;

			showConnectFailedDialog();
		}
	}

	/**
	 * Stops any earlier check thread so that only one polls the reader.
	 */
	public void startCheckConnectingThread()
	{
		if(mCheckConnectingThread != null)
		{
			mCheckConnectingThread.cancel();
			mCheckConnectingThread = null;
		}
		mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
		mCheckConnectingThread.start();
	}

	/**
	 * Holds the instance it was given, so later replacement of mRfidFunctions does not redirect an
	 * ongoing check.
	 */
	private class CheckConnectingReaderThread extends Thread
	{
		private volatile boolean loop = true;
		private final RFIDFunctions ccrt_rfidFunctions;

		CheckConnectingReaderThread(RFIDFunctions functions)
		{
			ccrt_rfidFunctions = functions;
		}

		@Override
		public void run()
		{
			// Counts null reader IDs and swallowed exceptions across all retries of the inner
			// loop.
			int cnt = 0;
			while(loop)
			{
				try
				{
					// Re-checks every 200 ms until the connection attempt ends, then inspects the
					// result once.
					if(ccrt_rfidFunctions.isConnecting())
					{
						try
						{
							sleep(200);
						}
						catch(InterruptedException ignore)
						{
						}
						continue;
					}
					boolean isConnected = ccrt_rfidFunctions.isConnected();

					try
					{
						if(!isConnected)
						{
							connectFinished(false);
							break;
						}
						// Reset here so that the EEPROM checks below derive both flags fresh for
						// this reader.
						mIsSpcScanTriggerRunning = false;
						mRestartWhenClosing = false;

						while(loop)
						{
							try
							{
								// cancel only clears loop, so the current attempt still runs. When
								// the inner loop ends, connectFinished(false) is reported even if
								// this attempt found the reader.
								if(cnt > MaxCommErrorCount)
									cancel();

								ReaderIDInfo readerInfo = ccrt_rfidFunctions.readReaderID();
								// A null ID counts as an error and is retried after 200 ms.
								if(readerInfo == null)
								{
									cnt++;
									sleep(200);
									continue;
								}

								// Protocol 3 reads one byte at EEPROM address 30 through
								// Reader_3000, protocol 4 reads it through Reader_v4, and other
								// protocols leave the flag false. A nonzero byte sets it.
								boolean eepromDataFound = ccrt_rfidFunctions.getProtocolType() == 3 &&
															Reader_3000.readEEPROM(
																	ccrt_rfidFunctions.getCommunicationHandle(),
																	30,
																	(byte) 1)[0] != 0x00;

								if(ccrt_rfidFunctions.getProtocolType() == 4)
								{
									eepromDataFound = Reader_v4.readEEPROM(
													ccrt_rfidFunctions.getCommunicationHandle(),
													(byte) 0, 30) != 0x00;
								}

								if(eepromDataFound)
								{
									try
									{
										if(ccrt_rfidFunctions.getProtocolType() == 3)
										{
											// Reads 16 bytes at 0x1270 and decodes them with the
											// platform default charset; the substring "SCANtrig"
											// sets the script-trigger mode.
											byte[] results = Reader_3000.readEEPROM(
													ccrt_rfidFunctions.getCommunicationHandle(),
													0x1270,
													(byte) 16);

											if(results != null)
											{
												String thisTriggerScript = new String(results);
												if(thisTriggerScript != null && thisTriggerScript.contains("SCANtrig"))
													mIsSpcScanTriggerRunning = true;
											}
										}
										else
										{
											byte[] results = Reader_v4.readEEPROM(ccrt_rfidFunctions.getCommunicationHandle(),
													(byte) 0, 0x1270, (byte) 16);

											if(results != null)
											{
												String usedScript = new String(results);
												if(usedScript != null && usedScript.contains("SCANtrig"))
													mIsSpcScanTriggerRunning = true;
											}
										}
									}
									catch(Exception ignore)
									{
									}

									try
									{
										// Without the trigger script, the reader's script is
										// stopped. Port type 5 always gets a reset on close; other
										// ports get it only when the handle is a Bluetooth
										// interface and bit 0x02 of EEPROM byte 12 is set. For
										// example, comMode 0x03 gives 0x03 & 0x02 = 0x02, so the
										// reset is enabled.
										if(!mIsSpcScanTriggerRunning)
										{
											Reader_v4.stopScript(ccrt_rfidFunctions.getCommunicationHandle());
											if(ccrt_rfidFunctions.getPortType() == 5)
												mRestartWhenClosing = true;
											else
											{
												byte comMode = 0x00;

												if(ccrt_rfidFunctions.getProtocolType() == 3)
													comMode = Reader_3000.readEEPROM(
															ccrt_rfidFunctions.getCommunicationHandle(),
															12,
															(byte) 1)[0];

												if(ccrt_rfidFunctions.getProtocolType() == 4)
													comMode = Reader_v4.readEEPROM(
															ccrt_rfidFunctions.getCommunicationHandle(),
															(byte) 0, 12);

												mRestartWhenClosing =
														ccrt_rfidFunctions.getCommunicationHandle().isBtInterface() && (comMode & 0x02) != 0;
											}
										}
									}
									catch(Exception ignore)
									{
									}
								}

								// Defaults used for other interface types or when all five queries
								// fail.
								int antennas = 1, antennaMask = 0xFF;

								// Antenna information is only queried for interface type 868
								if(ccrt_rfidFunctions.getInterfaceType() == 868)
								{
									boolean gotAntennaInfos = false;
									// Up to five tries, 200 ms apart; the first success ends the
									// loop.
									for(int i = 0; i < 5 && !gotAntennaInfos; i++)
									{
										try
										{
											AntennaInformation antInfo = Reader_v4.getAntennaInformation(ccrt_rfidFunctions.getCommunicationHandle());
											antennas = antInfo.getNumberOfAntennas();
											antennaMask = antInfo.getSelectedAntennaMask();
											gotAntennaInfos = true;
										}
										catch(Exception e)
										{
											sleep(200);
										}
									}
								}

								readerInfoFound(readerInfo, antennas, antennaMask);
								break;
							}
							catch(Exception ignore)
							{
							}
							cnt++;
						}
						// loop is still true only if the reader info was found without a cancel
						// along the way.
						if(loop)
							connectFinished(true);
						else
							connectFinished(false);
						break;
					}
					catch(Exception ignore)
					{
					}
				}
				catch(Exception ignore)
				{
				}
			}
			try
			{
				// Leaves loop false on every exit path.
				cancel();
			}
			catch(Exception ignore)
			{
			}
		}

		void cancel()
		{
			loop = false;
		}
	}

	/**
	 * Called on the check thread. It stores the counts at once, and the posted block then updates
	 * the reader text and spinner.
	 */
	public void readerInfoFound(ReaderIDInfo readerID, int numAntennas, int activeAntennas)
	{
		mNumAntennas = numAntennas;
		mAntSelection = activeAntennas;

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(() ->
		{
			String text = readerID.getReaderID() + " - HW: ";
			text += readerID.getHwInfo();
			text += " - FW: ";
			text += readerID.getFwInfo();

			mTextView_ReaderInfo.setText(text);

			// With one antenna, the spinner stays hidden and mAntSelection keeps the reader's
			// mask.
			if(mNumAntennas > 1)
			{
				// add antenna selection entries
				int antCount = 1;

				// Grows the list to numAntennas + 1 entries. For example, 4 antennas give "< All
				// antennas >" plus "Antenna 1" to "Antenna 4". A reconnect to a reader with the
				// same count adds nothing.
				while(mAntennaOptions.size() <= mNumAntennas)
					mAntennaOptions.add("Antenna " + antCount++);

				if(mNumAntennas == 2)
					mAntennaOptions.set(0, "< Antenna 1 & 2 >");

				mAntennaSelectionAdapter.notifyDataSetChanged();
				int lastIndex = mAntennaOptions.size() - 1;

				// A mask beyond the last index selects entry 0. For example, with 2 antennas and
				// mask 3, lastIndex is 2, so entry 0 is selected, and the listener then maps it
				// back to 3.
				if(activeAntennas > lastIndex)
					mSp_AntSelection.setSelection(0);
				else
					mSp_AntSelection.setSelection(activeAntennas);

				mSp_AntSelection.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Called from the check thread, so the outcome is handled on the main thread.
	 */
	public void connectFinished(boolean success)
	{
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(() ->
		{
			// Posted just before onStop, this finds no reader left to scan with.
			if(mRfidFunctions == null)
				return;
			mProgressBarConnecting.setVisibility(View.GONE);

			if(success)
			{
				startScanThread();
			}
			else
			{
				showConnectFailedDialog();
				mTextView_ReaderInfo.setText("");
			}
		});
	}

	/**
	 * Toggles scanning. The spinner can be changed only while paused, and the scan thread applies
	 * a new selection on its next pass after resume.
	 */
	private void pauseResume()
	{
		if(mPausedScan)
		{
			mPausedScan = false;
			mProgressBar.setIndeterminate(true);
			mSp_AntSelection.setEnabled(false);
			mButtonPauseResume.setText(getString(R.string.scan_button_pause));
		}
		else
		{
			mPausedScan = true;
			mProgressBar.setIndeterminate(false);
			mSp_AntSelection.setEnabled(true);
			mButtonPauseResume.setText(getString(R.string.scan_button_resume));
		}
	}

	/**
	 * Passing the current selection means the new thread sends setActiveAntenna only after the
	 * user later changes it.
	 */
	public void startScanThread()
	{
		mProgressBar.setIndeterminate(true);
		if(mScanThread != null)
		{
			mScanThread.cancel();
			mScanThread = null;
		}
		mScanThread = new ScanThread(mAntSelection);
		mScanThread.start();
	}

	/**
	 * Scans until cancelled, then releases the reader handle it was started with: an optional soft
	 * reset, terminate, and clearing the field unless a restart has put a new instance there.
	 */
	private class ScanThread extends Thread
	{
		private volatile boolean loop;
		/**
		 * Last antenna value sent to the reader, compared with mAntSelection on each pass.
		 */
		private int sc_antSelection;
		/**
		 * Captured at construction; the exit path releases this instance even if mRfidFunctions
		 * changes meanwhile.
		 */
		private final RFIDFunctions sc_rfidFunctions;

		ScanThread(int antSelection)
		{
			sc_antSelection = antSelection;
			sc_rfidFunctions = mRfidFunctions;
			loop = true;
		}

		@Override
		public void run()
		{
			// Counts consecutive CommunicationExceptions. It resets on pause or after a read that
			// is processed, and script mode never increments it.
			int commErrorCount = 0;
			while(loop)
			{
				try
				{
					if(sc_rfidFunctions.isConnected())
					{
						if(mPausedScan)
						{
							commErrorCount = 0;
							try
							{
								sleep(500);
							}
							catch(Exception ignore)
							{
							}
							continue;
						}

						// Pauses scanning and posts the error dialog; the rest of this pass still
						// runs.
						if(commErrorCount > MaxCommErrorCount)
						{
							showConnectionErrorDialog();
							mPausedScan = true;
						}

						try
						{
							// If sending fails, sc_antSelection keeps its old value, so the change
							// is retried on the next pass.
							if(mAntSelection != sc_antSelection)
							{
								Reader_v4.setActiveAntenna(sc_rfidFunctions.getCommunicationHandle(), mAntSelection);
								sc_antSelection = mAntSelection;
							}
						}
						catch(Exception ignore)
						{
						}

						byte[] foundTagHfData = null;
						byte[] foundTagSpcData = null;
						UHF_ScanResults foundTagsUhf = null;

						try
						{
							// Exactly one source is read per pass: script output in trigger mode,
							// identify for interface 1356, and otherwise a UHF read with antenna
							// and RSSI. The two results left null are ignored by their handlers.
							if(mIsSpcScanTriggerRunning)
							{
								foundTagSpcData = sc_rfidFunctions.receiveOutputData(true);
							}
							else if(sc_rfidFunctions.getInterfaceType() == 1356)
								foundTagHfData = sc_rfidFunctions.identify();
							else
								foundTagsUhf = ISO18000_6_v4.readUIIs_AntennaRssi(sc_rfidFunctions.getCommunicationHandle());

							// Discards a read that finished after a pause, such as one set by the
							// Clear button.
							if(mPausedScan)
								continue;

							commErrorCount = 0;
							scanUhfSuccess(foundTagsUhf);
							scanHfResult(foundTagHfData);
							scanSpcResult(foundTagSpcData);
						}
						catch(CommunicationException e)
						{
							if(!mIsSpcScanTriggerRunning)
								commErrorCount++;
						}
						catch(Exception ignore)
						{
						}
					}
					else
					{
						continue;
					}

					if(!loop)
						break;

					// Only UHF polling on interface 868 outside script mode waits 200 ms between
					// passes; the other modes loop again at once.
					if(mIsSpcScanTriggerRunning || sc_rfidFunctions.getInterfaceType() != 868)
						continue;

					try
					{
						sleep(200);
					}
					catch(InterruptedException ignore)
					{
					}
				}
				catch(Exception ignore)
				{
				}
			}
			try
			{
				// Reset errors are ignored so that terminate below still runs.
				if(mRestartWhenClosing && sc_rfidFunctions.isConnected())
				{
					try
					{
						sleep(500);
					}
					catch(InterruptedException ignore)
					{
					}

					Reader_v4.softReset(sc_rfidFunctions.getCommunicationHandle());
				}
			}
			catch(Exception ignore)
			{
			}
			sc_rfidFunctions.terminate();
			if(mRfidFunctions == sc_rfidFunctions)
				mRfidFunctions = null;
		}

		void cancel()
		{
			loop = false;
		}
	}

	/**
	 * Runs on the scan thread. It beeps, converts the UID to hex, and searches the entries
	 * linearly under "UID". A match increments its counter and refreshes the row at the same
	 * index; for example, a second read of the same UID sets Counter to 2. A new UID is appended
	 * with counter 1, and the total shown is the entry count.
	 */
	private void scanHfResult(byte[] resultHf)
	{
		if(resultHf != null)
		{
			Utils.playBeep(mToneGenerator);
			final String tagUIDString = HelperFunctions.bytesToHexStr(resultHf);

			if(!mTagListObject.isEmpty())
			{
				for(int i = 0; i < mTagListObject.size(); i++)
				{
					HashMap<String, Object> hashMap = mTagListObject.get(i);

					String foundUid = (String) hashMap.get("UID");
					if(foundUid != null && foundUid.compareTo(tagUIDString) == 0)
					{
						if(hashMap.containsKey("Counter"))
						{
							Object counter = hashMap.get("Counter");
							if(counter != null)
							{
								counter = (int) counter + 1;
								hashMap.put("Counter", counter);
								updateItemHfFound(i, (int) counter);
							}
						}
						return;
					}
				}
			}
			HashMap<String, Object> hashMap = new HashMap<>();
			hashMap.put("UID", tagUIDString);
			hashMap.put("Counter", 1);
			mTagListObject.add(hashMap);

			addNewItemHf(tagUIDString, mTagListObject.size());
		}
	}

	private void addNewItemHf(final String uidName, final int totalCounter)
	{
		try
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() ->
			{
				// Inflated without attaching so that the row can be filled before addView.
				ConstraintLayout itemLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.item_hftag, mRootScanLayout, false);

				TextView tv_Counter = (TextView) itemLayout.getViewById(R.id.itemhf_count);
				tv_Counter.setText("1");

				if(uidName != null && !uidName.isEmpty())
				{
					TextView tv_uidName = (TextView) itemLayout.getViewById(R.id.itemhf_name);
					tv_uidName.setText(uidName);
				}
				mRootScanLayout.addView(itemLayout);
				mTextView_Count.setText(String.format(Locale.getDefault(), "%d", totalCounter));
				// Posted so that the scroll runs after the newly added row has been laid out.
				mScrollViewScan.post(() -> mScrollViewScan.smoothScrollTo(0, mScrollViewScan.getBottom()));
			});
		}
		catch(Exception ignore)
		{
		}
	}

	/**
	 * index must match the row position of the entry in mTagListObject; a missing row is skipped.
	 */
	private void updateItemHfFound(final int index, final int newCounter)
	{
		try
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() ->
			{
				ConstraintLayout itemLayout = (ConstraintLayout) mRootScanLayout.getChildAt(index);
				if(itemLayout != null)
				{
					TextView tv_Counter = (TextView) itemLayout.getViewById(R.id.itemhf_count);
					tv_Counter.setText(String.format(Locale.getDefault(), "%d", newCounter));

					TextView tv_checkFound = (TextView) itemLayout.getViewById(R.id.itemhf_blink);
					if(tv_checkFound != null)
						Utils.animateViewBackgroundColorBlink(tv_checkFound, Color.GREEN, 50);
				}
			});
		}
		catch(Exception ignore)
		{
		}
	}

	/**
	 * Beeps once for any non-null result, even when it holds no tags. If a pause starts mid-loop,
	 * the remaining tags of this result are skipped. Entries use the key "UII", so they never
	 * match entries stored under "UID".
	 */
	private void scanUhfSuccess(final UHF_ScanResults resultUhf)
	{
		if(resultUhf != null)
		{
			Utils.playBeep(mToneGenerator);
			ScanResultBlock:
			for(UHF_TagScanInfo scanResult : resultUhf.getFoundTags())
			{
				if(mPausedScan) continue;

				String hexData = null;
				final UHF_TagUII tagUII = scanResult.getUII();

				try
				{
					if(tagUII.getIsUid())
					{
						// Uses the UID without spaces when the UII carries one; any exception
						// leaves hexData null for the fallback below.
						hexData = tagUII.getUid().getUidString().replace(" ", "");
					}
				}
				catch(Exception ignore)
				{
				}

				// Fall back to the raw UII bytes when no UID could be extracted
				if(hexData == null)
				{
					hexData = HelperFunctions.bytesToHexStr(tagUII.getUiiBytes());
				}

				if(!mTagListObject.isEmpty())
				{
					for(int i = 0; i < mTagListObject.size(); i++)
					{
						HashMap<String, Object> hashMap = mTagListObject.get(i);

						String foundUid = (String) hashMap.get("UII");
						if(foundUid != null && foundUid.compareTo(hexData) == 0)
						{
							if(hashMap.containsKey("Counter"))
							{
								Object counter = hashMap.get("Counter");
								if(counter != null)
								{
									counter = (int) counter + 1;
									hashMap.put("Counter", counter);
									updateItemUhfFound(i, scanResult.getRSSI() + "dBm", (int) counter, scanResult.getAntennaNumber(), mNumAntennas);
								}
							}
							// Moves to the next scanned tag once a match has been handled,
							// skipping the append below.
							continue ScanResultBlock;
						}
					}
				}
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("UII", hexData);
				hashMap.put("Counter", 1);
				mTagListObject.add(hashMap);

				addNewItemUhf(hexData, scanResult.getRSSI() + "dBm", mTagListObject.size(), scanResult.getAntennaNumber(), mNumAntennas);
			}
		}
	}

	/**
	 * Updates RSSI and counter and blinks the row. Only for two-antenna readers does it also
	 * reveal and blink the marker of the reporting antenna, green for antenna 1 and blue for
	 * antenna 2.
	 */
	private void updateItemUhfFound(final int index, final String rssi, final int newCounter, final int antennaNumber, final int numAntennas)
	{
		try
		{
			this.runOnUiThread(() ->
			{
				ConstraintLayout itemLayout = (ConstraintLayout) mRootScanLayout.getChildAt(index);
				if(itemLayout != null)
				{
					TextView tv_Rssi = (TextView) itemLayout.getViewById(R.id.itemuhf_rssi);
					tv_Rssi.setText(rssi);

					TextView tv_Counter = (TextView) itemLayout.getViewById(R.id.itemuhf_count);
					tv_Counter.setText(String.format(Locale.getDefault(), "%d", newCounter));

					TextView tv_checkFound = (TextView) itemLayout.getViewById(R.id.itemuhf_blink);
					if(tv_checkFound != null)
						Utils.animateViewBackgroundColorBlink(tv_checkFound, Color.GREEN, 50);

					if(numAntennas == 2)
					{
						if(antennaNumber == 1)
						{
							TextView tv_checkFound1 = (TextView) itemLayout.getViewById(R.id.itemuhf_ant1);
							if(tv_checkFound1 != null)
							{
								if(tv_checkFound1.getVisibility() != View.VISIBLE)
									tv_checkFound1.setVisibility(View.VISIBLE);

								Utils.animateViewBackgroundColorBlink(tv_checkFound1, Color.GREEN, 50);
							}
						}
						if(antennaNumber == 2)
						{
							TextView tv_checkFound2 = (TextView) itemLayout.getViewById(R.id.itemuhf_ant2);
							if(tv_checkFound2 != null)
							{
								if(tv_checkFound2.getVisibility() != View.VISIBLE)
									tv_checkFound2.setVisibility(View.VISIBLE);

								Utils.animateViewBackgroundColorBlink(tv_checkFound2, Color.BLUE, 50);
							}
						}
					}

				}
			});
		}
		catch(Exception ignore)
		{
		}
	}

	private void addNewItemUhf(final String uidName, final String rssi, final int totalCounter, final int antennaNumber, final int numAntennas)
	{
		try
		{
			@SuppressLint("InflateParams")
			Runnable myRunnable = () ->
			{
				LayoutInflater layoutInflater = getLayoutInflater();
				ConstraintLayout itemLayout;

				// Two-antenna readers get a layout with per-antenna markers, and only the marker
				// of the first reporting antenna is shown. Other antenna counts use the plain
				// layout.
				if(numAntennas == 2)
				{
					itemLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.item_uhftag_2ant, mRootScanLayout, false);

					if(antennaNumber == 1)
					{
						TextView tv_checkFound1 = (TextView) itemLayout.getViewById(R.id.itemuhf_ant1);
						if(tv_checkFound1 != null)
							tv_checkFound1.setVisibility(View.VISIBLE);
					}
					if(antennaNumber == 2)
					{
						TextView tv_checkFound2 = (TextView) itemLayout.getViewById(R.id.itemuhf_ant2);
						if(tv_checkFound2 != null)
							tv_checkFound2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					itemLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.item_uhftag, mRootScanLayout, false);
				}

				TextView tv_Rssi = (TextView) itemLayout.getViewById(R.id.itemuhf_rssi);
				tv_Rssi.setText(rssi);

				TextView tv_Counter = (TextView) itemLayout.getViewById(R.id.itemuhf_count);
				tv_Counter.setText("1");

				if(uidName != null && !uidName.isEmpty())
				{
					TextView tv_uidName = (TextView) itemLayout.getViewById(R.id.itemuhf_name);
					tv_uidName.setText(uidName);
				}

				mRootScanLayout.addView(itemLayout);
				mTextView_Count.setText(String.format(Locale.getDefault(), "%d", totalCounter));
				mScrollViewScan.post(() -> mScrollViewScan.smoothScrollTo(0, mScrollViewScan.getBottom()));
			};
			this.runOnUiThread(myRunnable);
		}
		catch(Exception ignore)
		{
		}
	}

	/**
	 * Decodes the bytes with the default charset. The first field selects the record type and the
	 * rest are tag values, so fewer than two fields means no tags. All three types are stored
	 * under "UID" and shown with the HF row layout; unknown types and any exception are ignored.
	 */
	private void scanSpcResult(byte[] spcData)
	{
		if(spcData != null)
		{
			try
			{
				String spcString = new String(spcData);
				// Fields are separated by the ASCII record separator
				String[] spcFields = spcString.split("\u001E");

				if(spcFields.length < 2) return;

				switch(spcFields[0])
				{
					// Each hex value is used as-is, after skipping empty or odd-length ones.
					case "St02":
					{
						Utils.playBeep(mToneGenerator);
						ScanResultBlockHfIso14:
						for(int i = 1; i < spcFields.length; i++)
						{
							String tagHexString = spcFields[i];

							if(tagHexString.isEmpty() || tagHexString.length() % 2 != 0) continue;

							if(!mTagListObject.isEmpty())
							{
								for(int j = 0; j < mTagListObject.size(); j++)
								{
									HashMap<String, Object> hashMap = mTagListObject.get(j);

									String foundUid = (String) hashMap.get("UID");
									if(foundUid != null && foundUid.compareTo(tagHexString) == 0)
									{
										if(hashMap.containsKey("Counter"))
										{
											Object counter = hashMap.get("Counter");
											if(counter != null)
											{
												counter = (int) counter + 1;
												hashMap.put("Counter", counter);
												updateItemHfFound(j, (int) counter);
											}
										}
										continue ScanResultBlockHfIso14;
									}
								}
							}
							HashMap<String, Object> hashMap = new HashMap<>();
							hashMap.put("UID", tagHexString);
							hashMap.put("Counter", 1);
							mTagListObject.add(hashMap);

							addNewItemHf(tagHexString, mTagListObject.size());
						}
						break;
					}
					// Each hex value is parsed into a UHF_TagUII. Its key is the UID without
					// spaces when one is present, and otherwise the hex of the UII bytes.
					case "St03":
					{
						Utils.playBeep(mToneGenerator);
						ScanResultBlockHfIso15:
						for(int i = 1; i < spcFields.length; i++)
						{
							String tagHexString = spcFields[i];

							if(tagHexString.isEmpty() || tagHexString.length() % 2 != 0) continue;

							byte[] tagResultHf = HelperFunctions.hexStrToBytes(tagHexString);
							UHF_TagUII tagUII = new UHF_TagUII(tagResultHf);

							String foundUidHex;

							if(tagUII.getIsUid())
							{
								foundUidHex = tagUII.getUid().getUidString().replace(" ", "");
							}
							else
							{
								foundUidHex = HelperFunctions.bytesToHexStr(tagUII.getUiiBytes());
							}

							if(!mTagListObject.isEmpty())
							{
								for(int j = 0; j < mTagListObject.size(); j++)
								{
									HashMap<String, Object> hashMap = mTagListObject.get(j);

									String foundUid = (String) hashMap.get("UID");
									if(foundUid != null && foundUid.compareTo(foundUidHex) == 0)
									{
										if(hashMap.containsKey("Counter"))
										{
											Object counter = hashMap.get("Counter");
											if(counter != null)
											{
												counter = (int) counter + 1;
												hashMap.put("Counter", counter);
												updateItemHfFound(j, (int) counter);
											}
										}
										continue ScanResultBlockHfIso15;
									}
								}
							}
							HashMap<String, Object> hashMap = new HashMap<>();
							hashMap.put("UID", foundUidHex);
							hashMap.put("Counter", 1);
							mTagListObject.add(hashMap);

							addNewItemHf(foundUidHex, mTagListObject.size());
						}
						break;
					}
					case "St04":
					{
						Utils.playBeep(mToneGenerator);
						ScanResultBlockBarcode:
						for(int i = 1; i < spcFields.length; i++)
						{
							String uidStr = spcFields[i];

							if(uidStr.isEmpty()) continue;

							if(!mTagListObject.isEmpty())
							{
								for(int j = 0; j < mTagListObject.size(); j++)
								{
									HashMap<String, Object> hashMap = mTagListObject.get(j);

									String foundUid = (String) hashMap.get("UID");
									if(foundUid != null && foundUid.compareTo(uidStr) == 0)
									{
										if(hashMap.containsKey("Counter"))
										{
											Object counter = hashMap.get("Counter");
											if(counter != null)
											{
												counter = (int) counter + 1;
												hashMap.put("Counter", counter);
												updateItemHfFound(j, (int) counter);
											}
										}
										continue ScanResultBlockBarcode;
									}
								}
							}
							HashMap<String, Object> hashMap = new HashMap<>();
							hashMap.put("UID", uidStr);
							hashMap.put("Counter", 1);
							mTagListObject.add(hashMap);

							addNewItemHf(uidStr, mTagListObject.size());
						}
						break;
					}
				}
			}
			catch(Exception ignore)
			{
			}
		}
	}
}
