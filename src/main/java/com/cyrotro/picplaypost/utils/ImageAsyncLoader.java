/*
 * Loads bitmaps for image views off the UI thread and caches them in two tiers. load() looks up
 * the key first in a per-instance, access-ordered map of up to ten bitmaps, then in a static map
 * of soft references that receives entries evicted from the first map and is shared by every
 * instance. On a miss, a background task asks the registered ImageProvider for the bitmap.
 * Meanwhile the view shows a placeholder drawable that holds a weak link to that task, so a later
 * load on the same view can find and cancel it. Every load call pushes back a single delayed job
 * that empties both caches ten seconds after the most recent load.
 */
package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageAsyncLoader<T> {

    // -----------------------------------------------------------------------------------------------------------------
    // --- utils
    private static byte threadCounter;
    /**
     * The counter is a byte, so after 127 ids it wraps to -128; the id only labels background
     * thread names.
     */
    private static byte nextThreadId(){  return ++threadCounter; }

    private static final ConcurrentHashMap<Object, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>( 5 );
    /**
     * The third constructor argument true selects access order, so reads move an entry to the
     * newest end and the eldest entry is the least recently used one.
     */
    private final HashMap<T, Bitmap> lruCache = new LinkedHashMap <T, Bitmap> ( 5, 0.75f, true ) {
        @Override protected boolean removeEldestEntry ( Map.Entry<T, Bitmap> eldest ) {
            // This is checked after each put. When an eleventh entry arrives, the least recently
            // used one moves into the soft cache, so this map stays at ten entries while the
            // evicted bitmap stays reachable until the garbage collector clears soft references.
            if ( size () > 10 ) {
                softCache.put ( eldest.getKey (), new SoftReference<Bitmap> ( eldest.getValue () ) );
                return true;
            }
            return false;
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
    // --- instance
    public static interface ImageProvider<T> {
        Bitmap provide ( T key );
    }

            /**
             * The no-argument Handler binds to the looper of the thread that constructs the
             * loader, so the clear job runs on that thread.
             */
            private final Handler handler = new Handler();
    private final Runnable clearTask = new Runnable () {@Override public void run () {clearCache (); }};
    /**
     * With no provider set, every task yields a null bitmap, which is never cached or shown.
     */
    ImageProvider<T> provider;

    // -----------------------------------------------------------------------------------------------------------------
    // --- constructor / properties
    private int reqWidth, reqHeight;
    public ImageAsyncLoader(int w, int h){
        reqWidth = w;
        reqHeight = h;
    }

    /**
     * On a hit, the cached bitmap is shown at once, and any pending task for a different key is
     * cancelled first so it cannot overwrite it later; on a miss a task is started.
     */
    public void load (T key, ImageView view) {

        scheduleClear();
        Bitmap bitmap = getCachedBitmap ( key );
        if ( bitmap == null )
            startLoad ( key, view );
        else {
            cancelStaleTask ( key, view );
            view.setImageBitmap ( bitmap );
        }
    }

    /**
     * Returns false only when the view's current task is already loading this same key, which
     * tells startLoad not to start another; otherwise any task found is cancelled and true is
     * returned. A task records its key only once its background work starts, so a task still
     * queued has a null key and is replaced even for the same key.
     */
    private boolean cancelStaleTask ( T key, ImageView view ) {
        BitmapExtractorTask task = getTask ( view );
        if ( task != null ) {
            if ( task.key != null && task.key.equals ( key ) )
                return false;
            else
                task.cancel ( true );
        }
        return true;
    }

    private void startLoad ( T key, ImageView view ) {
        // A null key clears the view's image; the load still proceeds and passes null to the
        // provider.
        if( key == null )
            view.setImageDrawable ( null );

        if ( cancelStaleTask ( key, view ) ) {
            BitmapExtractorTask task = new BitmapExtractorTask ( view );
            // The placeholder is set before execute so getTask can find this task from the view
            // while it runs.
            view.setImageDrawable ( new AsyncDrawable ( task ) );
            task.execute ( key );
        }
    }

    public void setProvider(ImageProvider<T> p){
        provider = p;
    }

    /**
     * Returns null when the view is null, shows some other drawable, or the task has already been
     * garbage collected.
     */
    private BitmapExtractorTask getTask(ImageView view) {
        if ( view != null ) {
            Drawable drawable = view.getDrawable ();
            if ( drawable instanceof ImageAsyncLoader.AsyncDrawable ) {
                AsyncDrawable asyncDrawable = ( AsyncDrawable ) drawable;
                return asyncDrawable.getTask ();
            }
        }
        return null;
    }

    private void cacheBitmap(T key, Bitmap bitmap) {
        if ( bitmap != null ) {
            // The lock matches the one in getCachedBitmap; null results from failed or cancelled
            // loads are never stored.
            synchronized ( lruCache ) {
                lruCache.put ( key, bitmap );
            }
        }
    }

    private Bitmap getCachedBitmap(T key){
        Bitmap bitmap;
        synchronized ( lruCache ) {
            bitmap = lruCache.get ( key );
            if ( bitmap != null ) {
                // Removing and re-adding the hit moves it to the most recent end of the LRU order.
                lruCache.remove ( key );
                lruCache.put ( key, bitmap );
                return bitmap;
            }
        }

        // A soft-cache hit is returned without being copied back into the LRU map; a cleared
        // reference is removed so the map keeps no dead entries.
        SoftReference<Bitmap> bitmapRef = softCache.get ( key );
        if ( bitmapRef != null ) {
            bitmap = bitmapRef.get ();
            if ( bitmap != null )
                return bitmap;
            else
                softCache.remove ( key );
        }
        return null;
    }

    public void clearCache () {
        lruCache.clear ();
        softCache.clear ();
    }

    private void scheduleClear() {
        // Removing the pending job before posting means each load pushes the clear back: loads at
        // 0 s and 7 s empty the caches at 17 s, not at 10 s.
        handler.removeCallbacks( clearTask );
        handler.postDelayed ( clearTask, 10 * DateUtils.SECOND_IN_MILLIS);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // --- inner - classes
    class AsyncDrawable extends ColorDrawable {

        private final WeakReference<BitmapExtractorTask> taskRef;

        public AsyncDrawable ( BitmapExtractorTask task ) {
            // The placeholder is a plain fill in this colour until the real bitmap arrives.
            super ( UIUtils.defaultTextColor );

            // Weak, so the drawable does not keep a finished or cancelled task alive.
            taskRef = new WeakReference<BitmapExtractorTask> ( task );
        }

        public BitmapExtractorTask getTask () {
            return taskRef.get ();
        }
    }

    class BitmapExtractorTask extends AsyncTask<T, Object, Bitmap> {

        private final WeakReference<ImageView> viewRef;
        private T key;

        public BitmapExtractorTask ( ImageView view ) {
            viewRef = new WeakReference<ImageView >( view );
        }

        protected Bitmap extract ( T... key ) {
            Thread.currentThread().setName("AT_BitmapExtractor_"+nextThreadId() );
            // Only the first argument is used as the key; it is stored here so cancelStaleTask can
            // compare it.
            this.key = key[ 0 ];
            return provider != null ? provider.provide ( this.key ) : null;
        }

        protected void showResult ( Bitmap bitmap ) {

            // A cancelled task's bitmap is discarded, and cacheBitmap then ignores the null.
            if ( this.isCancelled () )
                bitmap = null;

            cacheBitmap ( key, bitmap );
            if ( viewRef != null ) {
                ImageView view = viewRef.get ();
                if ( view == null )
                    return;
                // The task is read before the view's drawable may be replaced below, so the
                // identity check still sees the placeholder that named this task.
                BitmapExtractorTask task = getTask ( view );
				// views without a tag are cleared to transparent first
				if( view.getTag () == null )
					view.setImageDrawable ( new ColorDrawable ( 0 ) );
                // Only the task the view still points at may set the image, so a slower stale load
                // cannot overwrite a newer one.
                if ( this == task )
                    view.setImageBitmap ( bitmap );
            }
        }

        @Override
        protected Bitmap doInBackground ( T... key ) { return extract ( key ); }

        @Override
        protected void onPostExecute ( Bitmap result ) { showResult ( result ); }

    }
}
