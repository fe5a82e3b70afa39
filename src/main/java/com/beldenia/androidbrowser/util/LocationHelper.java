/*
 * Wraps the location SDK and a weather lookup. GetLocationClient builds a configured
 * LocationClient. GetCityCode maps a city name to a code from the bundled city XML, and
 * GetWeatherFromServer fetches weather text for that code over HTTP. convertLocation turns raw
 * coordinates into the map SDK's coordinate system.
 */
package com.beldenia.androidbrowser.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.beldenia.androidbrowser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @类描述(ClassDescription): 地址定位辅助类
 */
public class LocationHelper {
    //创建定位服务实例
    public static LocationClient GetLocationClient(Context context, int scanSpan, boolean ignoreLocationMode) {
        //创建定位服务实例
        LocationClient locationClient = new LocationClient(context.getApplicationContext());
        // Intranet mode or ignoreLocationMode selects high accuracy; otherwise battery-saving mode
        // is used.
        LocationClientOption option = new LocationClientOption();
        if (ignoreLocationMode || Utility.GetApplication(context).isIntranet()) {
            //定位模式,高精
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        }
        option.SetIgnoreCacheException(false);
        // A scanSpan of 0 or less leaves the scan span unset on the option.
        if (scanSpan > 0)
            //刷新频繁
            option.setScanSpan(scanSpan);
        //需要获取详细地址信息
        if (!Utility.GetApplication(context).isIntranet()) {
            // Address details are requested only outside intranet mode.
            option.setIsNeedAddress(true);
        }
        locationClient.setLocOption(option);
        return locationClient;
    }

    /**
     * 根据城市编码获取天气信息
     * @param cityCodeStr
     * @throws IOException
     */
    public static String GetWeatherFromServer(String cityCodeStr)
            throws IOException {
        try {
            // cityCodeStr is placed into the path as is, with no encoding.
            URL url = new URL("http://m.weather.com.cn/atad/" + cityCodeStr
                    + ".html");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            con.setRequestProperty("Charset", "utf-8");
            con.setConnectTimeout(Utility.ConectionTimeout);
            con.setReadTimeout(Utility.ReadTimeout);
            con.connect();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                String readline;
                String ret = "";
                // Lines are concatenated without separators, so the returned text has no line
                // breaks. The finally block disconnects even if reading fails.
                while ((readline = br.readLine()) != null) {
                    ret += readline;
                }
                br.close();
                return ret;
            } finally {
                con.disconnect();
            }

        } catch (IOException ex) {
            // Rethrows, so every IOException still reaches the caller.
            throw ex;
        }
    }

    /**
     * 根据城市名称获取获取城市编码
     * @param context
     * @param cityName
     */
    public static String GetCityCode(Context context, String cityName) {
        XmlResourceParser xmlp = context.getResources().getXml(R.xml.city);
        try {
            // Walks the city resource event by event. At each start tag named "d", attribute d2 is
            // compared with cityName, and d1 is returned on the first match. Returns null if
            // nothing matches or parsing fails, and the parser is closed either way.
            while (xmlp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlp.getEventType() == XmlPullParser.START_TAG) {
                    // 根据属性名字获取属性值
                    if (xmlp.getName().equals("d")) {
                        String cityCode = xmlp.getAttributeValue(null, "d1");
                        String name = xmlp.getAttributeValue(null, "d2");
                        if (cityName.equals(name))
                            return cityCode;
                    }
                }
                // 解析下一个节点
                xmlp.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            xmlp.close();
        }
        return null;
    }

    /**
     * 将指定平台的经纬度坐标转换为百度地图坐标。
     *
     * @param longitude 经度
     * @param latitude 纬度
     * @param platform 所属平台
     * @return 返回目标坐标系转换结果。
     */
    public static LatLng convertLocation(double longitude, double latitude, String platform){
        // LatLng takes latitude first, so the arguments are in the reverse order of this method's
        // parameters.
        LatLng sourceLatLng = new LatLng(latitude, longitude);

        CoordinateConverter converter = new CoordinateConverter();

        LatLng desLatLng;
        // A null, empty or "android" platform is treated as COMMON coordinates, and any other
        // value as GPS; for example, "ios" selects GPS.
        if (TextUtils.isEmpty(platform) || platform.equals("android")){
            converter.from(CoordinateConverter.CoordType.COMMON);
        }else{
            converter.from(CoordinateConverter.CoordType.GPS);
        }

        converter.coord(sourceLatLng);
        desLatLng = converter.convert();

        return desLatLng;
    }
}
