/*
 * Shows a course's classes as expandable groups whose children are checkable subjects, and turns
 * the ticked subjects into id lists for the host screen. All selection state lives in the shared
 * courseData object: child clicks write each subject's isSelected flag and the class's
 * selectedCount, and the adapter reads both back whenever it draws a row. A header that is on
 * screen is refreshed right away by finding it through a tag that equals its display name. On
 * submit, the selections are flattened into two parallel comma-separated strings and passed to the
 * host with the board id. A help dialog appears until it is acknowledged once, tracked by a
 * shared-preferences flag.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sawyer.advadapters.widget.PatchedExpandableListAdapter;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ECSubjectsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECCourseData;

public class ECSelectSubjectsFragment extends Fragment {

	/**
	 * Used by the child-click listener to find a header view by its tag, and by the adapter to
	 * collapse the previously expanded group.
	 */
	private ExpandableListView mListView;
	private SelectSubjectsAdapter mAdapter;

	/**
	 * Set during attach and called only on submit; the null check there covers a submit that
	 * arrives while the fragment is detached.
	 */
	private ECSubjectsListener mListener;

	/**
	 * Filled from the arguments in onCreateView before the adapter is created; every adapter and
	 * listener method dereferences it, so none of them may run before that.
	 */
	private JECCourseData courseData = null;

	/**
	 * Create new instance for this fragment class type.
	 */
	public static ECSelectSubjectsFragment createInstance(JECCourseData course_data){
		// The "course_data" key must match the one read back in onCreateView, or courseData stays
		// null.
		ECSelectSubjectsFragment fragment = new ECSelectSubjectsFragment();
		Bundle args = new Bundle();
		//Add properties
		args.putParcelable("course_data", course_data);
		fragment.setArguments(args);
		return fragment;
	}

	public ECSelectSubjectsFragment() {
		super();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called at all; that is where the menu gets
		// emptied.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The support library's onAttach(Context) forwards to onAttach(Activity) when the host is
		// an activity, so the cast below usually runs first; this check covers the Context-only
		// path.
		if (!(context instanceof ECSubjectsListener)) {
			String msg = context + " must implement ECSubjectsListener!";
			Extension.log(msg);
			throw new ClassCastException(msg);
		}
		mListener = (ECSubjectsListener) context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ECSubjectsListener) activity;
		} catch (ClassCastException e) {
			String msg = activity + " must implement ECSubjectsListener!";
			Extension.log(msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items added by the activity or by other fragments, so this screen shows an empty
		// options menu.
		menu.clear();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//Extract arguments
		courseData = getArguments().getParcelable("course_data");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.smfr_ec_select_subjects, container, false);

		//Button
		Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedSubmit();
			}
		});

		mListView = (ExpandableListView) view.findViewById(R.id.list_classes);

		//Shown if the list is empty
		TextView empty = (TextView) view.findViewById(R.id.empty);
		// The empty view is shown when getGroupCount returns zero, that is, when the course has no
		// classes.
		mListView.setEmptyView(empty);

		//Set the adapter
		mAdapter = new SelectSubjectsAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The row is toggled first and the model then copies its new state. Each check
				// adds one to selectedCount and each uncheck takes one away, so the count matches
				// the ticked subjects only if it started out matching the isSelected flags. For
				// example, a class with 2 of 3 subjects ticked goes to 1 when one is unticked, and
				// its header then reads "1 subjects selected".
				CheckedTextView checkbox = (CheckedTextView) v.findViewById(R.id.textSubject);
				checkbox.toggle();
				if (checkbox.isChecked()) {
					courseData.classes.get(groupPosition).subjects.get(childPosition).isSelected = true;
					courseData.classes.get(groupPosition).selectedCount++;
				}
				else{
					courseData.classes.get(groupPosition).subjects.get(childPosition).isSelected = false;
					courseData.classes.get(groupPosition).selectedCount--;
				}

				//Update header text
				int count = courseData.classes.get(groupPosition).selectedCount;
				String selection = "No subjects selected";
				if (count > 0) {
					selection = String.valueOf(count) + " subjects selected";
				}

				// Group views are tagged with the same getGroup string in getGroupView, so this
				// finds the header if it is on screen. If it is not, the lookup returns null and
				// getGroupView draws the new count on the next bind.
				View groupView = mListView.findViewWithTag(mAdapter.getGroup(groupPosition));
				if (groupView != null) {
					TextView selectionTextView = (TextView) groupView.findViewById(R.id.textGroupSelection);
					if (selectionTextView != null) {
						selectionTextView.setText(selection);
					}
				}

				// Returning true marks the click as handled.
				return true;
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Run here rather than in onCreate because both the dialog and the preference lookup need
		// getActivity().
		showHelp();
	}

	/**
	 * The flag is written only from the Ok button, and the dialog cannot be cancelled, so the Back
	 * key cannot close it without recording that it was seen.
	 */
	final void showHelp(){
		if (!isHelpShown()) {
			//If help has been shown, don't show again
			new AlertDialog.Builder(getActivity())
					.setTitle("SELECT SUBJECTS YOU TEACH")
					.setMessage("\n" +
							"Select all the subjects from different classes that you teach.\n" +
							"\n" +
							"NOTE: This is one time activity. You can change your selection later by clicking on \"Update Classes\" button.\n")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//Manage user data
							setHelpShown(true);
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}
	}

	final boolean isHelpShown(){
		SharedPreferences prefs = getActivity().getSharedPreferences("app_config", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_help_shown", false);
	}

	final void setHelpShown(boolean flag) {
		SharedPreferences prefs = getActivity().getSharedPreferences("app_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_help_shown", flag);
		// commit() writes synchronously and returns whether it succeeded; the result is ignored.
		editor.commit();
	}

	/**
	 * Classes and subjects are walked in list order, and each selected subject appends its class
	 * id and its subject id, so the i-th entries of the two strings belong together and a class id
	 * repeats once per selected subject. For example, class 5 with subjects 11 and 12 ticked plus
	 * class 6 with subject 20 ticked gives "5,5,6" and "11,12,20".
	 */
	public void onClickedSubmit(){
		//Collect all selected subject ids
		String class_idArr = "";
		String subject_idArr = "";

		// Stays false until the first id has been appended, so neither string starts with a comma.
		boolean add_comma = false;
		for (int classIndex = 0; classIndex < courseData.classes.size(); classIndex++) {
			for (int subjectIndex = 0; subjectIndex < courseData.classes.get(classIndex).subjects.size(); subjectIndex++) {
				if (courseData.classes.get(classIndex).subjects.get(subjectIndex).isSelected) {
					if (add_comma) {
						class_idArr += ",";
						subject_idArr += ",";
					}
					class_idArr += String.valueOf(courseData.classes.get(classIndex).class_id);
					subject_idArr += String.valueOf(courseData.classes.get(classIndex).subjects.get(subjectIndex).subject_id);

					add_comma = true;
				}
			}
		}
		// Every selected subject appends at least one character, so an empty string means nothing
		// is ticked; the user sees a toast and the listener is not called.
		if (class_idArr.isEmpty()) {
			Toast.makeText(getActivity(),"NO SUBJECTS SELECTED!",Toast.LENGTH_SHORT).show();
		}
		else {
			//Notify
			if (mListener != null) {
				mListener.onSubjectsSelected(class_idArr, subject_idArr, courseData.board_id);
			}
		}
	}

	/**
	 * An adapter built on PatchedExpandableListAdapter that gets its inflater from the base class
	 * and otherwise binds rows from courseData in the same way as SelectSubjectsAdapter.
	 */
	private class ECSelectSubjectsAdapter extends PatchedExpandableListAdapter {
		private Context _context;

		public ECSelectSubjectsAdapter(Context activity){
			super(activity);
			_context = activity;
		}

		@NonNull
		@Override
		public View getChildView(@NonNull LayoutInflater inflater, int groupPosition, int childPosition, boolean isLastChild, @Nullable View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.smli_ec_select_subejcts_child, parent, false);
			}
			CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.textSubject);
			ctv.setText(courseData.classes.get(groupPosition).subjects.get(childPosition).subject);
			ctv.setChecked(courseData.classes.get(groupPosition).subjects.get(childPosition).isSelected);
			return convertView;
		}

		@NonNull
		@Override
		public View getGroupView(@NonNull LayoutInflater inflater, int groupPosition, boolean isExpanded, @Nullable View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.smli_ec_select_subjects_group, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textGroup);

			String name = courseData.classes.get(groupPosition).class_name;
			//Ensure name is 'Class X'
			name = name.trim();
			// Names shorter than three characters after trimming get a prefix: "7" becomes "Class
			// 7" and "10" becomes "Class 10", while a three-character name such as "XII" is kept
			// as it is.
			if (name.length() < 3) {
				name = "Class " + name;
			}
			textView.setText(name);

			TextView selectionTextView = (TextView) convertView.findViewById(R.id.textGroupSelection);
			String selection = "No subjects selected";
			int count = courseData.classes.get(groupPosition).selectedCount;
			if (count > 0) {
				selection = String.valueOf(count) + " subjects selected";
			}
			selectionTextView.setText(selection);

			return convertView;
		}

		@Override
		public int getGroupCount() {
			return courseData.classes.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return courseData.classes.get(groupPosition).subjects.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			String name = courseData.classes.get(groupPosition).class_name;
			//Ensure name is 'Class X'
			name = name.trim();
			if (name.length() < 3) {
				name = "Class " + name;
			}

			return name;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return courseData.classes.get(groupPosition).subjects.get(childPosition).subject;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	}

	/**
	 * Implements the choice-mode callbacks. The child-state callback updates isSelected and
	 * selectedCount the same way as the child-click listener, and the action-mode callbacks return
	 * false.
	 */
	private class MyChoiceModeListener implements PatchedExpandableListAdapter.ChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {

		}

		@Override
		public void onChildCheckedStateChanged(@NonNull ActionMode actionMode, int groupPosition, long groupId, int childPosition, long childId, boolean checked) {
			courseData.classes.get(groupPosition).subjects.get(childPosition).isSelected = checked;

			if (checked) {
				courseData.classes.get(groupPosition).selectedCount++;
			}
			else{
				courseData.classes.get(groupPosition).selectedCount--;
			}
		}

		@Override
		public void onGroupCheckedStateChanged(@NonNull ActionMode actionMode, int groupPosition, long groupId, boolean checked) {

		}
	}

	/**
	 * The adapter attached in onCreateView. It keeps no copy of the data and reads courseData on
	 * every call, so model changes show up on the next redraw.
	 */
	private class SelectSubjectsAdapter extends BaseExpandableListAdapter {
		/**
		 * Defaults to 0, so the first expansion of any other group calls collapseGroup(0); that
		 * call does nothing if group 0 is already collapsed.
		 */
		public int lastExpandedGroupPosition;

		private LayoutInflater inflater;

		public SelectSubjectsAdapter(Context context){
			super();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return courseData.classes.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return courseData.classes.get(groupPosition).subjects.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			String name = courseData.classes.get(groupPosition).class_name;
			//Ensure name is 'Class X'
			name = name.trim();
			if (name.length() < 3) {
				name = "Class " + name;
			}
			return name;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return courseData.classes.get(groupPosition).subjects.get(childPosition).subject;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are plain positions, which stay stable only while the classes and subjects lists
		 * keep their order.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.smli_ec_select_subjects_group, parent, false);
			}
			// The tag is set on every bind because a recycled view may still carry another group's
			// name; the child-click listener relies on this tag to find the header.
			convertView.setTag(getGroup(groupPosition).toString());
			TextView textView = (TextView) convertView.findViewById(R.id.textGroup);

			String name = courseData.classes.get(groupPosition).class_name;
			//Ensure name is 'Class X'
			name = name.trim();
			if (name.length() < 3) {
				name = "Class " + name;
			}
			textView.setText(name);

			TextView selectionTextView = (TextView) convertView.findViewById(R.id.textGroupSelection);
			String selection = "No subjects selected";
			int count = courseData.classes.get(groupPosition).selectedCount;
			if (count > 0) {
				selection = String.valueOf(count) + " subjects selected";
			}
			selectionTextView.setText(selection);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.smli_ec_select_subejcts_child, parent, false);
			}
			CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.textSubject);
			ctv.setText(courseData.classes.get(groupPosition).subjects.get(childPosition).subject);
			ctv.setChecked(courseData.classes.get(groupPosition).subjects.get(childPosition).isSelected);
			return convertView;
		}

		/**
		 * Must return true, or child clicks never reach the OnChildClickListener set in
		 * onCreateView.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Example: with group 0 open, expanding group 2 collapses group 0 and records 2. Expanding
		 * the recorded group again skips the collapse.
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
			//Keep only one group expanded at a time
			if (groupPosition != lastExpandedGroupPosition) {
				mListView.collapseGroup(lastExpandedGroupPosition);
			}
			super.onGroupExpanded(groupPosition);
			lastExpandedGroupPosition = groupPosition;
		}
	}
}
