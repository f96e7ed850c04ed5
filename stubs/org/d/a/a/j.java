package org.d.a.a;

/** Stand-in of the extractor library's service: makes search extractors. */
public class j {
    private final c_2 downloader;
    private final String site;

    j(c_2 downloader, String site) {
        this.downloader = downloader;
        this.site = site;
    }

    public org.d.a.a.d.a_2 a(String query) {
        return new org.d.a.a.d.a_2(downloader, site, query);
    }

    public org.d.a.a.e.b_2 a(String query, String language) {
        return new org.d.a.a.e.b_2(downloader, site, query, language);
    }
}
