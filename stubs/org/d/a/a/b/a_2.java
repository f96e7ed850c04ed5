package org.d.a.a.b;

/** Stand-in of the extractor library's extraction error. */
public class a_2 extends Exception {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
