/*
 * Talks HTTP to the application server. RequestService and the two upload methods all go through
 * send, which POSTs a JSON body or a file with retries and parses the JSON reply. downloadFromUrl
 * streams a response straight into a file. connect puts the BrowserApplication's current session
 * id on every request, and keepSession stores any new id from the response headers, so all calls
 * share session state through the app. Transfer progress reaches HttpUploadAttachListener through
 * copy.
 */
package com.beldenia.androidbrowser.util;

import android.text.TextUtils;

import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.listener.HttpUploadAttachListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 与应用服务器的HTTP通讯：服务调用、附件上传与下载。
 * 每次请求带上 sessionId 头，并保存服务器在应答头中给出的 sessionId。
 */
public class ServerHelper {
    /**
     * The same header name is used for the outgoing session id and for the one read back from
     * responses.
     */
    private static final String SESSION_HEADER = "sessionId";

    /**
     * 调用服务：POST {serverUrl}/{module}/{method}，请求和应答都是JSON对象
     */
    public static HashMap<String, Object> RequestService(String module, String method, HashMap<String, Object> req, BrowserApplication app) throws Exception {
        // Serialises req with the Gson from Utility into UTF-8 bytes; file is null, so send posts
        // these bytes as JSON.
        byte[] body = Utility.CreateGson().toJson(req).getBytes("UTF-8");
        return send(app.getServerUrl() + "/" + module + "/" + method, body, null, app, null);
    }

    /**
     * 上传附件到服务器，应答 code、fileId、fileCode
     */
    public static HashMap<String, Object> uploadAttach(String filePath, String appCode, int appDataId, BrowserApplication app, HttpUploadAttachListener listener) throws Exception {
        // String.valueOf turns a null appCode into the text "null" before it is URL-encoded.
        String url = app.getServerUrl() + "/sys/uploadAttach?appCode=" + URLEncoder.encode(String.valueOf(appCode), "UTF-8") + "&appDataId=" + appDataId;
        return uploadToUrl(url, filePath, app, listener);
    }

    /**
     * 上传文件到指定地址，应答 code、fileId、fileCode、filePath
     */
    public static HashMap<String, Object> uploadToUrl(String url, String filePath, BrowserApplication app, HttpUploadAttachListener listener) throws Exception {
        File file = new File(filePath);
        // The separator depends on whether a query already exists. For example,
        // ".../uploadAttach?appCode=x&appDataId=2" gets "&fileName=a.bin" appended, while a bare
        // URL gets "?fileName=a.bin".
        String fileUrl = url + (url.contains("?") ? "&" : "?") + "fileName=" + URLEncoder.encode(file.getName(), "UTF-8");
        try {
            HashMap<String, Object> res = send(fileUrl, null, file, app, listener);
            if (listener != null) {
                // The reply code is compared by its string form, so only a value that prints as
                // "0" counts as success; any other code, including a missing one, calls onFail.
                if ("0".equals(String.valueOf(res.get("code")))) {
                    listener.onFinish(String.valueOf(res.get("fileId")), String.valueOf(res.get("fileCode")));
                } else {
                    listener.onFail();
                }
            }
            return res;
        } catch (Exception e) {
            if (listener != null) {
                listener.onFail();
            }
            throw e;
        }
    }

    /**
     * 从指定地址下载文件到filePath，应答 code（0成功，否则为HTTP状态码）
     */
    public static HashMap<String, Object> downloadFromUrl(String url, String filePath, BrowserApplication app, HttpUploadAttachListener listener) throws Exception {
        HashMap<String, Object> res = new HashMap<String, Object>();
        HttpURLConnection conn = connect(url, app);
        try {
            // The status is read first, which completes the request so that keepSession can read
            // the response headers.
            int status = conn.getResponseCode();
            keepSession(conn, app);
            // On any status other than 200, the status itself goes back as code and no file is
            // created or written.
            if (status != HttpURLConnection.HTTP_OK) {
                res.put("code", status);
                return res;
            }
            if (listener != null) {
                listener.onStart();
            }
            // The target file is opened only after a 200 and is closed in finally even if copy
            // fails partway.
            OutputStream out = new FileOutputStream(filePath);
            try {
                // getContentLengthLong is -1 when the server sends no length, and that -1 is
                // passed on as the total to onProgress.
                copy(conn.getInputStream(), out, conn.getContentLengthLong(), listener);
            } finally {
                out.close();
            }
            if (listener != null) {
                listener.onFinish(null, null);
            }
            res.put("code", 0);
            return res;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST body 或 file，失败时按 Utility.NetReTryTimes 重试连接，返回解析后的JSON应答
     */
    private static HashMap<String, Object> send(String url, byte[] body, File file, BrowserApplication app, HttpUploadAttachListener listener) throws Exception {
        // Each attempt opens a fresh connection. Only an IOException is caught and retried; any
        // other exception, such as a JSON parse error, leaves the loop at once.
        IOException lastError = null;
        for (int time = 0; time < Utility.NetReTryTimes; time++) {
            HttpURLConnection conn = connect(url, app);
            try {
                // The caller must pass exactly one of body or file; the file wins if both are
                // given.
                long length = file != null ? file.length() : body.length;
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
                // Fixed-length streaming has to be set before getOutputStream, and exactly length
                // bytes must then be written.
                conn.setFixedLengthStreamingMode(length);
                if (listener != null) {
                    // onStart fires on every attempt, so a retried upload can start the listener
                    // more than once.
                    listener.onStart();
                }
                InputStream in = file != null ? new FileInputStream(file) : new ByteArrayInputStream(body);
                try {
                    copy(in, conn.getOutputStream(), length, listener);
                } finally {
                    in.close();
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // The reply size is unknown, so -1 is passed as the length and no listener gets
                // progress for it.
                copy(conn.getInputStream(), reply, -1, null);
                keepSession(conn, app);
                // An empty reply makes Gson return null, which is replaced with an empty map so
                // callers can always call get.
                HashMap<String, Object> res = Utility.CreateGson().fromJson(reply.toString("UTF-8"), HashMap.class);
                return res == null ? new HashMap<String, Object>() : res;
            } catch (IOException e) {
                lastError = e;
            } finally {
                conn.disconnect();
            }
        }
        throw lastError;
    }

    /**
     * Only configures the connection; the network request happens on the first stream or response
     * call.
     */
    private static HttpURLConnection connect(String url, BrowserApplication app) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(Utility.ConectionTimeout);
        conn.setReadTimeout(Utility.ReadTimeout);
        conn.setUseCaches(false);
        conn.setRequestProperty(SESSION_HEADER, app.getSessionId());
        return conn;
    }

    private static void keepSession(HttpURLConnection conn, BrowserApplication app) {
        String sessionId = conn.getHeaderField(SESSION_HEADER);
        if (!TextUtils.isEmpty(sessionId)) {
            // A missing or empty header leaves the stored session id unchanged.
            app.sessionId = sessionId;
        }
    }

    /**
     * Copies in 8 KB chunks and reports cumulative bytes against the given total. For example, a
     * 20000-byte file read in full chunks reports 8192, 16384, then 20000. Neither stream is
     * closed here; callers own them.
     */
    private static void copy(InputStream in, OutputStream out, long length, HttpUploadAttachListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            if (listener != null) {
                listener.onProgress(done, length);
            }
        }
        out.flush();
    }
}
