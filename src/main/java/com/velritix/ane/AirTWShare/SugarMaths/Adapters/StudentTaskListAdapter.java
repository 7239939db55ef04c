/*
 * Reuses SectionListAdapter unchanged for a student's tasks, overriding only the layout it gets as
 * its header stub.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.content.Context;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SectionListAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import java.util.List;

public class StudentTaskListAdapter extends SectionListAdapter {
	public StudentTaskListAdapter(Context context, int textViewResourceId, List<SectionListItem> objects){
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public int getHeaderStubResource(){
		// Supplies the stub_empty layout resource.
		return R.layout.stub_empty;
	}
}
