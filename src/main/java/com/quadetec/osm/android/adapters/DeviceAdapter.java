/*
 * Keeps an in-memory list of scanned Bluetooth devices, one HashMap per device, and draws each
 * entry as a card row in a list view. Entries are matched by the device's address string.
 * addDevice appends new addresses and only refreshes the RSSI of known ones, while the setters
 * update state, version, product and RSSI on every matching entry. getView reads each map back and
 * picks colors and progress bars from the connection state. Only clear() calls
 * notifyDataSetChanged, so after any other change the rows are redrawn only when the caller
 * triggers a refresh.
 */
package com.quadetec.osm.android.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceAdapter extends BaseAdapter {

    public static final String TAG = DeviceAdapter.class.getSimpleName();
    public static final boolean DBG = true;

    private LayoutInflater   mInflater;
    /**
     * Each map holds the BluetoothDevice under EXTRA_DEVICE, plus name, address, RSSI (Integer),
     * firmware version and product id (String) and connection state (Integer) under the Constant
     * keys; getView unboxes RSSI and state with an int cast, so an entry lacking either throws a
     * NullPointerException.
     */
    private ArrayList<HashMap<String, Object>> mList;
    private Context          mContext;
    /**
     * Looked up once in the constructor and used for every string the rows show.
     */
    private Resources        mRes;

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; it is
     * stored as the row view's tag and read back when the view is recycled.
     */
    public class ViewHolder {
        private CardView        card;
        private TextView        name;
        private TextView        address, lblAddress;
        private TextView        rssi, lblRssi;
        private TextView        version, lblVersion;
        private TextView        product, lblProduct;
        private ProgressBar     sync;
        private ProgressBar     reconnect;
    }

    public DeviceAdapter(LayoutInflater inflater, Context context) {
        Log.i(TAG, "DeviceAdapter()");

        this.mInflater = inflater;
        this.mContext  = context;
        this.mRes      = mContext.getResources();
        this.mList     = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw map for the row, not the BluetoothDevice; getDevice returns the device
        // itself.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when an entry before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Connection state codes compared with KEY_CONN_STATE; a stored value of 3 or any other
        // code matches no branch below, so the row keeps the colors and progress bar visibility
        // left from its previous binding.
        final int ITEM_IDLE         = 0;
        final int ITEM_CONNECTING   = 1;
        final int ITEM_CONNECTED    = 2;
        final int ITEM_RECONNECTING = 4;

        ViewHolder holder;
        if (null == convertView) {
            // Inflating without a parent drops the layout root's parameters, which is why
            // full-width, wrap-content list parameters are set by hand on the next line.
            convertView = mInflater.inflate(R.layout.item_device, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder           = new ViewHolder();
            holder.card      = convertView.findViewById(R.id.cardView);
            holder.name      = convertView.findViewById(R.id.textView_device_name);
            holder.address   = convertView.findViewById(R.id.textView_device_address);
            holder.rssi      = convertView.findViewById(R.id.textView_rssi);
            holder.version   = convertView.findViewById(R.id.textView_device_version);
            holder.product   = convertView.findViewById(R.id.textView_product_id);
            holder.lblAddress= convertView.findViewById(R.id.textView_lbl_address);
            holder.lblRssi   = convertView.findViewById(R.id.textView_lbl_rssi);
            holder.lblVersion= convertView.findViewById(R.id.textView_lbl_version);
            holder.lblProduct= convertView.findViewById(R.id.textView_lbl_product);
            holder.sync      = convertView.findViewById(R.id.progressBar_sync);
            holder.reconnect = convertView.findViewById(R.id.progressBar_reconnect);

            convertView.setTag(holder);
        } else {
            // A recycled row keeps whatever text colors, card color and progress bar visibility
            // its last binding set until a state branch below overwrites them.
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = (BluetoothDevice) mList.get(position).get(BluetoothDevice.EXTRA_DEVICE);
        String address = device.getAddress();
        String name    = device.getName();
        // When the device reports no name, the unknown-device string is shown instead.
        if (null == name) {
            name = mRes.getString(R.string.unknown_device);
        }

        int rssi = (int) mList.get(position).get(Constant.KEY_RSSI);
        int conn = (int) mList.get(position).get(Constant.KEY_CONN_STATE);
        holder.name.setText(name);
        holder.address.setText(address);
        // An RSSI of 0 is treated as no reading and shown with the separate no-value format rather
        // than as 0.
        if (0 == rssi) {
            holder.rssi.setText(mRes.getString(R.string.format_rssi_non));

        } else {
            holder.rssi.setText(String.format(mRes.getString(R.string.format_rssi), rssi));
        }

        // A six-part version string is shown by its last three parts only
        String   version = (String) mList.get(position).get(Constant.KEY_FW_VERSION);
        // Splits on a literal dot; for example "1.2.3.4.5.6" has six parts and is shown as
        // "4.5.6", while "1.0.2" or the not-available text is shown unchanged.
        String[] semver  = version.split("\\.");
        if (6 == semver.length) {
            version = semver[3] + "." + semver[4] + "." + semver[5];
            holder.version.setText(version);

        } else {
            holder.version.setText(version);
        }

        String product = (String) mList.get(position).get(Constant.KEY_PRODUCT_ID);
        holder.product.setText(product);

        // An idle row is drawn with dark text, and its version and product are shown as not
        // available whatever is stored; the version is also reset in the map, so a version set
        // while the device is idle is discarded on the next draw.
        if (ITEM_IDLE == conn) {
            holder.card.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.name.setTextColor(Color.parseColor("#3178ee"));
            holder.lblAddress.setTextColor(Color.parseColor("#000000"));
            holder.address.setTextColor(Color.parseColor("#000000"));
            holder.lblRssi.setTextColor(Color.parseColor("#000000"));
            holder.rssi.setTextColor(Color.parseColor("#000000"));
            holder.lblVersion.setTextColor(Color.parseColor("#000000"));
            holder.version.setTextColor(Color.parseColor("#000000"));
            holder.version.setText(mRes.getString(R.string.na));
            holder.lblProduct.setTextColor(Color.parseColor("#000000"));
            holder.product.setTextColor(Color.parseColor("#000000"));
            holder.product.setText(mRes.getString(R.string.na));
            holder.sync.setVisibility(View.GONE);
            holder.reconnect.setVisibility(View.GONE);

            mList.get(position).put(Constant.KEY_FW_VERSION, mRes.getString(R.string.na));

        } else if (ITEM_CONNECTING == conn) {
            // While connecting, only the sync spinner is shown; colors stay as the row's earlier
            // binding left them.
            holder.sync.setVisibility(View.VISIBLE);
            holder.reconnect.setVisibility(View.GONE);

        } else if (ITEM_CONNECTED == conn) {
            // Connected and reconnecting rows both use white text and differ only in card color
            // and in whether the reconnect spinner is shown.
            holder.card.setCardBackgroundColor(Color.parseColor("#5ECEB1"));
            holder.name.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblAddress.setTextColor(Color.parseColor("#FFFFFF"));
            holder.address.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblRssi.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblVersion.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblProduct.setTextColor(Color.parseColor("#FFFFFF"));
            holder.rssi.setTextColor(Color.parseColor("#FFFFFF"));
            holder.version.setTextColor(Color.parseColor("#FFFFFF"));
            holder.product.setTextColor(Color.parseColor("#FFFFFF"));
            holder.sync.setVisibility(View.GONE);
            holder.reconnect.setVisibility(View.GONE);

        } else if (ITEM_RECONNECTING == conn) {
            holder.card.setCardBackgroundColor(Color.parseColor("#EA6852"));
            holder.name.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblAddress.setTextColor(Color.parseColor("#FFFFFF"));
            holder.address.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblRssi.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblVersion.setTextColor(Color.parseColor("#FFFFFF"));
            holder.lblProduct.setTextColor(Color.parseColor("#FFFFFF"));
            holder.rssi.setTextColor(Color.parseColor("#FFFFFF"));
            holder.version.setTextColor(Color.parseColor("#FFFFFF"));
            holder.product.setTextColor(Color.parseColor("#FFFFFF"));
            holder.sync.setVisibility(View.GONE);
            holder.reconnect.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Builds a full entry with version and product set to not available, then searches for the
     * same address. If it is found, only that entry's RSSI is updated and the new map is dropped,
     * so the stored device, name and connection state are kept. For example, adding an address
     * already listed as connected with rssi -60 changes only its RSSI to -60. The list is not
     * notified.
     */
    public void addDevice(BluetoothDevice device, int rssi, int connect) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        boolean alreadyScan         = false;

        map.put(BluetoothDevice.EXTRA_DEVICE, device);
        map.put(Constant.KEY_DEV_NAME, device.getName());
        map.put(Constant.KEY_DEV_ADDRESS, device.getAddress());
        map.put(Constant.KEY_RSSI, rssi);
        map.put(Constant.KEY_FW_VERSION, mRes.getString(R.string.na));
        map.put(Constant.KEY_PRODUCT_ID, mRes.getString(R.string.na));
        map.put(Constant.KEY_CONN_STATE, connect);

        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice another = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (another.getAddress().equals(device.getAddress())) {
                alreadyScan = true;
                mList.get(idx).put(Constant.KEY_RSSI, rssi);
                break;
            }
        }

        if (false == alreadyScan) {
            mList.add(map);
        }
    }

    public BluetoothDevice getDevice(int idx) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
        return (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
    }

    /**
     * Swaps in the new BluetoothDevice object for every entry with the same address; the
     * separately stored name and address keys are left as they were, but getView reads the name
     * from the device object.
     */
    public void setDevice(BluetoothDevice device) {
        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice another = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (another.getAddress().equals(device.getAddress())) {
                mList.get(idx).put(BluetoothDevice.EXTRA_DEVICE, device);
            }
        }
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * Besides the state, resets version and product to not available, so for a new connection it
     * has to run before setVersion and setProductId or their values are lost. Does nothing if no
     * entry has the address.
     */
    public void setConnectionState(String address, int conn) {
        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice device = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(address)) {
                mList.get(idx).put(Constant.KEY_CONN_STATE, conn);
                mList.get(idx).put(Constant.KEY_FW_VERSION, mRes.getString(R.string.na));
                mList.get(idx).put(Constant.KEY_PRODUCT_ID, mRes.getString(R.string.na));
            }
        }
    }

    /**
     * Unlike the address form, leaves version and product untouched.
     */
    public void setConnectionState(int idx, int conn) {
        mList.get(idx).put(Constant.KEY_CONN_STATE, conn);
    }

    public int getConnectionState(int idx) {
        return (int) mList.get(idx).get(Constant.KEY_CONN_STATE);
    }

    /**
     * Updates every entry with this address and changes nothing if none matches; while an entry's
     * state is idle, getView still shows not available and resets the stored version.
     */
    public void setVersion(String address, String version) {
        Log.i(TAG, "setVersion() - " + version);

        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice device = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(address)) {
                mList.get(idx).put(Constant.KEY_FW_VERSION, version);
            }
        }
    }

    /**
     * Same address matching as setVersion; an idle row still shows not available for the product.
     */
    public void setProductId(String address, String product) {
        Log.i(TAG, "setProductId() - " + product);

        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice device = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(address)) {
                mList.get(idx).put(Constant.KEY_PRODUCT_ID, product);
            }
        }
    }

    /**
     * Like the other address setters, this does not call notifyDataSetChanged, so the new RSSI
     * appears only after the list is refreshed.
     */
    public void setRssi(String address, int rssi) {
        for (int idx = 0; idx < mList.size(); ++idx) {
            BluetoothDevice device = (BluetoothDevice) mList.get(idx).get(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(address)) {
                mList.get(idx).put(Constant.KEY_RSSI, rssi);
            }
        }
    }
}
