package org.d.a.a.d;

import org.d.a.a.c_2;
import org.d.a.a.f_2;

/** Stand-in of the extractor library's search extractor whose pages hold stream items. */
public class a_2 extends f_2<org.d.a.a.g.a_2> {
    public a_2(c_2 downloader, String site, String query) {
        super(downloader, site, query, null);
    }
}
