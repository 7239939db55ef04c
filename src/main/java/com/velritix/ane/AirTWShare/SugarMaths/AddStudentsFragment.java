package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.net.Uri;

import com.velritix.ane.AirTWShare.Extension;

/**
 * Contact list of the add-students screen: the teacher checks up to the host's maximum number of
 * contacts and sends them with "Add Students". The host activity must implement
 * OnAddStudentsContactsListener.
 */
public class AddStudentsFragment extends SelectContactsBaseFragment {

    private OnAddStudentsContactsListener mAddListener;

    @Override
    protected void attachListener(Context context) {
        if (!(context instanceof OnAddStudentsContactsListener)) {
            String msg = context.toString() + " must implement OnAddStudentsContactsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mAddListener = (OnAddStudentsContactsListener) context;
    }

    @Override
    protected boolean isSelectSingleContact() {
        return mAddListener.isSelectSingleContact();
    }

    @Override
    protected int getMaxSelectContacts() {
        return mAddListener.getMaxSelectContacts();
    }

    @Override
    protected String getSendButtonTitle() {
        return "Add Students";
    }

    @Override
    protected boolean showWhatsappButton() {
        return false;
    }

    @Override
    protected void onContactSelected(Uri contactUri, String displayName) {
        mAddListener.onContactSelected(contactUri, displayName);
    }

    @Override
    protected void onMultipleContactsSelected(String namesArray, String numbersArray) {
        mAddListener.onMultipleContactsSelected(namesArray, numbersArray);
    }

    @Override
    protected void onSelectionCleared() {
        mAddListener.onSelectionCleared();
    }

    /**
     * Implemented by the activity hosting the add-students list.
     */
    public interface OnAddStudentsContactsListener {

        boolean isSelectSingleContact();

        /**
         * The teacher the students are added for.
         */
        String getTeacherId();

        /**
         * The most contacts that can be checked at once.
         */
        int getMaxSelectContacts();

        void onContactSelected(Uri contactUri, String displayName);

        void onMultipleContactsSelected(String namesArray, String numbersArray);

        void onSelectionCleared();
    }
}
