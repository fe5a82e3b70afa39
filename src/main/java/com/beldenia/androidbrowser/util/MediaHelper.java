/*
 * Collects the media plumbing for the page bridge: the request codes, launching pickers and the
 * camera, building view intents and playing audio. OnActivityResult closes the loop: for a
 * successful result it reads the returned data or the stored picture path, turns it into a script
 * call on one of WebHelper's default callback names, and runs it in the WebView. Strings placed in
 * the script are escaped through BlankActivity.escapeJs and wrapped in single quotes.
 */
package com.beldenia.androidbrowser.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.meanssoft.taskmsg.util.BitmapHelper;
import com.meanssoft.taskmsg.util.FileHelper;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

/**
 * 多媒体辅助类：请求码、启动媒体来源、打开与播放文件
 */
public class MediaHelper {
    /**
     * 拍照输出路径保存在 CommonUtils 中的键
     */
    public static final String PicturePath = "picturePath";

    /**
     * value() is both the request code given to the launched screen and the key under which a page
     * callback is kept in resultProcessor, so the codes must stay distinct.
     */
    public enum ActivityRequestCode {
        UploadAttachs(101), UploadAttach(102), DownloadAttach(103), BarScanner(104), FilesSelector(105),
        PhotoSelector(106), ImageCapture(107), ImageCaptureCompress(108), AudioRecorder(109), VideoRecord(110),
        LocationMap(111);

        private final int code;

        ActivityRequestCode(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }
    }

    /**
     * 打开某个界面并等待它的结果
     */
    public static void StartForResult(Activity activity, Class<?> screen, ActivityRequestCode requestCode) {
        CommonUtils.launchActivityForResult(activity, new Intent(activity, screen), requestCode.value());
    }

    /**
     * 调用相机拍照，照片路径保存在 PicturePath 下
     */
    public static void CatchPicture(Activity activity, boolean compress) {
        // The output path is chosen and saved before launch because the camera writes to
        // EXTRA_OUTPUT, and OnActivityResult reads the path back by PicturePath.
        String path = BitmapHelper.getImageCacheDir(activity, null) + System.currentTimeMillis() + ".jpg";
        CommonUtils.save(activity.getApplicationContext(), PicturePath, path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        // compress only picks the request code; compression happens when the result comes back.
        CommonUtils.launchActivityForResult(activity, intent, (compress ? ActivityRequestCode.ImageCaptureCompress : ActivityRequestCode.ImageCapture).value());
    }

    /**
     * @return 按扩展名确定类型的查看意图
     */
    public static Intent openFile(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.getExtensionName(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
        return intent;
    }

    /**
     * 播放声音文件
     *
     * @param position 开始播放的位置（毫秒）
     */
    public static void PlayVoiceFile(String path, int position, Context context, MediaPlayer.OnCompletionListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is synchronous, so seekTo and start run only once the file is ready.
            player.prepare();
            player.seekTo(position);
            // Without a listener the player releases itself on completion; a caller's listener
            // takes over that job.
            player.setOnCompletionListener(listener != null ? listener : new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            // A bad path or format releases the player, and nothing is reported to the caller.
            Utility.DebugError(e);
            player.release();
        }
    }

    /**
     * 页面没有登记回调的媒体结果，交给页面的默认回调函数
     */
    @SuppressWarnings("unchecked")
    public static void OnActivityResult(int requestCode, int resultCode, Intent data, Context context, WebView webView) {
        // A cancelled or failed screen produces no script call.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String js = null;
        if (requestCode == ActivityRequestCode.BarScanner.value()) {
            js = WebHelper.CallBack_BarScanner + "('" + escape(data.getStringExtra("value")) + "');";
        } else if (requestCode == ActivityRequestCode.FilesSelector.value()) {
            ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
            List<String> paths = new ArrayList<String>();
            for (int i = 0; i < object.count; i++) {
                // The picker returns one directory plus file names, so each full path is path
                // followed by the name.
                paths.add(object.path + object.names.get(i));
            }
            js = WebHelper.CallBack_SelectorFiles + "(" + filesJson(paths) + ");";
        } else if (requestCode == ActivityRequestCode.PhotoSelector.value()) {
            List<String> paths = new ArrayList<String>();
            for (PhotoModel photo : (List<PhotoModel>) data.getSerializableExtra("photos")) {
                paths.add(photo.getOriginalPath());
            }
            js = WebHelper.CallBack_SelectorPhoto + "(" + filesJson(paths) + ");";
        } else if (requestCode == ActivityRequestCode.ImageCapture.value() || requestCode == ActivityRequestCode.ImageCaptureCompress.value()) {
            String path = CommonUtils.query(context.getApplicationContext(), PicturePath);
            if (requestCode == ActivityRequestCode.ImageCaptureCompress.value()) {
                // The path BitmapHelper returns for the compressed file replaces the original in
                // the result.
                path = BitmapHelper.compressBitmap(context, null, path, "timg", 1024, 1024, false);
            }
            // size comes from File.length, which is 0 for a missing file.
            js = WebHelper.CallBack_CatchPicture + "({path:'" + escape(path) + "',size:" + new File(path).length() + "});";
        } else if (requestCode == ActivityRequestCode.AudioRecorder.value()) {
            String path = data.getStringExtra("path");
            js = WebHelper.CallBack_Recorder + "({path:'" + escape(path) + "',seconds:" + data.getIntExtra("second", 0) + ",size:" + new File(path).length() + "});";
        }
        WebHelper.CallJs(webView, js);
    }

    private static String filesJson(List<String> paths) {
        StringBuilder json = new StringBuilder();
        for (String path : paths) {
            File file = new File(path);
            // The first entry opens with [ and later ones with a comma; for example /sd/a.jpg
            // gives [{name:'a.jpg',path:'/sd/a.jpg',size:N}].
            json.append(json.length() == 0 ? "[" : ",").append("{name:'").append(escape(file.getName())).append("',path:'")
                    .append(escape(path)).append("',size:").append(file.length()).append("}");
        }
        // An empty path list gives [].
        return json.length() == 0 ? "[]" : json.append("]").toString();
    }

    private static String escape(String value) {
        // null becomes an empty string, so it never reaches the script as null.
        return value == null ? "" : BlankActivity.escapeJs(value);
    }
}
