/*
 * Loads contact display photos on a background thread and puts them into ImageViews, keeping
 * decoded bitmaps in a cache that every instance shares. getPhoto queues an ImageLoader on a
 * single worker thread. The loader checks the cache, or else opens and decodes the contact's
 * display photo, then posts the request to the handler, which sets the bitmap on the view. Cached
 * bitmaps sit behind soft references with a store time, so the collector may drop them and entries
 * older than ten minutes are reloaded. getPhoto must not be called after destroy, which drops the
 * executor.
 */
package com.ixlevan.android.voip;

import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactPhotoCache {

    /**
     * The map is static, so entries outlive any one instance; it is keyed by contact id, and every
     * read or write of it here is done while holding mSync.
     */
    private static Map<Long, TimeObject> mBitmapCache = new ConcurrentHashMap<Long, TimeObject>();
    private ExecutorService mExecutor;
    private Handler mHandler;
    private static Object mSync = new Object();

    public ContactPhotoCache() {

        // The no-argument Handler binds to the looper of the constructing thread, so loader
        // results are delivered there; setImageBitmap must run on the view's thread, so this
        // object has to be built on that thread.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {

                switch (msg.what) {
                case 1:
                    ImageRequest requestItem = (ImageRequest) msg.obj;
                    // A request with no bitmap (negative id, no photo, failed decode) is dropped,
                    // so the view keeps whatever it already showed.
                    if (requestItem != null && requestItem.targetView != null && requestItem.bitmap != null) {
                        try {
                            requestItem.targetView.setImageBitmap(requestItem.bitmap);
                            // Clearing the fields after use releases the request's hold on the
                            // view and bitmap once the message has been handled.
                            requestItem.targetView = null;
                            requestItem.bitmap = null;
                            requestItem.contactId = null;
                        } catch (Throwable e) {
                            MktLog.e("[RC]ContactPhotoCache", "assigning image to target view", e);
                        }
                    }
                    break;
                }
            }
        };

        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void destroy() {

        if (mExecutor != null) {
            // shutdownNow interrupts a running loader, which checks Thread.interrupted before and
            // after loading, and drops any loaders still queued.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        if (mHandler != null) {
            // Pending results are discarded; a loader that finishes later reads mHandler as null
            // and posts nothing.
            mHandler.removeMessages(1);
            mHandler = null;
        }
        // clearCache removes only entries whose bitmaps are already gone, so live bitmaps stay in
        // the static map for the next instance.
        clearCache();
        System.gc();
    }

    private void clearCache() {

        synchronized (mSync) {
            // ConcurrentHashMap's key-set iterator tolerates removals made during this loop.
            Set<Long> set = mBitmapCache.keySet();
            for (Long key : set) {
                TimeObject photo = mBitmapCache.get(key);
                if (photo == null) {
                    mBitmapCache.remove(key);
                } else {
                    SoftReference<Bitmap> bitmapRef = photo.bitmapRef;
                    if (bitmapRef == null || bitmapRef.get() == null) {
                        mBitmapCache.remove(key);
                    }
                }
            }
        }
    }

    private Bitmap getFromCache(long contactId) {

        synchronized (mSync) {
            TimeObject timeObject = mBitmapCache.get(contactId);
            // An entry past its ten-minute age counts as a miss even if its bitmap is still held,
            // which makes the loader decode it again and replace it.
            if (timeObject != null && !isNeedRefreshPhoto(timeObject)) {
                SoftReference<Bitmap> bitmapRef = timeObject.bitmapRef;
                if (bitmapRef != null) {
                    Bitmap bitmap = bitmapRef.get();
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }
            return null;
        }
    }

    private boolean isNeedRefreshPhoto(TimeObject timeObject) {

        long oldTime = timeObject.time;
        long now = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600000 ms; an entry stored at time t is stale when read at t + 600001
        // but still fresh at t + 600000.
        return (now - oldTime > 10 * 60 * 1000) ? true : false;
    }

    private void addToCache(long contactId, Bitmap bitmap) {

        synchronized (mSync) {
            // Negative ids and null bitmaps are never cached.
            if (contactId >= 0 && bitmap != null) {
                TimeObject timeObject = mBitmapCache.get(contactId);
                if (timeObject != null) {
                    SoftReference<Bitmap> bitmapRef = timeObject.bitmapRef;
                    if (bitmapRef != null) {
                        bitmapRef.clear();
                        System.gc();
                    }
                }
                // The replacing entry restarts the ten-minute age from the current time.
                TimeObject newTimeObject = new TimeObject(new SoftReference<Bitmap>(bitmap), System.currentTimeMillis());
                mBitmapCache.put(contactId, newTimeObject);
            }
        }
    }

    public void getPhoto(Long contactId, ImageView targetView) {

        // A null view queues nothing.
        if (targetView != null) {
            ImageRequest item = new ImageRequest(contactId, targetView);
            ImageLoader loader = new ImageLoader(item);
            mExecutor.execute(loader);
        }
    }

    public InputStream openDisplayPhoto(long contactId) {

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        FileInputStream photoStream = null;
        try {
            AssetFileDescriptor fd = IxleVanApp.getContextRC().getContentResolver()
                    .openAssetFileDescriptor(photoUri, "r");
            // A contact without a display photo makes the open throw an IOException, which is
            // caught, so null is returned.
            photoStream = fd.createInputStream();
        } catch (IOException e) {
        }
        return photoStream;
    }

    /**
     * Pairs a soft reference to a decoded bitmap with the wall-clock time in milliseconds when it
     * was cached.
     */
    private class TimeObject {
        public SoftReference<Bitmap> bitmapRef;
        public long time;

        public TimeObject(SoftReference<Bitmap> bitmap, long time) {

            this.bitmapRef = bitmap;
            this.time = time;
        }
    }

    /**
     * Carries the id and target view to the loader and the decoded bitmap back to the handler,
     * which clears all three fields.
     */
    private class ImageRequest {

        public Long contactId;
        public ImageView targetView;
        public Bitmap bitmap;

        public ImageRequest(Long contactId, ImageView targetView) {

            this.contactId = contactId;
            this.targetView = targetView;
        }
    }

    private class ImageLoader implements Runnable {

        private ImageRequest requestItem;

        public ImageLoader(ImageRequest photoItem) {

            requestItem = photoItem;
        }

        @Override
        public void run() {

            // An interrupt from destroy's shutdownNow ends the task before any work is done.
            if (Thread.interrupted()) {
                return;
            }

            Bitmap bitmap = null;

            if (requestItem.contactId >= 0) {
                bitmap = getFromCache(requestItem.contactId);

                if (bitmap == null) {
                    InputStream is = openDisplayPhoto(requestItem.contactId);
                    // BitmapFactory returns null for a null stream, so a missing photo flows on as
                    // a null bitmap and is not cached.
                    bitmap = BitmapFactory.decodeStream(is);
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bitmap != null) {
                        addToCache(requestItem.contactId, bitmap);
                    }
                }

                // A second check after the slow load and decode keeps a shut-down cache from
                // posting a result.
                if (Thread.interrupted()) {
                    return;
                }
            }

            requestItem.bitmap = bitmap;
            // mHandler is read once into a local because destroy can set it to null from another
            // thread between the check and the send.
            Handler handler = mHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1, requestItem));
            }
        }
    }
}
