// Stand-in for the app's server and IM server, for runs and tests on this machine (127.0.0.1 only).
// HTTP: the page, sys/getVersion, attachment upload and download, every reply with a sessionId header.
// IM socket: an IMPackage frame (4-byte type, 4-byte length, JSON body) asking for a stored file,
// answered with one JSON line, then, after the client's 0 byte, the file's bytes from "start" on.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>浏览器</title></head>"
            + "<body><h1>浏览器</h1><p>服务器替身的页面</p><script>function onResume() {}</script></body></html>";

    private final Properties config;
    private final Gson gson = new Gson();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, File> files = new ConcurrentHashMap<String, File>();
    private final AtomicInteger nextFileId = new AtomicInteger(1);
    private final File storage;
    private HttpServer http;
    private ServerSocket im;

    public StandInServer(Properties config) {
        this.config = config;
        this.storage = new File(config.getProperty("storage", "target/stand-in-files"));
    }

    /**
     * @param args a settings file (server.properties), then key=value settings that override it
     */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        for (String arg : args) {
            if (arg.contains("=")) {
                config.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (!arg.isEmpty()) {
                Properties file = new Properties();
                file.load(new FileReader(arg, StandardCharsets.UTF_8));
                file.putAll(config);
                config = file;
            }
        }
        StandInServer server = new StandInServer(config);
        server.start();
        System.out.println("Stand-in server: http://127.0.0.1:" + server.http.getAddress().getPort()
                + config.getProperty("pageUrl", "/index.html") + ", IM on 127.0.0.1:" + server.im.getLocalPort());
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        storage.mkdirs();
        http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(config.getProperty("httpPort", "8090"))), 0);
        http.createContext("/", this::handle);
        http.start();
        im = new ServerSocket(Integer.parseInt(config.getProperty("imPort", "8091")), 50, loopback);
        Thread accept = new Thread(() -> {
            while (!im.isClosed()) {
                try {
                    Socket socket = im.accept();
                    new Thread(() -> serveIm(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in-im");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        im.close();
    }

    //region HTTP
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String sessionId = exchange.getRequestHeaders().getFirst("sessionId");
            if (sessionId == null || !sessions.contains(sessionId)) {
                sessionId = UUID.randomUUID().toString().replace("-", "");
                sessions.add(sessionId);
            }
            exchange.getResponseHeaders().set("sessionId", sessionId);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals(config.getProperty("pageUrl", "/index.html"))) {
                reply(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sys/getVersion")) {
                Map<?, ?> req = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
                replyJson(exchange, getVersion(((Number) req.get("versionCode")).intValue()));
            } else if (path.equals("/sys/uploadAttach") || path.equals("/upload")) {
                replyJson(exchange, store(exchange.getRequestBody(), query.get("fileName"), path.equals("/upload")));
            } else if (path.startsWith("/files/") && files.containsKey(path.split("/")[2])) {
                reply(exchange, 200, "application/octet-stream", Files.readAllBytes(files.get(path.split("/")[2]).toPath()));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The latest version, only when the client's versionCode is lower
     */
    private Map<String, Object> getVersion(int clientVersion) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        int latest = Integer.parseInt(config.getProperty("versionCode", "1"));
        if (clientVersion < latest) {
            res.put("versionCode", latest);
            res.put("versionName", config.getProperty("versionName", ""));
            res.put("versionDes", config.getProperty("versionDes", ""));
            res.put("versionUrl", config.getProperty("versionUrl", ""));
            res.put("versionMust", Integer.parseInt(config.getProperty("versionMust", "0")));
        }
        return res;
    }

    /**
     * Keeps an uploaded file under storage/fileCode/fileName; an empty or unnamed one is refused
     */
    private Map<String, Object> store(InputStream body, String fileName, boolean withPath) throws IOException {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        String fileCode = UUID.randomUUID().toString().replace("-", "");
        File file = new File(storage, fileCode + "/" + (fileName == null ? "" : new File(fileName).getName()));
        file.getParentFile().mkdirs();
        long size = fileName == null || fileName.isEmpty() ? 0 : Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (size == 0) {
            res.put("code", 1);
            res.put("message", "文件为空");
            return res;
        }
        files.put(fileCode, file);
        res.put("code", 0);
        res.put("fileId", nextFileId.getAndIncrement());
        res.put("fileCode", fileCode);
        if (withPath) {
            res.put("filePath", "/files/" + fileCode + "/" + file.getName());
        }
        return res;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void replyJson(HttpExchange exchange, Object body) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
    //endregion

    //region IM
    private void serveIm(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readInt(); // package type
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            Map<?, ?> msg = gson.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            File file = files.get(String.valueOf(msg.get("fileCode")));
            Map<String, Object> res = new LinkedHashMap<String, Object>();
            if (!"app\\downloadAttach".equals(msg.get("method"))) {
                res.put("code", 3);
                res.put("message", "未知的请求");
            } else if (!sessions.contains(String.valueOf(msg.get("sessionId")))) {
                res.put("code", 1);
                res.put("message", "会话无效");
            } else if (file == null) {
                res.put("code", 2);
                res.put("message", "文件不存在");
            } else {
                res.put("code", 0);
                res.put("fileSize", file.length());
            }
            OutputStream out = s.getOutputStream();
            out.write((gson.toJson(res) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (!res.get("code").equals(0) || in.read() != 0) {
                return;
            }
            long start = msg.get("start") == null ? 0 : ((Number) msg.get("start")).longValue();
            long limit = Long.parseLong(config.getProperty("imChunkLimit", "0"));
            long end = limit > 0 ? Math.min(file.length(), start + limit) : file.length();
            try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
                data.seek(start);
                byte[] buffer = new byte[8192];
                for (long left = end - start; left > 0; ) {
                    int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
