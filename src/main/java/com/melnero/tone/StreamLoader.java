/*
 * Loads pages of video search results off the main thread and hands them to a FragmentCallbacks
 * listener. fetch with reset clears the paging state and starts a LoadTask with the query; without
 * reset it advances pageIndex and starts one with no query, so the next page is built from state
 * kept in the fields. Each task first tries fetchStreams, which goes through h_2, and falls back
 * to the HTML scrape in scrapeResults when that returns null or throws. Both paths build
 * StreamItems and mark the ones DownloadManager reports as finished, and the list or a failure
 * reaches the listener on the main thread.
 */
package com.melnero.tone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.d.a.a.d_2;
import org.d.a.a.g_2;
import org.d.a.a.h_2;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.select.Elements;

/**
 * 流加载器
 * 获取视频列表
 */
class StreamLoader {

    private final FragmentCallbacks listener;
    private final Context context;

    /**
     * Only read as the index into Constants.RESULT_LIST_KEYS when results are delivered; nothing
     * in this class changes it from 0.
     */
    private int selectedIndex = 0;
    /**
     * Null or empty makes fetchStreams ask for the first page; the scrape needs it non-null to
     * build a next-page URL.
     */
    private String continuationToken = null;
    /**
     * fetchStreams stores the mapped search text here, while scrapeResults stores the URL of its
     * first page; the scraped flag tells which one it holds.
     */
    private String currentQuery = null;
    /**
     * Set when the query matched one of the five special strings; it is cleared only by a reset
     * fetch or a refresh, so later pages keep the first page's choice.
     */
    private boolean chartQuery = false;
    /**
     * Set when a page from fetchStreams gives no next token; from then on, next-page calls return
     * null on both paths.
     */
    private boolean exhausted = false;
    // Set when the last page came from the HTML scrape, whose URL and token the fields then hold.
    private boolean scraped = false;
    /**
     * Stays -1 until the first reset fetch sets it to 0; each later page adds one, and it offsets
     * resultIndex by 20 per page.
     */
    private int pageIndex = -1;
    private boolean isEnabled = false;

    // YouTube URL前缀正则，以及用于匹配视频ID的正则
    private final String urlPrefixPattern = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
    /**
     * Tried in order, first match wins; the last one matches at the start of any string, so it
     * always gives a result, possibly empty.
     */
    private final String[] idPatterns = {"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9\\-]*)"};

    /**
     * 构造函数
     * @param listener 回调接口
     * @param context 上下文
     * @param isEnabled 是否启用
     */
    StreamLoader(FragmentCallbacks listener, Context context, boolean isEnabled) {
        this.listener = listener;
        this.context = context;
        this.isEnabled = isEnabled;
        // Done in the constructor so the client is in place before any LoadTask reaches
        // fetchStreams.
        HttpClients.configure(new OkHttpClient.Builder());
        h_2.a(HttpClients.get());
    }

    /**
     * 获取视频流列表
     * @param query 查询关键词
     * @param reset 是否重置
     */
    void fetch(String query, boolean reset) {
        // A reset passes the query on; a next-page call passes an empty array, which sends both
        // fetchStreams and scrapeResults down their next-page branches.
        if (reset) {
            // 重置状态
            continuationToken = null;
            exhausted = false;
            pageIndex = 0;
            chartQuery = false;
            scraped = false;
            new LoadTask(true).execute(new String[]{query});
        } else {
            // Incremented before the task runs, so on the second page (pageIndex 1) the first
            // stream gets resultIndex 20.
            pageIndex++;
            new LoadTask(false).execute(new String[0]);
        }
    }

    /**
     * 异步加载任务
     */
    private class LoadTask extends AsyncTask {
        /**
         * True for a reset fetch; it goes to onSearchStarted and makes fetchStreams drop the
         * stored query and chart flag.
         */
        private final boolean refresh;

        LoadTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            listener.onSearchStarted(refresh);
            super.onPreExecute();
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        protected Object doInBackground(Object[] objs) {
            // With the raw AsyncTask the parameters arrive as Object[]; the cast holds because
            // fetch always calls execute with a String[].
            return loadResults((String[]) objs);
        }

        @Override
        protected void onPostExecute(Object results) {
            // Runs on the main thread, so the listener is always called there.
            deliverResults((ArrayList<StreamItem>) results);
        }

        /**
         * 加载结果
         * 先尝试API请求，失败则降级为网页爬取
         */
        @SuppressLint("SimpleDateFormat")
        protected ArrayList<StreamItem> loadResults(String[] queries) {
            // Returns an empty list rather than null, so the listener gets onResultsLoaded with
            // nothing instead of onLoadFailed, and no request is made.
            if (LocaleInfo.getInstance(context).localized) return new ArrayList<>();

            ArrayList<StreamItem> searchResults = null;

            // Every exception type ends the same way as a null return: printed, then the scrape is
            // tried.
            try {
                // 首先尝试API请求
                searchResults = fetchStreams(queries);
            } catch (org.d.a.a.b.a_2 e) {
                e.printStackTrace();
                searchResults = null;
            } catch (IOException e) {
                e.printStackTrace();
                searchResults = null;
            } catch (Exception e) {
                e.printStackTrace();
                searchResults = null;
            }

            // API失败则尝试网页爬取作为备用
            if (searchResults == null) {
                // Also reached by design on a next page after a scrape or after exhaustion; if the
                // scrape returns null as well, the listener is told the load failed.
                searchResults = scrapeResults(queries);
            }

            return searchResults;
        }

        /**
         * 通过API获取视频流列表
         */
        private ArrayList<StreamItem> fetchStreams(String[] queries) throws org.d.a.a.b.a_2, IOException {
            // This local shadows the field of the same name; the field is written only through
            // StreamLoader.this.
            String currentQuery = null;

            // A refresh never inherits the last search's stored text or chart flag, and a refresh
            // with no query gives up at once.
            if (refresh) {
                StreamLoader.this.currentQuery = null;
                chartQuery = false;
                if(queries.length > 0) currentQuery = queries[0];
                else return null;
            } else {
                // The scrape's URL and token are no query for the API.
                if (exhausted || scraped) return null;
            }

            if (queries.length > 0) currentQuery = queries[0];

            // A next-page call falls back to the stored text, and only while a token remains.
            if (currentQuery == null) {
                if(exhausted) return null;
                if(continuationToken == null) return null;
                currentQuery = StreamLoader.this.currentQuery;
            }

            if (currentQuery == null && refresh)
                return null;

            // 特殊查询词映射
            if (currentQuery.equals(StringResources.get(context, R.string.alpenstockshysterectomy))) {
                currentQuery = StringResources.get(context, R.string.conepatlssniffiest);
                chartQuery = true;
            } else if (currentQuery.equals(StringResources.get(context, R.string.rebatepunk))) {
                currentQuery = StringResources.get(context, R.string.phototoxicitiessunbather);
                chartQuery = true;
            } else if (currentQuery.equals(StringResources.get(context, R.string.panbroiledaplite))) {
                currentQuery = StringResources.get(context, R.string.flammableamoxycillin);
                chartQuery = true;
            } else if (currentQuery.equals(StringResources.get(context, R.string.closemouthedservo))) {
                currentQuery = StringResources.get(context, R.string.budgeterslorimer);
                chartQuery = true;
            } else if (currentQuery.equals(StringResources.get(context, R.string.afficionadostatelessnesses))) {
                currentQuery = StringResources.get(context, R.string.displeasedpolyunsaturated);
                chartQuery = true;
            }

            // Kept so that the next-page call can reuse it when no query is passed.
            StreamLoader.this.currentQuery = currentQuery;

            ArrayList<StreamItem> outputList = new ArrayList<>();
            // Counts only STREAM items on this page and is used for resultIndex.
            int streamCount = 0;

            org.d.a.a.j youtubeService = h_2.a(0);

            // When chartQuery is set, the search uses the single-argument extractor. Otherwise
            // the locale language is passed as well.
            if (chartQuery) {
                // This branch and the locale branch below differ only in how the extractor is
                // built and in the item page's type; their loop bodies match, so a change to item
                // building has to be made in both.
                org.d.a.a.d.a_2 searchExtractor = youtubeService.a(currentQuery);
                searchExtractor.b();

                g_2.a_2<org.d.a.a.g.a_2> itemPage;

                // An empty or null token requests the page with h(); otherwise the token is passed
                // to a(token).
                if (StringUtils.isEmpty(continuationToken)) {
                    itemPage = searchExtractor.h();
                } else {
                    itemPage = searchExtractor.a(continuationToken);
                }

                // When a() is true, c() becomes the token for the next call; otherwise the old
                // token stays, but exhausted stops any next-page request.
                if (itemPage.a()) {
                    continuationToken = itemPage.c();
                } else {
                    exhausted = true;
                }

                DownloadManager downloadManager = DownloadManager.getInstance(context);

                for (d_2 currentItem : itemPage.b()) {
                    // Only STREAM items are kept and counted. Skipped items do not advance
                    // streamCount.
                    if (currentItem.a() != d_2.a_2.STREAM) continue;
                    streamCount++;
                    org.d.a.a.g.a_2 currentStream = (org.d.a.a.g.a_2) currentItem;

                    String uploader = Constants.EMPTY;
                    String title;
                    String uploaderUrl = Constants.EMPTY;
                    String videoId;

                    // The ID taken from the stream URL is the key for the DownloadManager flags
                    // and the stored paths.
                    videoId = extractId(currentStream.c());
                    uploader = currentStream.g();
                    title = currentStream.d();
                    uploaderUrl = currentStream.f();

                    // The thumbnail field takes the same c() string that the ID was taken from.
                    String thumbnailUrl = currentStream.c();
                    String artworkUrl = currentStream.e();

                    // Both start as the text "0"; progress is parsed back to the float 0.0 for the
                    // constructor.
                    String progress = String.valueOf(0);
                    String format = String.valueOf(0);
                    String hash = Constants.EMPTY;
                    String cookie = Constants.EMPTY;

                    // A negative length is clamped, so -1 becomes "0:00".
                    String duration = formatDuration(currentStream.h());


                    // Index 0 feeds the audio flag and audioPath, index 1 the video flag and
                    // videoPath.
                    boolean[] doneFlags = downloadManager.getFinishedFlags(videoId);
                    StreamItem item = new StreamItem(1, videoId, uploader, title, hash, thumbnailUrl, artworkUrl, Float.parseFloat(progress), format, duration, doneFlags[0], doneFlags[1]);
                    item.uploaderUrl = uploaderUrl;
                    // Numbering runs across pages: with pageIndex 2 and the third stream kept
                    // (streamCount 3), 2 * 20 + 3 - 1 = 42.
                    item.resultIndex = pageIndex * 20 + streamCount - 1;

                    // The stored paths are looked up only when at least one download flag is
                    // set.
                    if (doneFlags[0] || doneFlags[1]) {
                        String[] paths = downloadManager.getFinishedPaths(item.videoId);
                        item.audioPath = paths[0];
                        item.videoPath = paths[1];
                    }

                    item.cookie = cookie;
                    outputList.add(item);
                }
            } else {
                // Same steps as the chart branch, but the locale language goes to the extractor as
                // well.
                org.d.a.a.e.b_2 searchExtractor = youtubeService.a(currentQuery, LocaleInfo.getInstance(context).language);
                searchExtractor.b();

                g_2.a_2<d_2> itemPage;

                if (StringUtils.isEmpty(continuationToken)) {
                    itemPage = searchExtractor.h();
                } else {
                    itemPage = searchExtractor.a(continuationToken);
                }

                if (itemPage.a()) {
                    continuationToken = itemPage.c();
                } else {
                    exhausted = true;
                }

                DownloadManager downloadManager = DownloadManager.getInstance(context);

                for (d_2 currentItem : itemPage.b()) {
                    if (currentItem.a() != d_2.a_2.STREAM) continue;
                    streamCount++;
                    org.d.a.a.g.a_2 currentStream = (org.d.a.a.g.a_2) currentItem;

                    String uploader = Constants.EMPTY;
                    String title;
                    String uploaderUrl = Constants.EMPTY;
                    String videoId;

                    videoId = extractId(currentStream.c());
                    uploader = currentStream.g();
                    title = currentStream.d();
                    uploaderUrl = currentStream.f();

                    String thumbnailUrl = currentStream.c();
                    String artworkUrl = currentStream.e();

                    String progress = String.valueOf(0);
                    String format = String.valueOf(0);
                    String hash = Constants.EMPTY;
                    String cookie = Constants.EMPTY;

                    String duration = formatDuration(currentStream.h());


                    boolean[] doneFlags = downloadManager.getFinishedFlags(videoId);
                    StreamItem item = new StreamItem(1, videoId, uploader, title, hash, thumbnailUrl, artworkUrl, Float.parseFloat(progress), format, duration, doneFlags[0], doneFlags[1]);
                    item.uploaderUrl = uploaderUrl;
                    // Same numbering as the chart branch, so both paths give continuous indexes
                    // across pages.
                    item.resultIndex = pageIndex * 20 + streamCount - 1;

                    if (doneFlags[0] || doneFlags[1]) {
                        String[] paths = downloadManager.getFinishedPaths(item.videoId);
                        item.audioPath = paths[0];
                        item.videoPath = paths[1];
                    }

                    item.cookie = cookie;
                    outputList.add(item);
                }
            }
            // A page with no STREAM items gives an empty list, not null, so the scrape is not
            // tried.
            return outputList;
        }

        /**
         * 通过网页爬取获取视频列表
         * 当API请求失败时使用此备用方案
         */
        private ArrayList<StreamItem> scrapeResults(String[] queries) {
            ArrayList<StreamItem> outputList = new ArrayList<>();
            String url;
            String query = null;

            if (queries.length > 0)
                query = queries[0];

            // Without a query this is a next page, allowed only after a scrape that left a token;
            // the URL is the stored first-page URL, then three resource strings, then the token.
            if (query == null) {
                if(exhausted || !scraped) return null;
                if(continuationToken == null) return null;
                url = currentQuery + StringResources.get(context, R.string.megabitsdialers) + StringResources.get(context, R.string.adequatenessesvalid) + StringResources.get(context, R.string.mensurabledisorientates) + continuationToken;
            } else {
                // Each special query maps to a fixed URL; any query clears the stored URL and
                // token, so the URL built here becomes the new base.
                if (query.equals(StringResources.get(context, R.string.alpenstockshysterectomy))) {
                    url = StringResources.get(context, R.string.resplitswashouts);
                    currentQuery = null;
                    continuationToken = null;
                } else if (query.equals(StringResources.get(context, R.string.rebatepunk))) {
                    url = StringResources.get(context, R.string.wadmalsredia);
                    currentQuery = null;
                    continuationToken = null;
                } else if (query.equals(StringResources.get(context, R.string.panbroiledaplite))) {
                    url = StringResources.get(context, R.string.taradiddlehabilitate);
                    currentQuery = null;
                    continuationToken = null;
                } else if (query.equals(StringResources.get(context, R.string.closemouthedservo))) {
                    url = StringResources.get(context, R.string.industrializesplucker);
                    currentQuery = null;
                    continuationToken = null;
                } else if (query.equals(StringResources.get(context, R.string.afficionadostatelessnesses))) {
                    url = StringResources.get(context, R.string.consignmentcasketing);
                    currentQuery = null;
                    continuationToken = null;
                } else {
                    // 对查询词进行URL编码
                    try {
                        // Other queries are URL-encoded with a charset named by a resource; an
                        // unsupported name returns null, which the listener sees as a failure.
                        url = StringResources.get(context, R.string.complianciesensorcel) + URLEncoder.encode(query, StringResources.get(context, R.string.rehearingasper));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                    currentQuery = null;
                    continuationToken = null;
                }
            }

            // Set only when empty, so later pages keep building on the first page's URL and never
            // on one that already carries a token.
            if (currentQuery == null) currentQuery = url;

            String youtubeHTML = null;
            try {
                // An InterruptedIOException is printed and leaves the HTML null, which makes this
                // method return null.
                youtubeHTML = HttpUtils.fetchText(url);
            } catch (InterruptedIOException e) {
                e.printStackTrace();
            }

            if (youtubeHTML == null) {
                return null;
            }
            // Set only once HTML has arrived, and cleared only by a reset fetch, so after this
            // every next-page call skips fetchStreams.
            scraped = true;

            // 提取continuation token用于分页
            Pattern continuationPattern = Pattern.compile(StringResources.get(context, R.string.turbidmiler));
            Matcher matcher = continuationPattern.matcher(youtubeHTML);
            // A last page has no token; the old one would fetch that page again.
            continuationToken = null;

            // When the page holds two matches, the second find overwrites the token with the
            // second group.
            if (matcher.find()) {
                continuationToken = matcher.group(1);
            }

            if (matcher.find()) {
                continuationToken = matcher.group(1);
            }

            Document youtubeDocument = Jsoup.parse(youtubeHTML);

            String duration;
            String title;
            String uploader;
            String artworkUrl;
            String videoId;
            String linkUrl;
            String progress;
            String format;
            String hash;
            DownloadManager downloadManager = DownloadManager.getInstance(context);
            try {
                // 解析HTML获取视频列表
                for (Element currentListEntry : youtubeDocument.select(StringResources.get(context, R.string.overpraisetrones) + Constants.SEPARATOR + StringResources.get(context, R.string.nickersmicromole))) {
                    // Defaults are reset per entry so that nothing carries over from the previous
                    // one; uploader and hash stay empty for scraped items.
                    artworkUrl = StringResources.get(context, R.string.crackdownaroynts);
                    videoId = Constants.EMPTY;
                    format = Constants.EMPTY;
                    progress = String.valueOf(0);
                    uploader = Constants.EMPTY;
                    hash = Constants.EMPTY;

                    Elements currentLinkElements = currentListEntry.select(StringResources.get(context, R.string.vampirishhaggler));


                    // An entry needs at least two link elements, because the second one supplies
                    // the href and title.
                    if(currentLinkElements.size() <= 1) continue;

                    Element currentLink = currentLinkElements.get(1);

                    linkUrl = currentLink.attr(StringResources.get(context, R.string.fumblinglydialecticians));

                    // Entries whose href lacks the joined three-resource substring are skipped.
                    if (!linkUrl.contains(StringResources.get(context, R.string.cachetingquadrigae) + StringResources.get(context, R.string.tawdrinesseskickier) + StringResources.get(context, R.string.expenseferrimagnetisms)))
                        continue;

                    title = currentLink.text().trim();

                    Elements currentDurationElements = currentListEntry.select(StringResources.get(context, R.string.misapprehensionsurreys));
                    // An entry with fewer than three duration elements gets no duration. Any other
                    // exception in this loop ends parsing; the entries collected so far are returned.
                    duration = currentDurationElements.size() > 2 ? currentDurationElements.get(2).text() : Constants.EMPTY;


                    // A parse failure is printed and leaves videoId at its empty default, so the
                    // item is still added.
                    try {
                        videoId = Uri.parse(linkUrl).getQueryParameter(StringResources.get(context, R.string.fucksbimonthlies));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Elements currentChannelElement = currentListEntry.select(StringResources.get(context, R.string.tradvideographers));

                    // 只取第一个元素
                    for (Element currentElement : currentChannelElement) {
                        // attr is read from the whole element set, which returns it from the first
                        // element that has it; the loop only ensures the set is not empty, and it
                        // stops after one pass.
                        artworkUrl = StringResources.get(context, R.string.kieseritererepeats) + StringResources.get(context, R.string.bestuddedscudded) + StringResources.get(context, R.string.cachetingquadrigae) + StringResources.get(context, R.string.cachetingquadrigae) + currentChannelElement.attr(StringResources.get(context, R.string.rescindersundercover))
                                .replace(StringResources.get(context, R.string.cachetingquadrigae) + StringResources.get(context, R.string.cachetingquadrigae), Constants.EMPTY);
                        break;
                    }

                    // The thumbnail is the resource prefix followed by the ID, so an empty ID
                    // leaves just the prefix.
                    String thumbnailUrl = StringResources.get(context, R.string.pargetingplatelets) + videoId;

                    boolean[] doneFlags = downloadManager.getFinishedFlags(videoId);
                    StreamItem item = new StreamItem(1, videoId, uploader, title, hash, thumbnailUrl, artworkUrl, Float.parseFloat(progress), format, duration, doneFlags[0], doneFlags[1]);
                    if (doneFlags[0] || doneFlags[1]) {
                        String[] paths = downloadManager.getFinishedPaths(item.videoId);
                        item.audioPath = paths[0];
                        item.videoPath = paths[1];
                    }
                    outputList.add(item);
                }
            } catch (Exception e) {
                // An exception anywhere in the loop ends parsing, but the items built so far are
                // kept and returned.
                e.printStackTrace();
            }
            // May be empty but is never null here, so the listener gets onResultsLoaded.
            return outputList;
        }


        /**
         * 传递结果
         */
        protected void deliverResults(final ArrayList<StreamItem> results) {
            // Null means both paths gave up, so the listener is told the load failed.
            if (results != null)
                listener.onResultsLoaded(results, Constants.RESULT_LIST_KEYS[selectedIndex]);
            else listener.onLoadFailed();
            // Called from here because onPostExecute hands its whole body to this method.
            super.onPostExecute(results);
        }
    }

    /**
     * 从URL中提取视频ID
     * @param input 视频URL
     * @return 视频ID
     */
    private String extractId(String input) {
        String url = normalizeUrl(input);

        for (String pattern : idPatterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(url);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * 标准化URL，移除YouTube域名前缀
     */
    private String normalizeUrl(String url) {
        Pattern p = Pattern.compile(urlPrefixPattern);
        Matcher m = p.matcher(url);
        if (m.find()) {
            // Removes the matched text, so "youtu.be/abc" becomes "abc", which only the last
            // pattern matches, returning "abc" whole.
            return url.replace(m.group(), Constants.EMPTY);
        }
        return url;
    }

    /**
     * 格式化时长
     * @param durationSec 秒数
     * @return 格式化后的字符串 (如 1:30, 1:01:30, 1:01:01:30)
     */
    private static String formatDuration(long durationSec) {
        if (durationSec < 0) durationSec = 0;
        // For 90061 seconds: 1 day, 3661 left, so 1 hour, 61 left, so 1 minute and 1 second, which
        // gives "1:01:01:01"; 5400 gives "1:30:00" and 90 gives "1:30".
        long days = durationSec / 86400;
        long leftSecs = durationSec % 86400;
        long hrs = leftSecs / 3600;
        leftSecs = leftSecs % 3600;
        long mins = leftSecs / 60;
        long secs = leftSecs % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        if (days > 0) return String.format(Locale.US, "%d:%02d:%02d:%02d", days, hrs, mins, secs);
        else if (hrs > 0) return String.format(Locale.US, "%d:%02d:%02d", hrs, mins, secs);
        else return String.format(Locale.US, "%d:%02d", mins, secs);
    }
}
