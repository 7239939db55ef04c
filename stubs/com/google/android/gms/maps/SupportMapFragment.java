// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a support
// Fragment showing the map (an empty view, since no map renderer can be had) and handing its
// GoogleMap to getMapAsync callbacks on the main looper once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map;

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		if (map == null) {
			map = new GoogleMap(view);
		} else {
			map.attach(view);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : pending) {
			deliver(callback);
		}
		pending.clear();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null && getView() != null) {
			deliver(callback);
		} else {
			pending.add(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
