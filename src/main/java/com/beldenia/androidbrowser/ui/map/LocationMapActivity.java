/*
 * Lets the user take their current position: a location client reports fixes, each fix moves the
 * map, fills the address text and enables the OK button, and OK returns the last fix as a script
 * object literal under location. The listener and the click handler share the location field,
 * which holds the most recent fix.
 */
package com.beldenia.androidbrowser.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.util.LocationHelper;

/**
 * 地图选址：定位后显示所在位置和地址，确定后以 "location" 返回 {longitude:…,latitude:…,address:'…'}
 */
public class LocationMapActivity extends Activity {
    private LocationClient locationClient;
    private BDLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        final MapView mapView = (MapView) findViewById(R.id.mapView);
        final TextView txtAddr = (TextView) findViewById(R.id.tv_addr);
        final Button btnOk = (Button) findViewById(R.id.btn_ok);

        locationClient = LocationHelper.GetLocationClient(this, 0, true);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation received) {
                // Each fix replaces the previous one and adds a marker through
                // MapActivity.showPoint; the OK button is enabled here.
                location = received;
                MapActivity.showPoint(mapView.getMap(), new LatLng(received.getLatitude(), received.getLongitude()));
                txtAddr.setText(received.getAddrStr() == null ? "" : received.getAddrStr());
                btnOk.setEnabled(true);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // escapeJs keeps quotes in the address from ending the single-quoted string; a
                // null address becomes empty.
                String address = location.getAddrStr() == null ? "" : BlankActivity.escapeJs(location.getAddrStr());
                // For example, longitude 116.4, latitude 39.9 and address abc give
                // {longitude:116.4,latitude:39.9,address:'abc'}.
                String result = "{longitude:" + location.getLongitude() + ",latitude:" + location.getLatitude() + ",address:'" + address + "'}";
                setResult(RESULT_OK, new Intent().putExtra("location", result));
                finish();
            }
        });
        // Started after the listener and click handler are set, so no fix can arrive before they
        // exist.
        locationClient.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates together with the screen.
        locationClient.stop();
    }
}
