/*
 * Request body for an attachment download, serialized by Gson. The constructor fixes the
 * RequestMsg arguments to "sys" and app\downloadAttach.
 */
package com.beldenia.androidbrowser.util.im;

public class DownloadAttachMsg extends RequestMsg {
    private String fileCode;


    private int fileId;

    private String appCode;

    private int appDataId;

    /**
     * Byte offset to resume from; stays 0 unless the downloader sets it on a retry.
     */
    private long start;

    public DownloadAttachMsg() {
        super("sys", "app\\downloadAttach");
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public int getFileId(){
        return fileId;
    }

    public void setFileId(int fileId){
        this.fileId=fileId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public int getAppDataId() {
        return appDataId;
    }

    public void setAppDataId(int appDataId) {
        this.appDataId = appDataId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
