/*
 * Base for the app's screens: on creation it records itself in the application's activities list
 * and starts a permission check, and on destruction it removes itself. It also holds
 * resultProcessor, which page-facing code fills with callback names keyed by request code. The
 * title, menu and back-key methods give default behaviour that subclasses override.
 */
package com.beldenia.androidbrowser.ui;

import android.app.Activity;
import android.os.Bundle;

import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.util.PermssionHelper;
import com.beldenia.androidbrowser.util.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有界面的基类：登记到应用的Activity列表，申请权限，保存页面回调
 */
public class BaseActivity extends Activity {
    public BrowserApplication app;

    /**
     * 请求码 -> 页面的JS回调函数名
     */
    public Map<Integer, String> resultProcessor = new HashMap<Integer, String>();

    /**
     * Created in each onCreate; permission results are forwarded to it, so it must exist before
     * any result arrives.
     */
    private PermssionHelper permssionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = Utility.GetApplication(this);
        // app is set first because the list lives on the application object; onDestroy removes
        // this same instance.
        app.activities.add(this);

        permssionHelper = new PermssionHelper(this);
        permssionHelper.checkPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.activities.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permssionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void changeTitle(String title) {
        setTitle(title);
    }

    /**
     * 有标题栏的界面（BlankActivity、WebActivity）在这里建立更多菜单；其它界面没有菜单
     */
    public void createMoreMenu(List<Map<String, Object>> dataList) {
    }

    /**
     * 返回键响应事件
     */
    public void onBackKey() {
        finish();
    }
}
