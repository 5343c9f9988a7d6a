/*
 * Holds six audio tags as final Strings, any of which may be null, set through a chained Builder
 * whose build() copies its fields into a new object. empty() returns one shared instance made from
 * an untouched builder, so all its tags are null.
 */
package com.ixlerel.dev5495.app60969;

/**
 * The tags read from an audio file by MetadataLoadTask (each null when the file has none).
 */
public final class MediaMetadata {

    /**
     * Built once when the class loads; every caller of empty() shares it, which works because no
     * field can change.
     */
    private static final MediaMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** In milliseconds, as text. */
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's values as they are now, so later setter calls on the same builder leave
     * this object unchanged.
     */
    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared result with no tags. */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    /**
     * Collects the tags one by one.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new object, so one builder can be set further and built again.
         */
        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
