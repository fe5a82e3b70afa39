// Stand-in for the Baidu map SDK's MapView: a plain view holding its BaiduMap; it renders no map
// tiles, only a marker dot at the centre once a marker is added.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(232, 236, 224));
        paint.setColor(Color.rgb(220, 40, 40));
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!map.getMarkers().isEmpty()) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 12, paint);
        }
    }
}
