package com.Veldavio;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads drawables on a thread pool. lock() pauses queued tasks, and after the first lock(), tasks
 * whose position is outside startLimit..stoplimit are dropped.
 */
public class ImgLoader {

    private HashMap<String, SoftReference<Drawable>> imageCache = null;
    private BlockingQueue<Runnable> queue = null;
    private ThreadPoolExecutor executor = null;
    private Object lock = new Object();
    private volatile boolean canload = true;
    private boolean firstLoad = true;
    private int startLimit=0,stoplimit=11;


    /**
     * With an unbounded queue the pool never grows past its 3 core threads, so the maximum of 5 is
     * never reached.
     */
    public ImgLoader() {
        imageCache = new HashMap<String, SoftReference<Drawable>>();
        //創建一个队列，该列用来存放任务
        queue = new LinkedBlockingQueue<Runnable>();
        //创建一个线程池
        executor = new ThreadPoolExecutor(3,5,180,
                TimeUnit.SECONDS, queue);
    }

    public void setLimit(int start,int stop){
        // A start greater than stop is ignored. Limits are inclusive and default to 0..11.
        if (start>stop) return;

        startLimit=start;
        stoplimit=stop;
    }

    public void lock(){
        canload=false;
        firstLoad=false;
    }

    public void unlock(){
        canload=true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void reset(){
        canload=true;
        firstLoad=true;
        startLimit=0;stoplimit=11;
    }

    public void restore(){
        canload=true;
        firstLoad=false;
    }

    public Drawable loadDrawable(final String imageUrl,final String imagePath,final int position,
                                 final ImageCallback imageCallback) {
        // Created on the calling thread, so imageLoaded runs there. The caller must be on a thread
        // with a Looper.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl, imagePath);
            }
        };
        executor.execute(new Runnable() {
            public void run() {
                synchronized (lock) {
                    // Only unlock() wakes waiting tasks. reset() and restore() set canload but
                    // leave tasks already waiting blocked.
                    if (!canload){
                        try {
                            lock.wait();
                        }
                        catch (Exception ex){}
                    }
                }

                // Position -1 ignores the window, and before the first lock() everything loads.
                // With limits 0..11 after a lock, position 15 is dropped and its callback never
                // fires.
                if (!canload || (position!=-1 && !firstLoad && (position<startLimit || position>stoplimit)))
                    return;

                Drawable drawable = null;
                try {
                    drawable = wx.loadImageUrl(imageUrl,imagePath);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                // The callback still fires with a null drawable when loading threw.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });
        // Always returns null. The image arrives only through the callback.
        return null;
    }

    public interface OnImageLoadListener {
        public void onError(Integer paramInt);
        public void onImageLoad(Integer paramInt, Drawable paramDrawable);
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl,String imagePath);
    }
}
