/*
 * Fetches bitmaps by URL one at a time and keeps them in a map keyed by URL that every instance
 * shares. On a hit, getImage returns the cached bitmap. On a miss, it queues an ImageDownloader
 * with the caller's position and returns null, and the bitmap later reaches the listener with that
 * position. Downloads run from the head of the queue: each one that finishes caches a non-null
 * bitmap, notifies the listener, removes its entry and starts the next.
 */
package com.alvimex.alvimex.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads images one after another and keeps them in a shared in-memory cache.
 */
public class ImageDownloadManager {
    /**
     * Created lazily by getImageCache, so read it only through that method.
     */
    private static HashMap<String, Bitmap> imageCache = null;
    ImageDownloadManagerListener imageDownloadManagerListener;
    private Context context;
    /**
     * Pending downloads in request order, each paired with the position to report back; the head
     * is the one being fetched.
     */
    private ArrayList<Pair<ImageDownloader, Integer>> queue = new ArrayList<>();

    public ImageDownloadManager(Context activity) {
        this.context = activity;
    }

    private static HashMap<String, Bitmap> getImageCache() {
        if (imageCache == null)
            imageCache = new HashMap<>();
        return imageCache;
    }

    public static void clearImageCache() {
        getImageCache().clear();
    }

    public boolean hasImage(String imageUrl) {
        return getImageCache().containsKey(imageUrl);
    }

    public Bitmap getImage(String imageUrl, final int position) {
        if (getImageCache().containsKey(imageUrl)) {
            return getImageCache().get(imageUrl);
        } else {
            // Each call for an uncached URL adds a new entry, even when the same URL is already
            // queued.
            ImageDownloader imagedownloader = ImageDownloader.getImageFromUrl(context, imageUrl);
            Pair<ImageDownloader, Integer> pair = new Pair<>(imagedownloader, position);
            queue.add(pair);
            // Starts the chain only when no queued download is running; otherwise the running
            // download's callback reaches this entry later.
            if (!isRunning()) {
                downloadImages();
            }
        }
        return null;
    }

    private boolean isRunning() {
        if (queue.size() > 0) {
            for (Pair<ImageDownloader, Integer> pair : queue) {
                if (pair.first.isRunning())
                    return true;
            }
        }
        return false;
    }

    private void downloadImages() {
        if (queue.size() > 0) {
            final Pair<ImageDownloader, Integer> pair = queue.get(0);
            final ImageDownloader imageDownloader = pair.first;
            final Integer position = pair.second;

            imageDownloader.setImageListener(new ImageDownloader.ImageDownloaderListener() {
                @Override
                public void onSuccess(ImageDownloader imageDownload, Bitmap bitmap) {
                    // A null bitmap is neither cached nor reported, but its entry is still removed
                    // so the queue keeps moving.
                    if (bitmap != null) {
                        getImageCache().put(imageDownload.imageUrl, bitmap);
                        onImageLoad(imageDownload.imageUrl, bitmap, position);
                    }
                    queue.remove(pair);
                    downloadImages();
                }
            });
            imageDownloader.getImage();
        }
    }

    public void setImageListner(ImageDownloadManagerListener listener) {
        this.imageDownloadManagerListener = listener;
    }

    /**
     * Needs a listener set through setImageListner before any download completes; with none this
     * throws NullPointerException.
     */
    void onImageLoad(String imageUrl, Bitmap bitmap, int position) {
        imageDownloadManagerListener.onGetImage(imageUrl, bitmap, position);
    }

    public static void addImageInCache(Bitmap bm, String imageUrl) {
        getImageCache().put(imageUrl, bm);
    }

    public interface ImageDownloadManagerListener {
        void onGetImage(String imageUrl, Bitmap bitmap, int position);
    }
}
