package com.velveza.callbreakmultiplayer.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.velveza.callbreakmultiplayer.constants.AppData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server chooser (AppData.chooseServerUrl) for the socket server with a GET, then hands
 * the reply body to the handler as message 200. When the request fails, the message carries
 * "Exception: ..." text instead, which is not JSON, so the callers' parse fails and is caught.
 */
public class ConnectTask extends AsyncTask<Void, Void, String> {

    private final Handler handler;

    public ConnectTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppData.getInstance().chooseServerUrl).openConnection();
            connection.setRequestMethod("GET");
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            connection.disconnect();
            return body.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Exception: " + ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Message message = new Message();
        message.what = 200;
        message.obj = result;
        handler.sendMessage(message);
    }
}
