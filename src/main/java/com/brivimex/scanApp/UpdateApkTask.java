/*
 * Downloads an APK from the URL given as the first parameter into the public Downloads directory
 * on a background thread, publishing percentage progress as the bytes arrive. On the main thread
 * it then opens the saved file with the package installer. doInBackground returns the saved path
 * on success or null after any exception, and onPostExecute uses that null to skip the installer.
 */
package com.brivimex.scanApp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateApkTask extends AsyncTask<String, Integer, String> {

    private final Context context;

    public UpdateApkTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String filename = "scanner.apk";
        // The name is fixed, so each download overwrites the file from the previous one.
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;

        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file; the streams are closed when it ends or fails

            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(destination)) {

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Reads in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream; for example, 512000 of 1024000 bytes publishes 50.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
            }
        } catch (Exception e) {
            Log.e("test", String.valueOf(e.getMessage()));
            // no installer for a missing or partial file
            return null;
        }
        return destination;
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (filePath == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity, and
        // Android refuses to start an activity from a non-activity context without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
