/*
 * Static HTTP helpers that fetch a page as text, post a URL-encoded form, probe a URL's status,
 * length or partial-content support, and follow redirects by hand. Header names and values,
 * charset names, separators and URL pieces all come from string resources read through the
 * application context on every call. Each method opens its own HttpURLConnection, sets fixed
 * timeouts and headers, and closes its reader and connection in a finally block. The two probes
 * that take an AtomicReference are the exception: on success they hand the open connection to the
 * caller instead of closing it. Most methods return null or false on failure, and some rethrow
 * timeouts or unknown-host errors.
 */
package com.melnero.tone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no fields, so calls share no state beyond the application context that every string lookup
 * reads.
 */
class HttpUtils {
    /**
     * 根据URL地址抓取文本
     * @param url URL地址
     * @return 响应文本，失败时返回 null
     */
    public static String fetchText(String url) throws InterruptedIOException {
        // Sends a GET with two fixed header pairs and returns the body with its line breaks
        // removed. Any IO failure other than an interrupted read is printed and yields null.
        URL urlObject;
        URLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder;
        try{
            urlObject = new URL(url);
            urlConnection = urlObject.openConnection();
            // Twenty seconds here, while every other method in the class uses ten for its first
            // connection. A connect or read timeout raises SocketTimeoutException, a subclass of
            // InterruptedIOException, so it reaches the caller instead of becoming null.
            urlConnection.setConnectTimeout(20000); //20 seconds
            urlConnection.setReadTimeout(20000);
            // The same two header pairs, from the same four resources, are also sent by
            // probeContentLength, isOk, isNotMissing, checkPartialSupport and resolveRedirects.
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            urlConnection.setRequestProperty(name, value);
            String secondName = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            String secondValue = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            urlConnection.setRequestProperty(secondName, secondValue);
            urlConnection.connect();
            // The charset name comes from a resource. If the name is not supported,
            // InputStreamReader throws UnsupportedEncodingException, which is caught below and
            // turns into a null result.
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            stringBuilder = new StringBuilder();
            String line;
            // readLine drops the terminators and nothing is appended between lines, so a body of
            // "ab", newline, "cd" comes back as "abcd".
            while ((line = bufferedReader.readLine()) != null){
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on the success path too, after the return value is built, so the connection is
            // always released.
            if (urlConnection != null) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
        // Reached only after one of the non-rethrown exceptions has been printed.
        return null;
    }
    /**
     * HTTP 用表单形式PostForm实现
     * @param url URL地址
     * @param urlParams PostForm
     * @param headers 附加的请求头
     * @return 返回服务端信息文本，失败时返回 null
     */
    public static String postForm(String url, Map<String, String> urlParams, Map<String, String> headers) throws InterruptedIOException{
        // Writes the form body before reading the response, and keeps a line separator after each
        // response line. Timeouts are rethrown, and other IO failures give null.
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            // Same header name as the GET helpers, but the value is read from a different
            // resource.
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.unusualcystoscopy);
            conn.setRequestProperty(name, value);
            // The method must be set before getOutputStream connects. Otherwise setRequestMethod
            // throws ProtocolException, which is caught below and yields null.
            conn.setRequestMethod(StringResources.get(Achromatismsmolding.getAppContext(), R.string.ascentchelae));
            // Caller headers are applied after the fixed pair, and setRequestProperty replaces an
            // existing value. A caller entry with the same name therefore overrides the fixed
            // header.
            if (headers != null) {
                Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            conn.setDoInput(true);
            // Required for getOutputStream. Without it the call throws and the method returns
            // null.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            // A null parameter map sends an empty body, but the request is still made.
            if (urlParams != null) {
                writer.write(buildQuery(urlParams));
            }
            writer.flush();
            // The body must be fully written and closed before getInputStream reads the response.
            // The connect call that follows has no effect, because the connection is already open.
            writer.close();
            os.close();
            conn.connect();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
                // Every line, the last included, is followed by the separator. So "a", newline,
                // "b" becomes "a", separator, "b", separator.
                result.append(Constants.LINE_SEPARATOR);
            }
            // Closed here and again in finally. Closing an already closed reader does nothing.
            reader.close();
            conn.disconnect();
            return result.toString();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
    /**
     * 检测 URL 连接的 Content-Length
     * @param url 待检测的URL
     * @param acceptUnknownLength 当 Content-Length 显示为【-1】时检测的态度
     * true 认为符合文件长度要求
     * false 认为不符合文件长度要求
     * @param sendUrlHeader 是否把 url 本身作为请求头发送
     * @param sharedConn 共享是检测完毕的 URLconnection
     * @param threshold Content-Length 文件大小检测临界值
     * @return true 符合文件长度要求
     * @return false 不符合文件长度要求
     */
    static boolean probeContentLength(String url, boolean acceptUnknownLength, boolean sendUrlHeader, AtomicReference<HttpURLConnection> sharedConn, long threshold) throws InterruptedIOException{
        // A null URL returns false without touching the network.
        if (url == null) {
            return false;
        }
        // Set to true only by the status and length test. It also decides below whether the
        // connection is handed over or closed.
        boolean passed = false;
        HttpURLConnection conn = null;
        BufferedReader br = null;
        try {
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // There is no explicit connect call. getResponseCode below opens the connection and
            // sends these headers.
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            conn.setRequestProperty(name, value);
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            conn.setRequestProperty(name, value);
            // An optional extra header whose value is the probed URL itself, with the header name
            // read from a resource.
            if (sendUrlHeader) {
                conn.setRequestProperty(StringResources.get(Achromatismsmolding.getAppContext(), R.string.tondohydroxylases), url);
            }
            // The length test is strict. With threshold 1024, a length of 1024 fails and 1025
            // passes. getContentLength also reports -1 for lengths above Integer.MAX_VALUE, so
            // acceptUnknownLength decides those too.
            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK) && (conn.getContentLength() > threshold || (acceptUnknownLength && conn.getContentLength() == -1))){
                passed = true;
            }
            // A connection that is being handed over keeps its body stream unopened for the new
            // owner. For a non-200 status, getInputStream throws, which ends in the IOException
            // catch with passed still false.
            if (sharedConn == null || !passed) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            // finally has already disconnected by the time the exception leaves, because passed is
            // false whenever the status read fails.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On a pass with a holder supplied, ownership moves to the caller, who must read the
            // body and disconnect. Nothing here closes it.
            if (sharedConn != null && passed) {
                sharedConn.set(conn);
            } else {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // An exception after passed was set leaves it true. In practice nothing after the test
        // runs when a connection is shared.
        return passed;
    }
    /**
     * 检测 URL 连接是否存在
     * @param url 待检测的URL
     * @return true 响应码为 200
     * @return false 响应码不是 200 或请求失败
     */
    static boolean isOk(String url){
        // Sends a GET with the standard headers and reports whether the final status is 200. Every
        // IOException, timeouts included, is swallowed and gives false.
        if (url == null) {
            return false;
        }
        HttpURLConnection conn = null;
        BufferedReader br = null;
        boolean ok = false;
        try {
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            conn.setRequestProperty(name, value);
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            conn.setRequestProperty(name, value);
            // getInputStream throws for error statuses before the status check, which leaves ok
            // false.
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ok = true;
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ok;
    }
    /**
     * 检测 URL 请求网页资源是否存在
     * @param url 待检测的URL
     * @return true 响应码不是 404
     * @return false 响应码为 404 或请求失败
     */
    static boolean isNotMissing(String url) {
        // Unlike isOk, any status except 404 counts as present. An unreachable host or a timeout
        // makes getResponseCode throw, which leaves found false.
        if (url == null) {
            return false;
        }
        HttpURLConnection conn = null;
        BufferedReader br = null;
        boolean found = false;
        try {
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            conn.setRequestProperty(name, value);
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            conn.setRequestProperty(name, value);
            // The status is read first: getInputStream throws for every error status.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                // For a status of 500, found becomes true first. The getInputStream call below
                // then throws, but the catch keeps that true result.
                found = true;
            }
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return found;
    }

    /**
     * 检测 URL 资源是否返回 206 部分内容，并共享检测完毕的 URLconnection
     * @param url 待检测的URL
     * @param acceptUnknownLength 当 Content-Length 显示为【-1】时检测的态度
     * true 认为服务器支持部分请求
     * false 认为服务器不支持部分请求
     * @param sendUrlHeader 是否把 url 本身作为请求头发送
     * @param offset 请求的起始偏移量
     * @param sharedConn 共享是检测完毕的 URLconnection
     * @return true 支持部分请求
     * @return false 不支持部分请求
     */
    static boolean checkPartialSupport(String url, boolean acceptUnknownLength, boolean sendUrlHeader, long offset, AtomicReference<HttpURLConnection> sharedConn) throws UnknownHostException {
        // Like probeContentLength but asks for a byte range from offset, expects status 206, and
        // uses a fixed threshold of 2048. Only UnknownHostException is rethrown, while timeouts
        // and other IO errors give false.
        if (url == null) {
            return false;
        }
        HttpURLConnection conn = null;
        boolean supported = false;
        BufferedReader br = null;
        try{
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            conn.setRequestProperty(name, value);
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            conn.setRequestProperty(name, value);
            // The range header value is built from two resources, the decimal offset, and a
            // closing resource. For offset 4096 the digits 4096 sit between the prefix and the
            // suffix.
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.hooknoseosmosed);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.outcountresend);
            value += StringResources.get(Achromatismsmolding.getAppContext(), R.string.mensurabledisorientates);
            value += String.valueOf(offset);
            value += StringResources.get(Achromatismsmolding.getAppContext(), R.string.overcultivationabeles);
            conn.setRequestProperty(name, value);
            // As in probeContentLength, this sends the probed URL as the value of an extra header.
            if (sendUrlHeader){
                conn.setRequestProperty(StringResources.get(Achromatismsmolding.getAppContext(), R.string.tondohydroxylases), url);
            }
            // Both conditions must hold: a 206 status and a length strictly above 2048, or an
            // unknown length when acceptUnknownLength is true. A 200 reply never counts.
            if ((conn.getResponseCode()==HttpURLConnection.HTTP_PARTIAL) && (conn.getContentLength() > 2048 || (acceptUnknownLength && conn.getContentLength() == -1))) {
                supported = true;
            }
            if (sharedConn == null || !supported){
                // 连接不共享时打开响应流，随后在 finally 中关闭
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Same handover as probeContentLength: a supported, shared connection is stored open,
            // and the caller becomes responsible for disconnecting it.
            if (sharedConn != null && supported) {
                sharedConn.set(conn);
            } else {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return supported;
    }

    /**
     * Encodes each entry in the map's iteration order as key, joiner, value, and puts a separator
     * between entries. An empty map gives an empty string.
     */
    private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            // The separator goes only between pairs, so two entries produce one separator and no
            // leading or trailing one.
            if (first)
                first = false;
            else
                result.append(StringResources.get(Achromatismsmolding.getAppContext(), R.string.megabitsdialers));
            // Key and value are both encoded with the resource charset. The joiner between them is
            // the same resource that checkPartialSupport puts before the offset.
            result.append(URLEncoder.encode(pair.getKey(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            result.append(StringResources.get(Achromatismsmolding.getAppContext(), R.string.mensurabledisorientates));
            result.append(URLEncoder.encode(pair.getValue(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
        }
        return result.toString();
    }

    /**
     * 跟随最多 5 次重定向，返回最终连接的 URL
     * @param url 起始URL
     * @return 最终 URL，失败时返回 null
     */
    public static String resolveRedirects(String url) {
        // Follows redirect headers by hand for at most five hops and returns the URL of the last
        // connection. Any IOException, including timeouts and error statuses, gives null.
        HttpURLConnection conn = null;
        BufferedReader br = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
            String value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
            conn.setRequestProperty(name, value);
            name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
            value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
            conn.setRequestProperty(name, value);
            // Only this first request has automatic redirects turned off. Later hops keep the
            // default taken from HttpURLConnection.getFollowRedirects.
            conn.setInstanceFollowRedirects(false);
            // The first request's method is read from a resource. Later hops never set one, so
            // they use GET.
            conn.setRequestMethod(StringResources.get(Achromatismsmolding.getAppContext(), R.string.depotsapraxias));
            conn.connect();

            // The redirect target is read from a header whose name is a resource. A missing header
            // ends the chain at once.
            String redirectUrl = conn.getHeaderField(StringResources.get(Achromatismsmolding.getAppContext(), R.string.upoeventually));

            // A target that starts with either resource prefix gets two more resources placed in
            // front of it, which makes a partial location usable as a full URL.
            if (redirectUrl != null && (redirectUrl.startsWith(StringResources.get(Achromatismsmolding.getAppContext(), R.string.illegalizationunitized)) || redirectUrl.startsWith(StringResources.get(Achromatismsmolding.getAppContext(), R.string.cachetingquadrigae)))) {
                redirectUrl = StringResources.get(Achromatismsmolding.getAppContext(), R.string.kieseritererepeats) + StringResources.get(Achromatismsmolding.getAppContext(), R.string.bestuddedscudded) + redirectUrl;
            }
            // Caps the loop. A chain of seven redirects stops after the fifth hop, and the fifth
            // connection's URL is returned even though a target is still pending.
            int redirects = 0;
            while (redirectUrl != null && redirects < 5) {
                redirects++;
                // Each hop's body stream is opened and closed before the disconnect. For an error
                // status getInputStream throws, the catch takes over, and the result is null.
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
                br.close();
                conn.disconnect();
                conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
                conn.setConnectTimeout(10000);
                // Hops allow a sixty second read, compared with ten seconds for the first request.
                conn.setReadTimeout(60000);
                name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.shamefulnesspogies);
                value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.subsumptionstelphering);
                conn.setRequestProperty(name, value);
                name = StringResources.get(Achromatismsmolding.getAppContext(), R.string.abreactphysiognomic);
                value = StringResources.get(Achromatismsmolding.getAppContext(), R.string.maledictedfireproofs);
                conn.setRequestProperty(name, value);
                conn.connect();
                redirectUrl = conn.getHeaderField(StringResources.get(Achromatismsmolding.getAppContext(), R.string.upoeventually));
                if (redirectUrl != null && (redirectUrl.startsWith(StringResources.get(Achromatismsmolding.getAppContext(), R.string.illegalizationunitized)) || redirectUrl.startsWith(StringResources.get(Achromatismsmolding.getAppContext(), R.string.cachetingquadrigae)))) {
                    redirectUrl = StringResources.get(Achromatismsmolding.getAppContext(), R.string.kieseritererepeats) + StringResources.get(Achromatismsmolding.getAppContext(), R.string.bestuddedscudded) + redirectUrl;
                }

            }
            // Opening the stream makes an error status on the final connection throw, which turns
            // the result into null.
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
            return conn.getURL().toString();
        } catch (IOException e) {
            // Catches MalformedURLException too, so a bad starting URL or a bad redirect target
            // also gives null.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after an exception has been printed.
        return null;
    }
}
