/*
 * Splash screen that fades its layout in, then asks the server about a newer app version before
 * opening the browser page. When the one-second fade ends, a worker thread sends the client type
 * and current version code through ServerHelper. A reply carrying versionCode shows an update
 * dialog. Otherwise, or on any exception, jump() opens BlankActivity at the page URL and closes
 * this screen. The dialog is built and shown on the worker thread, which prepares a Looper and
 * waits in ApplicationHelper.loop. The back key sends the task to the background.
 */
package com.beldenia.androidbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.beldenia.androidbrowser.ui.BaseActivity;
import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.util.ApplicationHelper;
import com.beldenia.androidbrowser.util.ServerHelper;
import com.beldenia.androidbrowser.util.Utility;

import java.util.HashMap;

public class MainActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 设置View启动动画
	    //设置渐变
		View view = View.inflate(this, R.layout.activity_main, null);
		setContentView(view);
	    AlphaAnimation aa = new AlphaAnimation(0.5f,1.0f);
	    aa.setDuration(1000);
	    view.setAnimation(aa);
	    aa.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// The network call runs off the UI thread and starts only after the fade, so the
				// splash stays on screen for at least one second.
				new Thread(new Runnable() {
					public void run() 
					{
						// 请求版本信息
						HashMap<String,Object> req = new HashMap<String,Object>();
						req.put("clientType", "Android");
						req.put("versionCode", app.getVersionCode());
						try 
						{
							HashMap<String,Object> res = ServerHelper.RequestService("sys", "getVersion", req, app);
							// Only the presence of versionCode is checked, not its value, so the
							// server's reply alone decides whether an update is offered.
							if (res.containsKey("versionCode")) 
							{
								final String downAddress = res.get("versionUrl").toString();
								String versionDes = "";
								if (res.containsKey("versionDes")) {
									versionDes = res.get("versionDes").toString();
								}
								String versionName = "";
								if (res.containsKey("versionName")) {
									versionName = "(" + res.get("versionName").toString() + ")";
								}
								// If versionMust is missing, get returns null and toString throws;
								// the outer catch then calls jump() and no dialog appears.
								final Integer must = Integer.valueOf(res.get("versionMust").toString());
								// 版本更新提示
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setIcon(R.drawable.icon_set_update);
								// Not cancelable, so the dialog closes only through one of its
								// buttons.
								builder.setCancelable(false);
								builder.setTitle("发现新版本" + versionName);
								builder.setMessage(versionDes);
								builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										// The browser launch waits 1.5 s on a separate thread, so
										// this click handler returns at once and finish() or
										// jump() runs first.
										new Thread(new Runnable() {
											public void run() 
											{
												try {
													Thread.sleep(1500);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												Intent intent = new Intent();
												intent.setAction("android.intent.action.VIEW");
												Uri content_url = Uri.parse(downAddress);
												intent.setData(content_url);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												// Started from the application context, which is why
												// FLAG_ACTIVITY_NEW_TASK is added.
												app.startActivity(intent);
											}
										}).start();
										
										// Example: versionMust 1 closes this screen and leaves
										// only the download page. Any other value, such as 0 or 2,
										// continues to the browser page.
										if (must != null && must == 1) {
											finish();
										} else {
											jump();
										}
									}
								});
								// Only versionMust 0 adds the skip button. With 1 or any other
								// value, upgrading is the only choice.
								if (must != null && must == 0)
								{
									builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener()
									{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										jump();
									}
								});
								}
								
								/**
								 * 线程内需创建Looper来进行线程间通信
								 */
								if (Looper.myLooper() == null){
									Looper.prepare();
								}
								AlertDialog dialog = builder.create();
								try 
								{
									dialog.show();
								} 
								catch (Exception e) 
								{
									Utility.DebugError(e);
								}
								/**
								 * 调用Looper.loop()后将会以while(true)方式进入等待状态，对话框关闭时退出
								 */
								ApplicationHelper.loop(dialog, 0);
							}
							else
							{
								jump();
							}
						} 
						catch (Exception e) 
						{
							Utility.DebugError(e);
							jump();
						}
					}
				}).start();
			}
		});
		
	}
	
	/**
	 * Passes the page URL and title-bar settings to BlankActivity, then finishes so that going
	 * back never returns to the splash.
	 */
	public void jump()
	{
		Intent intent = new Intent(this,BlankActivity.class);
		intent.putExtra("url", app.getPageUrl());
		intent.putExtra("defaultBackText", "返回");
		intent.putExtra("defaultTitle", "浏览器");
		intent.putExtra("isShowTitleBar", false);
		intent.putExtra("isShowBackBtn", false);
		startActivity(intent);
		finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回按钮
		boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	onBackKey();
        	handled = true;	
        } 
        else 
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	
	/**
	 * 返回键响应事件
	 */
	@Override
	public void onBackKey()
	{
		// With false, Android moves the task back only when this activity is the task root. The
		// activity itself is not finished.
		moveTaskToBack(false);
	}
}
