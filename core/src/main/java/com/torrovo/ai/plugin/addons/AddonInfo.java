/*
 * Immutable value holder: every field is final and set once by the constructor, and each getter
 * returns its field unchanged.
 */
package com.torrovo.ai.plugin.addons;

/**
 * What /aia addon shows for one addon: its metadata, a status and, when it failed, the reason.
 */
public class AddonInfo {
    private final String name;
    private final String version;
    private final String author;
    private final String status;
    private final String description;
    private final String error;

    /**
     * Stores the six arguments as given, without checks, so any of them may be null; callers must
     * pass them in this order.
     */
    public AddonInfo(String name, String version, String author, String status, String description, String error) {
        this.name = name;
        this.version = version;
        this.author = author;
        this.status = status;
        this.description = description;
        this.error = error;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getAuthor() { return author; }
    public String getStatus() { return status; }
    public String getDescription() { return description; }
    public String getError() { return error; }
}
