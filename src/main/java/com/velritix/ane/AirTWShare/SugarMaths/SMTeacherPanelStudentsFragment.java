/*
 * A teacher-panel fragment that only inflates its students layout and, on its first resume, shows
 * a help popup keyed to this panel. The popup's key and message are the two constants below.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 * A placeholder fragment containing a simple view.
 */
public class SMTeacherPanelStudentsFragment extends Fragment {
	private static final String key = "teacher_panel_subview_students";
	private static final String msg = "\nAll your Student related information will be here!\n";

	public SMTeacherPanelStudentsFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.smfr_teacher_panel_students, container, false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Utils.isFirstTime is checked on each resume, and the key keeps this panel's popup
		// separate from the other panels' popups.
		if(Utils.isFirstTime(getActivity(), key)){
			HelpPopupDialog dlg = new HelpPopupDialog();
			dlg.show(getFragmentManager(), key, msg, null);
		}
	}
}
