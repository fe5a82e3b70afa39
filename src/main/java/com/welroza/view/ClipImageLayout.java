/*
 * Custom view for picking a square crop of an image. A single Matrix maps bitmap coordinates to
 * view coordinates: one-finger drags translate it, pinch gestures scale it around the focus point,
 * and onDraw draws the bitmap through it. place() sets the first fill-and-centre transform lazily,
 * once the view has a size. clip() replays the same matrix onto a frame-sized bitmap, so the
 * output matches what is visible in the frame. init must be called before clip, which draws the
 * bitmap unchecked.
 */
package com.welroza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 裁剪图片：图片在正方形裁剪框下可拖动、缩放，clip() 取出框内的部分
 */
public class ClipImageLayout extends View {
    /**
     * 裁剪框左右两边的留白（像素）
     */
    private static final int FRAME_PADDING = 40;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Last pointer position, used to turn each move event into a delta.
     */
    private float lastX, lastY;
    /**
     * init resets this so a newly loaded image is fitted again.
     */
    private boolean placed;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, and postScale composes it
                // onto the current transform, so zooming accumulates.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void init(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        placed = false;
        invalidate();
    }

    /**
     * 裁剪框：居中的正方形
     */
    private Rect getFrame() {
        // For a 1080x1920 view, size is 1000, left is 40 and top is 460.
        int size = Math.min(getWidth(), getHeight()) - 2 * FRAME_PADDING;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * 第一次显示时让图片铺满裁剪框并居中
     */
    private void place() {
        // Before layout the width is 0; returning without setting placed lets the next draw try
        // again.
        if (placed || bitmap == null || getWidth() == 0) {
            return;
        }
        Rect frame = getFrame();
        // Taking the max makes the image cover the frame on both axes. For example, a 2000x1000
        // bitmap in a 1000-pixel frame gets scale max(0.5, 1) = 1 and overflows left and right.
        float scale = Math.max((float) frame.width() / bitmap.getWidth(), (float) frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
        placed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pans only for one-finger moves while no pinch is running, so a pinch does not also drag
        // the image.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        // Updated on every event, including down, so a new drag starts from the touch point
        // instead of jumping.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true keeps the view receiving the whole gesture stream.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        place();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
        Rect frame = getFrame();
        // Four rectangles shade the area above, below, left and right of the frame, leaving the
        // frame itself clear.
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * @return 裁剪框内的图片
     */
    public Bitmap clip() {
        place();
        Rect frame = getFrame();
        // Areas of the frame that the image does not cover stay transparent in the ARGB result.
        Bitmap result = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Shifting by the frame origin makes the frame's top-left corner land at (0,0) of the
        // result.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, matrix, null);
        return result;
    }
}
