/*
 * Application-wide holder created before any activity: onCreate initializes the Baidu map SDK and
 * records the cache directory from FileHelper. The getters read the server URL, IM address, port
 * and intranet flag from app resources. Shared fields hold the session id, a list of open
 * activities and a Gson type for decoding JSON into a HashMap<String,Object>. The version code is
 * looked up from the package manager and cached.
 */
package com.beldenia.androidbrowser;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.mapapi.SDKInitializer;
import com.google.gson.reflect.TypeToken;
import com.meanssoft.taskmsg.util.FileHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowserApplication extends Application
{
	public String cacheDir;					//应用程序缓存目录
	public String sessionId = "";			//app与服务器会话识别信息
	
	/**
	 * The anonymous TypeToken subclass keeps the generic arguments, so Gson given this Type builds
	 * a HashMap<String,Object> rather than a raw map.
	 */
	public Type mapTypeToken = new TypeToken<HashMap<String, Object>>(){}.getType();
	public List<Activity> activities = new ArrayList<Activity>();  //所有打开的Activity列表
	
	@Override
	public void onCreate() 
	{  
	    super.onCreate();  
	    SDKInitializer.initialize(getApplicationContext());
	    setCacheDir();
	}
	
	private int versionCode;
	/**
	 * 获取当前应用程序版本号
	 * @return	应用程序版本号
	 */
	public int getVersionCode()
	{
		// Zero means "not yet looked up", so a failed lookup leaves it 0 and the package manager
		// is asked again on the next call.
		if (versionCode == 0)
		{
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo;
			try 
			{
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				versionCode = packInfo.versionCode;
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		return versionCode;
	}
	
	/**
	 * 获取HTTP地址
	 * @return	应用程序服务地址/应用程序端口
	 */
	public String getServerUrl()
	{
		return getResources().getString(R.string.serverUrl);
	}
	
	public String getPageUrl()
	{
		// Plain concatenation of the two string resources, so any separating slash must be inside
		// one of them.
		return getResources().getString(R.string.serverUrl) + getResources().getString(R.string.pageUrl);
	}
	
	/**
	 * 获取IM地址
	 * @return	应用程序服务地址/应用程序端口
	 */
	public String getImServerAddr()
	{
		return getResources().getString(R.string.imServerAddr);
	}
	public Integer getImServerPort()
	{
		return getResources().getInteger(R.integer.imServerPort);
	}
	public boolean isIntranet()
	{
		return getResources().getBoolean(R.bool.isIntranet);
	}
	
	public String getDir()
	{
		return cacheDir;
	}
	public void setCacheDir()
	{
		this.cacheDir = FileHelper.getCacheDir();
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}
}
