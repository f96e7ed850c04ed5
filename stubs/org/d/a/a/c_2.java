package org.d.a.a;

import java.io.IOException;

/** Stand-in of the extractor library's downloader: fetches a URL's text. */
public abstract class c_2 {
    public abstract String a(String url) throws IOException;
}
