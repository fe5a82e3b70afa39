/*
 * Opens a map centred on the point given by the longitude and latitude extras, first converted
 * through LocationHelper.convertLocation, and marks it. showPoint is shared with
 * LocationMapActivity.
 */
package com.beldenia.androidbrowser.ui.map;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.util.LocationHelper;

/**
 * 在地图上标出 longitude、latitude 给出的点
 */
public class MapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Missing extras default to 0.
        LatLng point = LocationHelper.convertLocation(getIntent().getDoubleExtra("longitude", 0), getIntent().getDoubleExtra("latitude", 0), "android");
        showPoint(((MapView) findViewById(R.id.bmapView)).getMap(), point);
    }

    static void showPoint(BaiduMap map, LatLng point) {
        // Centres the map on the point first, then adds a marker with icon_attach; earlier markers
        // are not removed, so each call adds one more.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        map.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_attach)));
    }
}
