package com.weldania.lguintanchachaofln;

/**
 * One track of a playlist: the URL it is loaded from, its title, description and type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
