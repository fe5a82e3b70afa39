/*
 * Holds the IM server's reply to a download request. The fields have no setters or constructor, so
 * whatever deserialises the reply fills them.
 */
package com.beldenia.androidbrowser.util.im;

/**
 * IM服务器对下载请求的应答：code 为 0 时 fileSize 为文件总大小，否则 message 说明原因
 */
public class ReceiveFileRetMsg {
    private int code;

    private long fileSize;

    private String message;

    public int getCode() {
        return code;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMessage() {
        return message;
    }
}
