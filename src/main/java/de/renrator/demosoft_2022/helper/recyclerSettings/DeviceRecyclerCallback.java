/*
 * Lets the owner of DeviceRecyclerAdapter react after a click selects a different device.
 */
package de.renrator.demosoft_2022.helper.recyclerSettings;

public interface DeviceRecyclerCallback {
    void deviceSelectedChanged();
}
