/*
 * Hosts a WebView page and serves as the native side of its features: title bar and menu control,
 * back navigation, file uploads and downloads with progress dialogs, opening PDFs, images and
 * audio, shake detection, and results returned from other activities. A method that starts a
 * transfer stores a code (fileCode, imageCode, pdfCode or audioCode) and a dialog in fields. The
 * inner Receiver is registered in onCreate and unregistered in onDestroy, and it matches incoming
 * broadcasts against those fields to update or close the dialog and open the result. Outcomes
 * reach the page as script strings run through WebHelper.CallJs, with callback names looked up in
 * resultProcessor by request code. UI changes are posted to the handler created in onCreate, so
 * these methods need onCreate to have run first.
 */
package com.beldenia.androidbrowser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.listener.HttpUploadAttachListener;
import com.beldenia.androidbrowser.plugin.UploadAdapter;
import com.beldenia.androidbrowser.plugin.UploadElement;
import com.beldenia.androidbrowser.util.ApplicationHelper;
import com.meanssoft.taskmsg.util.BitmapHelper;
import com.meanssoft.taskmsg.util.DensityHelper;
import com.meanssoft.taskmsg.util.FileHelper;
import com.beldenia.androidbrowser.util.IMHelper;
import com.beldenia.androidbrowser.util.MediaHelper;
import com.beldenia.androidbrowser.util.ServerHelper;
import com.beldenia.androidbrowser.util.ShakeHelper;
import com.beldenia.androidbrowser.util.Utility;
import com.beldenia.androidbrowser.util.WebHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

/**
 * Every touch on the WebView goes through onTouch into the gesture detector. Of the gesture
 * callbacks, only onFling acts; the others return false or do nothing.
 */
public class WebActivity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener  {
	/**
	 * Name of a page function. When set, a back action that could navigate WebView history calls
	 * this function with no arguments instead, which leaves navigation to the page.
	 */
	public String backKeyJsListener;
	/**
	 * Read from the "url" extra in onCreate and loaded once into the WebView.
	 */
	String url;
	String defaultBackText;
	String defaultTitle;
	public WebView webView;

	GestureDetector detector; // 监听所有手势事件
	/**
	 * Off by default. onFling returns at once until something sets this to true, which turns on
	 * swipe-right-to-go-back.
	 */
	public boolean enableFling = false;
	/**
	 * When false, goBack ignores WebView history and goes straight to leaving the activity.
	 */
	public Boolean enableBack = true;

	/**
	 * Overwritten from the intent only when the extra is present. showLoading also reads it, so
	 * with no title bar the loading bar is not shown.
	 */
	Boolean isShowTitleBar = true;
	Boolean isShowBackBtn = true;

	private ProgressBar pb_loading;
	private LinearLayout ll_error;
	private Button btnMore;
	private Button btnBack;
	private LayoutInflater inflater;

	// 定义全局变量Handler
	Handler handler = null;

	// 进度条
	private ProgressDialog uploadDialog = null;

	/**
	 * Code of the current single-file transfer. The Receiver compares the code carried in upload
	 * and download broadcasts with this value. A later call to any of the four transfer methods
	 * therefore changes which broadcasts update the dialog.
	 */
	private String fileCode;

	/**
	 * Shared by downloadAttach, showPdf, showImage and playAudio. The Receiver updates and
	 * dismisses it only while it is showing.
	 */
	private ProgressDialog downloadDialog;

	// http多文件上传
	private UploadAdapter uploadAdapter;

	/**
	 * Holds one entry per file of the latest uploadAttachs call. Each entry has a fresh GUID code
	 * that the Receiver uses to find the matching adapter row.
	 */
	private ArrayList<UploadElement> uploadElements;
	private AlertDialog uploadsDialog;
	private ListView uploadsList;
	/**
	 * Counts finished files of a multi-file upload and is reset by uploadAttachs. When it reaches
	 * the adapter's item count, the dialog closes and the page callback runs.
	 */
	private int uploadCount = 0;

	/**
	 * After a download finishes, the Receiver checks imageCode, then audioCode, then pdfCode, acts
	 * on the first non-empty one and clears it. Only when all three are empty does it fall back to
	 * the fileCode callback.
	 */
	private String imageCode; // 查看图片code
	private String pdfCode;// 查看pdf code
	private String audioCode;// 播放音频code

	// 定义广播接收者
	private Receiver receiver;

	// 摇一摇
	private ShakeHelper sh;

	/**
	 * Order matters here: window flags are set before setContentView, the WebView is initialised
	 * before loadUrl, and the receiver is registered last, so the handler and webView it uses are
	 * already set when broadcasts arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 开启硬件加速
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// 设置软键盘的输入模式
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Views are looked up only after this call. The Handler created just below binds to the
		// main thread's looper, so Runnables posted to it from any thread run on the UI thread.
		setContentView(R.layout.activity_blank);
		// 初始化全局handler
		handler = new Handler();

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		pb_loading = (ProgressBar) this.findViewById(R.id.pb_loading);
		webView = (WebView) this.findViewById(R.id.webView);
		ll_error = (LinearLayout) this.findViewById(R.id.error);
		btnMore = (Button) this.findViewById(R.id.btn_more);
		btnBack = (Button) this.findViewById(R.id.btn_back);

		TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);

		Intent intent = this.getIntent();

		url = intent.getStringExtra("url");
		defaultBackText = intent.getStringExtra("defaultBackText");
		defaultTitle = intent.getStringExtra("defaultTitle");

		// 参数中是否有该属性
		if (intent.hasExtra("isShowTitleBar")) {
			// The hasExtra check keeps the default of true when the extra is missing. The false
			// passed here only matters if the extra holds something other than a boolean.
			isShowTitleBar = intent.getBooleanExtra("isShowTitleBar", false);
		}
		if (intent.hasExtra("isShowBackBtn")) {
			isShowBackBtn = intent.getBooleanExtra("isShowBackBtn", false);
		}

		// The title is cut through Utility.ToLength with a limit of 16; the back label below uses
		// 8.
		txtTitle.setText(Utility.ToLength(defaultTitle, 16));

		if (!TextUtils.isEmpty(defaultBackText)) {
			btnBack.setText(Utility.ToLength(defaultBackText, 8));
		}

		if (!isShowTitleBar) {
			// hideTitlebar posts its change, so the title bar disappears on a later pass of the
			// main loop rather than during onCreate itself.
			this.hideTitlebar();
		}
		if (!isShowBackBtn) {
			btnBack.setVisibility(View.GONE);
		}

		// 初始化webView
		WebHelper.InitWebView(webView, this);

		// 初始化app
		app = Utility.GetApplication(this);

		// The detector reports to this activity's OnGestureListener methods. Long press is
		// enabled, but onLongPress does nothing.
		detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true); // 能够长按
		// onTouch returns the detector's result; when that result is false, the touch still
		// reaches the WebView's own handling.
		webView.setOnTouchListener(this);
		webView.setLongClickable(true); // 允许长按
		webView.loadUrl(url);

		// Paired with the unregisterReceiver call in onDestroy.
		initReceiver();
	}

	/**
	 * Posting to the handler lets this be called from any thread; both title buttons are toggled
	 * together.
	 */
	public void setTitleButtonEnable(final boolean enable) {
		// 子线程中创建更新界面的Runnable
		handler.post(new Runnable() {
			public void run() {
				btnBack.setEnabled(enable);
				btnMore.setEnabled(enable);
			}

		});
	}

	/**
	 * Swaps the WebView for the error layout. Nothing in this class makes the WebView visible
	 * again afterwards.
	 */
	public void errPage() {
		handler.post(new Runnable() {
			public void run() {
				ll_error.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Does nothing when the title bar is turned off by configuration; hideLoading has no such
	 * check.
	 */
	public void showLoading() {
		handler.post(new Runnable() {
			public void run() {
				if (isShowTitleBar) {
					pb_loading.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void hideLoading() {
		handler.post(new Runnable() {
			public void run() {
				pb_loading.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * The value goes straight to ProgressBar.setProgress, which clamps it to the bar's range.
	 */
	public void progress(final int val) {
		handler.post(new Runnable() {
			public void run() {
				pb_loading.setProgress(val);
			}

		});
	}

	/**
	 * The view lookup happens on the calling thread; only the visibility change is posted to the
	 * UI thread.
	 */
	public void hideTitlebar() {
		// 设置是否显示title栏
		final RelativeLayout rl_titlebar = (RelativeLayout) this
				.findViewById(R.id.rl_titlebar);
		handler.post(new Runnable() {
			public void run() {
				rl_titlebar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Mirror of hideTitlebar, with the same split between the lookup and the posted change.
	 */
	public void showTitlebar() {
		// 设置是否显示title栏
		final RelativeLayout rl_titlebar = (RelativeLayout) this
				.findViewById(R.id.rl_titlebar);
		handler.post(new Runnable() {
			public void run() {
				rl_titlebar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused together with the activity; onResume below resumes it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		// Runs on every resume, including the first one right after onCreate, when the page
		// started by loadUrl may not yet define onResume.
		WebHelper.CallJs(webView, "onResume();");
	}

	/**
	 * Hands args back to the opener under the "args" extra with RESULT_OK, then closes. If the
	 * opener is a WebActivity with a callback registered for the request code, its generic
	 * onActivityResult branch passes array or object text raw and quotes anything else.
	 */
	public void result(String args) {
		Intent data = new Intent();
		data.putExtra("args", args);
		setResult(RESULT_OK, data);
		finish();
	}

	public void evalOpenerScript(String js) {
		try {
			// The opener is taken to be the entry just before this one in app.activities. An index
			// of 0 or -1 skips the call, and so does an opener that is not a WebActivity.
			int currentIndex = app.activities.indexOf(this);
			if (currentIndex > 0) {
				Activity openerActivity = app.activities.get(currentIndex - 1);
				if (openerActivity instanceof WebActivity) {
					WebHelper.CallJs(((WebActivity) openerActivity).webView, js);
				}
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * There are three outcomes. With history and enableBack true, either the WebView goes back or
	 * backKeyJsListener is called. Otherwise, if this is the only tracked activity, the task is
	 * sent to the background instead of finishing, and if not, the activity finishes.
	 * moveTaskToBack(false) acts only when this activity is the task root.
	 */
	private void goBack() {
		if (webView.canGoBack() && enableBack) {
			if (TextUtils.isEmpty(backKeyJsListener)) {
				webView.goBack();
			} else {
				WebHelper.CallJs(webView, backKeyJsListener + "();");
			}
		} else {
			if (app.activities.size() == 1) {
				this.moveTaskToBack(false);
			} else {
				finish();
			}
		}
	}

	/**
	 * popMoreMenu is assigned only in the multi-item branch of createMoreMenu. With one item the
	 * button's listener is replaced, and with none the button stays invisible.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}
		if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}

	}

	// 改变标题
	@Override
	public void changeTitle(String title) {
		// Uses the same limit of 16 as the initial title in onCreate.
		TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
		txtTitle.setText(Utility.ToLength(title, 16));
	}

	// 创建更多菜单
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;

	/**
	 * Each entry map uses "img" (a drawable resource id, or absent), "text" and "onClick" (a
	 * View.OnClickListener). The button is reset first. Zero entries leave it invisible, one entry
	 * puts that entry's icon or text on the button itself, and two or more build a drop-down list
	 * shown through onToolButtonClick.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		// 点击时调用
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (dataList.size() == 0) {
			// 没有菜单时保持隐藏
		} else if (dataList.size() == 1) {
			Map<String, Object> menu = dataList.get(0);

			// A missing icon switches the button to text, so a single entry without "img" must
			// carry "text".
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable icon = getResources().getDrawable(iconId);
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}

			// Replaces the default listener set at the top, so a single entry runs directly with
			// no popup.
			View.OnClickListener onClickListener = (View.OnClickListener) menu
					.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);

			// 获取控件对象
			ListView listView = (ListView) contentView
					.findViewById(R.id.list_moremenu);

			// Kept in a field so the item click listener can look up each entry's onClick by list
			// position.
			this.moreMenuList = dataList;
			// R.layout.listview_moremenu：指定显示数据的样式
			SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu,
					// 为map定义的key
					new String[] { "img", "text" },
					// 为xml定义的id
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			// 装入适配器
			listView.setAdapter(adp);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A click runs the entry's listener first, then closes the popup. The
					// isFinishing check skips the dismiss when that listener has already closed
					// the activity.
					View.OnClickListener onClickListener = (View.OnClickListener) WebActivity.this.moreMenuList
							.get(position).get("onClick");
					onClickListener.onClick(view);
					if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});

			// A new PopupWindow is built on each call, so the latest menu replaces the previous
			// one.
			popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// 设置popupWindow的内容是否允许获取焦点
			popMoreMenu.setFocusable(true);

			// 设置popupWindow的内容是否允许点击
			popMoreMenu.setOutsideTouchable(true);

			// 解决点击外围不自动消失的问题
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and handed to goBack; other keys go to the default handling.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onBackKey() {
		// Takes the same path as the hardware back key.
		goBack();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Acts only when enableFling is true, and returns false on every path, so the event is never
	 * marked consumed. A left swipe lands in the empty first branch and does nothing. A right
	 * swipe goes back when the horizontal travel exceeds Utility.VerticalMinDistance, the vertical
	 * drift stays under 400 px and the horizontal speed exceeds Utility.MinVelocity. For example,
	 * a swipe from x=100 to x=600 with 30 px of drift travels 500 px and passes the travel check
	 * whenever 500 is above VerticalMinDistance.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// 没有被激活的时候，返回
		if (enableFling == false)
			return false;

		// 左滑动超过200像素，且上下滑动偏移没有超过400像素，且速度大于Y轴速度时，不做处理
		if (e1.getX() - e2.getX() > Utility.VerticalMinDistance && Math.abs(e1.getY() - e2.getY()) < 400
				&& (Math.abs(velocityX) > velocityY)) {
		} else if (e2.getX() - e1.getX() > Utility.VerticalMinDistance
				&& Math.abs(e1.getY() - e2.getY()) < 400
				&& Math.abs(velocityX) > Utility.MinVelocity) { // 右滑动时返回
			goBack();
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		return detector.onTouchEvent(e);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is set in onCreate, so the null check only matters if onCreate did not reach
		// initReceiver.
		if (receiver != null) {
			this.unregisterReceiver(receiver); // Activity销毁时反注册广播接收器
		}
	}

	/**
	 * Each entry of files is a map with "path" and "appCode", plus an optional "appDataId" that
	 * defaults to 0. The callback name is stored under the UploadAttachs request code. Then, on
	 * the UI thread, one UploadElement and one upload thread are created per file, and a
	 * non-cancelable dialog lists them. The Receiver's HTTP-upload branches update rows by each
	 * element's code and call the callback once every row has finished.
	 */
	@SuppressWarnings("unchecked")
	public void uploadAttachs(String callbackFunction, final Object[] files,
							  boolean isShowProgress) {
		resultProcessor.put(MediaHelper.ActivityRequestCode.UploadAttachs.value(),
				callbackFunction);
		// Reset before any thread starts, so completions from this batch count from zero.
		uploadCount = 0;

		// 使用多文件上传界面显示上传进度条
		handler.post(new Runnable() {
			public void run() {
				// 声明显示的节点布局文件
				LinearLayout linearLayoutMain = new LinearLayout(
						WebActivity.this);
				// 设置全局属性中的高度和宽度
				LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayoutMain.setLayoutParams(rootParams);

				// A fresh list is built on each call, so rows from an earlier batch do not appear
				// in the new adapter.
				uploadElements = new ArrayList<UploadElement>();

				// 拼接多个HTTP上传方式

				for (Object fileObj : files) {
					final HashMap<String, Object> fileMap = (HashMap<String, Object>) fileObj;

					final UploadElement element = new UploadElement();
					element.setCode(Utility.GetGUID());
					element.setProgress(0);
					element.setFinish(false);
					element.setPath(fileMap.get("path").toString());
					element.setName(FileHelper.getFileName(element.getPath()));

					uploadElements.add(element);

					// One thread is started per file; an exception inside it is only logged.
					new Thread(new Runnable() {
						public void run() {
							try {
								File file = new File(element.getPath());

								// The listener gets the app code, the element's GUID and the file
								// size, which ties its reports to this row.
								ServerHelper.uploadAttach(element.getPath(),
										fileMap.get("appCode").toString(),
										fileMap.containsKey("appDataId") ? Integer
												.parseInt(fileMap.get(
														"appDataId").toString())
												: 0, app,
										new HttpUploadAttachListener(fileMap
												.get("appCode").toString(),
												element.getCode(), file
												.length(), WebActivity.this));
							} catch (Exception ex) {
								Utility.DebugError(ex);
							}
						}
					}).start();
				}

				// The dialog is shown first, and the list view is attached to its layout
				// afterwards. setCancelable(false) leaves closing the dialog to the Receiver.
				WebActivity.this.uploadsDialog = new AlertDialog.Builder(
						WebActivity.this).setView(linearLayoutMain)
						.setTitle("文件上传").setCancelable(false).show();

				WebActivity.this.uploadsList = new ListView(WebActivity.this);
				uploadsList.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// The Receiver finds rows through this adapter by element code and refreshes it
				// after each change.
				uploadAdapter = new UploadAdapter(WebActivity.this);
				uploadAdapter.setData(uploadElements);

				uploadsList.setAdapter(uploadAdapter);
				linearLayoutMain.addView(uploadsList);
			}
		});
	}

	// 上传附件
	public void uploadAttach(String fileCode, String filePath, String appCode,
							 int appDataId, String callbackFunction) {
		// Copies the file into the app's attach/<fileCode>/ folder, then uploads it on the calling
		// thread with no progress listener. A result code of "0" calls
		// callbackFunction(fileId,'fileCode'); any other code, or an exception, ends in an alert
		// in the page. If the copy fails, only a toast appears and nothing is uploaded.
		this.fileCode = fileCode;

		String appPath = WebActivity.this.app.getDir();
		// For example, with getDir() returning "/data/app/" and fileCode "f1", the copy target is
		// "/data/app/attach/f1/".
		String fileDir = appPath + "attach/" + fileCode + "/";

		final String fileName = FileHelper.getFileName(filePath);

		boolean copyResult = FileHelper.copyGeneralFile(filePath, fileDir, null);

		if (copyResult) {
			handler.post(new Runnable() {
				public void run() {
					WebActivity.this.uploadDialog = new ProgressDialog(
							WebActivity.this);
					WebActivity.this.uploadDialog.setTitle("正在上传附件");
					WebActivity.this.uploadDialog.setMessage(fileName);
					WebActivity.this.uploadDialog
							.setIcon(R.drawable.icon_attach);
					WebActivity.this.uploadDialog
							.setIndeterminate(false);
					WebActivity.this.uploadDialog.setCancelable(false);
					WebActivity.this.uploadDialog.show();
				}
			});
			try {
				HashMap<String, Object> resMap = ServerHelper.uploadAttach(
						filePath, appCode, appDataId, app, null);
				// Only the string "0" counts as success. Any other code is thrown, so the catch
				// below handles it the same way as an exception.
				if (resMap.get("code").toString().equals("0")) {
					WebHelper.CallJs(this.webView, callbackFunction + "("
							+ resMap.get("fileId").toString() + ",'"
							+ resMap.get("fileCode").toString() + "')");
				} else {
					throw new Exception(resMap.get("code").toString());
				}

			} catch (Exception ex) {
				Utility.DebugError(ex);
				WebHelper.CallJs(this.webView, "alert('上传失败，请重试')");
			} finally {
				// Posted from finally, so the dialog closes after both success and failure unless
				// the activity is already finishing.
				handler.post(new Runnable() {
					public void run() {
						if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
							WebActivity.this.uploadDialog.dismiss();
						}
					}
				});
			}
		} else {
			ApplicationHelper.toastShort(this, "复制文件出错");
		}
	}

	// http上传文件
	public void uploadToUrl(String url, String fileCode, String filePath,
							boolean isShowProgress, final String callbackFunction) {
		// Uploads on the calling thread. The optional progress dialog is updated by the Receiver
		// whenever a broadcast's code matches fileCode. On code "0" the callback gets fileId,
		// 'fileCode' and 'filePath' from the server reply; anything else shows an alert.
		this.fileCode = fileCode;

		final String fileName = FileHelper.getFileName(filePath);

		if (isShowProgress) {
			handler.post(new Runnable() {
				public void run() {
					WebActivity.this.uploadDialog = new ProgressDialog(
							WebActivity.this);
					WebActivity.this.uploadDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					WebActivity.this.uploadDialog.setTitle("正在上传附件");
					WebActivity.this.uploadDialog.setMessage(fileName);
					WebActivity.this.uploadDialog
							.setIcon(R.drawable.icon_attach);
					WebActivity.this.uploadDialog
							.setIndeterminate(false);
					WebActivity.this.uploadDialog.setCancelable(false);
					WebActivity.this.uploadDialog.show();
				}
			});
		}

		try {
			File file = new File(filePath);

			// The listener carries the tag "upload", the given fileCode and the file size in
			// bytes; File.length() gives 0 for a missing file.
			HashMap<String, Object> resMap = ServerHelper.uploadToUrl(url,
					filePath, app, new HttpUploadAttachListener("upload",
							fileCode, file.length(), this));
			if (resMap.get("code").toString().equals("0")) {
				WebHelper.CallJs(this.webView,
						callbackFunction + "(" + resMap.get("fileId").toString()
								+ ",'" + resMap.get("fileCode").toString() + "','"
								+ resMap.get("filePath").toString() + "')");

			} else {
				throw new Exception(resMap.get("code").toString());
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
			WebHelper.CallJs(this.webView, "alert('上传失败，请重试')");
		} finally {
			handler.post(new Runnable() {
				public void run() {
					// The null check covers calls made with isShowProgress false, when no dialog
					// was created here.
					if (WebActivity.this.uploadDialog != null
							&& WebActivity.this != null && !WebActivity.this.isFinishing()) {
						WebActivity.this.uploadDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * After starting IMHelper.downloadAttach, this method does nothing more. Dismissing the dialog
	 * and calling the page back happen in the Receiver on download broadcasts. The file goes to
	 * attach/<fileCode>/<fileName> under the app directory. The finish broadcast calls the
	 * DownloadAttach callback when its code matches fileCode and no image, audio or PDF code is
	 * pending.
	 */
	public void downloadAttach(String fileCode, final String fileName,
							   String appCode, int appDataId) {
		this.fileCode = fileCode;

		handler.post(new Runnable() {
			public void run() {
				WebActivity.this.downloadDialog = new ProgressDialog(
						WebActivity.this);
				WebActivity.this.downloadDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				WebActivity.this.downloadDialog.setTitle("正在下载");
				WebActivity.this.downloadDialog.setMessage(fileName);
				WebActivity.this.downloadDialog.setIcon(R.drawable.icon_attach);
				WebActivity.this.downloadDialog
						.setIndeterminate(false);
				WebActivity.this.downloadDialog.setCancelable(false);
				WebActivity.this.downloadDialog.show();
			}
		});

		String appPath = this.app.getDir();
		String filePath = appPath + "attach/" + fileCode + "/" + fileName;
		IMHelper.downloadAttach(this.app, 0, fileCode, filePath, appCode,
				appDataId);
	}

	// http下载文件
	public void downloadFromUrl(final String url, final String fileCode,
								final String fileName, final String appCode, final int appDataId,
								boolean isShowProgress, String callbackFunction) {
		// Builds a cache path from FileHelper.getCacheDir(appCode + "/"), then appDataId + "/"
		// when non-zero, then fileCode + "/" when non-empty, creating each added folder. A file
		// already there is opened at once without running the callback. Otherwise it is downloaded
		// on the calling thread, renamed and opened. For example, appCode "crm", appDataId 7 and
		// an empty fileCode give getCacheDir("crm/") + "7/" + fileName.
		this.fileCode = fileCode;

		String cachePath = FileHelper.getCacheDir(appCode + "/");
		if (appDataId != 0) {
			cachePath += appDataId + "/";

			File datafile = new File(cachePath);
			if (!datafile.exists()) {
				datafile.mkdirs();
			}
		}
		if (!TextUtils.isEmpty(fileCode)) {
			cachePath += fileCode + "/";

			File codeFile = new File(cachePath);
			if (!codeFile.exists()) {
				codeFile.mkdirs();
			}
		}

		File file = new File(cachePath + fileName);

		if (file.exists()) {
			// 文件已经存在，直接打开就可以了
			// 如果是图片，那么打开图片预览即可
			String suffix = FileHelper.getExtensionName(file.getPath());
			// These suffixes, including the "timg" used for watermarked photos, open in the image
			// viewer; anything else goes to the intent from MediaHelper.openFile.
			if (suffix.equals("jpg") || suffix.equals("gif")
					|| suffix.equals("png") || suffix.equals("jpeg")
					|| suffix.equals("bmp") || suffix.equals("timg")) {
				// 如果是图片文件则打开图片浏览器
				ApplicationHelper.openImage(this, file.getPath());
			} else {
				Intent intent = MediaHelper.openFile(file.getPath());
				if (intent != null) {
					// 执行Intent
					try {
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		} else {
			// 下载
			final String filePath = file.getPath() + ".tmp";

			// The download is written to filePath, which is the final name plus ".tmp". The exists
			// check above therefore sees the final name only after a successful rename.
			if (isShowProgress) {
				handler.post(new Runnable() {
					public void run() {
						WebActivity.this.uploadDialog = new ProgressDialog(
								WebActivity.this);
						WebActivity.this.uploadDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						WebActivity.this.uploadDialog.setTitle("正在下载附件");
						WebActivity.this.uploadDialog.setMessage(fileName);
						WebActivity.this.uploadDialog
								.setIcon(R.drawable.icon_attach);
						WebActivity.this.uploadDialog
								.setIndeterminate(false);
						WebActivity.this.uploadDialog.setCancelable(false);
						WebActivity.this.uploadDialog.show();
					}
				});
			}

			try {
				// The file does not exist in this branch, so file.length() is 0 and the listener
				// receives 0 as the size.
				HashMap<String, Object> resMap = ServerHelper.downloadFromUrl(
						url,
						filePath,
						this.app,
						new HttpUploadAttachListener("download", fileCode, file
								.length(), this));
				if (resMap.get("code").toString().equals("0")) {
					// callbackFunction is run exactly as given, with no parentheses added, and
					// before the rename and opening below.
					WebHelper.CallJs(this.webView, callbackFunction);

					// 下载完成后将文件改一下名称
					File f = new File(filePath);
					// The renameTo result is not checked here; the file.exists test below guards
					// the opening step.
					f.renameTo(file);

					// 打开下载下来的文件
					// 如果是图片，那么打开图片预览即可
					if (file.exists()) {
						String suffix = FileHelper.getExtensionName(file
								.getPath());
						if (suffix.equals("jpg") || suffix.equals("gif")
								|| suffix.equals("png") || suffix.equals("jpeg")
								|| suffix.equals("bmp") || suffix.equals("timg")) {
							// 如果是图片文件则打开图片浏览器
							ApplicationHelper.openImage(this, file.getPath());
						} else {
							Intent intent = MediaHelper.openFile(file.getPath());
							if (intent != null) {
								// 执行Intent
								try {
									startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
									Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装",
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					}
				} else {
					throw new Exception(resMap.get("code").toString());
				}
			} catch (Exception ex) {
				Utility.DebugError(ex);
				WebHelper.CallJs(this.webView, "alert('下载失败，请重试')");
			} finally {
				// Follows the same dismissal rule as uploadToUrl. This download dialog is stored
				// in the uploadDialog field, so the Receiver's upload progress branches read it
				// too.
				handler.post(new Runnable() {
					public void run() {
						if (WebActivity.this.uploadDialog != null
								&& WebActivity.this != null && !WebActivity.this.isFinishing()) {
							WebActivity.this.uploadDialog.dismiss();
						}
					}
				});
			}
		}
	}

	// 显示PDF文档
	@SuppressWarnings("unchecked")
	public void showPdf(String args) {
		// args is JSON. A non-empty "pdfPath" opens that file directly. Otherwise "pdfCode"
		// selects attach/<code>/<code>.pdf, which is opened if present or else downloaded, and the
		// Receiver opens it on the finish broadcast. With neither key, nothing happens. Unlike
		// downloadAttach, the dialog is created and shown on the calling thread rather than
		// posted.
		HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args,
				this.app.mapTypeToken);

		// 首先判断本地是否存在文件
		if (argsMap.containsKey("pdfPath") && argsMap.get("pdfPath") != null
				&& !TextUtils.isEmpty(argsMap.get("pdfPath").toString())) {
			// 如果本地存在文件，那么直接显示本地文件
			String pdfPath = argsMap.get("pdfPath").toString();
			openFile(new File(pdfPath));
		} else {
			// The code is stored in pdfCode before the download starts, which is what makes the
			// finish broadcast open the PDF; the Receiver clears it after use.
			if (argsMap.containsKey("pdfCode")) {
				// 如果本地不存在文件，那么下载文件
				pdfCode = argsMap.get("pdfCode").toString();
				String appPath = app.getDir();
				String pdfPath = appPath + "attach/" + pdfCode + "/" + pdfCode + ".pdf";

				File file = new File(pdfPath);

				if (file.exists()) {
					openFile(file);
				} else {
					// 显示进度条
					downloadDialog = new ProgressDialog(this);
					downloadDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(pdfCode);
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					IMHelper.downloadAttach(app, 0, pdfCode, file.getPath(),
							null, 0);
				}
			}
		}
	}

	/**
	 * When MediaHelper.openFile returns null, no attempt is made. When no app can handle the
	 * intent, a toast is shown.
	 */
	private void openFile(File file) {
		Intent intent = MediaHelper.openFile(file.getPath());
		if (intent != null) {
			// 执行Intent
			try {
				this.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
				ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
			}
		}
	}


	// 打开外部图片
	@SuppressWarnings("unchecked")
	public void showImage(String args) {
		// Follows the same flow as showPdf, with "imagePath" for a local file and "serverPath" as
		// the code, stored as attach/<code>/<code>.jpg.
		HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// 首先判断本地是否存在文件

		if (argsMap.containsKey("imagePath") && argsMap.get("imagePath") != null
				&& !TextUtils.isEmpty(argsMap.get("imagePath").toString())) {
			// 如果本地存在文件，那么直接显示本地文件
			String imagePath = argsMap.get("imagePath").toString();
			openImageFile(imagePath);
		} else {
			if (argsMap.containsKey("serverPath")) {
				// 如果本地不存在文件，那么下载文件
				imageCode = argsMap.get("serverPath").toString();
				String appPath = app.getDir();
				String imagePath = appPath + "attach/" + imageCode + "/" + imageCode
						+ ".jpg";

				File file = new File(imagePath);

				if (file.exists()) {
					openImageFile(imagePath);
				} else {
					// 显示进度条
					downloadDialog = new ProgressDialog(this);
					downloadDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载");
					downloadDialog.setMessage(imageCode);
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					IMHelper.downloadAttach(app, 0, imageCode, file.getPath(),
							null, 0);
				}
			}
		}
	}

	// 播放音频
	@SuppressWarnings("unchecked")
	public void playAudio(String args) {
		// Follows the same flow for audio, with "fileCode" stored as attach/<code>/<code>.amr. The
		// local branch is taken whenever the "filePath" key exists; unlike showPdf and showImage,
		// there is no empty-value test.
		HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		// 首先判断本地是否存在文件

		if (argsMap.containsKey("filePath")) {
			// 如果本地存在文件，那么直接显示本地文件
			String audioPath = argsMap.get("filePath").toString();
			playAudioFile(audioPath);
		} else {
			if (argsMap.containsKey("fileCode")) {
				// 如果本地不存在文件，那么下载文件
				audioCode = argsMap.get("fileCode").toString();
				String appPath = app.getDir();
				String audioPath = appPath + "attach/" + audioCode + "/"
						+ audioCode + ".amr";

				File file = new File(audioPath);

				if (file.exists()) {
					playAudioFile(audioPath);
				} else {
					// 显示进度条
					downloadDialog = new ProgressDialog(this);
					downloadDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载");
					downloadDialog.setMessage(audioCode);
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					IMHelper.downloadAttach(app, 0, audioCode, file.getPath(),
							null, 0);
				}
			}
		}
	}

	// 注册摇一摇
	public void registerShakeCallback(String args) {
		// "callback" is optional. Each call builds a new ShakeHelper and listener. On a shake, the
		// page callback runs if one was given, a toast appears, and setShake(true) is called 2500
		// ms later through the handler.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args,
				app.mapTypeToken);

		final String callbackFunction = argsMap.containsKey("callback") ? argsMap
				.get("callback").toString() : null;

		sh = new ShakeHelper(this);

		sh.setOnShakeListener(new ShakeHelper.OnShakeListener() {

			@Override
			public void onShake() {

				// 延时2.5秒之后，再次设置可以摇晃的标志位
				handler.postDelayed(new Runnable() {
					public void run() {
						sh.setShake(true);
					}
				}, 2500);

				if (!TextUtils.isEmpty(callbackFunction)) {
					WebHelper.CallJs(webView, callbackFunction + "();");
				}

				Toast.makeText(WebActivity.this, "你在摇哦！", Toast.LENGTH_SHORT)
						.show();
			}

		});

	}

	/**
	 * Playback runs on a new thread, so the caller returns at once; the 0 and null arguments are
	 * passed to MediaHelper.PlayVoiceFile unchanged.
	 */
	private void playAudioFile(final String audioPath) {
		new Thread(new Runnable() {
			public void run() {
				MediaHelper.PlayVoiceFile(audioPath, 0, WebActivity.this, null);
			}
		}).start();

	}

	private void openImageFile(String imagePath) {
		// 如果是图片文件则打开图片浏览器
		ApplicationHelper.openImage(this, imagePath);
	}

	/**
	 * 把文字画到bitmap
	 *
	 * @param bitmap
	 * @param watermark
	 * @return
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap, String watermark) {
		// A null config falls back to ARGB_8888. copy(..., true) returns a new mutable bitmap,
		// which Canvas requires, so the caller's bitmap is not drawn on.
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		bitmap = bitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);

		// 设置字体大小,颜色等
		TextPaint textPaint = new TextPaint();
		// Opaque white text at 16 dp converted to pixels, right-aligned. The StaticLayout below
		// wraps lines at the bitmap width minus 50 px.
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextSize(DensityHelper.dip2px(this, 16));
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.RIGHT);

		/** 自动换行 */
		StaticLayout layout = new StaticLayout(watermark, textPaint,
				bitmap.getWidth() - 50, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
				true);

		// save and restore keep the translate below from staying on the canvas.
		canvas.save();
		int textW = 0;
		int textH = 0;

		// 得到总体高度
		int lc = layout.getLineCount();

		// textH sums the line heights, and textW keeps the widest line.
		Rect lb = new Rect();
		for (int i = 0; i < lc; i++) {
			layout.getLineBounds(i, lb);
			if (lb.width() > textW) {
				textW = lb.width();
			}
			textH += lb.height();
		}

		// The origin sits 50 px from the right edge and textH + 100 px above the bottom; with
		// right-aligned paint, each line ends at that x. For example, a 1080x1920 bitmap with two
		// 40 px lines (textH 80) gets the origin (1030, 1740).
		int x = bitmap.getWidth() - 50;
		int y = bitmap.getHeight() - textH - 100;

		canvas.translate(x, y);
		layout.draw(canvas);
		canvas.restore();

		return bitmap;
	}

	/**
	 * save Water mark pic to cache
	 *
	 * @param bitmap
	 * @return
	 */

	private String saveWatermarkPic(Bitmap bitmap) {
		// The file name is the current time in milliseconds plus the ".timg" suffix that the image
		// checks recognise, written as JPEG at quality 70. On failure the error is logged and the
		// path is still returned, so callers test file.exists() and report size 0.
		String desPath = BitmapHelper.getImageCacheDir(WebActivity.this, null)
				+ System.currentTimeMillis() + ".timg";
		try {
			File file = new File(desPath);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			}
		} catch (Exception e) {
			Log.e("bitmap", "" + e.getMessage());
		}
		return desPath;
	}

	/**
	 * Only RESULT_OK results are handled. When resultProcessor holds a callback name for the
	 * request code, a branch builds a script call from the returned data; other codes go to
	 * MediaHelper.OnActivityResult.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (resultProcessor.containsKey(requestCode)) {
				if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {

					// The scanned text is escaped and passed as a single quoted string argument.
					String value = data.getExtras().getString("value");

					// 执行脚本回来
					WebHelper.CallJs(this.webView, resultProcessor
							.get(requestCode) + "('" + BlankActivity.escapeJs(value) + "');");
				} else {
					if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
						ExFilePickerParcelObject object = (ExFilePickerParcelObject) data
								.getParcelableExtra(ExFilePickerParcelObject.class
										.getCanonicalName());
						// With a count of 0, no callback runs. For example, path "/sdcard/docs/"
						// with names "a.txt" and "b.txt" gives
						// callback([{name:'a.txt',path:'/sdcard/docs/a.txt',size:N},{...}]), where
						// size is 0 for a missing file.
						if (object.count > 0) {
							StringBuffer buffer = new StringBuffer();
							for (int i = 0; i < object.count; i++) {
								String fullPath = object.path + object.names.get(i);
								File file = new File(fullPath);
								long size = 0;
								if (file.exists()) {
									size = file.length();
								}
								buffer.append("{name:'"
										+ BlankActivity.escapeJs(object.names.get(i))
										+ "',path:'"
										+ BlankActivity.escapeJs(fullPath)
										+ "',size:"
										+ size + "}");
								if (i < object.count - 1)
									buffer.append(",");
							}

							// 执行脚本回来
							WebHelper.CallJs(this.webView, resultProcessor
									.get(requestCode)
									+ "(["
									+ buffer.toString() + "]);");
						}
					} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector
							.value()) {

						if (data.getExtras() != null) {
							List<PhotoModel> photos = (List<PhotoModel>) data
									.getExtras().getSerializable("photos");

							if (photos != null && !photos.isEmpty()) {
								File file = null;

								long size = 0;
								StringBuffer sb = new StringBuffer();

								// Each entry is written with a leading comma, and substring(1)
								// below drops the first one.
								for (PhotoModel photo : photos) {
									file = new File(photo.getOriginalPath());

									size = 0;
									if (file.exists()) {
										size = file.length();
									}

									sb.append(",{name:'" + BlankActivity.escapeJs(file.getName())
											+ "',path:'" + BlankActivity.escapeJs(photo.getOriginalPath())
											+ "',size:" + size + "}");

								}

								if (!TextUtils.isEmpty(sb.toString())) {
									String result = sb.toString()
											.substring(1);

									// 执行脚本回来
									WebHelper.CallJs(this.webView,
											resultProcessor.get(requestCode)
													+ "([" + result + "]);");
								}
							}

						}

					} else if (requestCode == MediaHelper.ActivityRequestCode.ImageCapture
							.value()) {
						// The picture path comes from CommonUtils.query with
						// MediaHelper.PicturePath. When the resultProcessor entry under key 1001
						// holds text, that text is drawn onto the photo and the watermarked copy's
						// path is reported instead.
						String path = CommonUtils.query(getApplicationContext(),
								MediaHelper.PicturePath);

						Bitmap bitmap = BitmapFactory.decodeFile(path);
						String watermark = resultProcessor.get(1001);

						if (!TextUtils.isEmpty(watermark)) {
							bitmap = drawTextToBitmap(bitmap, watermark);
							path = saveWatermarkPic(bitmap);
						}

						File file = new File(path);// 可以是任何图片格式.jpg,.png等

						long size = 0;
						if (file.exists()) {
							size = file.length();
						}

						WebHelper
								.CallJs(this.webView, resultProcessor
										.get(requestCode)
										+ "({path:'"
										+ BlankActivity.escapeJs(path) + "',size:" + size + "});");
					} else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress
							.value()) {
						// Passes the captured picture path, 1024, 1024 and the "timg" suffix to
						// BitmapHelper.compressBitmap, then applies the same watermark step as
						// ImageCapture.
						String path = BitmapHelper
								.compressBitmap(
										this,
										null,
										CommonUtils.query(
												getApplicationContext(),
												MediaHelper.PicturePath), "timg", 1024, 1024,
										false);

						Bitmap bitmap = BitmapFactory.decodeFile(path);
						String watermark = resultProcessor.get(1001);

						if (!TextUtils.isEmpty(watermark)) {
							bitmap = drawTextToBitmap(bitmap, watermark);
							path = saveWatermarkPic(bitmap);
						}

						File file = new File(path);
						long size = 0;
						if (file.exists()) {
							size = file.length();
						}

						WebHelper.CallJs(this.webView, resultProcessor
								.get(requestCode)
								+ "({path:'"
								+ path
								+ "',size:"
								+ size
								+ "});");

					} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder
							.value()) {

						// The duration comes from the "second" extra and is 0 when absent.
						String path = data.getExtras().getString("path");
						int seconds = data.getIntExtra("second", 0);

						File file = new File(path);

						long size = 0;
						if (file.exists()) {
							size = file.length();
						}

						WebHelper.CallJs(this.webView, resultProcessor
								.get(requestCode)
								+ "({path:'"
								+ path
								+ "',seconds:"
								+ seconds
								+ ",size:"
								+ size
								+ "});");
					} else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord
							.value()) {
						String path = data.getExtras().getString("path");
						int seconds = data.getExtras().getInt("second", 0);

						File file = new File(path);
						long size = 0;
						if (file.exists()) {
							size = file.length();
						}

					} else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap
							.value()) {
						// location is inserted unquoted, so the extra must already be a script
						// expression such as an object literal.
						String location = data.getExtras()
								.getString("location");
						// 执行脚本回来
						WebHelper.CallJs(this.webView, resultProcessor
								.get(requestCode)
								+ "(" + location + ");");
					}

					else {
						// 其他请求直接把返回参数传给脚本

						if (data.hasExtra("args")) {
							// Text wrapped in [ ] or { } is passed raw as an array or object;
							// anything else is escaped and quoted. For example, "[1,2]" gives
							// callback([1,2]), while "ok" gives callback('ok').
							String result = data.getStringExtra("args");
							if ((result.startsWith("[") && result.endsWith("]"))
									|| (result.startsWith("{") && result
									.endsWith("}"))) {
								// 执行脚本回来
								WebHelper.CallJs(this.webView,
										resultProcessor.get(requestCode) + "("
												+ result + ")");
							} else {
								// 执行脚本回来
								WebHelper.CallJs(this.webView,
										resultProcessor.get(requestCode) + "('"
												+ BlankActivity.escapeJs(result) + "')");
							}
						}
					}
				}
			} else {
				// Reached only for RESULT_OK results that have no registered callback.
				MediaHelper.OnActivityResult(requestCode, resultCode, data, this,
						this.webView);
			}
		}
	}

	/**
	 * 初始化广播接收器
	 */
	private void initReceiver() {

		// 注册广播
		receiver = new Receiver();
		// Twelve actions, four each for attachment upload, HTTP upload and attachment download.
		// The two upload start actions match no branch in onReceive, and the download start branch
		// is empty.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.beldenia.androidbrowser.attachmentUploadStart");
		filter.addAction("com.beldenia.androidbrowser.attachmentUploadProgress");
		filter.addAction("com.beldenia.androidbrowser.attachmentUploadFinish");
		filter.addAction("com.beldenia.androidbrowser.attachmentUploadFail");
		filter.addAction("com.beldenia.androidbrowser.attachHttpUploadStart");
		filter.addAction("com.beldenia.androidbrowser.attachHttpUploadProgress");
		filter.addAction("com.beldenia.androidbrowser.attachHttpUploadFinish");
		filter.addAction("com.beldenia.androidbrowser.attachHttpUploadFail");
		filter.addAction("com.beldenia.androidbrowser.attachmentDownloadStart");
		filter.addAction("com.beldenia.androidbrowser.attachmentDownloadProgress");
		filter.addAction("com.beldenia.androidbrowser.attachmentDownloadFinish");
		filter.addAction("com.beldenia.androidbrowser.attachmentDownloadFail");

		this.registerReceiver(receiver, filter); // 注册该广播接收器
	}

	// 定义广播接收器(用于监听附件上传下载的广播)
	public class Receiver extends BroadcastReceiver {

		/**
		 * Progress broadcasts carry "code,value" in "args". The value is parsed as a double and
		 * truncated, so "42.7" sets the bar to 42. Finish and fail broadcasts carry the code alone
		 * in "args".
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.beldenia.androidbrowser.attachmentDownloadStart")) {
				// 开始下载文件
			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentDownloadProgress")) {
				// Updates the bar only while the download dialog is showing. args[0] is not
				// compared with any code here, so any download's progress moves the bar.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// 下载文件进度
					final String[] args = intent.getStringExtra("args").split(
							",");
					// 数组0存储任务号，1存储进度
					handler.post(new Runnable() {
						public void run() {
							downloadDialog.setProgress(Double.valueOf(args[1])
									.intValue());
						}
					});
				}
			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentDownloadFinish")) {
				// 下载成功
				handler.post(new Runnable() {
					public void run() {
						// The dialog is closed before the pending image, audio or PDF is opened,
						// so the viewer does not appear behind it.
						if (downloadDialog != null && downloadDialog.isShowing()) {
							if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
								downloadDialog.dismiss();
							}
						}
						if (!TextUtils.isEmpty(imageCode)) {
							// 下载完成后打开图片
							String appPath = app.getDir();
							String imagePath = appPath + "attach/" + imageCode + "/" + imageCode + ".jpg";

							openImageFile(imagePath);

							imageCode = null;
						} else if (!TextUtils.isEmpty(audioCode)) {
							// 下载完成后播放音频
							String appPath = app.getDir();
							String audioPath = appPath + "attach/" + audioCode + "/"
									+ audioCode + ".amr";

							playAudioFile(audioPath);

							audioCode = null;
						} else if (!TextUtils.isEmpty(pdfCode)) {
							String appPath = app.getDir();
							String pdfPath = appPath + "attach/" + pdfCode + "/" + pdfCode + ".pdf";

							openFile(new File(pdfPath));

							pdfCode = null;
						} else {
							// args holds the finished download's code. When it matches fileCode,
							// the DownloadAttach callback receives null and the escaped file path.
							String fc = intent.getStringExtra("args");
							String filePath = intent.getStringExtra("filePath");

							if (fileCode != null
									&& fc.equals(WebActivity.this.fileCode)) {
								if (resultProcessor
										.containsKey(MediaHelper.ActivityRequestCode.DownloadAttach
												.value())) {
									// 成功提示
									WebHelper.CallJs(webView, resultProcessor
											.get(MediaHelper.ActivityRequestCode.DownloadAttach
													.value())
											+ "(null,'" + BlankActivity.escapeJs(filePath) + "');");
								}
							}
						}
					}
				});
			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentDownloadFail")) {
				// A failure is reported to the page only while the download dialog is showing.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					handler.post(new Runnable() {
						public void run() {
							if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
								downloadDialog.dismiss();
							}
							WebHelper.CallJs(webView, "alert('下载失败');");
						}
					});

				}
			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentUploadProgress")) {
				if (uploadDialog != null && uploadDialog.isShowing()) {
					// 上传文件进度
					final String[] args = intent.getStringExtra("args").split(
							",");
					// 数组0存储任务号（上传的文件名），1存储进度

					String fc = args[0];
					// Progress moves the single upload dialog only for the code recorded by the
					// most recent transfer call.
					if (fileCode != null && fc.equals(WebActivity.this.fileCode)) {
						handler.post(new Runnable() {
							public void run() {
								uploadDialog.setProgress(Double.valueOf(args[1])
										.intValue());
							}
						});
					}
				}
			} else if (action
					.equals("com.beldenia.androidbrowser.attachHttpUploadProgress")) {
				// Checked in order: the single-file dialog when it is showing, otherwise the
				// multi-file dialog. In the multi-file case, args[0] is an element's GUID and the
				// matching row's progress is updated.
				if (uploadDialog != null && uploadDialog.isShowing()) {
					// 上传文件进度
					final String[] args = intent.getStringExtra("args").split(
							",");
					// 数组0存储任务号（上传的文件名），1存储进度

					String lc = args[0];

					if (fileCode != null && lc.equals(WebActivity.this.fileCode)) {
						handler.post(new Runnable() {
							public void run() {
								uploadDialog.setProgress(Double.valueOf(args[1])
										.intValue());
							}
						});
					}
				} else if (uploadsDialog != null && uploadsDialog.isShowing()) {
					final String[] args = intent.getStringExtra("args").split(
							",");

					// 数组0存储任务号（上传的文件名），1存储进度
					final String lc = args[0];

					handler.post(new Runnable() {
						public void run() {
							uploadAdapter.getItem(lc).setProgress(
									Double.valueOf(args[1]).intValue());
							uploadAdapter.notifyDataSetChanged();
						}
					});
				}

			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentUploadFinish")) {
				// The callback receives -1 as the file id, followed by the quoted fileCode.
				if (uploadDialog != null && uploadDialog.isShowing()) {
					String fc = intent.getStringExtra("args");
					if (fileCode != null
							&& fc.equals(WebActivity.this.fileCode)) {
						// 上传成功
						handler.post(new Runnable() {
							public void run() {
								if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
									uploadDialog.dismiss();
								}

								if (resultProcessor
										.containsKey(MediaHelper.ActivityRequestCode.UploadAttach
												.value())) {
									// 成功提示
									WebHelper.CallJs(webView, resultProcessor
											.get(MediaHelper.ActivityRequestCode.UploadAttach
													.value())
											+ "(-1,'"
											+ fileCode
											+ "');");
								}
							}
						});
					}
				}

			} else if (action
					.equals("com.beldenia.androidbrowser.attachHttpUploadFinish")) {
				// fileId is inserted unquoted and fc quoted, giving for example
				// callback(15,'abc').
				if (uploadDialog != null && uploadDialog.isShowing()) {
					final String lc = intent.getStringExtra("args");
					final String fc = intent.getStringExtra("fileCode");
					final String fileId = intent.getStringExtra("fileId");

					if (fileCode != null && lc.equals(WebActivity.this.fileCode)) {
						// 上传成功
						handler.post(new Runnable() {
							public void run() {
								if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
									uploadDialog.dismiss();
								}

								if (resultProcessor
										.containsKey(MediaHelper.ActivityRequestCode.UploadAttach
												.value())) {
									// 成功提示
									WebHelper.CallJs(webView, resultProcessor
											.get(MediaHelper.ActivityRequestCode.UploadAttach
													.value())
											+ "("
											+ fileId
											+ ",'"
											+ fc
											+ "');");
								}
							}
						});
					}
				} else if (uploadsDialog != null && uploadsDialog.isShowing()) {
					final String lc = intent.getStringExtra("args");
					final String fc = intent.getStringExtra("fileCode");
					final String fileId = intent.getStringExtra("fileId");

					handler.post(new Runnable() {
						public void run() {
							// Each finish marks one row and increments uploadCount. Once the count
							// reaches the adapter's item count, the dialog closes and the
							// UploadAttachs callback receives an array of {path,code} objects in
							// list order. For example, two rows produce
							// callback([{path:'/a.jpg',code:'c1'},{path:'/b.jpg',code:'c2'}]).
							UploadElement ue = uploadAdapter.getItem(lc);
							ue.setFinish(true);
							ue.setFileCode(fc);
							ue.setFileId(fileId);

							uploadCount++;
							uploadAdapter.notifyDataSetChanged();

							if (uploadCount >= uploadAdapter.getCount()) {
								// 上传完成
								if(WebActivity.this != null && !WebActivity.this.isFinishing()) {
									uploadsDialog.dismiss();
								}

								if (resultProcessor
										.containsKey(MediaHelper.ActivityRequestCode.UploadAttachs
												.value())) {
									// result starts empty and each element adds a leading comma,
									// which is trimmed below; an empty list leaves "[]".
									String result = "";

									List<UploadElement> elements = uploadAdapter
											.getData();
									for (UploadElement element : elements) {
										result += ","
												+ "{path:'"
												+ element.getPath()
												+ "',code:'"
												+ element.getFileCode()
												+ "'}";
									}
									if (!result.equals("")) {
										result = result.substring(1);
									}

									result = "[" + result + "]";

									// 成功提示
									WebHelper.CallJs(webView, resultProcessor
											.get(MediaHelper.ActivityRequestCode.UploadAttachs
													.value())
											+ "(" + result + ");");
								}
							}
						}
					});
				}
			} else if (action
					.equals("com.beldenia.androidbrowser.attachmentUploadFail")) {
				// Matched against fileCode, like the success case.
				if (uploadDialog != null && uploadDialog.isShowing()) {
					// 上传失败
					String fc = intent.getStringExtra("args");
					if (fileCode != null
							&& fc.equals(WebActivity.this.fileCode)) {
						handler.post(new Runnable() {
							public void run() {
								if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
									uploadDialog.dismiss();
								}
								WebHelper.CallJs(webView, "alert('上传失败，请重试');");
							}
						});

					}
				}
			} else if (action
					.equals("com.beldenia.androidbrowser.attachHttpUploadFail")) {
				if (uploadDialog != null && uploadDialog.isShowing()) {
					// 上传失败
					String fc = intent.getStringExtra("args");
					if (fileCode != null
							&& fc.equals(WebActivity.this.fileCode)) {
						handler.post(new Runnable() {
							public void run() {
								if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
									uploadDialog.dismiss();
								}
								WebHelper.CallJs(webView, "alert('上传失败，请重试');");
							}
						});

					}
				} else if (uploadsDialog != null && uploadsDialog.isShowing()) {
					// In a multi-file upload, the first failure closes the whole dialog and alerts
					// the page; the UploadAttachs callback is not called.
					handler.post(new Runnable() {
						public void run() {
							if (WebActivity.this != null && !WebActivity.this.isFinishing()) {
								uploadsDialog.dismiss();
							}
							WebHelper.CallJs(webView, "alert('上传失败，请重试');");
						}
					});
				}
			}
		}
	}
}
