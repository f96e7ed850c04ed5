package org.d.a.a;

/** Stand-in of the extractor library's info item. */
public abstract class d_2 {
    public enum a_2 { STREAM, CHANNEL, PLAYLIST }

    public abstract a_2 a();
}
