/*
 * Crop screen: it loads the image named by the "path" extra into a ClipImageLayout. On the OK
 * button it clips the image, saves it as a JPEG and returns the saved file path as the activity
 * result. Any other tool button just finishes without setting a result.
 */
package com.welroza.clippic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.welroza.view.ClipImageLayout;
import com.photoselector.R;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity
{
	private ClipImageLayout mClipImageLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((Button)this.findViewById(R.id.btn_ok)).setText("确定");
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the activity is started without extras, and this line then
		// throws, so the "path" extra has to be supplied.
		String path = bundle.getString("path");
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		mClipImageLayout.init(path);
	}
	/**
	 * 工具栏
	 */
	public void onToolButtonClick(View view) 
	{
		if (view.getId() == R.id.btn_ok) {
			Bitmap bitmap = mClipImageLayout.clip();
			String path = saveBitmap(bitmap);
			Intent data = new Intent();
			data.putExtra("path", path);
			this.setResult(path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		}
		this.finish();
	}
	
	public String saveBitmap(Bitmap bitmap) {
		String path = Environment.getExternalStorageDirectory().getPath() + "/TaskMsg/cache/image/";
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The file name is the current millisecond timestamp, for example
		// .../TaskMsg/cache/image/1234567890123.jpg.
		path = path + System.currentTimeMillis() + ".jpg";
		File file = new File(path);
		FileOutputStream fout = null;

		try {
			file.createNewFile();
			fout = new FileOutputStream(file);
			// Quality 70 on the 0–100 JPEG scale.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout)) {
				fout.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null on any write failure, and the caller then gets RESULT_CANCELED with
			// that null as the "path" result.
			return null;
		} finally {
			try {
				// fout is still null if createNewFile or the stream constructor threw; the
				// NullPointerException from close is caught here.
				fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
}
