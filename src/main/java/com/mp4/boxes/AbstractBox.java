/*
 * Base for MP4 boxes that are only built and written, never read. It keeps the box type given at
 * construction and the parent container, while asking for the offset or parsing from a data source
 * throws.
 */
package com.mp4.boxes;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AbstractBox implements Box {
    private Container parent;
    private final String type;

    @Override
    public Container getParent() {
        return parent;
    }

    @Override
    public void setParent(final Container parent) {
        this.parent = parent;
    }

    @Override
    public long getOffset() {
        // A box that was never parsed has no position in a source, so callers must not ask for
        // one.
        throw new RuntimeException("It's a´write only box");
    }

    @Override
    public void parse(final DataSource dataSource, final ByteBuffer header, final long contentSize, final BoxParser boxParser) throws IOException {
        throw new RuntimeException("It's a´write only box");
    }

    public AbstractBox(final String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }
}
