package com.mobile.bizo.videolibrary;

/**
 * Plain holder of video metadata; only locked and selected can change after construction.
 */
public class VideoInfo {
    private String title;
    private String path;
    private String artist;
    private String album;
    private int duration;
    private boolean hidden;
    private String description;
    private boolean playing;
    private boolean selected;
    private boolean flagged;
    private boolean locked;
    private boolean readOnly;
    private boolean cached;
    private boolean marked;
    private boolean pinned;

    /**
     * Shorter constructors delegate and fill the flags they lack with false.
     */
    public VideoInfo(String title, String path, String artist, String album, int duration, boolean hidden, String description, boolean playing) {
        this(title, path, artist, album, duration, hidden, description, playing, false);
    }

    public VideoInfo(String title, String path, String artist, String album, int duration, boolean hidden, String description, boolean playing, boolean marked) {
        this(title, path, artist, album, duration, hidden, description, playing, marked, false);
    }

    public VideoInfo(String title, String path, String artist, String album, int duration, boolean hidden, String description, boolean playing, boolean marked, boolean pinned) {
        // Passes false for selected, flagged, locked, readOnly and cached. All these parameters
        // are booleans, so a swapped argument still compiles.
        this(title, path, artist, album, duration, hidden, description, playing, false, false, false, false, false, marked, pinned);
    }

    public VideoInfo(String title, String path, String artist, String album, int duration,
                     boolean hidden, String description, boolean playing, boolean selected,
                     boolean flagged, boolean locked, boolean readOnly, boolean cached, boolean marked, boolean pinned) {
        this.title = title;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.hidden = hidden;
        this.description = description;
        this.playing = playing;
        this.selected = selected;
        this.flagged = flagged;
        this.locked = locked;
        this.readOnly = readOnly;
        this.cached = cached;
        this.marked = marked;
        this.pinned = pinned;
    }

    public String getTitle() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns the text before the first space: "MP4 1080p" gives "MP4" and "" gives "". " mp4"
     * also gives "" from the leading empty part, and "   " gives "" because split drops trailing
     * empty strings and leaves no parts. A null description gives null.
     */
    public String getFormat() {
        if (description == null)
            return null;

        String[] parts = description.split(" ");
        if (parts.length > 0)
            return parts[0];
        else
            return "";
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return title;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
