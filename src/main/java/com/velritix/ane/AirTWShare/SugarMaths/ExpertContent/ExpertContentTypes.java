/*
 * Maps question-type labels to int codes. Each code equals the index of its label in
 * content_types, and getType turns a label back into its code, or INVALID (-1) when nothing
 * matches. The ContentType annotation lets lint check that annotated ints carry one of these
 * codes.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExpertContentTypes {

    private static String[] content_types = {
            "Short Answer",     // 0
            "Long Answer",      // 1
            "Fill in the blanks",   // 2
            "True (or) False",  // 3
            "MCQ"   // 4
    };

    public static final int SHORT_ANSWER = 0;
    public static final int LONG_ANSWER = 1;
    public static final int FILL_BLANKS = 2;
    public static final int TRUE_FALSE = 3;
    public static final int MCQ = 4;
    public static final int INVALID = -1;

    @IntDef({SHORT_ANSWER, LONG_ANSWER, FILL_BLANKS, TRUE_FALSE, MCQ, INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }

    public static String[] getContentTypes() {
        return content_types;
    }

    /**
     * The input is lower-cased and trimmed before a case-insensitive compare, so " mcq " gives MCQ
     * (4) and "true (or) false" gives TRUE_FALSE (3). contentType must be non-null.
     */
    public static
    @ContentType
    int getType(String contentType) {

        if (content_types[0].equalsIgnoreCase(contentType.toLowerCase().trim()))
            return SHORT_ANSWER;
        if (content_types[1].equalsIgnoreCase(contentType.toLowerCase().trim()))
            return LONG_ANSWER;
        if (content_types[2].equalsIgnoreCase(contentType.toLowerCase().trim()))
            return FILL_BLANKS;
        if (content_types[3].equalsIgnoreCase(contentType.toLowerCase().trim()))
            return TRUE_FALSE;
        if (content_types[4].equalsIgnoreCase(contentType.toLowerCase().trim()))
            return MCQ;
        else
            return INVALID;
    }
}
