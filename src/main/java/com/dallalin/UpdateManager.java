package com.dallalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Asks the app's site for the newest version and offers it when it is newer than the installed
 * one. No network, an HTTP error or a bad answer shows nothing, and the app goes on.
 */
public class UpdateManager {

    /**
     * The version file, {"versionCode": N, "url": "..."}. Not final, so a run or a test can point
     * it at a server on this machine.
     */
    public static String UPDATE_URL = "https://videohub.example/update.json";

    private Context context;

    public UpdateManager(Context context) { this.context = context; }

    public void checkUpdate() { new CheckUpdateTask().execute(UPDATE_URL); }

    private class CheckUpdateTask extends AsyncTask<String, Void, JSONObject> {
        @Override protected JSONObject doInBackground(String... p) {
            try {
                // The timeouts keep a silent server from holding the app's AsyncTask queue.
                URLConnection conn = new URL(p[0]).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // getInputStream throws on an HTTP error, so only a good answer is read.
                try (InputStream in = conn.getInputStream()) {
                    return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            } catch (Exception e) { return null; }
        }
        @Override protected void onPostExecute(JSONObject info) {
            if (info == null) return;
            try {
                int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (info.getInt("versionCode") > installed) {
                    new AlertDialog.Builder(context)
                            .setTitle("Update Available")
                            .setPositiveButton("Update", new UpdateClickListener(info.getString("url")))
                            .setNegativeButton("Later", null)
                            .show();
                }
            } catch (Exception e) {}
        }
    }

    class UpdateClickListener implements DialogInterface.OnClickListener {
        private String url;
        UpdateClickListener(String url) { this.url = url; }
        public void onClick(DialogInterface dialog, int which) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
