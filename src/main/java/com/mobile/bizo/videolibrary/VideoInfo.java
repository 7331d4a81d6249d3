/*
 * Holds one video's metadata for callers through getters. Each shorter constructor chains to a
 * longer one and supplies false for the flags it omits, so a VideoInfo built from the eight core
 * values has paid, trick and every like, report and delete flag false.
 */
package com.mobile.bizo.videolibrary;

/**
 * Plain holder of video metadata; only liked and reported can change after construction.
 */
public class VideoInfo {
    /**
     * Exposed through getPath, not under its own name.
     */
    private String id;
    private String channelId;
    private String title;
    private String thumbLink;
    private int likesCount;
    private boolean featured;
    private String publishDatetime;
    private boolean blocked;
    private boolean reported;
    /**
     * reportSended and likeSended can be set only through the full constructor; setReported and
     * setLiked leave them as they are.
     */
    private boolean reportSended;
    private boolean liked;
    private boolean likeSended;
    private boolean deleted;
    /**
     * Read through isMarked.
     */
    private boolean paid;
    private boolean trick;

    /**
     * Chains to the nine-argument form with paid set to false.
     */
    public VideoInfo(String id, String channelId, String title, String thumbLink, int likesCount, boolean featured, String publishDatetime, boolean blocked) {
        this(id, channelId, title, thumbLink, likesCount, featured, publishDatetime, blocked, false);
    }

    /**
     * Chains to the ten-argument form with trick set to false.
     */
    public VideoInfo(String id, String channelId, String title, String thumbLink, int likesCount, boolean featured, String publishDatetime, boolean blocked, boolean paid) {
        this(id, channelId, title, thumbLink, likesCount, featured, publishDatetime, blocked, paid, false);
    }

    public VideoInfo(String id, String channelId, String title, String thumbLink, int likesCount, boolean featured, String publishDatetime, boolean blocked, boolean paid, boolean trick) {
        // Passes false for reported, reportSended, liked, likeSended and deleted. All these parameters
        // are booleans, so a swapped argument still compiles.
        this(id, channelId, title, thumbLink, likesCount, featured, publishDatetime, blocked, false, false, false, false, false, paid, trick);
    }

    public VideoInfo(String id, String channelId, String title, String thumbLink, int likesCount,
                     boolean featured, String publishDatetime, boolean blocked, boolean reported,
                     boolean reportSended, boolean liked, boolean likeSended, boolean deleted, boolean paid, boolean trick) {
        this.id = id;
        this.channelId = channelId;
        this.title = title;
        this.thumbLink = thumbLink;
        this.likesCount = likesCount;
        this.featured = featured;
        this.publishDatetime = publishDatetime;
        this.blocked = blocked;
        this.reported = reported;
        this.reportSended = reportSended;
        this.liked = liked;
        this.likeSended = likeSended;
        this.deleted = deleted;
        this.paid = paid;
        this.trick = trick;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    /**
     * Returns the text before the first space: "2026-01-03 10:00:00" gives "2026-01-03" and "" gives
     * "". " 10:00" also gives "" from the leading empty part, and "   " gives "" because split drops trailing
     * empty strings and leaves no parts. A null publishDatetime gives null.
     */
    public String getPublishDate() {
        if (publishDatetime == null)
            return null;

        String[] parts = publishDatetime.split(" ");
        if (parts.length > 0)
            return parts[0];
        else
            return "";
    }

    public String getPublishDatetime() {
        return publishDatetime;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the id passed to the constructor.
     */
    public String getPath() {
        return id;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isLikeSended() {
        return likeSended;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Returns the paid flag given at construction.
     */
    public boolean isMarked() {
        return paid;
    }

    public boolean isReportSended() {
        return reportSended;
    }

    public boolean isReported() {
        return reported;
    }

    public boolean isTrick() {
        return trick;
    }

    /**
     * Changes only liked; likesCount and likeSended keep their constructed values, so the count
     * does not follow this flag.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    /**
     * Changes only reported; reportSended keeps its constructed value.
     */
    public void setReported(boolean reported) {
        this.reported = reported;
    }
}
