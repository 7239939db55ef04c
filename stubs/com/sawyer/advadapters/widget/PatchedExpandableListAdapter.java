// Stand-in for com.sawyer.advadapters.widget.PatchedExpandableListAdapter (the AdvancedAdapters
// library, not served): a BaseExpandableListAdapter over a list of groups and, per group, a list
// of children, which hands its subclass's getGroupView/getChildView the context's LayoutInflater;
// ChoiceModeListener is the action-mode callback told of checked groups and children.
package com.sawyer.advadapters.widget;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PatchedExpandableListAdapter extends BaseExpandableListAdapter {

	public interface ChoiceModeListener extends ActionMode.Callback {
		void onChildCheckedStateChanged(ActionMode mode, int groupPosition, long groupId, int childPosition,
				long childId, boolean checked);

		void onGroupCheckedStateChanged(ActionMode mode, int groupPosition, long groupId, boolean checked);
	}

	private final Context context;
	private final LayoutInflater inflater;
	protected final List<Object> groups = new ArrayList<Object>();
	protected final List<List<Object>> children = new ArrayList<List<Object>>();

	public PatchedExpandableListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return context;
	}

	/** Adds a group with its children to the end of the list. */
	public void addGroup(Object group, List<?> groupChildren) {
		groups.add(group);
		children.add(new ArrayList<Object>(groupChildren));
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getGroupView(inflater, groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return getChildView(inflater, groupPosition, childPosition, isLastChild, convertView, parent);
	}

	public abstract View getGroupView(LayoutInflater inflater, int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent);

	public abstract View getChildView(LayoutInflater inflater, int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent);
}
