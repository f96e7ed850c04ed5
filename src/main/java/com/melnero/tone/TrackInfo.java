/*
 * Splits a full title once, at the first separator, and keeps both trimmed parts for the getters;
 * isValid tells callers whether both came out non-empty.
 */
package com.melnero.tone;

/**
 * Artist and title read from a result title of the form "Artist - Title". The artist stands for
 * the album too.
 */
class TrackInfo {
    private static final String DASH = " - ";
    private final String title;
    private final String artist;

    TrackInfo(String fullTitle) {
        int dash = fullTitle == null ? -1 : fullTitle.indexOf(DASH);
        // dash > 0 needs some text before the separator: "Band Four - Day Song" gives artist "Band
        // Four" and title "Day Song", while " - Song" has the dash at 0 and keeps the whole text
        // as title.
        if (dash > 0) {
            artist = fullTitle.substring(0, dash).trim();
            title = fullTitle.substring(dash + DASH.length()).trim();
        } else {
            // With no usable separator the artist stays null, so isValid returns false.
            artist = null;
            title = fullTitle;
        }
    }

    boolean isValid() {
        return artist != null && !artist.isEmpty() && title != null && !title.isEmpty();
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return artist;
    }
}
