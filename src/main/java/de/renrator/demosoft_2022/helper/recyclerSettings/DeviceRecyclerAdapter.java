/*
 * Shows a list of Bluetooth devices and handles selection by click. Each bind fills a row from its
 * BtDeviceObject and attaches a click listener; clicking an unselected row clears the flag on
 * every item, sets it on the clicked one, asks RecyclerView to rebind the changed rows and then
 * informs the callback.
 */
package de.renrator.demosoft_2022.helper.recyclerSettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.demosoft_2022.R;

import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerViewHolder> {

    private final List<BtDeviceObject> mDevicesList;
    private final DeviceRecyclerCallback mCallback;

    public DeviceRecyclerAdapter(List<BtDeviceObject> devicesList, DeviceRecyclerCallback callback) {
        this.mDevicesList = devicesList;
        this.mCallback = callback;
    }

    @Override
    public DeviceRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bledevice, parent, false);
        return new DeviceRecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DeviceRecyclerViewHolder holder, final int position) {
        final BtDeviceObject itemObj = mDevicesList.get(position);

        holder.setContents(itemObj.getDeviceName(), itemObj.getMacText(), itemObj.getRssiText());
        holder.setSelected(itemObj.isSelected());

        holder.setOnClickListener(v -> {
            // Clicking the row that is already selected does nothing, so the callback fires only
            // when the selection moves.
            if (!itemObj.isSelected()) {
                // --- unselect all, then select current item ---
                for (BtDeviceObject tempItem : mDevicesList) {
                    tempItem.setSelected(false);
                    // indexOf matches by identity here, since BtDeviceObject keeps Object's
                    // equals.
                    notifyItemChanged(mDevicesList.indexOf(tempItem));
                }
                itemObj.setSelected(true);
                // getAdapterPosition gives the row's current position, which can differ from the
                // position captured at bind time if the list changed since.
                notifyItemChanged(holder.getAdapterPosition());

                // Exceptions from the callback, including a null callback, are ignored so the new
                // selection stands.
                try {
                    mCallback.deviceSelectedChanged();
                } catch (Exception ex) {
                    // --- ignore ---
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDevicesList.size();
    }

}
