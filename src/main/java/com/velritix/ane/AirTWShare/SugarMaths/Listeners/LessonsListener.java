package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JIdeaDataItem;

import java.util.List;

/**
 * Implemented by the activities hosting LessonsFragment and IdeasFragment.
 */
public interface LessonsListener {

    void fetchIdeaData();

    JSMChapterEx1 getChapter();

    List<JECTopic> getTopicsData();

    int getStudId();

    List<JIdeaDataItem> getIdeaData();
}
