package org.d.a.a.e;

import org.d.a.a.c_2;
import org.d.a.a.d_2;
import org.d.a.a.f_2;

/** Stand-in of the extractor library's search extractor in a language, whose pages hold info items. */
public class b_2 extends f_2<d_2> {
    public b_2(c_2 downloader, String site, String query, String language) {
        super(downloader, site, query, language);
    }
}
