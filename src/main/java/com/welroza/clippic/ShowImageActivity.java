/*
 * Shows one image: reads a list of paths from the "image" extra and the index from "ID" (default
 * 0), then decodes that file into the layout's ImageView. The caller must supply the list, and the
 * index must be inside it.
 */
package com.welroza.clippic;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.beldenia.androidbrowser.R;

import java.util.List;

/**
 * 查看图片：显示 "image" 列表中第 "ID" 张
 */
public class ShowImageActivity extends Activity {
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show);
        List<String> images = (List<String>) getIntent().getSerializableExtra("image");
        String path = images.get(getIntent().getIntExtra("ID", 0));
        ((ImageView) findViewById(R.id.id_showImage)).setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
