/*
 * Sets up shared services once per process. The instance initializer registers share-platform keys
 * when the object is built. onCreate then stores the singleton and sets up the image loader, push,
 * location, vibrator, file logging, the map SDK, the preferences helper and the share API, and
 * creates the camera folder. The static accessors depend on instance, so they need onCreate to
 * have run.
 */
package com.ixtarex.zmyd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Vibrator;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.ixtarex.zmyd.location.LocationService;
import com.ixtarex.zmyd.unit.FileLogger;
import com.ixtarex.zmyd.unit.PhotoPicker;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.File;

public class MyApplication extends Application {
    private static SharedPreferences preferences;
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Opens the preferences file named "yifeng" in private mode (0) on first use and caches it. It
     * reads instance, so it needs onCreate to have set that first.
     */
    public static SharedPreferences getAppPreferences() {
        if (preferences == null)
            preferences = instance.getSharedPreferences("yifeng", 0);
        return preferences;
    }

    public LocationService dataStore;// 定位
    public Vibrator vibrator; // 震动

    // 初始化分享SDK平台
    {
        // Runs when the object is constructed, before onCreate, so these keys are registered
        // before UMShareAPI.get at the end of onCreate.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_WEIBO_APP_KEY", "YOUR_SINA_WEIBO_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getInstance and getAppPreferences work for the setup
        // calls that follow.
        instance = MyApplication.this;
        initImageLoader(MyApplication.this);

        /**
         * --------------------------
         * 极光推送
         * --------------------------
         */
        JPushInterface.setDebugMode(true);    //设置开启日志,发布时请关闭日志
        JPushInterface.init(this);            //初始化 JPush

        /**
         * ---------------------------
         * 百度地图
         * ---------------------------
         */
        dataStore = new LocationService(getApplicationContext());
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        /**
         * ---------------------------
         * 开启日志
         * ---------------------------
         */
        FileLogger.getInstance().open();

        /**
         * ---------------------------
         * 初始化百度地图
         * ---------------------------
         */
        SDKInitializer.initialize(getApplicationContext());

        /**
         * ---------------------------
         * 初始化缓存
         * ---------------------------
         */
        SharedPrefsHelper.init(this);

        /**
         * ---------------------------
         * 创建相机图片文件夹
         * ---------------------------
         */
        if (PhotoPicker.isSdCardMounted()) {
            // Done only when the SD card is mounted; mkdirs also creates any missing parent
            // folders.
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");

            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        /**
         * ---------------------------
         * 初始化分享
         * ---------------------------
         */
        UMShareAPI.get(this);
    }

    public static void initImageLoader(Context context) {
        // Connections time out after 20 s and reads after 90 s. The memory cache gets a twelfth of
        // the heap limit, so a 192 MB limit gives 16 MB, held by weak references. The newest
        // requests load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)// activity
                .imageDownloader(new BaseImageDownloader(context, 20000, 90000))// 下载超时
                .memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 12)// 内存缓存大小
                .memoryCache(new WeakMemoryCache())// 弱引用内存缓存
                .tasksProcessingOrder(QueueProcessingType.LIFO)// 加载顺序
                .build();
        // ImageLoader must be initialised before any load or display call, so onCreate calls this
        // early.
        ImageLoader.getInstance().init(config);// ImageLoader开始
    }
}
