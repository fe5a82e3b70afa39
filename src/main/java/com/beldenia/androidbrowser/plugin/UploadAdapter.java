/*
 * Backs a list of upload rows, each showing an UploadElement's name and a progress bar. Callers
 * replace the whole list with setData, look rows up by position or by code, and change the
 * elements; setData redraws by itself, while changes made to elements afterwards need
 * notifyDataSetChanged before the bars redraw.
 */
package com.beldenia.androidbrowser.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldenia.androidbrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多文件上传列表：每行显示文件名和上传进度
 */
public class UploadAdapter extends BaseAdapter {
    private Context context;
    private List<UploadElement> data = new ArrayList<UploadElement>();

    public UploadAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<UploadElement> data) {
        // The list is kept as given, not copied, so later changes the caller makes to it are what
        // getCount and getView see.
        this.data = data;
        notifyDataSetChanged();
    }

    public List<UploadElement> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public UploadElement getItem(int position) {
        return data.get(position);
    }

    /**
     * @param code 上传项的标识
     */
    public UploadElement getItem(String code) {
        // Linear scan returning the first element whose code equals the argument; null when none
        // matches or the list is empty.
        for (UploadElement element : data) {
            if (element.getCode().equals(code)) {
                return element;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, and inflates upload_item only
        // otherwise.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.upload_item, parent, false);
        // The element's name fills tv_name; its bar shows 100 once the element is finished,
        // otherwise its stored progress.
        UploadElement element = getItem(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(element.getName());
        ((ProgressBar) view.findViewById(R.id.pb_transferred)).setProgress(element.isFinish() ? 100 : element.getProgress());
        return view;
    }
}
