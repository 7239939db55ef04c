/*
 * A fragment that shows a grid of nine teacher tools, each with an icon, a two-line title and a
 * button id. It shows a one-time help popup the first time it resumes. The list and adapter are
 * built once in onCreate. onCreateView can rebuild the view and reuses both. getView stamps each
 * cell with its item's button id, so the click listener can pass the tapped cell to the hosting
 * activity's onButtonClicked. The activity then picks the action by view id. The teacher id can
 * arrive before or after the view exists, because updateTeacherId stores it and onCreateView
 * applies it.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMTeacherPanelMoreFragment extends Fragment {
	/**
	 * Preference key passed to Utils.isFirstTime and HelpPopupDialog, so the help popup is tracked
	 * separately for this panel.
	 */
	private static final String key = "teacher_panel_subview_more";
	private static final String msg = "\nWe have added lot of useful tools here to help you with your tuitions!\n";

	private String mTeacherId;

	TextView				textTeacherId;
	GridView				gridView;
	MoreGridAdapter			mAdapter;
	List<GridItem>	mData;

	public SMTeacherPanelMoreFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The data and adapter belong to the fragment instance, not to the view, so a recreated
		// view gets the same nine items without rebuilding them.
		mData = new ArrayList<>();
		mAdapter = new MoreGridAdapter();

		fillupData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Utils.isFirstTime decides per key whether the popup shows. The check runs on every
		// resume, not just on the first creation.
		if(Utils.isFirstTime(getActivity(), key)){
			HelpPopupDialog dlg = new HelpPopupDialog();
			dlg.show(getFragmentManager(), key, msg, null);
		}
	}

	/**
	 * Appends nine entries each time it is called. Only onCreate calls it, right after mData is
	 * created, so the list holds exactly nine items. The order of the calls here is the order of
	 * the grid cells.
	 */
	final void fillupData(){
		mData.add(new GridItem(R.drawable.tp_more_sugar3d, "SUGAR\n3D", R.id.btnSugar3D));
		mData.add(new GridItem(R.drawable.tp_more_marketing_kit, "MARKETING\nKIT", R.id.btnMarketingKit));
		mData.add(new GridItem(R.drawable.tp_more_refer_app, "REFER\nAPP", R.id.btnReferApp));
		mData.add(new GridItem(R.drawable.tp_more_magic_pad_link, "SEND MAGIC\nPAD LINK", R.id.btnSendMagicLink));
		mData.add(new GridItem(R.drawable.tp_more_testimonials, "REQUEST\nTESTIMONIALS", R.id.btnRequestTestimonials));
		mData.add(new GridItem(R.drawable.tp_more_update_profile, "UPDATE\nPROFILE", R.id.btnUpdateProfile));
		mData.add(new GridItem(R.drawable.tp_more_contactus, "CONTACT\nUS", R.id.btnHelpContactUs));
		mData.add(new GridItem(R.drawable.tp_more_greetings, "SEND\nGREETINGS", R.id.btnGreetings));
		mData.add(new GridItem(R.drawable.tp_more_ur_location, "YOUR\nLOCATION", R.id.btnEditLocation));
	}

	private String getFormattedTeacherId(String teacherid){
		// For example, "T42" gives "TEACHER ID : T42". A teacher id that is still null is
		// formatted as the text "null".
		return String.format(Locale.getDefault(), "TEACHER ID : %s", teacherid);
	}

	/**
	 * Safe to call before the view exists: the id is kept in mTeacherId and written to the label
	 * later in onCreateView.
	 */
	public void updateTeacherId(String teacherId){
		mTeacherId = teacherId;
		if(this.textTeacherId != null)
			this.textTeacherId.setText(getFormattedTeacherId(mTeacherId));
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.smfr_teacher_panel_more, container, false);

		this.textTeacherId = (TextView) v.findViewById(R.id.textTeacherId);
		this.gridView = (GridView) v.findViewById(R.id.gridView1);
		this.gridView.setAdapter(mAdapter);
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((SMTeacherPanelExActivity)getActivity()).onButtonClicked(view);
			}
		});

		// Applies any teacher id that updateTeacherId stored before this view was created.
		this.textTeacherId.setText(getFormattedTeacherId(mTeacherId));
		return v;
	}

	public class MoreGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 when mData is null, so the grid shows nothing instead of failing.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the item's drawable resource id as the row id. The click routing does not use
			// it, because that goes through the view id.
			return ((GridItem)getItem(position)).imageId;
		}

		public String getTitle(int position) {
			return ((GridItem)getItem(position)).title;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;

			// A recycled cell already carries its ViewHolder in its tag, so it skips inflating and
			// findViewById. A new cell gets a holder attached once.
			if(v == null) {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.smgi_more, parent, false);
				holder = new ViewHolder(v);
				v.setTag(holder);
			}
			else
				holder = (ViewHolder)v.getTag();

			GridItem item = (GridItem)getItem(position);
			holder.setData(item);
			// Resetting the id on every bind matters because a recycled view keeps the id of
			// whatever item it last showed.
			v.setId(item.buttonId);
			return v;
		}
	}


	/**
	 * Caches the icon and title views of one cell so rebinding a recycled cell only sets the image
	 * and text.
	 */
	private class ViewHolder{
		public TextView title;
		public ImageView imageView;

		public ViewHolder(View parent){
			imageView = (ImageView)parent.findViewById(R.id.imageView);
			title = (TextView)parent.findViewById(R.id.title);
		}

		public void setData(GridItem item){
			this.imageView.setImageResource(item.imageId);
			this.title.setText(item.title);
		}
	}

	/**
	 * Immutable-in-practice record: drawable resource, display title with an embedded line break,
	 * and the view id used to dispatch the click.
	 */
	private class GridItem{
		int imageId;
		String title;
		int buttonId;

		public GridItem(int resId, String title, int btnId){
			this.imageId= resId;
			this.title = title;
			this.buttonId = btnId;
		}
	}
}
