package org.d.a.a;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the extractor library's search extractor: b() fetches the first page, h() hands it
 * out, a(token) fetches a further page. Pages come from the site's JSON search.
 */
public abstract class f_2<T> {
    private final c_2 downloader;
    private final String url;
    private g_2.a_2<T> first;

    protected f_2(c_2 downloader, String site, String query, String language) {
        this.downloader = downloader;
        try {
            this.url = site + "/api/search?q=" + URLEncoder.encode(query, "UTF-8")
                    + (language == null ? "" : "&hl=" + URLEncoder.encode(language, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void b() throws IOException, org.d.a.a.b.a_2 {
        first = fetch(url);
    }

    public g_2.a_2<T> h() {
        return first;
    }

    public g_2.a_2<T> a(String token) throws IOException, org.d.a.a.b.a_2 {
        return fetch(url + "&page=" + URLEncoder.encode(token, "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    private g_2.a_2<T> fetch(String pageUrl) throws IOException, org.d.a.a.b.a_2 {
        try {
            JSONObject page = new JSONObject(downloader.a(pageUrl));
            JSONArray items = page.getJSONArray("items");
            List<T> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.add((T) new org.d.a.a.g.a_2(item.getString("url"), item.getString("title"),
                        item.getString("artwork"), item.getString("uploaderUrl"), item.getString("uploader"),
                        item.getLong("duration")));
            }
            return new g_2.a_2<>(list, page.isNull("next") ? null : page.getString("next"));
        } catch (JSONException e) {
            throw new org.d.a.a.b.a_2(pageUrl, e);
        }
    }
}
