package com.melnero.tone;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The downloader that the extractor asks the site through, over OkHttp.
 */
class HttpClients extends org.d.a.a.c_2 {
    private static HttpClients instance;
    private final OkHttpClient client;

    private HttpClients(OkHttpClient client) {
        this.client = client;
    }

    static synchronized void configure(OkHttpClient.Builder builder) {
        if (instance == null) {
            instance = new HttpClients(builder.build());
        }
    }

    static HttpClients get() {
        return instance;
    }

    @Override
    public String a(String url) throws IOException {
        Request request = new Request.Builder().url(url)
                .header(StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies),
                        StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + Constants.LABEL_SEPARATOR + response.code());
            }
            return response.body().string();
        }
    }
}
