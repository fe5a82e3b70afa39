/*
 * Hosts a single web page in a WebView and gives that page native services: title-bar and menu
 * control, back handling, file uploads and downloads, media pickers and shake detection. onCreate
 * reads the page URL and title-bar options from the intent, loads the page and registers the inner
 * Receiver; onDestroy unregisters it. Results return to the page through WebHelper.CallJs, using
 * callback names stored in the inherited resultProcessor map under request codes. Upload and
 * download progress arrives as broadcasts, which Receiver matches against the fileCode, imageCode,
 * audioCode and pdfCode fields that the starting methods set. Which of uploadDialog, uploadsDialog
 * or downloadDialog is showing decides how Receiver routes each broadcast.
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
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meanssoft.taskmsg.util.BitmapHelper;
import com.meanssoft.taskmsg.util.DensityHelper;
import com.meanssoft.taskmsg.util.FileHelper;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.listener.HttpUploadAttachListener;
import com.beldenia.androidbrowser.plugin.UploadAdapter;
import com.beldenia.androidbrowser.plugin.UploadElement;
import com.beldenia.androidbrowser.util.ApplicationHelper;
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
 * Implements OnTouchListener so the WebView's touches can be fed to a GestureDetector, and
 * OnGestureListener so that detector reports gestures back to this activity; only onFling acts on
 * them. The fields app and resultProcessor are inherited from BaseActivity.
 */
public class BlankActivity extends BaseActivity implements OnTouchListener, OnGestureListener {
    /**
     * 是否启用滑动返回
     */
    public boolean enableFling = false;
    /**
     * When false, goBack never navigates WebView history or finishes: every back request moves the
     * task to the background instead.
     */
    public Boolean enableBack = true;
    /**
     * Name of a page-side JavaScript function. When it is set and the WebView has history, a back
     * request calls it as name() instead of navigating back.
     */
    public String backKeyJsListener;
    /**
     * Starts true and is overwritten only if the intent carries the extra; showLoading also checks
     * it, so the progress bar stays hidden when the title bar is off.
     */
    Boolean isShowTitleBar = true;
    Boolean isShowBackBtn = true;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread; methods that may be called from other threads use it for all view changes.
     */
    Handler handler = null;
    String url;
    // 加载进度条
    private ProgressBar pb_loading;
    private Button btnBack;
    private Button btnMore;
    public WebView webView;
    private LinearLayout ll_error;
    private Receiver receiver;

    /**
     * Holds one element per file in the current multi-file upload batch. The same list is handed
     * to uploadAdapter, so progress changes made through the adapter show up in the dialog's list.
     */
    private ArrayList<UploadElement> uploadElements;
    private UploadAdapter uploadAdapter;
    private ListView uploadsList;
    /**
     * uploadDialog serves single uploads and is also reused as the progress dialog of
     * downloadFromUrl; downloadDialog serves downloads started through IMHelper. Receiver checks
     * whether each one is showing before acting.
     */
    private ProgressDialog uploadDialog, downloadDialog;
    /**
     * Non-cancelable dialog listing the files of a multi-file batch; Receiver closes it when every
     * file has finished or when any one fails.
     */
    private AlertDialog uploadsDialog;
    /**
     * Set by the method that starts a transfer and read by Receiver to decide which broadcast
     * belongs to the current request; imageCode, audioCode and pdfCode are cleared once their
     * download finishes or any download fails.
     */
    private String fileCode, imageCode, audioCode, pdfCode;
    private LayoutInflater inflater;
    /**
     * Counts finished files of the current batch; uploadAttachs resets it and Receiver compares it
     * against the adapter's item count.
     */
    private int uploadCount = 0;
    String defaultBackText, defaultTitle;
    /**
     * Kept in a field so the delayed Runnable inside the shake listener can reach the same helper
     * instance.
     */
    private ShakeHelper sh;
    /**
     * Kept so the popup's item click handler can look up the entry's onClick listener by list
     * position.
     */
    List<Map<String, Object>> moreMenuList;

    /**
     * Created only by the multi-item branch of createMoreMenu; onToolButtonClick shows it under
     * the More button.
     */
    PopupWindow popMoreMenu;
    GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // 软键盘不覆盖布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_blank);

        handler = new Handler();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();

        url = intent.getStringExtra("url");
        defaultBackText = intent.getStringExtra("defaultBackText");
        defaultTitle = intent.getStringExtra("defaultTitle");
        // hasExtra is checked first so a missing extra keeps the default of true; when the key is
        // present, the false fallback passed to getBooleanExtra is never used.
        if (intent.hasExtra("isShowTitleBar") == true)
            isShowTitleBar = intent.getBooleanExtra("isShowTitleBar", false);
        if (intent.hasExtra("isShowBackBtn") == true)
            isShowBackBtn = intent.getBooleanExtra("isShowBackBtn", false);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        webView = (WebView) findViewById(R.id.webView);
        ll_error = (LinearLayout) findViewById(R.id.error);

        // 显示层
        btnMore = (Button) findViewById(R.id.btn_more);
        btnBack = (Button) findViewById(R.id.btn_back);

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        // Title text is shortened by Utility.ToLength with a limit of 16, the same limit
        // changeTitle uses.
        txtTitle.setText(Utility.ToLength(defaultTitle, 16));

        // When the extra is missing or empty, the back button keeps the text defined in the
        // layout.
        if (TextUtils.isEmpty(defaultBackText) != true)
            btnBack.setText(Utility.ToLength(defaultBackText, 8));

        if (isShowTitleBar == false) {
        	
            // hideTitlebar posts its change, so the bar disappears on the next UI message after
            // onCreate returns rather than immediately.
            hideTitlebar();
        }
        if (isShowBackBtn == false) {
        	
            btnBack.setVisibility(View.GONE);
        }

        // 初始化
        WebHelper.InitWebView(webView, this);

        app = Utility.GetApplication(this);

        // initialize gesture detector
        detector = new GestureDetector(this);
        detector.setIsLongpressEnabled(true);

        // Every callback here returns false, so the detector normally reports the touch as
        // unhandled, and onTouch passing that result on lets the WebView keep handling scrolling
        // and taps.
        webView.setOnTouchListener(this);
        webView.setLongClickable(true);

        webView.loadUrl(url);

        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, including while it is paused.
        initReceiver();
    }

    /**
     * Posted through handler so it can be called from any thread; it enables or disables both
     * title buttons together.
     */
    public void setTitleButtonEnable(final boolean enable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnBack.setEnabled(enable);
                btnMore.setEnabled(enable);
            }
        });
    }

    /**
     * Swaps the WebView for the error layout; nothing in this class switches them back.
     */
    public void errPage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll_error.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The bar is shown only when the title bar is enabled; hideLoading hides it unconditionally.
     */
    public void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowTitleBar) {

                    pb_loading.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The value is passed straight to the progress bar, so its range is whatever maximum the
     * layout gives pb_loading.
     */
    public void progress(final int val) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_loading.setProgress(val);
            }
        });
    }

    /**
     * The view is looked up on the calling thread and only the visibility change is posted to the
     * UI thread; showTitlebar does the same in reverse.
     */
    public void hideTitlebar() {
        final RelativeLayout rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
        handler.post(new Runnable() {
            @Override
            public void run() {
                rl_titlebar.setVisibility(View.GONE);
            }
        });
    }

    public void showTitlebar() {
        final RelativeLayout rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
        handler.post(new Runnable() {
            @Override
            public void run() {
                rl_titlebar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle so the WebView can pause and later resume its own processing
        // along with the activity.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Runs on every resume, including the first one right after onCreate, so the page needs a
        // global onResume function to react to it.
        WebHelper.CallJs(webView, "onResume();");
    }

    /**
     * Returns args to the opening activity under the "args" extra and closes this page; when the
     * opener is a BlankActivity, its onActivityResult passes text wrapped in brackets or braces to
     * the page as a literal and quotes anything else as a string.
     */
    public void result(String args) {
        Intent data = new Intent();
        data.putExtra("args", args);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Runs script in the page of the activity just below this one in app.activities. For example,
     * with the list [A, B] and this activity being B at index 1, the script runs in A's WebView.
     * Index 0, or -1 when this activity is absent from the list, does nothing, and so does an
     * opener that is not a BlankActivity. Exceptions are logged and swallowed.
     */
    public void evalOpenerScript(String js) {
        try {
            int currentIndex = app.activities.indexOf(this);
            if (currentIndex > 0) {
                Activity openerActivity = app.activities.get(currentIndex - 1);
                if (openerActivity instanceof BlankActivity) {
                    WebHelper.CallJs(((BlankActivity) openerActivity).webView, js);
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Has three outcomes. With history and enableBack true, it navigates back or calls the page's
     * back listener. Without history and enableBack true, it finishes the activity. With
     * enableBack false, it always sends the task to the background and keeps the activity alive.
     */
    private void goBack() {
        if (webView.canGoBack() && enableBack) {
            if (TextUtils.isEmpty(backKeyJsListener)) {
                webView.goBack();
            } else {
                WebHelper.CallJs(webView, backKeyJsListener + "();");
            }
        } else {
            if (enableBack) {
                finish();
            } else {
                this.moveTaskToBack(false);
            }
        }
    }

    //region 窗口标题处理
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }

        if (v.getId() == R.id.btn_more) {
        	// popMoreMenu exists only after createMoreMenu has run with two or more entries.
        	popMoreMenu.showAsDropDown(v,0,0);
        }
    }

    @Override
    public void changeTitle(String title) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(title, 16));
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // Default handler that opens the popup; the single-entry branch replaces it with that
        // entry's own listener.
        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        // Resets the button to the plain More icon and hides it before one of the cases below
        // decides how it should look.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0)
            return;
        else if (dataList.size() == 1) {
            // The raw cast means callers must pass HashMap instances; other Map types fail here
            // with ClassCastException.
            HashMap<String, Object> menu = (HashMap) dataList.get(0);

            Integer iconId = (Integer) menu.get("img");
            // Without an icon id, the entry's text is shown and all compound drawables are
            // cleared, including the default More icon.
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                // 设置图标
                Drawable icon = getResources().getDrawable(iconId);
                // Bounds are required because setCompoundDrawables, unlike
                // setCompoundDrawablesWithIntrinsicBounds, draws the drawable at whatever bounds
                // it already has.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }

            OnClickListener onClickListener = (OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // Layout for the popup, containing the list that holds the menu entries.
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);

            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            // Binds each entry's "img" value to the row's image view and its "text" value to the
            // row's text view.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});

            listView.setAdapter(adp);
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnClickListener onClickListener = (OnClickListener) moreMenuList.get(position).get("onClick");
                    // The entry's own listener runs first, receiving the clicked row view; the
                    // popup is dismissed afterwards unless the activity is finishing.
                    onClickListener.onClick(view);

                    if (BlankActivity.this != null && !isFinishing()) {
                    	popMoreMenu.dismiss();
                    }
                }
            });

            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable lets a tap outside the popup, or the back key,
            // close it.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // An empty background drawable is set because, without any background, older platform
            // versions do not dismiss the popup on outside touches.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and routed to goBack, so the framework never finishes the
        // activity on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackKey() {
        goBack();
    }
    //endregion

    // region onGestureListener Override

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (enableFling == true) {
        	
            // Swipe right to left
            if (e1.getX() - e2.getX() > Utility.VerticalMinDistance && Math.abs(e1.getY() - e2.getY()) < 400 && Math.abs(velocityX) > velocityY) {
            	
            }
            // Swipe left to right
            else if (e2.getX() - e1.getX() > Utility.VerticalMinDistance && Math.abs(e1.getY() - e2.getY()) < 400 && Math.abs(velocityX) > Utility.MinVelocity) {
            	
                goBack();
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
    // endregion

    //region 系统生命周期
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The guard covers the case where onCreate stopped before initReceiver ran.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
    //endregion

    //region 附件上传
    public void uploadAttachs(String callbackFunction, final Object[] files, boolean isShowProgress) {
        resultProcessor.put(MediaHelper.ActivityRequestCode.UploadAttachs.value(), callbackFunction);
        // Reset before the batch starts, so finish counts from an earlier batch cannot close this
        // one early.
        uploadCount = 0;

        // The whole batch setup runs on the UI thread because it creates views and dialogs; the
        // upload threads are started from inside it.
        handler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                LinearLayout linearLayoutMain = new LinearLayout(BlankActivity.this);
                linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                uploadElements = new ArrayList<UploadElement>();

                for (Object fileObj : files) {
                    final HashMap<String, Object> fileMap = (HashMap<String, Object>) fileObj;
                    final UploadElement element = new UploadElement();
                    // This code is the key that broadcasts carry in "args" and that
                    // uploadAdapter.getItem uses to find the element again.
                    element.setCode(Utility.GetGUID());
                    element.setProgress(0);
                    element.setFinish(false);
                    element.setPath(fileMap.get("path").toString());
                    element.setName(FileHelper.getFileName(element.getPath()));

                    uploadElements.add(element);

                    // One thread per file, so N files upload concurrently with no limit set here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpUploadAttachListener listener = null;
                            try {
                                File file = new File(element.getPath());
                                // The listener is assigned inside the argument list, so it remains
                                // null if the exception occurs while the arguments are still being
                                // built, for example on a missing "appCode" key; the catch block
                                // relies on that.
                                ServerHelper.uploadAttach(element.getPath(), fileMap.get("appCode").toString(), fileMap.containsKey("appDataId") ? Integer.parseInt(fileMap.get("appDataId").toString()) : 0, app,
                                        listener = new HttpUploadAttachListener(fileMap.get("appCode").toString(), element.getCode(), file.length(), BlankActivity.this));
                            } catch (Exception e) {
                                Utility.DebugError(e);
                                // 还没交给ServerHelper就出错（如缺少appCode）：报上传失败，否则上传框一直不关
                                if (listener == null) {
                                    new HttpUploadAttachListener(null, element.getCode(), 0, BlankActivity.this).onFail();
                                }
                            }
                        }
                    }).start();
                }

                // Shown in the same UI-thread Runnable that started the threads. Receiver also
                // runs on the main thread, so by the time it handles any progress broadcast this
                // dialog is already showing; it is non-cancelable, so only Receiver closes it.
                uploadsDialog = new AlertDialog.Builder(BlankActivity.this).setView(linearLayoutMain).setTitle("文件上传").setCancelable(false).show();

                uploadsList = new ListView(BlankActivity.this);
                uploadsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                uploadAdapter = new UploadAdapter(BlankActivity.this);
                // The adapter shares the uploadElements list built above, so later lookups by code
                // change the same element objects.
                uploadAdapter.setData(uploadElements);
                uploadsList.setAdapter(uploadAdapter);
                linearLayoutMain.addView(uploadsList);
            }
        });
    }

    /**
     * Copies the file into attach/fileCode/ under the app directory, then uploads on the calling
     * thread and returns when the upload ends; the upload itself still reads the original
     * filePath. On success, callbackFunction(fileId,'fileCode') is evaluated in the page; for
     * example, fileId 15 and code "ab" give cb(15,'ab'). A failed copy only shows a toast, and
     * nothing is uploaded.
     */
    public void uploadAttach(String fileCode, String filePath, final String appCode, final int appDataId, String callbackFunction) {
        this.fileCode = fileCode;

        String fileDir = app.getDir() + "attach/" + fileCode + "/";
        final String fileName = FileHelper.getFileName(filePath);

        if (FileHelper.copyGeneralFile(filePath, fileDir, null)) {
            // Show and dismiss are both posted to the same handler, so the dismiss in the finally
            // block is always queued after the show.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    // 设置对话框的标题
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });

            try {
                // No listener is passed, so this dialog gets no progress updates and stays
                // indeterminate-looking until it is dismissed.
                HashMap<String, Object> resMap = ServerHelper.uploadAttach(filePath, appCode, appDataId, app, null);
                // Any code other than "0" is turned into an exception so the catch block alerts
                // the page instead of calling the callback.
                if (!resMap.get("code").toString().equals("0")) {
                    throw new Exception(resMap.get("code").toString());
                }

                // fileId is inserted unquoted as a number and fileCode inside single quotes;
                // callbackFunction is inserted as given.
                WebHelper.CallJs(webView, callbackFunction + "(" + resMap.get("fileId").toString() + ",'" + resMap.get("fileCode").toString() + "')");
            } catch (Exception e) {
                Utility.DebugError(e);
                WebHelper.CallJs(webView, "alert('上传失败，请重试')");
            } finally {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BlankActivity.this != null && !isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }

    /**
     * @param filePath 文件地址
     */
    public void uploadToUrl(final String url, String fileCode, final String filePath, boolean isShowProgress, String callbackFunction) {
        this.fileCode = fileCode;

        final String fileName = FileHelper.getFileName(filePath);

        if (isShowProgress) // 是否显示进度
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });
        }

        try {
            File file = new File(filePath);
            // file.length() supplies the total size the listener uses for progress; File.length
            // returns 0 for a missing file.
            HashMap<String, Object> resMap = ServerHelper.uploadToUrl(url, filePath, app, new HttpUploadAttachListener("upload", fileCode, file.length(), BlankActivity.this));
            if (!resMap.get("code").toString().equals("0")) {
                throw new Exception(resMap.get("code").toString());
            }

            WebHelper.CallJs(webView, callbackFunction + "(" + resMap.get("fileId").toString() + ",'" + resMap.get("fileCode").toString() + "','" + resMap.get("filePath").toString() + "')");

        } catch (Exception e) {
            Utility.DebugError(e);
            WebHelper.CallJs(webView, "alert('上传失败，请重试')");
        } finally {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The null check covers calls with isShowProgress false where no dialog was
                    // ever created.
                    if (uploadDialog != null && BlankActivity.this != null && !isFinishing()) {
                        uploadDialog.dismiss();
                    }

                }
            });
        }
    }
    //endregion

    //region 文件下载

    public void downloadAttach(String fileCode, final String fileName, String appCode, int appDataId) {
        this.fileCode = fileCode;

        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadDialog = new ProgressDialog(BlankActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(fileName);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            }
        });

        String filePath = app.getDir() + "attach/" + fileCode + "/" + fileName;

        IMHelper.downloadAttach(app, 0, fileCode, filePath, appCode, appDataId);
    }

    /**
     * @param url             下载地址
     * @param fileCode        文件标识
     * @param fileName        文件名
     * @param appCode         模块名
     * @param appDataId       文件对应的数据Id
     * @param isShowProgress  是否显示对话框
     * @param callbackFunction 完成后回调的JS方法名
     */
    public void downloadFromUrl(final String url, String fileCode, final String fileName, final String appCode, final int appDataId, boolean isShowProgress, final String callbackFunction) {
        this.fileCode = fileCode;

        String cachePath = FileHelper.getCacheDir(appCode + "/");
        if (appDataId != 0) {
            cachePath = cachePath + appDataId + "/";
            File datafile = new File(cachePath);
            if (datafile.exists() == false) {
                datafile.mkdirs();
            }
        }
        if (TextUtils.isEmpty(fileCode) == false) {
            cachePath = cachePath + fileCode + "/";
            File codeFile = new File(cachePath);
            if (codeFile.exists() == false) {
                codeFile.mkdirs();
            }
        }

        final File file = new File(cachePath + fileName);
        // 文件存在直接打开
        if (file.exists()) {
            String suffix = FileHelper.getExtensionName(file.getPath());
            // Image extensions, including the ".timg" suffix that saveWatermarkPic gives to
            // watermarked photos, open in the app's image viewer; every other type goes to an
            // external app through MediaHelper.openFile.
            if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
                ApplicationHelper.openImage(this, file.getPath());
            } else {
                Intent intent = MediaHelper.openFile(file.getPath());
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // 文件不存在
        else {
            // The download goes to a ".tmp" name and is renamed only after success, so the final
            // name exists only for complete files and the cache check above never opens a partial
            // download.
            final String filePath = file.getPath() + ".tmp";
            if (isShowProgress) // 是否显示进度
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the uploadDialog field for download progress, so while it shows,
                        // Receiver's branches that test uploadDialog treat it as the active
                        // dialog.
                        uploadDialog = new ProgressDialog(BlankActivity.this);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadDialog.setTitle("正在下载附件");
                        uploadDialog.setMessage(fileName);
                        uploadDialog.setIcon(R.drawable.icon_attach);
                        uploadDialog.setIndeterminate(false);
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                    }
                });
            }

            try {
                // The target file does not exist at this point, so file.length() passes 0 as the
                // size.
                HashMap<String, Object> resMap = ServerHelper.downloadFromUrl(url, filePath, app, new HttpUploadAttachListener("download", fileCode, file.length(), BlankActivity.this));
                if (!resMap.get("code").toString().equals("0")) {
                    throw new Exception(resMap.get("code").toString());
                }

                // The page callback runs before the rename and opening below; it receives no
                // arguments.
                WebHelper.CallJs(webView, callbackFunction + "();");

                File f = new File(filePath);
                // The file is opened only if the rename left it at its final name, which the
                // exists check confirms.
                f.renameTo(file);

                if (file.exists()) {
                    String suffix = FileHelper.getExtensionName(file.getPath());
                    if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
                        ApplicationHelper.openImage(this, file.getPath());
                    } else {
                        Intent intent = MediaHelper.openFile(file.getPath());
                        if (intent != null) {
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Utility.DebugError(e);
                WebHelper.CallJs(webView, "alert('下载失败，请重试')");
            } finally {
                // Runs whether the download succeeded or failed, so the dialog never stays open.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadDialog != null && BlankActivity.this != null && !isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        }
    }
    //endregion

    //region PDF
    public void showPdf(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);

        // 已经下载，直接查看
        if (argsMap.containsKey("pdfPath") && argsMap.get("pdfPath") != null && !TextUtils.isEmpty(argsMap.get("pdfPath").toString())) {
            String pdfPath = argsMap.get("pdfPath").toString();
            openFile(new File(pdfPath));
        }
        // 下载pdf
        else if (argsMap.containsKey("pdfCode")) {
            pdfCode = argsMap.get("pdfCode").toString();

            String pdfPath = app.getDir() + "attach/" + pdfCode + "/" + pdfCode + ".pdf";
            File file = new File(pdfPath);
            if (file.exists()) {
                openFile(file);
            } else {
                // Unlike downloadAttach, the dialog is built and shown directly on the calling
                // thread, not through handler.
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载附件");
                downloadDialog.setMessage(pdfCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();

                // pdfCode stays set until the finish broadcast, and Receiver checks it to know
                // that the finished download is this PDF.
                IMHelper.downloadAttach(app, 0, pdfCode, file.getPath(), null, 0);
            }
        }
    }

    /**
     * MediaHelper.openFile returns null when it has no intent for the file, and then nothing
     * happens; when no installed app accepts the intent, the user gets a toast.
     */
    private void openFile(File file) {
        Intent intent = MediaHelper.openFile(file.getPath());
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }
    //endregion

    //region 图片处理
    public void showImage(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        // 已经下载，直接查看
        if (argsMap.containsKey("imagePath") && argsMap.get("imagePath") != null && !TextUtils.isEmpty(argsMap.get("imagePath").toString())) {
            String imagePath = argsMap.get("imagePath").toString();
            openImageFile(imagePath);
        }
        // 下载Image文件
        else if (argsMap.containsKey("serverPath")) {
            String serverPath = argsMap.get("serverPath").toString();
            imageCode = serverPath;

            String imagePath = app.getDir() + "attach/" + imageCode + "/" + imageCode + ".jpg";
            File file = new File(imagePath);
            if (file.exists()) {
                openImageFile(imagePath);
            } else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(imageCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();

                IMHelper.downloadAttach(app, 0, imageCode, file.getPath(), null, 0);
            }
        }
    }
    //endregion

    //region 录音处理
    /**
     * 播放录音
     * @param args
     * {
     *     filePath:,
     *     fileCode:
     * }
     */
    public void playAudio(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if(argsMap.containsKey("filePath")){
            String audioPath = argsMap.get("filePath").toString();
            playAudioFile(audioPath);
        }
        else if(argsMap.containsKey("fileCode")){
            audioCode = argsMap.get("fileCode").toString();

            String audioPath = app.getDir() + "attach/"+ audioCode +"/" + audioCode + ".amr";
            File file = new File(audioPath);
            if (file.exists()) {
                playAudioFile(audioPath);
            } else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(audioCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();

                IMHelper.downloadAttach(app, 0, audioCode, file.getPath(), null, 0);
            }
        }
    }
    //endregion

    //region 摇一摇处理
    public void registerShakeCallback(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        final String callbackFunction = argsMap.containsKey("callback") ? argsMap.get("callback").toString() : null;

        sh = new ShakeHelper(this);
        sh.setOnShakeListener(new ShakeHelper.OnShakeListener() {
            public void onShake() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sh.setShake(true);
                    }
                }, 2500);
                if(!TextUtils.isEmpty(callbackFunction)) {
                    WebHelper.CallJs(webView, callbackFunction + "();");
                }
                Toast.makeText(BlankActivity.this, "你在摇哦！", Toast.LENGTH_SHORT).show();
            }
        });
    }
    //endregion

    private void playAudioFile(final String audioPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaHelper.PlayVoiceFile(audioPath,0, BlankActivity.this, null);
            }
        }).start();
    }

    private void openImageFile(final String imagePath) {
        ApplicationHelper.openImage(this, imagePath);
    }

    // 生成水印功能
    public Bitmap drawTextToBitmap(Bitmap bitmap, String watermark) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        TextPaint paint = new TextPaint();
        paint.setARGB(255, 255, 255, 255);
        // text size in pixels
        paint.setTextSize(DensityHelper.dip2px(this, 16));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.RIGHT);

        // Spacing multiplier 1.0 and extra 0 keep the font's normal line height; the final true
        // includes font padding in each line's height.
        StaticLayout layout = new StaticLayout(watermark, paint, bitmap.getWidth() - 50, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        canvas.save();
        int y = 0;
        int textWidth = 0;
        int lineCount = layout.getLineCount();
        Rect heightRect = new Rect();
        for (int i = 0; i < lineCount; i++) {
            layout.getLineBounds(i, heightRect);
            if (heightRect.width() > textWidth) textWidth = heightRect.width();
            y += heightRect.height();
        }

        // draw text near the bottom right corner
        int x = bitmap.getWidth() - 50;
        // The summed line heights are subtracted so the last line stays 100 pixels above the
        // bottom edge no matter how many lines the text wraps to.
        y = bitmap.getHeight() - y - 100;
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Makes text safe to place inside a single- or double-quoted JavaScript string literal.
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again; for example, it's becomes it\'s and a\b becomes a\\b. U+2028 and U+2029 are
     * escaped because older JavaScript treats them as line breaks inside literals, and "<" becomes
     * \x3c so a sequence like "</script>" never appears literally. null is returned unchanged.
     */
    public static String escapeJs(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                .replace("%", "\\x25").replace("<", "\\x3c");
    }

    /**
     * Returns the text unchanged when Double.parseDouble accepts it, otherwise the JavaScript
     * literal null; for example, "42" stays 42, "abc" becomes null, and a null input makes
     * parseDouble throw, which also yields null.
     */
    private static String jsNumber(String value) {
        try {
            Double.parseDouble(value);
            return value;
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 70 into the image cache under a timestamp name ending
     * in ".timg". The path is returned even when writing failed; the failure is only logged.
     */
    private String saveWatermarkPic(Bitmap b) {
        String desPath = BitmapHelper.getImageCacheDir(this, null) + System.currentTimeMillis() + ".timg";
        try {
            File file = new File(desPath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            }

        } catch (Exception e) {
            Log.e("bitmap", e.getMessage() + "");
        }
        return desPath;
    }

    //region 页面回调方法
    /**
     * 打开子页面返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (resultProcessor.containsKey(requestCode) == true) {
                // 扫描结果
                if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                    String value = data.getExtras().getString("value");
                    // 转义后放入JS字符串
                    String jsValue = escapeJs(value);
                    // The scanned value is escaped and passed as a single-quoted string.
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + jsValue + "');");
                }
                // 文件选择结果
                else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                    // Builds a JavaScript array of {name, path, size} objects, separated by
                    // commas. For example, path "/sdcard/" with names a.txt and b.pdf gives
                    // [{name:'a.txt',path:'/sdcard/a.txt',size:N},{...}]. Size is 0 for files that
                    // no longer exist, and a count of 0 calls nothing.
                    ExFilePickerParcelObject object = (ExFilePickerParcelObject) data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
                    // 处理选择的文件,文件路径在： object.path
                    if (object.count > 0) {
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < object.count; i++) {
                            String fullPath = object.path + object.names.get(i);
                            File file = new File(fullPath);
                            long size = 0;
                            if (file.exists())
                                size = file.length();
                            buffer.append("{name:'" + escapeJs(object.names.get(i)) + "',path:'" + escapeJs(fullPath) + "',size:" + size + "}");

                            if (i < object.count - 1)
                                buffer.append(",");
                        }

                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + buffer.toString() + "]);");
                    }
                }
                // 图片选择器
                else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                    if (data.getExtras() != null) {
                        List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                        if (photos != null && !photos.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (PhotoModel photo : photos) {
                                File file = new File(photo.getOriginalPath());
                                long size = 0;
                                if (file.exists())
                                    size = file.length();
                                // Every entry starts with a comma, and the first character is
                                // removed below to join them; for example, ",{a},{b}" becomes
                                // "{a},{b}".
                                sb.append(",{name:'" + escapeJs(file.getName()) + "',path:'" + escapeJs(photo.getOriginalPath()) + "',size:" + size + "}");
                            }
                            if (TextUtils.isEmpty(sb.toString()) == false) {
                                String result = sb.toString().substring(1);
                                WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + result + "]);");
                            }
                        }
                    }
                }
                // 拍照
                else if (requestCode == MediaHelper.ActivityRequestCode.ImageCapture.value()) {
                    // The photo path is looked up through CommonUtils.query using
                    // MediaHelper.PicturePath. When the resultProcessor entry under key 1001 holds
                    // text, a watermarked copy is saved and its path replaces the original, which
                    // stays on disk.
                    String path = CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath);
                    // 添加水印
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    String watermark = resultProcessor.get(1001);
                    if (TextUtils.isEmpty(watermark) == false) {
                        path = saveWatermarkPic(drawTextToBitmap(bitmap, watermark));
                    }
                    File file = new File(path);
                    long size = 0;
                    if(file.exists()) {
                        size = file.length();
                    }
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + escapeJs(path) + "',size:" + size + "});");
                } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                    // Same as the plain capture branch, except that BitmapHelper.compressBitmap
                    // first makes a compressed ".timg" copy, and that copy, watermarked or not, is
                    // what the page receives.
                    String path = BitmapHelper.compressBitmap(this, null, CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath), "timg", 1024, 1024, false);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // 添加水印
                    String watermark = resultProcessor.get(1001);
                    if (TextUtils.isEmpty(watermark) == false) {
                        path = saveWatermarkPic(drawTextToBitmap(bitmap, watermark));
                    }
                    File file = new File(path);
                    long size = 0;
                    if(file.exists()) {
                        size = file.length();
                    }
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + escapeJs(path) + "',size:" + size + "});");
                }
                // 录音
                else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
                    // Duration comes from the "second" extra, 0 when absent; the page gets {path,
                    // seconds, size}.
                    String path = data.getExtras().getString("path");
                    int seconds = data.getIntExtra("second", 0);
                    File file = new File(path);
                    long size = 0;
                    if(file.exists()) {
                        size = file.length();
                    }
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + escapeJs(path) + "',seconds:" + seconds + ",size:" + size + "});");

                }
                //录像
                else if(requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value())
                {
                    String path = data.getExtras().getString("path");
                    int seconds = data.getExtras().getInt("second", 0);

                    File file = new File(path);
                    long size = 0;
                    if (file.exists()) {
                        size = file.length();
                    }
                }
                // 地图选址
                else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap.value()) {
                    // The location text is inserted unquoted, so the map picker must return a
                    // valid JavaScript literal such as a JSON object.
                    String location = data.getExtras().getString("location");
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + location + ");");
                } else if (data.hasExtra("args")) {
                    String result = data.getStringExtra("args");
                    if ((result.startsWith("[") && result.endsWith("]")) || (result.startsWith("{") && result.endsWith("}")))
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + result + ")");
                    else
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + escapeJs(result) + "')");
                }
            } else
                MediaHelper.OnActivityResult(requestCode, resultCode, data, this, webView);
        }
    }
    //endregion

    private void initReceiver() {
        receiver = new Receiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.beldenia.attachmentUploadStart");
        filter.addAction("com.beldenia.attachmentUploadProgress");
        filter.addAction("com.beldenia.attachmentUploadFinish");
        filter.addAction("com.beldenia.attachmentUploadFail");

        filter.addAction("com.beldenia.attachHttpUploadStart");
        filter.addAction("com.beldenia.attachHttpUploadProgress");
        filter.addAction("com.beldenia.attachHttpUploadFinish");
        filter.addAction("com.beldenia.attachHttpUploadFail");

        filter.addAction("com.beldenia.attachmentDownloadStart");
        filter.addAction("com.beldenia.attachmentDownloadProgress");
        filter.addAction("com.beldenia.attachmentDownloadFinish");
        filter.addAction("com.beldenia.attachmentDownloadFail");

        registerReceiver(receiver, filter);
    }

    /**
     * Inner class, so it reads and clears the activity's fields directly. Registered without a
     * handler, its onReceive runs on the main thread; the handler.post calls only defer work to a
     * later message.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.beldenia.attachmentDownloadStart")) {
                // do nothing
            }
            //下载进度
            else if (action.equals("com.beldenia.attachmentDownloadProgress")) {
                // "args" holds "code,percent" and the percent is parsed as a double and truncated;
                // for example, "f1,42.7" sets 42. Download progress does not check the code, so
                // any active download moves the bar.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            }
            //下载完成
            else if (action.equals("com.beldenia.attachmentDownloadFinish")) {
                // Picks one action in a fixed order: a pending image, then audio, then PDF, and
                // only if none is pending, the generic fileCode match for downloadAttach. Each
                // pending code is cleared after use so the next finish is not routed to it again.
                handler.post(new Runnable() {
                    public void run() {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            if (BlankActivity.this != null && !isFinishing()) {
                                downloadDialog.dismiss();
                            }
                        }
                        // 打开图片
                        if (!TextUtils.isEmpty(imageCode)) {
                            String imagePath = app.getDir() + "attach/" + imageCode + "/" + imageCode + ".jpg";
                            openImageFile(imagePath);
                            imageCode = null;
                        }
                        // 播放音频
                        else if (!TextUtils.isEmpty(audioCode)) {
                            String audioPath = app.getDir() + "attach/" + audioCode + "/" + audioCode + ".amr";
                            playAudioFile(audioPath);
                            audioCode = null;
                        }
                        // 打开pdf
                        else if (!TextUtils.isEmpty(pdfCode)) {
                            String pdfPath = app.getDir() + "attach/" + pdfCode + "/" + pdfCode + ".pdf";
                            openFile(new File(pdfPath));
                            pdfCode = null;
                        } else {
                            // "args" carries the downloaded file's code and "filePath" its saved
                            // location; the callback runs only when that code equals the current
                            // fileCode.
                            final String fc = intent.getStringExtra("args");
                            final String filePath = intent.getStringExtra("filePath");

                            if (fileCode != null && fc.equals(fileCode)) {
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.DownloadAttach.value()) == true) {
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.DownloadAttach.value()) + "(null,'" + escapeJs(filePath) + "');");
                                }
                            }
                        }
                    }
                });
            }
            //下载失败
            else if (action.equals("com.beldenia.attachmentDownloadFail")) {
                // Clears all three pending codes on any failure, so a later finish is handled as a
                // generic download; the alert appears only while the download dialog is showing.
                imageCode = audioCode = pdfCode = null;
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BlankActivity.this != null && !isFinishing()) {
                                downloadDialog.dismiss();
                            }
                            WebHelper.CallJs(webView, "alert('下载失败');");
                        }
                    });
                }
            } else if (action.equals("com.beldenia.attachmentUploadProgress")) {
                // Progress is applied only while the single-upload dialog shows and the code in
                // args[0] matches fileCode; args[1] is the percent.
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    final String fc = args[0];
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
            }
            //上传完成
            else if (action.equals("com.beldenia.attachmentUploadFinish")) {
                // This path has no file id, so the page callback receives -1 followed by the
                // escaped fileCode.
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (BlankActivity.this != null && !isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value()) == true) {
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value()) + "(-1,'" + escapeJs(fileCode) + "');");
                                }
                            }
                        });
                    }
                }
            }
            //上传失败
            else if (action.equals("com.beldenia.attachmentUploadFail")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (BlankActivity.this != null && !isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                }
            }

            //http方式上传开始
            else if (action.equals("com.beldenia.attachHttpUploadStart")) {
                // do nothing
            }

            //http上传进度
            else if (action.equals("com.beldenia.attachHttpUploadProgress")) {
                // The single-upload dialog takes priority; otherwise, when a batch is showing, the
                // element whose code is in args[0] gets the truncated percent from args[1] and the
                // list redraws.
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    final String lc = args[0];
                    if (fileCode != null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    final String lc = args[0];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadAdapter.getItem(lc).setProgress(Double.valueOf(args[1]).intValue());
                            uploadAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            //上传完成
            else if (action.equals("com.beldenia.attachHttpUploadFinish")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    // "args" is the local code that matches the request, while "fileCode" and
                    // "fileId" are the values returned for the stored file; for example, fileId
                    // "15" and code "abc" give cb(15,'abc').
                    final String lc = intent.getStringExtra("args");
                    final String fc = intent.getStringExtra("fileCode");
                    final String fileId = intent.getStringExtra("fileId");

                    if (fileCode != null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (BlankActivity.this != null && !isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value()) == true) {
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value()) + "(" + jsNumber(fileId) + ",'" + escapeJs(fc) + "');");
                                }
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    final String lc = intent.getStringExtra("args");
                    final String fc = intent.getStringExtra("fileCode");
                    final String fileId = intent.getStringExtra("fileId");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the element finished and records the server's code and id on
                            // it; uploadCount rises once per finish broadcast.
                            UploadElement ue = uploadAdapter.getItem(lc);
                            ue.setFinish(true);
                            ue.setFileCode(fc);
                            ue.setFileId(fileId);
                            uploadCount++;

                            uploadAdapter.notifyDataSetChanged();

                            // For example, with three files the third finish closes the dialog and
                            // calls the UploadAttachs callback; broadcasts that arrive after the
                            // dialog has closed find it not showing and are ignored.
                            if (uploadCount >= uploadAdapter.getCount()) {
                                if (BlankActivity.this != null && !isFinishing()) {
                                    uploadsDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttachs.value()) == true) {
                                    String result = "";
                                    List<UploadElement> elements = uploadAdapter.getData();
                                    for (UploadElement element : elements) {
                                        // Builds an array of {path, code} objects for every
                                        // element, finished or not; the leading comma is removed,
                                        // and an empty batch gives [].
                                        result += ",{path:'" + escapeJs(element.getPath()) + "',code:'" + escapeJs(element.getFileCode()) + "'}";

                                    }
                                    if (!result.equals(""))
                                        result = result.substring(1);
                                    result = "[" + result + "]";

                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttachs.value()) + "(" + result + ");");
                                }
                            }
                        }
                    });
                }
            }
            //上传失败
            else if (action.equals("com.beldenia.attachHttpUploadFail")) {
                // A single upload closes only when the code matches fileCode. In a batch, a
                // failure of any one file closes the whole dialog and alerts the page, and finish
                // broadcasts from the remaining files are then ignored.
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (BlankActivity.this != null && !isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (BlankActivity.this != null && !isFinishing()) {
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
