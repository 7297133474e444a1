/*
 * Persists one downloadable file of a publication in Realm: its key, its publication, the file id
 * it is fetched by, the expected byte count, its status name, the logins that asked for it and
 * when it was requested.
 */
package com.norroto.entity;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DownloadUnit extends RealmObject {

    public enum Status { PENDING, PAUSED, DOWNLOADED, ERROR }

    @PrimaryKey
    private String id;

    private String publicationId;

    private String fileId;

    private long size;

    /**
     * The name of a Status.
     */
    private String status;

    /**
     * The logins of the users who asked for this unit.
     */
    private RealmList<RealmString> users = new RealmList<>();

    private Date downloadRequestDate;

    public DownloadUnit(String id, String publicationId, String fileId, long size, Status status, String login, Date downloadRequestDate) {
        this.id = id;
        this.publicationId = publicationId;
        this.fileId = fileId;
        this.size = size;
        // Kept as the enum's name, so callers compare getStatus with values such as
        // DOWNLOADED.toString().
        this.status = status.toString();
        // Each new unit starts with exactly one requesting login, the one passed in.
        this.users.add(new RealmString(login));
        this.downloadRequestDate = downloadRequestDate;
    }

    public String getId() {
        return id;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getFileId() {
        return fileId;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Takes the raw name; PublicationDownloadManager passes Status.toString().
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
