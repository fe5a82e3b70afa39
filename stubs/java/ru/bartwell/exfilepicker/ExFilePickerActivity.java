// Stand-in for ExFilePicker 1.x's picker screen: lists the files of external storage's top folder
// for several to be picked, and returns an ExFilePickerParcelObject under its canonical class name.
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads nothing from the launching Intent and lists only the files directly in external storage's
 * top folder, with no way into subfolders. ExFilePicker 1.x's own picker takes settings such as
 * single choice, choice type or start folder from Intent extras and lets the user browse through
 * folders.
 */
public class ExFilePickerActivity extends Activity {
    private final ArrayList<String> names = new ArrayList<String>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final File folder = Environment.getExternalStorageDirectory();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        Collections.sort(names);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> picked = new ArrayList<String>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < names.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(names.get(i));
                    }
                }
                ExFilePickerParcelObject result = new ExFilePickerParcelObject(folder.getPath() + "/", picked, picked.size());
                setResult(RESULT_OK, new Intent().putExtra(ExFilePickerParcelObject.class.getCanonicalName(), result));
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok);
        setContentView(root);
    }
}
