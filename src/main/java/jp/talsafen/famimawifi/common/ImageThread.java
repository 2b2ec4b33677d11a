/*
 * Loads one image for a Handler, trying the in-memory cache first, then a local file, then a
 * download. It reports the result in a Message whose arg1 is 0 when a bitmap was found and 1
 * otherwise. The empty-URL and cache-hit cases are answered at once on the caller's thread. The
 * other cases run on a new thread, which saves a downloaded image to disk, puts any bitmap it gets
 * into the memory cache and then posts the Message. The Message is obtained once in execute and
 * kept in a field for the worker thread to fill and send.
 */
package jp.talsafen.famimawifi.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import jp.talsafen.famimawifi.task.GetImagesTask;
import jp.talsafen.famimawifi.util.ImageUtil;

public class ImageThread {

    private static String TAG = "ImageThread";

    private Handler handler;

    private String imageUrl;
    private String imageName;

    private Message msg;

    public ImageThread(Handler handler, String url_str, String fileName) {
        this.handler = handler;
        this.imageUrl = url_str;
        this.imageName = fileName;
    }

    public void execute() {

        msg = handler.obtainMessage();
        // arg1 starts at 1 and becomes 0 only when a bitmap is found, so every path that finds
        // none reports 1 and leaves obj null.
        msg.arg1 = 1;

        if (imageUrl == null || "".equals(imageUrl)) {
            // handleMessage runs the handler's code directly on the calling thread instead of
            // queuing it, so the result is handled before execute returns.
            handler.handleMessage(msg);
            return;
        }

        // Memory cache entries are keyed by imageName, not by the URL.
        Bitmap image = getCacheBitmap(imageName);

        if (image != null) {
            msg.arg1 = 0;
            msg.obj = image;
            handler.handleMessage(msg);
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Looks for a saved copy under FMConst.FM_FILE_NAME with the same imageName before
                // downloading anything.
                Bitmap bitmap = ImageUtil.getLocalImage(FMConst.FM_FILE_NAME, imageName);

                if (bitmap == null) {
                    Log.i(TAG, imageName + "GetImagesTask開始しました。");
                    GetImagesTask task = new GetImagesTask();
                    // Each download gets a new cached thread pool, and get() below blocks this
                    // worker thread until the task finishes.
                    task.executeOnExecutor(Executors.newCachedThreadPool(), imageUrl);

                    byte[] buf = null;

                    try {
                        buf = task.get();
                    } catch (InterruptedException e) {
                        // An interrupted or failed download leaves buf null, so nothing is decoded
                        // or saved and the message reports failure.
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    if (buf != null) {
                        // decodeByteArray returns null for bytes it cannot decode;
                        // saveImageToLocal and saveImageToCache both skip a null bitmap.
                        bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                        saveImageToLocal(bitmap);
                    }
                }

                // A bitmap read from disk is also put into memory here, so the next execute for
                // the same name is answered from the cache.
                saveImageToCache(imageName, bitmap);
                sendMessage(bitmap);

            }
        }).start();

    }

    private void sendMessage(Bitmap bitmap) {
        if (bitmap != null) {
            msg.arg1 = 0;
            msg.obj = bitmap;
        }

        // Unlike the early returns in execute, this queues the message to the handler's Looper,
        // because it runs on the worker thread.
        handler.sendMessage(msg);
    }

    private Bitmap getCacheBitmap(String key) {
        return ImageLoader.getInstance().getBitmapFromMemoryCache(key);
    }

    /**
     * A write error is printed and dropped, so the bitmap is still cached and sent even when the
     * file could not be saved.
     */
    private void saveImageToLocal(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                ImageUtil.saveImageToLocal(bitmap, FMConst.FM_FILE_NAME, imageName, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveImageToCache(String key, Bitmap bitmap) {
        if (bitmap != null) {
            ImageLoader.getInstance().addBitmapToMemoryCache(key, bitmap, false);
        }
    }
}
