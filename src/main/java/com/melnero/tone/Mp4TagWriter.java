package com.melnero.tone;

import android.content.Context;

import java.io.IOException;

/**
 * Writes title, album, artist and artwork into an m4a file with isoparser.
 */
class Mp4TagWriter {
    Mp4TagWriter(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    void writeTags(String path, String title, String album, String artist, byte[] artwork, String comment) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
