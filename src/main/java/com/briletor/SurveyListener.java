/*
 * Sends the source-survey answer to Google Analytics, then turns the survey off. The checked radio
 * button in Measure's survey group is mapped to a fixed label. That label is sent as custom
 * dimension 1 of an app-view hit on the AndroidSurvey screen. storage.disableSourceSurvey then
 * runs whatever was chosen, so the survey is disabled even when the answer is the error label.
 */
package com.briletor;

import android.content.Context;
import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

class SurveyListener implements DialogInterface.OnClickListener {
    final Measure measure;

    SurveyListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Quelle que soit la reponse, on enregistre cela dans Google Analytics
        String answer;

        // getCheckedRadioButtonId returns -1 when nothing is checked; that falls to the default
        // label, so a hit is still sent.
        switch (measure.sourceSurveyGroup.getCheckedRadioButtonId()) {
            case R.id.btn_source_survey_google:
                answer = "Google";
                break;
            case R.id.btn_source_survey_playstore:
                answer = "Google PlayStore";
                break;
            case R.id.btn_source_survey_facebook:
                answer = "Facebook";
                break;
            case R.id.btn_source_survey_googleplus:
                answer = "Google+";
                break;
            case R.id.btn_source_survey_zeperfs:
                answer = "ZePerfs";
                break;
            case R.id.btn_source_survey_forums:
                answer = "Forums & Blogs";
                break;
            case R.id.btn_source_survey_friend:
                answer = "Friend";
                break;
            default:
                // Erreur !
                answer = "Error : unknown choice";
                break;
        }
        // Envoi de la reponse
        Tracker t = EasyTracker.getInstance((Context) measure);
        // &cd is the screen-name parameter; set on the shared tracker, it stays set for later hits
        // from the same tracker.
        t.set("&cd", "AndroidSurvey");
        t.send(MapBuilder.createAppView()
            .set(Fields.customDimension(1), answer)
            .build());

        // Desactiver le sondage
        measure.storage.disableSourceSurvey();
    }
}
