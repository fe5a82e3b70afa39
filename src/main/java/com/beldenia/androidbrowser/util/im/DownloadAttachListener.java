/*
 * Turns AttachDownloader events into console messages and app-wide native broadcasts keyed by the
 * downloader's fileCode, reading the downloader's public fields directly. The progress field
 * throttles progress broadcasts to steps of at least five percentage points. A failure deletes
 * whatever has been written to filePath. Exceptions from broadcasting are logged and never reach
 * the download thread.
 */
package com.beldenia.androidbrowser.util.im;

import android.text.TextUtils;

import com.beldenia.androidbrowser.util.BroadcastHelper;
import com.beldenia.androidbrowser.util.Utility;

import java.io.File;

public class DownloadAttachListener {
    private AttachDownloader downloader;

    /**
     * The percentage last broadcast; reset to 0 by onStart.
     */
    private double progress;

    public DownloadAttachListener(AttachDownloader downloader) {
        this.downloader = downloader;
    }

    public void onConnected() {
        System.out.println("连接服务器成功！");
    }

    public void onStart() {
        System.out.println("开始下载，文件大小：" + downloader.fileSize);

        progress = 0;

        try {
            if (!TextUtils.isEmpty(downloader.fileCode)) {
                BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
                        "com.beldenia.attachmentDownloadStart", downloader.fileCode);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public void onProgress(long downloadSize) {
        System.out.println("已下载：" + downloadSize);
        // The percentage uses integer division before the double comparison. Example: with
        // fileSize 1000, 57 bytes gives 5 and broadcasts "code,5.0"; 99 gives 9, only 4 above, so
        // nothing is sent; 100 gives 10 and broadcasts.
        if (((downloadSize * 100) / downloader.fileSize) - progress >= 5) {
            progress = (downloadSize * 100) / downloader.fileSize;
            try {
                if (!TextUtils.isEmpty(downloader.fileCode)) {
                    BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
                            "com.beldenia.attachmentDownloadProgress", downloader.fileCode + "," + progress);
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    /**
     * Broadcasts by fileCode when present, else by fileId when positive, sending both the key and
     * filePath; with neither, nothing is broadcast.
     */
    public void onFinish() {
        System.out.println("下载完毕。");

        try {
            if (!TextUtils.isEmpty(downloader.fileCode)) {
                BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
                        "com.beldenia.attachmentDownloadFinish", new String[]{"args", "filePath"},
                        new String[]{downloader.fileCode, downloader.filePath});
            } else if (downloader.fileId > 0) {
                BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
                        "com.beldenia.attachmentDownloadFinishById", new String[]{"args", "filePath"},
                        new String[]{downloader.fileId + "", downloader.filePath});
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public void onError(String errMsg) {
        System.out.println("发生错误：" + errMsg);

        try {
            //如果下载错误，删除已下载文件
            File file = new File(downloader.filePath);
            // Deletion also removes bytes kept for a resume, so a later attempt starts from an
            // empty file.
            if (file.exists()) {
                file.delete();
            }
            if (!TextUtils.isEmpty(downloader.fileCode)) {
                BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(),
                        "com.beldenia.attachmentDownloadFail",
                        downloader.fileCode);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
