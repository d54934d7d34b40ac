/*
 * Downloads one image on a background thread and hands the decoded bitmap to a single listener on
 * the UI thread. The caller sets the listener and then calls getImage. getImage runs the task only
 * when a context is present and the network is reachable; otherwise nothing runs and the listener
 * is never called. As an AsyncTask, each instance can run only once.
 */
package com.alvimex.alvimex.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alvimex.alvimex.utility.Utility;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
    ImageDownloaderListener imageDownloaderListener;
    public String imageUrl;
    private Context context;

    public void setImageListener(ImageDownloaderListener imageDownloaderListener) {
        this.imageDownloaderListener = imageDownloaderListener;
    }

    public ImageDownloader(Context activity, String url) {
        this.context = activity;
        this.imageUrl = url;
    }

    @Override
    protected Bitmap doInBackground(String... uri) {
        Bitmap bitmap = null;
        // The URL arrives from execute(imageUrl) in getImage.
        String url = uri[0];
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // onPostExecute runs on the UI thread, so the listener can update views directly.
        onSuccess(bitmap);
    }

    void onSuccess(Bitmap bitmap) {
        imageDownloaderListener.onSuccess(this, bitmap);
    }

    public interface ImageDownloaderListener {
        void onSuccess(ImageDownloader imageDownload, Bitmap bitmap);
    }

    public boolean isRunning() {
        return (this.getStatus() == AsyncTask.Status.RUNNING);

    }

    public static ImageDownloader getImageFromUrl(Context activity, String url) {
        return new ImageDownloader(activity, url);
    }

    public void getImage() {
        if (context != null && Utility.isNetworkAvailable(context)) {
            this.execute(imageUrl);
        }
    }
}
