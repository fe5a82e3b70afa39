/*
 * Turns transfer events into native broadcasts through BroadcastHelper, each tagged with appCode
 * and with the transfer's code in args. One instance follows one transfer: onStart, then repeated
 * onProgress, then onFinish or onFail. progress is the only state kept between calls, and it makes
 * sure a progress broadcast goes out only when the whole-percent value changes.
 */
package com.beldenia.androidbrowser.listener;

import android.content.Context;

import com.beldenia.androidbrowser.util.BroadcastHelper;

/**
 * HTTP上传（和下载）的进度，以广播通知界面：args 为 code，进度为 "code,百分比"，
 * 完成时另带 fileCode 与 fileId
 */
public class HttpUploadAttachListener {
    private String appCode;
    private String code;
    private long size;
    private Context context;
    /**
     * Last percent broadcast, where -1 means none yet, so the first computed percent after
     * construction or onStart differs from it and is sent.
     */
    private long progress = -1;

    /**
     * @param size 文件大小；下载时文件还不存在（0），百分比按应答的长度计算
     */
    public HttpUploadAttachListener(String appCode, String code, long size, Context context) {
        this.appCode = appCode;
        this.code = code;
        this.size = size;
        this.context = context;
    }

    public void onStart() {
        progress = -1;
        send(BroadcastHelper.ServerBroadcast_AttachHttpUploadStart, new String[]{"appCode", "args"}, new String[]{appCode, code});
    }

    public void onProgress(long transferred, long length) {
        // A known size wins; with size 0 the length reported by the transfer is used, and if both
        // are zero or less nothing is sent.
        long total = size > 0 ? size : length;
        if (total <= 0) {
            return;
        }
        // Integer division truncates: with total 2048, 512 bytes gives 25 and 520 bytes also gives
        // 25, so the second call sends nothing.
        long percent = transferred * 100 / total;
        if (percent != progress) {
            progress = percent;
            send(BroadcastHelper.ServerBroadcast_AttachHttpUploadProgress, new String[]{"appCode", "args"}, new String[]{appCode, code + "," + percent});
        }
    }

    public void onFinish(String fileId, String fileCode) {
        send(BroadcastHelper.ServerBroadcast_AttachHttpUploadFinish, new String[]{"appCode", "args", "fileCode", "fileId"}, new String[]{appCode, code, fileCode, fileId});
    }

    public void onFail() {
        send(BroadcastHelper.ServerBroadcast_AttachHttpUploadFail, new String[]{"appCode", "args"}, new String[]{appCode, code});
    }

    private void send(String type, String[] names, String[] values) {
        BroadcastHelper.getInstance().sendNativeBroadcast(context, type, names, values);
    }
}
