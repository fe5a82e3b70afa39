/*
 * Robolectric tests for three screens, the map, the image viewer and the image clipper, each
 * started with the extras the app passes. jpeg() writes real image files that these tests and
 * MediaTest decode.
 */
package com.beldenia.androidbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.beldenia.androidbrowser.ui.map.MapActivity;
import com.welroza.clippic.MainActivity;
import com.welroza.clippic.ShowImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * TemporaryFolder gives each test an empty directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes an all-black RGB image of the given size as a JPEG file. The directory must already
     * exist, since ImageIO does not create it.
     */
    static File jpeg(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void mapShowsThePointConvertedToBaiduCoordinates() {
        // A point given as 116.404, 39.915 is expected at about 39.9214, 116.4104 on the map, a
        // shift of roughly 0.0064 in each coordinate, checked to within 0.0005.
        Intent intent = new Intent().putExtra("longitude", 116.404).putExtra("latitude", 39.915);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        assertEquals(39.9214, baiduMap.getMapStatus().target.latitude, 0.0005);
        assertEquals(116.4104, baiduMap.getMapStatus().target.longitude, 0.0005);
        // The marker must sit exactly on the converted centre, not on the raw input point.
        assertEquals(baiduMap.getMapStatus().target, baiduMap.getMarkers().get(0).getPosition());
    }

    @Test
    public void showImageShowsTheImageAtId() throws Exception {
        ArrayList<String> images = new ArrayList<String>(Arrays.asList(
                jpeg(folder.getRoot(), "a.jpg", 40, 30).getPath(), jpeg(folder.getRoot(), "b.jpg", 60, 20).getPath()));
        // ID is a zero-based index: 1 picks b.jpg, so the shown bitmap must be 60x20.
        Intent intent = new Intent().putExtra("image", images).putExtra("ID", 1);
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.id_showImage)).getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    @Test
    public void clipSavesTheFramedPartAsJpegOrCancels() throws Exception {
        Intent intent = new Intent().putExtra("path", jpeg(folder.getRoot(), "photo.jpg", 800, 600).getPath());
        MainActivity clip = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the clip screen posts after setup before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        clip.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        String path = shadowOf(clip).getResultIntent().getStringExtra("path");
        assertTrue(path.endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertTrue(options.outWidth > 0);
        // An 800x600 photo must yield a square crop.
        assertEquals(options.outWidth, options.outHeight);

        File images = new File(path).getParentFile();
        for (File saved : images.listFiles()) {
            saved.delete();
        }
        // Replaces the output directory with a plain file of the same name, so the next save has
        // nowhere to write and must answer RESULT_CANCELED.
        images.delete();
        images.createNewFile();
        clip = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        clip.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());

        clip = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        clip.findViewById(R.id.btn_back).performClick();
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());
        // Back finishes with RESULT_CANCELED and no result intent at all.
        assertNull(shadowOf(clip).getResultIntent());
    }
}
