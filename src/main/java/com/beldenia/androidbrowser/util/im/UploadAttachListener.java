/*
 * Turns an AttachUploader's upload events into native broadcasts tagged with its file code, for
 * start, progress, finish and failure. Progress broadcasts are throttled to steps of at least five
 * percent.
 */
package com.beldenia.androidbrowser.util.im;

import com.beldenia.androidbrowser.util.BroadcastHelper;
import com.beldenia.androidbrowser.util.Utility;

public class UploadAttachListener {
	private AttachUploader uploader;
	private double progress;

	public UploadAttachListener(AttachUploader uploader) {
		this.uploader = uploader;
	}

	public void onConnected() {
		System.out.println("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + uploader.fileSize);
		// Resets the throttle baseline so each upload starts reporting from zero.
		progress = 0;

		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), "com.beldenia.attachmentUploadStart", uploader.fileCode);
	}

	public void onProgress(long uploadSize) {
		Utility.DebugMsg("已上传：" + uploadSize);
		// Percent uses long integer division. For example, fileSize 1000 and uploadSize 130 give
		// 13; with progress at 5 the gap is 8, so 13 is broadcast.
		if (uploadSize * 100 / uploader.fileSize - progress >= 5) {
			progress = uploadSize * 100 / uploader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), "com.beldenia.attachmentUploadProgress", uploader.fileCode + "," + progress);
		}

	}

	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
		// Unlike the other events, this passes appCode and fileCode as extras named "appCode" and
		// "args".
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), "com.beldenia.attachmentUploadFinish", new String[] { "appCode", "args" }, new String[] { uploader.appCode, uploader.fileCode });
	}

	public void onError(String errMsg) {
		System.out.println("发生错误：" + errMsg);
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), "com.beldenia.attachmentUploadFail", uploader.fileCode);
	}
}
