package com.zalletia.escreen.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.zalletia.wiselink.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载管理器
 * 
 * <p>提供异步图片加载功能，支持 LRU 内存缓存，可根据设备内存自动调整缓存大小。</p>
 * 
 * <h3>特性：</h3>
 * <ul>
 *   <li>LRU 缓存：使用 BitmapLruCache 实现，自动管理内存</li>
 *   <li>缓存大小：根据设备内存自动调整，最大 12MB</li>
 *   <li>异步加载：使用固定线程池异步加载图片</li>
 *   <li>内存优化：自动计算采样率，避免 OOM</li>
 *   <li>视频缩略图：支持提取视频缩略图</li>
 * </ul>
 * 
 * <h3>使用示例：</h3>
 * <pre>{@code
 * ImageLoader loader = ImageLoader.getInstance();
 * loader.load(imageView, Uri.fromFile(imageFile));
 * }</pre>
 */
public class ImageLoader {

    // LRU 缓存的最大字节数
    static private final int cacheSize;
    // 按设备内存划分的缓存预算（字节）
    static private long maxCacheBytes;

    // 静态初始化块：根据设备内存动态计算缓存大小
    static {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // For example, a heap of 32 MB or more gives a 24 MB budget and a 12 MB LRU limit. Each
        // budget is halved for the cache.
        if (maxMemory >= 32 * 1024 * 1024) {
            // 内存 >= 32MB，使用最大缓存
            maxCacheBytes = 24 * 1024 * 1024;
            cacheSize = (int) (maxCacheBytes / 2);
        } else if (maxMemory >= 24 * 1024 * 1024) {
            // 内存 >= 24MB，使用中等缓存
            maxCacheBytes = 16 * 1024 * 1024;
            cacheSize = (int) (maxCacheBytes / 2);
        } else {
            // 内存 < 24MB，使用最小缓存
            maxCacheBytes = 8 * 1024 * 1024;
            cacheSize = (int) (maxCacheBytes / 2);
        }
    }

    // 单例实例
    private static ImageLoader instance;

    /**
     * 获取单例实例
     * 
     * @return ImageLoader 单例
     */
    public static ImageLoader getInstance() {
        // This is not synchronized, so the first call should come from one thread.
        if (instance == null) {
            instance = new ImageLoader(5);
        }
        return instance;
    }

    // 线程池：用于异步执行图片加载任务
    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    // 结果处理器：用于在 UI 线程更新视图
    private final Handler handler = new ResultHandler();

    // Bitmap 缓存
    private final BitmapLruCache bitmapCache;

    // 加载事件监听器
    private LoadListener loadListener;

    /** 默认的回调对象，显示占位图 */
    public static final ImageCallback placeholderCallback = new ImageCallback() {
        @Override
        public void showBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.image_thumb);
            }
        }
    };

    /** 渐显动画回调对象 */
    public static final ImageCallback fadeCallback = new FadeCallback();

    /**
     * 创建图片加载器
     * 
     * @param threadCount 线程数（未使用，线程池固定为 5）
     */
    private ImageLoader(int threadCount) {
        bitmapCache = new BitmapLruCache(cacheSize);
    }

    /**
     * 加载图片（使用默认回调）
     * 
     * @param imageView 目标图片视图
     * @param uri 图片 URI
     */
    public void load(ImageView imageView, Uri uri) {
        load(imageView, uri, placeholderCallback);
    }

    /**
     * 加载图片
     * 
     * @param imageView 目标图片视图
     * @param uri 图片 URI
     * @param callback 回调接口
     */
    public void load(ImageView imageView, Uri uri, ImageCallback callback) {
        load(imageView, uri, callback, false);
    }

    /**
     * 加载图片（完整方法）
     * 
     * @param imageView 目标图片视图
     * @param uri 图片 URI
     * @param callback 回调接口
     * @param isVideo 是否为视频文件（视频会提取缩略图）
     */
    public void load(ImageView imageView, Uri uri, ImageCallback callback, boolean isVideo) {
        // 设置图片视图的 tag，用于标识当前正在加载的图片
        imageView.setTag(uri);

        // 如果 URI 无效或为空，直接返回
        if (uri == null || uri.equals(Uri.EMPTY)) {
            return;
        }

        // 尝试从缓存获取 Bitmap
        Bitmap bitmap = bitmapCache.get(uri);

        if (bitmap != null) {
            // 从缓存加载成功，直接显示
            callback.showBitmap(imageView, bitmap, true);
            return;
        } else {
            // 如果需要跟踪加载进度
            if (loadListener != null) {
                loadListener.onLoadStart();
            }
            // 显示占位图
            callback.showBitmap(imageView, null, false);
            // 创建加载任务并提交到线程池
            LoadTask loadTask = new LoadTask(imageView, uri, callback, isVideo);
            executor.submit(loadTask);
        }
    }

    /**
     * 图片加载异步任务
     * 
     * <p>在后台线程解码图片，计算合适的采样率以节省内存。</p>
     */
    private class LoadTask implements Runnable {

        WeakReference<ImageView> viewRef;
        Uri uri;
        ImageCallback callback = placeholderCallback;
        boolean isVideo = false;
        Bitmap bitmap;

        /**
         * 构造函数
         * 
         * @param imageView 目标图片视图
         * @param uri 图片 URI
         * @param cb 回调接口
         * @param isVideo 是否为视频
         */
        public LoadTask(ImageView imageView, Uri uri, ImageCallback cb, boolean isVideo) {
            viewRef = new WeakReference<ImageView>(imageView);
            this.uri = uri;
            callback = cb;
            this.isVideo = isVideo;
        }

        /**
         * 获取绑定的图片视图
         * 
         * @return ImageView 或 null（如果已被回收）
         */
        public ImageView getView() {
            return viewRef.get();
        }

        @Override
        public void run() {
            // 在后台线程解码图片
            ImageView imageView = viewRef.get();

            if (imageView == null) {
                // 视图已被回收，取消解码
                return;
            }

            File file = new File(uri.getPath());

            // A recycled view whose tag now holds another URI skips decoding.
            if (uri.equals(imageView.getTag())) {
                // 视图仍然有效，解码图片
                if (isVideo) {
                    // 视频：使用 MICRO_KIND 模式提取缩略图
                    bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                    if (bitmap != null) {
                        bitmapCache.put(uri, bitmap);
                    }
                } else {
                    // 图片：计算合适的采样率
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // 只解码尺寸信息
                    BitmapFactory.decodeFile(uri.getPath(), opts);
                    int maxGridItemSize = 921600;
                    // The loop halves the decode scale until the value drops to 921600 or below.
                    // For example, 3686400 gives divisor 2.
                    int fullImageSize = opts.outWidth * opts.outHeight;
                    int divisor = 1;
                    while (fullImageSize > maxGridItemSize) {
                        // 面积每次缩小为 1/4，采样率翻倍
                        divisor *= 2;
                        fullImageSize /= 4;
                    }
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = divisor;
                    // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and drops alpha.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

                    if (bitmap != null) {
                        bitmapCache.put(uri, bitmap);
                    }
                }
            } else {
                Log.d("ImageLoader", "return");
                return;
            }

            // 无论解码是否成功都要发送消息，否则列表项会保持显示占位图
            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }

    /**
     * 结果处理器
     * 
     * <p>在 UI 线程处理加载完成的图片。</p>
     */
    private class ResultHandler extends Handler {

        /**
         * 处理消息（在 UI 线程执行）
         * 
         * @param msg 消息对象，包含 LoadTask
         */
        @Override
        public void handleMessage(Message msg) {
            // 取出任务
            LoadTask task = (LoadTask) msg.obj;
            // 取出 Bitmap
            Bitmap bitmap = task.bitmap;
            // 取出关联的视图
            ImageView imageView = task.getView();

            // 首先验证视图是否有效
            if (imageView != null) {
                // 如果仍然指向同一个 URI（避免复用后的问题），显示 Bitmap
                if (task.uri.equals(imageView.getTag()) && bitmap != null) {
                    task.callback.showBitmap(imageView, bitmap, false);
                }
            }

            // Bitmap 已存入缓存，不需要保存到 Message 中
            msg.obj = null;
            if (loadListener != null) {
                loadListener.onLoadFinish();
            }
        }
    }

    /**
     * 渐显动画回调类
     * 
     * <p>在图片加载完成时显示渐显动画效果。</p>
     */
    public static class FadeCallback implements ImageCallback {
        public void fadeIn(View imageView) {
            fadeTo(imageView, View.VISIBLE, 0f, 1.0f);
        }

        public void fadeTo(View view, int visibility, float startAlpha, float endAlpha) {
            AlphaAnimation alpha = new AlphaAnimation(startAlpha, endAlpha);
            alpha.setDuration(600);
            view.startAnimation(alpha);
            view.setVisibility(visibility);
        }

        @Override
        public void showBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache) {
            imageView.setImageBitmap(bitmap);
            if (!fromCache) {
                fadeIn(imageView);
            }
        }
    }

    /**
     * Bitmap LRU 缓存
     * 
     * <p>使用 LRU 算法管理 Bitmap 缓存，自动淘汰最久未使用的图片。</p>
     */
    private static class BitmapLruCache extends LruCache<Uri, Bitmap> {

        /**
         * 构造函数
         * 
         * @param maxSize 最大缓存大小（字节）
         */
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * 计算 Bitmap 的大小（字节）
         * 
         * @param uri 图片 URI
         * @param bitmap Bitmap 对象
         * @return Bitmap 的内存大小
         */
        private int sizeOfBitmap(Uri uri, Bitmap bitmap) {
            // Size in bytes, in the same unit as cacheSize. For example, 100 rows × 200 bytes per
            // row = 20000.
            return bitmap.getHeight() * bitmap.getRowBytes();
        }

        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        /**
         * 移除条目时的回调
         * 
         * @param evicted 是否被移除
         * @param key URI 键
         * @param oldValue 旧值
         * @param newValue 新值
         */
        @Override
        protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    }

    /**
     * 图片加载事件监听器
     * 
     * <p>用于监听图片加载的开始和结束事件。</p>
     */
    public interface LoadListener {
        public void onLoadStart();
        public void onLoadFinish();
    }

    /** 图片加载完成回调接口 */
    public interface ImageCallback {
        public void showBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache);
    }
}
