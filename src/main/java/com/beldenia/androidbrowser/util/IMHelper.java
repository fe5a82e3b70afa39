package com.beldenia.androidbrowser.util;

import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.util.im.AttachDownloader;

public class IMHelper {
	/**
	 * @功能描述 下载单个消息附件
	 */
	public static void downloadAttach(BrowserApplication context,
									  int attachPkid, String attachCode, String attachName, String fromType,
									  int recordPkID) {
		AttachDownloader downloader = new AttachDownloader(context,
				attachPkid, attachCode, attachName, fromType,
				recordPkID);
		downloader.start();
	}
}
