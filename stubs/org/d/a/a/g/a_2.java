package org.d.a.a.g;

import org.d.a.a.d_2;

/**
 * Stand-in of the extractor library's stream item: c() its URL on the site, d() its title, e()
 * its artwork, f() the uploader's link, g() the uploader, h() the duration in seconds.
 */
public class a_2 extends d_2 {
    private final String url, name, artwork, uploaderUrl, uploader;
    private final long duration;

    public a_2(String url, String name, String artwork, String uploaderUrl, String uploader, long duration) {
        this.url = url;
        this.name = name;
        this.artwork = artwork;
        this.uploaderUrl = uploaderUrl;
        this.uploader = uploader;
        this.duration = duration;
    }

    @Override
    public d_2.a_2 a() {
        return d_2.a_2.STREAM;
    }

    public String c() {
        return url;
    }

    public String d() {
        return name;
    }

    public String e() {
        return artwork;
    }

    public String f() {
        return uploaderUrl;
    }

    public String g() {
        return uploader;
    }

    public long h() {
        return duration;
    }
}
