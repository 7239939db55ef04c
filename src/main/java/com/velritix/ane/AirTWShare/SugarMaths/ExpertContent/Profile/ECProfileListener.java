/*
 * Host-activity callbacks giving profile fragments their data and a save notification.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Profile;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JECProfile;

public interface ECProfileListener {

    int getStudId();

    JECProfile getExpertProfile();

    void onProfileSaved();
}
