/*
 * Shows a fixed list of labels and, when a row is tapped, starts the screen tied to that row,
 * adding the extras some of those screens read. The adapter is refilled from the items array on
 * every resume. onListItemClick maps each row position to one launcher method by index, so the
 * array order and the switch cases must stay aligned.
 */
package com.velritix.ane.AirTWShare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velritix.ane.AirTWShare.Matrimony.MatEditProfileExActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatManageFamilyMembersActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatManagePicsActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatManageRelativesActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatMyProfilesActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatPartnerPreferencesActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatSearchActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatSignupActivity;
import com.velritix.ane.AirTWShare.Matrimony.MatVideoActivity;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsListActivity;
import com.velritix.ane.AirTWShare.Organizations.OrgCreateActivity;
import com.velritix.ane.AirTWShare.Organizations.OrgSearchActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMMultiLineEditActivity;
import com.velritix.ane.AirTWShare.util.Utils;

public class LauncherActivity extends ListActivity {

    /**
     * Row labels in display order. Each label's index is the position value handled in
     * onListItemClick, so inserting or reordering entries changes which method a tap reaches.
     */
    String[] items = new String[] {
            "New Signup",
            "Login",
            "Create Organization",
            "Search Organization",
            "My Organizations",
            "Edit Profile",
            "Matrimony Signup",
            "Matrimony Search",
            "Matrimony My Profiles",
            "Partner Preferences",
            "Matrimony Family Members",
            "Matrimony Relatives",
            "My Organisations (Ex)",
            "Mat. Manage Photos",
            "Mat Upload Video",
            "Mat.Edit Profile (Ex)",
            "Global-View Members",
            "Multi-Line Editbox"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply the ListView that ListActivity looks up. No adapter is attached
        // here; that happens in onResume.
        setContentView(R.layout.activity_launcher);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilling on every resume rebuilds the list each time the user comes back from a
        // launched screen.
        addListItems();
    }

    /**
     * Reuses the current adapter when there is one, clearing it before adding the items again so
     * rows are not repeated across resumes. Otherwise it builds a new adapter with the platform
     * one-line text row layout.
     */
    final void addListItems() {
        // The unchecked cast relies on this method being the only place that installs an adapter,
        // always as an ArrayAdapter of strings.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)getListAdapter();
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(items);
        } else {
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        }
        getListView().setAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions 0 to 17 each match one entry in items. Any other position matches no case, so
        // nothing is launched.
        switch (position) {
            case 0:
                this.newSignup();
                break;
            case 1:
                this.login();
                break;
            case 2:
                this.createOrganization();
                break;
            case 3:
                this.searchOrganization();
                break;
            case 4:
                this.myOrganizations();
                break;
            case 5:
                this.editProfile();
                break;
            case 6:
                this.matrimonySignup();
                break;
            case 7:
                this.matrimonySearch();
                break;
            case 8:
                this.matrimonyMyProfiles();
                break;
            case 9:
                this.partnerPreferences();
                break;
            case 10:
                this.matAddFamilyMembers();
                break;
            case 11:
                this.matRelatives();
                break;
            case 12:
                this.myOrganisationsEx();
                break;
            case 13:
                this.managePhotos();
                break;
            case 14:
                this.matUploadVideo();
                break;
            case 15:
                this.matEditProfileEx();
                break;
            case 16:
                this.globalViewMembers();
                break;
            case 17:
                this.multiLineEditBox();
                break;
        }
    }

    final void newSignup() {
        Intent i = new Intent(this, AddIndividualActivity.class);
        // MainExActivity sends otp_only as false when no member id is stored, and as true together
        // with user_id and global_id otherwise. This entry always takes the false form.
        i.putExtra("otp_only", false);
        startActivity(i);
    }

    final void login() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    final void createOrganization() {
        startActivity(new Intent(this, OrgCreateActivity.class));
    }

    final void searchOrganization() {
        startActivity(new Intent(this, OrgSearchActivity.class));
    }

    final void myOrganizations() {
        startActivity(new Intent(this, MyOrgsListActivity.class));
    }

    final void myOrganisationsEx() {
    }

    final void editProfile() {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    final void matrimonySignup() {
        startActivity(new Intent(this, MatSignupActivity.class));
    }

    final void matrimonySearch() {
        startActivity(new Intent(this, MatSearchActivity.class));
    }

    final void matrimonyMyProfiles() {
        startActivity(new Intent(this, MatMyProfilesActivity.class));
    }

    final void partnerPreferences() {
        Intent i = new Intent(this, MatPartnerPreferencesActivity.class);
        // This entry reads the id kept by Utils. The family members, relatives, photos and video
        // entries instead send the same fixed string. show_next is also sent by the family-member
        // and relatives entries.
        i.putExtra("matid", Utils.getMatId(this));
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void matAddFamilyMembers() {
        Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
        // The same literal matid is passed by the relatives, photos and video entries, so changing
        // it here alone leaves those screens on the old value.
        i.putExtra("matid", "138");
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void matRelatives() {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", "138");
        i.putExtra("show_next", true);
        startActivity(i);
    }

    final void managePhotos() {
        Intent i = new Intent(this, MatManagePicsActivity.class);
        i.putExtra("matid", "138");
        startActivity(i);
    }

    final void matUploadVideo() {
        Intent i = new Intent(this, MatVideoActivity.class);
        i.putExtra("matid", "138");
        startActivity(i);
    }

    final void matEditProfileEx() {
        startActivity(new Intent(this, MatEditProfileExActivity.class));
    }

    // opens the view-members page
    final void globalViewMembers() {
        // MainActivity reads the function extra in onCreate. The value view_members sends it
        // straight into its filter check and then to the members list.
        Intent intent = new Intent(this, com.velritix.ane.AirTWShare.MainActivity.class);
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }
    final void multiLineEditBox() {
        Intent intent = new Intent(this, SMMultiLineEditActivity.class);
        // The editor screen gets its starting string through the text extra.
        intent.putExtra("text", "Sample text to edit");
        startActivity(intent);
    }
}
