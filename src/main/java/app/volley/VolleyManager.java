/*
 * Builds and holds one Volley request queue and one image loader for the app. getInstance creates
 * the single shared instance on its first call. The constructor stores the application context and
 * builds the queue through getRequestQueue. It then wraps that queue in an ImageLoader whose
 * in-memory cache keeps bitmaps by URL. The queue caches responses on disk and is started as soon
 * as it is created.
 */
package app.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class VolleyManager {
    public static Context appContext;

    public RequestQueue requestQueue;
    public ImageLoader imageLoader;
    public static VolleyManager instance;

    public VolleyManager(Context context) {
        // This must run before getRequestQueue, which reads appContext and would fail while it is
        // still null.
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    public final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(20);
                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }
                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }
    public static synchronized VolleyManager getInstance(Context context) {
        // synchronized makes concurrent first calls build only one instance; later context
        // arguments are ignored.
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            Context applicationContext = appContext.getApplicationContext();

        // Set up the network to use HttpURLConnection as the HTTP client.
            BasicNetwork network = new BasicNetwork(new HurlStack());

            // set up the request queue with the filepath for disk cache
            File cacheDir = new File(applicationContext.getCacheDir(), "volley");
            // Responses are cached in a volley folder under the app cache directory.
            DiskBasedCache cache = new DiskBasedCache(cacheDir);
            RequestQueue queue = new RequestQueue(cache, network);
            // Manually starting RequestQueue
            queue.start();
            requestQueue = queue;

    }
        return requestQueue;
    }

}
