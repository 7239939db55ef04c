package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.util.CPrivileges;

/**
 * A tab showing the organisation's own info (OrgAboutUsFragment, OrgContactUsFragment), with an
 * edit button for officials who may post; the host (OrgDataListener) edits it and holds the org item.
 */
public abstract class OrgInfoTabFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;

	/** Opens the host's editor of this tab's info. */
	abstract void onEdit();

	/** Shows the info the host's org item holds now. */
	public abstract void showText();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OrgDataListener) activity;
		} catch (ClassCastException e) {
			String strErrMsg = activity.toString() + " must implement OrgDataListener!";
			Extension.log(strErrMsg);
			throw new ClassCastException(strErrMsg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}

	/** Inflates the tab's layout and sets up its edit button. */
	final View inflateTab(LayoutInflater inflater, ViewGroup container, int layoutId, int editButtonId) {
		View v = inflater.inflate(layoutId, container, false);
		Button btnEdit = (Button) v.findViewById(editButtonId);
		btnEdit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEdit();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		showText();
	}

	final boolean canEdit() {
		return mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST);
	}
}
