/*
 * Holds one file's state in the multi-file upload list: the code used to find it, its display name
 * and local path, a progress value, a finished flag, and the fileCode and fileId strings.
 */
package com.beldenia.androidbrowser.plugin;

/**
 * 多文件上传列表中的一项
 */
public class UploadElement {
    private String code;
    private String name;
    private String path;
    /**
     * Used by UploadAdapter as the row's progress bar value unless finish is set.
     */
    private int progress;
    /**
     * When true, UploadAdapter draws a full bar of 100 and ignores progress.
     */
    private boolean finish;
    private String fileCode;
    private String fileId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
