package com.norroto.managers;

import com.norroto.entity.Publication;

import io.realm.Realm;

public class PublicationManager {

    /**
     * The copy stays readable after the Realm instance closes. It is null when no publication has
     * this id.
     */
    public static Publication getPublicationById(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Publication publication = realm.where(Publication.class).equalTo("id", id).findFirst();
            return publication == null ? null : realm.copyFromRealm(publication);
        }
    }
}
