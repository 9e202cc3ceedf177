/*
 * Connects the brush whose mac address was passed to newInstance, then closes the hosting activity
 * once the link is up. The address travels in the fragment's arguments. onCreateView binds the
 * status text and progress views. onActivityCreated then looks the address up among
 * BluetoothManager's nearby brushes. On a match, it registers this fragment as the connection
 * listener and connects; the connecting, connected and failed callbacks then update the same two
 * views. The views must exist before any callback runs, because the failure path calls
 * onConnectionFailed directly. onCreateView comes before onActivityCreated in the fragment
 * lifecycle, so they do.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.sdk.OBTBrush;
import com.elnovik.sdk.R;

/**
 * Connects the nearby brush whose mac address it was given and shows how that goes; closes the
 * screen once the brush is connected.
 */
public class BrushFragment extends Fragment implements BluetoothManager.ConnectionListener {

    private static final String ARG_MAC_ADDRESS = "mac_address";

    private TextView status;
    private View progress;

    public static BrushFragment newInstance(String macAddress) {
        BrushFragment fragment = new BrushFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MAC_ADDRESS, macAddress);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.obt_brush_fragment, container, false);
        status = (TextView) view.findViewById(R.id.obt_brush_status);
        progress = view.findViewById(R.id.obt_brush_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() is null unless the fragment was built through newInstance.
        String macAddress = getArguments().getString(ARG_MAC_ADDRESS);
        for (OBTBrush brush : BluetoothManager.getInstance().getNearbyBrushes()) {
            // The match ignores case, so "aa:bb" finds "AA:BB"; a null macAddress matches nothing.
            if (brush.getMacAddress().equalsIgnoreCase(macAddress)) {
                // Registered before connect so that callbacks raised while connecting reach this
                // fragment.
                BluetoothManager.getInstance().setConnectionListener(this);
                BluetoothManager.getInstance().connect(brush);
                return;
            }
        }
        // Reached when the nearby list is empty or has no matching brush; no listener is
        // registered in that case.
        onConnectionFailed();
    }

    @Override
    public void onConnecting() {
        status.setText(R.string.obt_brush_connecting);
    }

    @Override
    public void onConnected() {
        // Drops this fragment as the listener before the screen closes.
        BluetoothManager.getInstance().setConnectionListener(null);
        status.setText(R.string.obt_brush_connected);
        progress.setVisibility(View.GONE);
        // getActivity() is null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onConnectionFailed() {
        status.setText(R.string.obt_brush_failed);
        progress.setVisibility(View.GONE);
    }
}
