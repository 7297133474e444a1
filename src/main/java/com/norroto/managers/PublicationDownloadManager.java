/*
 * Helps the download code in two ways: a Realm transaction that rewrites one unit's status, and
 * two broadcasts through the application context. One tells listeners that a publication changed,
 * the other how far a download has gone. Listeners read the extras by the names used here.
 */
package com.norroto.managers;

import android.content.Intent;

import com.norroto.NorrotoApplication;
import com.norroto.entity.DownloadUnit;

import io.realm.Realm;

public class PublicationDownloadManager {

    /**
     * Tells the rest of the app to re-read the state of the publication in the extra publicationId.
     */
    public static final String ACTION_REFRESH_PUBLICATION = "com.norroto.action.REFRESH_PUBLICATION";

    /**
     * Carries the publicationId, downloadUnitId, bytesRead, percent and percentPublication extras
     * that notifyProgress puts.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.norroto.action.DOWNLOAD_PROGRESS";

    public static void updateDownloadUnitStatus(String downloadUnitId, DownloadUnit.Status status) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // The id must name a stored unit; the status is stored as the enum's name.
            realm.where(DownloadUnit.class).equalTo("id", downloadUnitId).findFirst().setStatus(status.toString());
            realm.commitTransaction();
        }
    }

    public static void refreshPublication(String publicationId) {
        NorrotoApplication.getContext().sendBroadcast(new Intent(ACTION_REFRESH_PUBLICATION)
                .putExtra("publicationId", publicationId));
    }

    /**
     * percent is this unit's progress and percentPublication the publication's; the tests read
     * both as doubles on a 0 to 100 scale, such as above 50 when one of two units was already
     * downloaded.
     */
    public static void notifyProgress(String publicationId, String downloadUnitId, long bytesRead, double percent, double percentPublication) {
        NorrotoApplication.getContext().sendBroadcast(new Intent(ACTION_DOWNLOAD_PROGRESS)
                .putExtra("publicationId", publicationId)
                .putExtra("downloadUnitId", downloadUnitId)
                .putExtra("bytesRead", bytesRead)
                .putExtra("percent", percent)
                .putExtra("percentPublication", percentPublication));
    }
}
