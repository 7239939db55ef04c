/*
 * Overrides updateData so the inherited mData is replaced by a new ArrayList copied from newData,
 * then notifies mAdapter via notifyDataSetInvalidated.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import com.velritix.ane.AirTWShare.Models.JSMManageStudent;

import java.util.ArrayList;
import java.util.List;

public class ManageUnverifiedStudentsFragment extends ManageStudentsFragment {

    @Override
    public void updateData (List<JSMManageStudent> newData) {
        mData = new ArrayList<JSMManageStudent>();
        mData.addAll(newData);
        mAdapter.notifyDataSetInvalidated();
    }
}
