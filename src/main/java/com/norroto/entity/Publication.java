package com.norroto.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Publication extends RealmObject {

    @PrimaryKey
    private String id;

    /**
     * "MAKER", "ESSIA", or any other type, whose units hold PDF files.
     */
    private String type;

    public Publication(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
