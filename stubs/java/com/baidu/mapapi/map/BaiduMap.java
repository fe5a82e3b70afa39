// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status (centre) and the markers added.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    private MapStatus status = new MapStatus(null);
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        view.invalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void addOverlay(OverlayOptions options) {
        markers.add((MarkerOptions) options);
        view.invalidate();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
