package com.velritix.ane.AirTWShare.SugarMaths.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.velritix.ane.AirTWShare.Extension;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends fire-and-forget requests (stats, claps, tracking, views) off the UI thread. The "url"
 * extra names the endpoint; every other extra is posted as a form field under its own name, with
 * its value as text. Callers do not wait for the answer, which is only logged.
 */
public class SMService extends IntentService {

    private static final String KEY_URL = "url";

    public SMService() {
        super("SMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        String url = intent.getStringExtra(KEY_URL);
        if (extras == null || url == null || url.length() < 1) {
            Extension.log("SMService: no url to post to!");
            return;
        }

        HttpURLConnection connection = null;
        try {
            // Form body from all extras but the url, e.g. "savestats=like&news_id=12&stud_id=5".
            StringBuilder body = new StringBuilder();
            for (String key : extras.keySet()) {
                if (KEY_URL.equals(key))
                    continue;
                Object value = extras.get(key);
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(key, "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
            Extension.log("SMService.POST: " + url + " -> " + body);

            byte[] data = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);

            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.flush();
            os.close();

            int code = connection.getResponseCode();
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    code < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
                response.append(line);
            reader.close();

            Extension.log("SMService.RESPONSE(" + code + "): " + response);
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("SMService.ERROR: " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
