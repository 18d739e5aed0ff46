package de.renrator.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Static class telling which runtime permissions a port type still lacks.
 */
public class PermissionFunctions
{
    /**
     * Gets the runtime permissions needed by a port type that are not granted yet.
     * The Bluetooth port types (2 auto, 5 BLE, 6 classic) need location, and from Android 12 on
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN; USB (4) needs none.
     *
     * @param context the context the permissions are checked with
     * @param portType the port type, as AND_CommHandler takes it
     * @return the missing permissions; an empty array when all are granted
     */
    public static String[] getNeededPermissions(Context context, int portType)
    {
        List<String> permissions = new ArrayList<>();
        if ((portType == 2) || (portType == 5) || (portType == 6))
        {
            // Android 12 ignores a fine location request that does not ask for coarse location too
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        permissions.removeIf(permission ->
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        return permissions.toArray(new String[0]);
    }
}
