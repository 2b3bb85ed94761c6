/*
 * Fetches weather text and icon bytes over plain HTTP GET. getWeatherData appends the caller's
 * query string to the weather base URL and returns the body as text, and getImage appends an icon
 * code to the image base URL and returns the raw bytes. Each call opens its own connection, prints
 * and swallows any exception, and returns null on failure, so callers must null-check.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherHttpClient {

    private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?";
    private static String IMG_URL = "http://openweathermap.org/img/w/";
    private static String appid = "&appid=YOUR_APP_ID";

    /**
     * 根据查询参数获取天气数据
     */
    public String getWeatherData(String location) {
        HttpURLConnection con = null;
        InputStream is = null;

        try {
            // location is appended as given after the '?', so it must already be a URL-encoded
            // query string; nothing is escaped here.
            con = (HttpURLConnection) (new URL(BASE_URL + location)).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            // Let’s read the response
            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // readLine strips line terminators, so each line is re-appended with CRLF.
            while ((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();
            return buffer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs after the return above as well; any exception is swallowed, including a
            // NullPointerException when is or con was never assigned.
            try {
                is.close();
            }
            catch (Throwable t) {
            }
            try {
                con.disconnect();
            }
            catch (Throwable t) {
            }
        }

        // Reached only after a caught exception, for example when an HTTP status of 400 or above
        // makes getInputStream throw.
        return null;

    }

    /**
     * 根据图标代码来获取小图标数据
     */
    public byte[] getImage(String code) {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            con = (HttpURLConnection) (new URL(IMG_URL + code)).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();

            // Read the response
            is = con.getInputStream();
            // Copies in 1024-byte chunks, writing only the count read actually filled; -1 marks
            // end of stream.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while ((read = is.read(buffer)) != -1)
                baos.write(buffer, 0, read);

            // The finally block still runs after this return and closes the stream and connection.
            return baos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (Throwable t) {
            }
            try {
                con.disconnect();
            }
            catch (Throwable t) {
            }
        }

        return null;
    }
}
