/*
 * Plain holder for one referral's first name and integer status, filled by
 * JReferralData.parseJson.
 */
package com.velritix.ane.AirTWShare.Models;

public class JReferral
{
    public String firstname;
    public int status;

    public JReferral(String fname, int sts) {
        firstname = fname;
        status = sts;
    }
}
