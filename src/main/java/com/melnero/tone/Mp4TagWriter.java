/*
 * Replaces the metadata of an MP4 file. An iTunes-style item list is built from the given text and
 * artwork, wrapped in a meta box with an mdir handler, placed inside a new user data box, and
 * swapped in for any user data under moov. Because moov may change size, chunk offsets are shifted
 * when the media data follows it. The result goes to a sibling .tmp file, which is then renamed
 * over the original.
 */
package com.melnero.tone;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.util.Path;
import com.mp4.boxes.DataItemBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes title, album, artist and artwork into an m4a file with isoparser.
 */
class Mp4TagWriter {
    Mp4TagWriter(Context context) {
    }

    /**
     * Null title, album, artist or artwork, and a null or empty comment, are left out of the list;
     * the file must already contain a moov box.
     */
    void writeTags(String path, String title, String album, String artist, byte[] artwork, String comment) throws IOException {
        AppleItemListBox ilst = new AppleItemListBox();
        addText(ilst, "\u00a9nam", title);
        addText(ilst, "\u00a9alb", album);
        addText(ilst, "\u00a9ART", artist);
        if (artwork != null) {
            ilst.addBox(new DataItemBox("covr", 14, artwork));
        }
        if (comment != null && !comment.isEmpty()) {
            addText(ilst, "\u00a9cmt", comment);
        }
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("mdir");
        hdlr.setName(Constants.EMPTY);
        MetaBox meta = new MetaBox();
        meta.addBox(hdlr);
        meta.addBox(ilst);
        UserDataBox udta = new UserDataBox();
        udta.addBox(meta);

        File file = new File(path);
        File temp = new File(path + ".tmp");
        IsoFile isoFile = new IsoFile(path);
        try {
            MovieBox moov = isoFile.getMovieBox();
            long oldSize = moov.getSize();
            List<Box> boxes = new ArrayList<>();
            // Every existing UserDataBox is dropped, so old tags are replaced rather than merged,
            // and the new one goes last in moov.
            for (Box box : moov.getBoxes()) {
                if (!(box instanceof UserDataBox)) {
                    boxes.add(box);
                }
            }
            boxes.add(udta);
            moov.setBoxes(boxes);
            // The media data after a grown or shrunk moov moves, so the chunk offsets move with it.
            List<Box> top = isoFile.getBoxes();
            // Only a moov placed before mdat pushes the media data along. Example: if moov grows
            // from 5000 to 5600 bytes, every offset rises by 600, and a shrink gives a negative
            // shift.
            if (top.indexOf(moov) < top.indexOf(Path.getPath(isoFile, "mdat"))) {
                for (ChunkOffsetBox box : moov.getBoxes(ChunkOffsetBox.class, true)) {
                    long[] offsets = box.getChunkOffsets();
                    for (int i = 0; i < offsets.length; i++) {
                        offsets[i] += moov.getSize() - oldSize;
                    }
                    box.setChunkOffsets(offsets);
                }
            }
            FileOutputStream out = new FileOutputStream(temp);
            try {
                // The write happens inside the outer try, so the source file is still open while
                // its boxes are copied out.
                isoFile.getBox(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            isoFile.close();
        }
        // The source is closed before the rename; if the rename fails, the temp file is removed
        // and an IOException naming the path is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException(path);
        }
    }

    private static void addText(AppleItemListBox ilst, String type, String value) {
        if (value != null) {
            ilst.addBox(new DataItemBox(type, 1, value.getBytes(Charset.forName("UTF-8"))));
        }
    }
}
