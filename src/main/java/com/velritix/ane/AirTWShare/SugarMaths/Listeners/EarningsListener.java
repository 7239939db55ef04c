package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JECReferralItem;

import java.util.List;

/**
 * Implemented by EarningsActivity; its tab fragments read the expert's data through it.
 */
public interface EarningsListener {

    int getStudId();

    String getRefLink();

    List<JECReferralItem> getReferralsData();
}
