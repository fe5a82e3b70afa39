/*
 * Downloads one attachment from the IM server over a raw TCP socket on its own thread. It sends a
 * JSON DownloadAttachMsg framed by IMPackage.encode and reads a one-line JSON reply. When the
 * reply code is 0, it writes a zero byte and streams raw bytes into filePath until fileSize is
 * reached. Progress, completion and failure go to a DownloadAttachListener, which reads this
 * object's public fields. The readcount and downcount fields persist across recursive download
 * calls, so a short transfer resumes from its offset, with at most three attempts in total.
 */
package com.beldenia.androidbrowser.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class AttachDownloader implements Runnable {

    public BrowserApplication app;

    public String fileCode;

    public String filePath;

    public int fileId;

    public long fileSize;

    public String appCode;

    public int appDataId;

    /**
     * Bytes written so far; kept between attempts so a retry asks for the rest and appends to the
     * file.
     */
    private long readcount = 0;

    /**
     * Attempts made so far; the first call sets it to 1, and a retry happens only while it is
     * below 3.
     */
    private int downcount = 0;

    private DownloadAttachListener listener;

    private Thread threadMain;

    private Socket socket;

    public AttachDownloader(BrowserApplication app, int fileId, String fileCode, String filePath, String appCode, int appDataId) {
        this.app = app;
        this.fileId = fileId;
        this.fileCode = fileCode;
        this.filePath = filePath;
        this.appCode = appCode;
        this.appDataId = appDataId;

        listener = new DownloadAttachListener(this);
    }

    /**
     * Each call creates a new thread; calling run directly would block the caller for the whole
     * transfer.
     */
    public void start() {
        threadMain = new Thread(this);
        threadMain.start();
    }

    @Override
    public void run() {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            download();
        } catch (Exception exp) {
            if (listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    public void download() throws Exception {
        InetAddress serverAdd = InetAddress.getByName(app.getImServerAddr());
        socket = new Socket();
        SocketAddress address = new InetSocketAddress(serverAdd, app.getImServerPort().intValue());
        // Connecting times out after 10000 ms.
        socket.connect(address, 10000);

        boolean isError = false;

        try {
            if (listener != null) {
                listener.onConnected();
            }

            DownloadAttachMsg msg = new DownloadAttachMsg();
            msg.setSessionId(app.getSessionId());
            msg.setFileId(fileId);
            msg.setFileCode(fileCode);
            msg.setAppCode(appCode);
            msg.setAppDataId(appDataId);
            // The start offset is sent only when resuming; a first attempt leaves it at 0.
            if (readcount > 0) {
                msg.setStart(readcount);
            }

            downcount += 1;

            OutputStream os = socket.getOutputStream();
            // The request is framed as packet type 1, with the JSON encoded in the platform
            // default charset.
            os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
            os.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The server's reply is a single newline-terminated JSON line.
            String ret = br.readLine();

            ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
            if (msgRet.getCode() == 0) {

                fileSize = msgRet.getFileSize();

                // onStart fires only on the first attempt, so progress reporting is not reset by a
                // resume.
                if (listener != null && readcount == 0) {
                    listener.onStart();
                }

                InputStream is = socket.getInputStream();
                // When resuming, append to the part already on disk
                FileOutputStream fon = new FileOutputStream(filePath, readcount > 0);
                try {
                    byte[] bytes = new byte[1024];

                    // One zero byte is sent after the reply is accepted and before any file data
                    // is read.
                    os.write(0);
                    os.flush();

                    // The loop stops at fileSize, at end of stream, or as soon as the session id
                    // becomes empty.
                    while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
                        int readRet = is.read(bytes, 0, bytes.length);
                        if (readRet == -1) {
                            break;
                        }
                        fon.write(bytes, 0, readRet);
                        readcount += readRet;
                        if (listener != null) {
                            listener.onProgress(readcount);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    fon.close();
                }
            } else {
                if (listener != null) {
                    listener.onError(msgRet.getMessage());
                }

                isError = true;
            }
        } finally {
            // The socket is closed on every path before the outcome check, so a retry always opens
            // a fresh connection.
            socket.close();
        }

        // A reply error has already been reported. Otherwise a complete file finishes, an empty
        // session fails, and a short transfer retries after one second until downcount reaches 3.
        if (!isError) {
            if (readcount == fileSize) {
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                if (TextUtils.isEmpty(app.getSessionId())) {
                    if (listener != null) {
                        listener.onError("下载失败，用户已离线。");
                    }
                } else {
                    if (downcount < 3) {
                        Thread.sleep(1000);
                        download();
                    } else {
                        if (listener != null) {
                            listener.onError("下载失败，请稍后再试。");
                        }
                    }
                }
            }
        }
    }
}
