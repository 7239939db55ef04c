// Stand-in for com.hb.views.PinnedSectionListView (the PinnedSectionListView library, not served):
// a ListView whose adapter marks some view types as section headers; the header of the section at
// the top of the list stays pinned there while the section's rows scroll under it, and the next
// header pushes it up as it arrives.
package com.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

	/** An adapter whose pinned view types are section headers. */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View pinnedView;
	private int pinnedPosition = -1;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private PinnedSectionListAdapter pinnedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		PinnedSectionListAdapter adapter = pinnedAdapter();
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (adapter == null || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
			return;
		}
		// the section the top row belongs to
		int section = first;
		while (section >= 0 && !isPinned(adapter, section)) {
			section--;
		}
		if (section < 0) {
			return;
		}
		// the header itself at the very top needs no pinned copy
		View top = getChildAt(0);
		if (section == first && top.getTop() >= getPaddingTop()) {
			return;
		}
		if (pinnedView == null || pinnedPosition != section) {
			pinnedView = adapter.getView(section, pinnedView, this);
			pinnedPosition = section;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

		// the next section's header pushes the pinned one up as it reaches it
		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position < adapter.getCount() && isPinned(adapter, position)) {
				int nextTop = getChildAt(i).getTop() - getPaddingTop();
				if (nextTop < pinnedView.getHeight()) {
					offset = nextTop - pinnedView.getHeight();
				}
				break;
			}
		}
		int save = canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight());
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		drawChild(canvas, pinnedView, getDrawingTime());
		canvas.restoreToCount(save);
	}
}
