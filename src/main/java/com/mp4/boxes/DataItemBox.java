/*
 * Serialises one metadata item as a box that nests a single data box, built in one ByteBuffer and
 * written to the channel in a single call.
 */
package com.mp4.boxes;

import com.coremedia.iso.IsoFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * An iTunes metadata item of an ilst box (such as ©nam or covr) holding one data box with a
 * data type (1 text, 14 PNG) and the value bytes.
 */
public class DataItemBox extends AbstractBox {
    private final int dataType;
    private final byte[] value;

    public DataItemBox(String type, int dataType, byte[] value) {
        super(type);
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public long getSize() {
        // 8 bytes of item header plus 16 bytes of data-box header (size, "data", type, a zero int)
        // around the value; a 5-byte value gives 29.
        return 24 + value.length;
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        // getSize is cast to int, so the whole box is expected to fit one buffer.
        ByteBuffer buffer = ByteBuffer.allocate((int) getSize());
        buffer.putInt((int) getSize()).put(IsoFile.fourCCtoBytes(getType()));
        // The inner box's size leaves out the 8-byte outer header: 16 plus the value length.
        buffer.putInt(16 + value.length).put(IsoFile.fourCCtoBytes("data"));
        // The zero int fills the four bytes after the type, so the value starts at offset 24 of
        // the buffer.
        buffer.putInt(dataType).putInt(0).put(value);
        buffer.flip();
        writableByteChannel.write(buffer);
    }
}
