/*
 * Enumerates media kinds, each with a fixed numeric id and a display name; the ids run 1 to 8 in
 * declaration order and are separate from the ordinal.
 */
package com.talrovel.enums;

public enum MediaType {

    UNDEFINED(1, "Undefined"),
    VIDEO(2, "Video"),
    IMAGE(3, "Image"),
    MUSIC(4, "Music"),
    DOCUMENT(5, "Document"),
    ARCHIVE(6, "Archive"),
    APPLICATION(7, "Application"),
    ANIMATED_GIF(8, "AnimatedGif");

    private final String name;
    private final int id;

    MediaType(int id, String name) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
