// Stand-in for the Google Maps SDK's MapFragment: a plain android.app.Fragment holding one GoogleMap
// stand-in; it draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean firstRenderDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    /**
     * The map is handed over on the main thread once the fragment is resumed, that is after the
     * activity's start; a call made while it is already resumed is answered right away (posted).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (isResumed()) {
            deliverPending();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPending();
    }

    private void deliverPending() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
                // After its first render the map reports its camera idle, once.
                if (!firstRenderDone && !callbacks.isEmpty()) {
                    firstRenderDone = true;
                    map.reportCameraIdle();
                }
            }
        });
    }
}
