package org.d.a.a;

/**
 * Stand-in of the extractor library's entry point. It asks the stand-in site, whose address is the
 * system property site.url (default http://localhost:8765), through the downloader it is given.
 */
public class h_2 {
    private static c_2 downloader;

    public static void a(c_2 d) {
        downloader = d;
    }

    public static j a(int serviceId) {
        return new j(downloader, System.getProperty("site.url", "http://localhost:8765"));
    }
}
