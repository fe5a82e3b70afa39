/*
 * Downloads one message attachment by passing its ids, codes and target path to a new
 * AttachDownloader and calling start.
 */
package com.beldenia.androidbrowser.util;

import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.util.im.AttachDownloader;

public class IMHelper {
	/**
	 * @功能描述 下载单个消息附件
	 */
	public static void downloadAttach(BrowserApplication app,
									  int fileId, String fileCode, String filePath, String appCode,
									  int appDataId) {
		AttachDownloader downloader = new AttachDownloader(app,
				fileId, fileCode, filePath, appCode,
				appDataId);
		downloader.start();
	}
}
