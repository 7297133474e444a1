/*
 * Wraps one string so a RealmList, such as DownloadUnit's users, can hold it.
 */
package com.norroto.entity;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    private String value;

    public RealmString(String value) {
        this.value = value;
    }
}
