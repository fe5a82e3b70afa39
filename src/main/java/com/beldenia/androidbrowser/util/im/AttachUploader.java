/*
 * Uploads one local file to the IM server over a raw TCP socket on its own thread. It sends a JSON
 * UploadAttachMsg with the file name, size, code and onlyOne flag, then reads a one-line JSON
 * reply. When the reply code is 0, it streams the file in 1024-byte chunks on the same socket.
 * Progress and results go to an UploadAttachListener. A single attempt is made, and onFinish is
 * reached only after every byte has been sent.
 */
package com.beldenia.androidbrowser.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

public class AttachUploader implements Runnable {
    public BrowserApplication app;

    public String appCode;

    public String filePath;

    public String fileCode;

    public boolean onlyOne;

    public int appDataId;

    public long fileSize;

    private UploadAttachListener listener;

    private Thread threadMain;

    private Socket socket;

    /**
     * The parameter order (appCode before filePath) differs from the field order, so callers must
     * follow the signature.
     */
    public AttachUploader(BrowserApplication app, String appCode, String filePath, String fileCode, int appDataId, boolean onlyOne) {
        this.app = app;
        this.filePath = filePath;
        this.appCode = appCode;
        this.appDataId = appDataId;
        this.fileCode = fileCode;
        this.onlyOne = onlyOne;

        listener = new UploadAttachListener(this);
    }

    public void start() {
        threadMain = new Thread(this);
        threadMain.start();
    }

    @Override
    public void run() {
        try {
            upload();
        } catch (Exception exp) {
            // Errors are printed and passed to the listener; nothing is retried.
            System.out.println("上传文件时发生意外错误：" + exp.getMessage());
            if (listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    public void upload() throws Exception {
        InetAddress serverAdd = InetAddress.getByName(app.getImServerAddr());
        socket = new Socket();
        SocketAddress address = new InetSocketAddress(serverAdd, app.getImServerPort().intValue());
        socket.connect(address, 10000);
        try {
            if (listener != null) {
                listener.onConnected();
            }

            UploadAttachMsg msg = new UploadAttachMsg();
            msg.setAppCode(appCode);
            msg.setSessionId(app.getSessionId());
            File file = new File(filePath);
            msg.setFileName(file.getName());
            msg.setFileCode(fileCode);
            // The size is taken once from the file's length; the loop sends exactly this many
            // bytes.
            fileSize = file.length();
            msg.setFileSize(fileSize);
            msg.setAppDataId(appDataId);
            msg.setOnlyOne(onlyOne);

            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
            os.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String ret = br.readLine();

            ResponseMsg msgRet = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
            if (msgRet.getCode() == 0) {

                if (listener != null) {
                    listener.onStart();
                }
                FileInputStream fin = new FileInputStream(filePath);
                long readcount = 0;

                try {
                    byte[] bytes = new byte[1024];
                    Date lastReadDate = new Date();
                    // The loop ends once fileSize bytes are sent or as soon as the session id
                    // becomes empty.
                    while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
                        int readRet = fin.read(bytes, 0, bytes.length);
                        // At end of file before fileSize is reached, the loop sleeps 50 ms and
                        // reads again. After more than 30 seconds without new data, it reports a
                        // timeout and returns; the finally blocks still close the file and the
                        // socket, and onFinish is skipped.
                        if (readRet == -1) {
                            if (readcount != fileSize) {
                                System.out.println("已上传文件大小与文件实际大小不一致。");
                                if ((new Date().getTime() - lastReadDate.getTime()) > 30 * 1000) {
                                    if (listener != null) {
                                        listener.onError("上传失败，读取数据超时。");
                                    }
                                    return;
                                }
                            }
                            Thread.sleep(50);
                            continue;
                        }

                        // Each successful read restarts the 30-second idle timer.
                        lastReadDate = new Date();

                        os.write(bytes, 0, readRet);
                        readcount += readRet;
                        if (listener != null) {
                            listener.onProgress(readcount);
                        }
                    }
                } finally {
                    fin.close();
                }
                // 会话中断（sessionId为空）时没有传完
                if (readcount < fileSize) {
                    if (listener != null) {
                        listener.onError("上传中断。");
                    }
                    return;
                }
            } else {
                if (listener != null) {
                    listener.onError(msgRet.getMessage());
                }
                return;
            }
        } finally {
            socket.close();
        }

        // Reached only after a full transfer, because every failure path above returns first.
        if (listener != null) {
            listener.onFinish();
        }
    }
}
