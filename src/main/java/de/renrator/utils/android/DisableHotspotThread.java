package de.renrator.utils.android;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import de.renrator.InternalDev;

import java.lang.reflect.Method;

/**
 * Switches the phone's Wi-Fi hotspot off, which readers of hardware D3.22 need; readReaderID
 * starts it when it finds that hardware. Best effort: Android offers apps no public API to stop
 * the hotspot (the WifiManager method for it is hidden, TetheringManager.stopTethering is a system
 * API). The hidden method is called where the platform still lets an app reach it; elsewhere the
 * call fails and nothing changes. Failures are only logged.
 */
public class DisableHotspotThread extends Thread
{
    private final Context context;

    public DisableHotspotThread(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        try
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.invoke(wifiManager, null, false);
            InternalDev.devLog("DisableHotspotThread. Hotspot disabled");
        }
        catch (Exception e)
        {
            InternalDev.devLog(e);
        }
    }
}
