/*
 * Coordinates the ad SDK's startup and ad-event dispatch through one lazily created shared manager
 * whose state lives in public mutable fields. init stores the context, channel and config,
 * prepares preferences and a LocalStore, registers an ActivityLifecycleTracker and the
 * ExceptionHandlerManager; start then posts an InitTask onto a private background HandlerThread.
 * The static helpers take the manager explicitly and cover the later steps: checking the network
 * and requesting config, rebuilding the flag-to-slot map, and starting UMConfigure, MobclickAgent
 * and TTAdSdk, with onInitComplete marking the manager ready. init must run before those helpers,
 * since they read appContext and channelId that only init sets.
 */
package com.lorreria.adsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.lorreria.adsdk.config.AdEventOptions;
import com.lorreria.adsdk.config.XzyAdConfig;
import com.lorreria.adsdk.entity.ConfigInfo;
import com.lorreria.adsdk.entity.SlotEntity;
import com.lorreria.adsdk.utils.DeviceUtils;
import com.lorreria.adsdk.utils.HttpApi;
import com.lorreria.adsdk.utils.LogUtils;
import com.lorreria.adsdk.utils.PreferenceHelper;
import com.lorreria.adsdk.utils.monitor.ScreenMonitorManager;
import com.lorreria.sdk.adobf.ActivityLifecycleTracker;
import com.lorreria.sdk.adobf.AdEvent;
import com.lorreria.sdk.adobf.AdTaskListener;
import com.lorreria.sdk.adobf.ConfigCallback;
import com.lorreria.sdk.adobf.ExceptionHandlerManager;
import com.lorreria.sdk.adobf.InitTask;
import com.lorreria.sdk.adobf.OaidCallback;
import com.lorreria.sdk.adobf.ScreenRecordingListener;
import com.lorreria.sdk.adobf.SdkStartCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * adm管理类
 */
public class XzyAdManager {
    /**
     * Tag passed to every LogUtils call in this class.
     */
    public static final String TAG = "XzyAdManager";

    /**
     * oppo渠道标识
     */
    public static final String CHANNEL_OPPO = "1";
    /**
     * vivo渠道标识
     */
    public static final String CHANNEL_VIVO = "2";
    /**
     * 小米渠道标识
     */
    public static final String CHANNEL_XIAOMI = "3";
    /**
     * 荣耀渠道标识
     */
    public static final String CHANNEL_HONOR = "4";
    /**
     * 华为渠道标识
     */
    public static final String CHANNEL_HUAWEI = "5";

    /**
     * 冷启动策略
     */
    public static final String STRATEGY_COLD_SPLASH = "1001";
    /**
     * 首页广告策略
     */
    public static final String STRATEGY_HOME_PAGE = "1002";
    /**
     * 热启动策略
     */
    public static final String STRATEGY_HOT_SPLASH = "1003";
    /**
     * 激励广告策略
     */
    public static final String STRATEGY_REWARD = "1004";

    /**
     * 单例对象
     */
    public static volatile XzyAdManager instance;


    /**
     * 全局配置信息
     */
    public ConfigInfo configInfo;

    /**
     * 渠道id
     */
    public String channelId = "";

    /**
     * 回调接口
     */
    public InitCallback initCallback;
    /**
     * SDK配置
     */
    public XzyAdConfig adConfig;

    /**
     * Null until init runs; payment, onInitComplete and the static helpers all read it, so they
     * depend on init having been called first.
     */
    public Context appContext;

    /**
     * Created in init from the given context; nothing in this class reads it afterwards.
     */
    public LocalStore localStore;

    /**
     * Set to true only in onInitComplete and returned by isReady; nothing in this class sets it
     * back to false.
     */
    public boolean initialized = false;

    /**
     * The last InitTask posted by postInitTask, kept so it can be taken off the queue before a new
     * one is posted.
     */
    public InitTask pendingInitTask;

    /**
     * Maps SlotEntity.flag to its slot; refreshSlots rebuilds it from configInfo and adEvent reads
     * it, so it stays empty until refreshSlots has run.
     */
    public final HashMap<String, SlotEntity> slotsByFlag;
    /**
     * 界面栈
     */
    public final Stack<Activity> activityStack;

    /**
     * Bound to the looper of the HandlerThread started in the constructor, so posted work runs off
     * the caller's thread, one task at a time in posting order.
     */
    public final Handler workHandler;


    /**
     * Three states: null means no screen-recording result has been stored yet, otherwise the
     * stored true or false.
     */
    public Boolean screenRecordingResult = null;
    /**
     * 开始初始化的时间
     */
    public long startTime;
    /**
     * 是否内调
     */
    public boolean viewLink;
    /**
     * Per-activity lists of AdEvents, keyed as adEvent builds the key, e.g.
     * "MainActivity@12345678" from the simple class name and identity hash.
     */
    public final HashMap<String, ArrayList<AdEvent>> activityEventCache;

    /**
     * Builds a default XzyAdConfig so getAdConfig is non-null even before init supplies one, and
     * starts the worker thread that backs workHandler.
     */
    public XzyAdManager() {
        adConfig = new XzyAdConfig.XzyAdConfigBuilder().build();
        slotsByFlag = new HashMap<>();
        activityStack = new Stack<>();
        startTime = 0L;
        viewLink = false;
        activityEventCache = new HashMap<>();
        HandlerThread thread = new HandlerThread("xzy_ad_manager");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static synchronized XzyAdManager getInstance() {
        if (instance == null) {
            synchronized (XzyAdManager.class) {
                if (instance == null) {
                    instance = new XzyAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any still-queued InitTask with a fresh one. Example: two quick start calls queue
     * lambdas L1 and L2; L1 posts task A behind L2, then L2 removes A and posts B, so only B runs.
     */
    public final void postInitTask() {
        if (this.pendingInitTask != null) {
            this.workHandler.removeCallbacks(this.pendingInitTask);
        }
        this.pendingInitTask = new InitTask(this);
        this.workHandler.post(this.pendingInitTask);
    }

    /**
     * Same as the four-argument form with no options, so no completion callback is reported.
     */
    public void adEvent(Activity activity, String flag, String method) {
        adEvent(activity, flag, method, null);
    }

    /**
     * Looks up the slot for flag; with no slot it logs and reports onComplete(false) through
     * options. With a slot it builds an AdEvent, starts its task with an AdTaskListener or reports
     * false when there is no task, and caches the event under the activity.
     */
    public void adEvent(Activity activity, String flag, String method, AdEventOptions options) {
        SlotEntity slot = this.getAdSlotByMap(flag);
        AdEvent event = null;
        if (slot != null) {
            event = new AdEvent(activity, method, flag, slot, options);
        }

        // event is non-null exactly when a slot was found for flag.
        if (event != null) {
            if (event.task != null) {
                event.task.listener = new AdTaskListener(event);
                event.task.start();
            } else if (event.options != null && event.options.adCallBack != null) {
                event.options.adCallBack.onComplete(false);
            }
            if (activity != null) {
                // Identity hash keeps two live instances of the same Activity class in separate
                // lists.
                String activityKey = activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
                LogUtils.i(TAG, "addEventCache: " + activityKey);
                ArrayList<AdEvent> eventInstances;
                if (this.activityEventCache.containsKey(activityKey)) {
                    eventInstances = this.activityEventCache.get(activityKey);
                } else {
                    eventInstances = new ArrayList<>();
                    this.activityEventCache.put(activityKey, eventInstances);
                }

                if (eventInstances != null) {
                    eventInstances.add(event);
                }
            }
        } else {
            // Also reached before refreshSlots has filled the map, since every lookup then misses.
            LogUtils.i(TAG, "无埋点：" + flag + " ");
            if (options != null && options.adCallBack != null) {
                options.adCallBack.onComplete(false);
            }
        }
    }

    /**
     * 检测是否在录屏状态
     */
    public void checkScreenRecording(Activity activity) {
        LogUtils.i(TAG, "开始检测录屏状态");
        // A new ScreenMonitorManager is made on every call; the listener is given this manager.
        new ScreenMonitorManager(activity).startMonitoring(activity, new ScreenRecordingListener(this));
    }


    public void deInit() {

    }

    /**
     * Same submitData call as onInitComplete, but with "2" and the order id where that one passes
     * "0" and "".
     */
    public void payment(String orderId) {
        HttpApi.submitData(this.appContext, this.getChannelId(), "", "2", orderId);
    }

    public XzyAdConfig getAdConfig() {
        return this.adConfig;
    }

    /**
     * 根据 场景flag 获取对应的场景对象
     *
     * @param flag 场景flag
     * @return 配置信息
     */
    public SlotEntity getAdSlotByMap(String flag) {
        // Returns null for an unknown flag.
        return this.slotsByFlag.containsKey(flag) ? this.slotsByFlag.get(flag) : null;
    }

    public String getBannerAdsId() {
        // Empty string while no config has been loaded; the other id getters below follow the same
        // rule.
        if (this.configInfo == null) return "";
        return this.configInfo.getBannerAdsId();
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getDownloadUrl() {
        if (this.configInfo == null) return "";
        // A null or empty download URL is returned as "".
        return !TextUtils.isEmpty(this.configInfo.getDownloadUrl()) ? this.configInfo.getDownloadUrl() : "";
    }

    public String getInsertAdsId() {
        if (this.configInfo == null) return "";
        return this.configInfo.getInsertAdsId();
    }

    public Boolean getScreenRecordingResult() {
        return this.screenRecordingResult;
    }


    public String getSplashAdId() {
        if (this.configInfo == null) return "";
        return this.configInfo.getOpenAdsId();
    }

    public Activity getTopActivity() {
        // The last element of the stack counts as the top; null when the stack is empty.
        return this.activityStack.isEmpty() ? null : this.activityStack.lastElement();
    }

    /**
     * 初始化Sdk
     *
     * @param context   上下文
     * @param channelId 渠道号
     * @param config    配置信息
     */
    public void init(Context context, String channelId, XzyAdConfig config) {
        LogUtils.i(TAG, "SDK 初始化");
        // Stored as given, not converted to the application context.
        this.appContext = context;
        this.channelId = channelId;
        if (config != null) {
            this.adConfig = config;
            // With a null config the default from the constructor stays and the logging flag is
            // left unchanged.
            LogUtils.setLogEnabled(config.isLogEnabled());
        }

        PreferenceHelper.initPrefs(context);
        this.localStore = new LocalStore(context);
        // Walks wrapper contexts down to the Application so the lifecycle tracker sees every
        // activity.
        Application application = unwrapApplication(this.appContext.getApplicationContext());
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
        ExceptionHandlerManager exceptionHandlerManager = ExceptionHandlerManager.getInstance();
        // The current default handler is captured before register() runs, so it is the one
        // installed before the manager's own registration.
        exceptionHandlerManager.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandlerManager.register();
    }

    /**
     * True only when initialization has completed and the config's ad switch is "1".
     */
    public boolean isAdEnable() {
        if (!this.isReady()) {
            return false;
        } else {
            return this.isAdSwitch();
        }
    }

    /**
     * 是否开启广告开关
     *
     * @return 是否开启广告开关
     */
    public boolean isAdSwitch() {
        if (this.configInfo == null) return false;
        // Only the exact string "1" turns ads on; null, "0" or any other value means off.
        return "1".equals(this.configInfo.getAdSwitch());
    }

    /**
     * 是否需要忽略的界面
     *
     * @param className 界面的class名称
     */
    public boolean isIgnoreActivity(String className) {
        // Exact match on fully qualified class names; subclasses or other names are not ignored.
        return "com.lorreria.adsdk.activity.XzyAdSplashActivity".equals(className) || "com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity".equals(className);
    }

    /**
     * 是否初始化完成
     *
     * @return true 初始化完成，false 未完成
     */
    public boolean isReady() {
        return this.initialized;
    }

    public boolean isViewLink() {
        return this.viewLink;
    }

    public void setViewLink(boolean viewLink) {
        this.viewLink = viewLink;
    }

    /**
     * The lambda runs postInitTask on the worker thread, so the InitTask is queued from there and
     * never runs on the caller's thread.
     */
    public void start(InitCallback callback) {
        this.initCallback = callback;
        startTime = System.currentTimeMillis();
        this.workHandler.post(() -> this.postInitTask());
    }


    /**
     * initialized is set before success() so the callback already sees isReady() as true.
     */
    public final void onInitComplete() {
        LogUtils.e(TAG, "初始化完成");
        HttpApi.submitData(this.appContext, this.getChannelId(), "", "0", "");
        this.initialized = true;
        if (this.initCallback != null) {
            this.initCallback.success();
        }
    }

    /**
     * Clears and refills only when configInfo is non-null; otherwise the old map stays. With
     * duplicate flags the later slot in the list wins.
     */
    public static void refreshSlots(XzyAdManager manager) {
        LogUtils.i(TAG, "处理场景数据");
        if (manager.configInfo != null) {
            manager.slotsByFlag.clear();
            List<SlotEntity> slots = manager.configInfo.getConfigs();
            if (slots != null && !slots.isEmpty()) {
                for (SlotEntity slot : slots) {
                    manager.slotsByFlag.put(slot.flag, slot);
                }
            }
        }
    }

    /**
     * Needs configInfo to be loaded, since it reads the Umeng and CSJ ids from it. The channel id
     * becomes a label, e.g. "3" gives "小米"; an empty or unknown id such as "9" gives "无" in both
     * switches.
     */
    public static void initThirdPartySdk(XzyAdManager manager) {
        LogUtils.e(TAG, "广告是否开启: " + manager.isAdSwitch());
        LogUtils.e(TAG, "初始化第三方SDK");
        UMConfigure.submitPolicyGrantResult(manager.appContext, true);
        UMConfigure.setLogEnabled(false);
        Context context = manager.appContext;
        String umengId = manager.configInfo.getUmengId();
        int deviceType = 1;
        String channelStr = "无";
        if (!TextUtils.isEmpty(manager.channelId)) {
            switch (manager.channelId) {
                case XzyAdManager.CHANNEL_OPPO:
                    channelStr = "oppo";
                    break;
                case XzyAdManager.CHANNEL_VIVO:
                    channelStr = "vivo";
                    break;
                case XzyAdManager.CHANNEL_XIAOMI:
                    channelStr = "小米";
                    break;
                case XzyAdManager.CHANNEL_HONOR:
                    channelStr = "荣耀";
                    break;
                case XzyAdManager.CHANNEL_HUAWEI:
                    channelStr = "华为";
                    break;
            }
        }

        // preInit always runs; the full UMConfigure.init below runs only when UMConfigure.isInit
        // is still false.
        UMConfigure.preInit(context, umengId, channelStr);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        if (!UMConfigure.isInit) {
            String initChannel;
            if (!TextUtils.isEmpty(manager.channelId)) {
                switch (manager.channelId) {
                    case XzyAdManager.CHANNEL_OPPO:
                        initChannel = "oppo";
                        break;
                    case XzyAdManager.CHANNEL_VIVO:
                        initChannel = "vivo";
                        break;
                    case XzyAdManager.CHANNEL_XIAOMI:
                        initChannel = "小米";
                        break;
                    case XzyAdManager.CHANNEL_HONOR:
                        initChannel = "荣耀";
                        break;
                    case XzyAdManager.CHANNEL_HUAWEI:
                        initChannel = "华为";
                        break;
                    default:
                        initChannel = "无";
                }
            } else {
                initChannel = "无";
            }

            UMConfigure.init(context, umengId, initChannel, deviceType, "");
            UMConfigure.submitPolicyGrantResult(manager.appContext, true);
            ExceptionHandlerManager exceptionHandlerManager = ExceptionHandlerManager.getInstance();
            // 记录友盟初始化后接管的异常处理器
            exceptionHandlerManager.umengHandler = Thread.getDefaultUncaughtExceptionHandler();
            LogUtils.i("ExceptionHandlerManager", "initUmeng: " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        }

        // With ads on, TTAdSdk is configured with the CSJ app id and started with a
        // SdkStartCallback, and this branch does not call onInitComplete itself; with ads off,
        // initialization completes right away.
        if (manager.isAdSwitch()) {
            LogUtils.e(TAG, "穿山甲初始化");
            TTAdConfig config = new TTAdConfig.Builder().appId(manager.configInfo.getCsjId()).debug(true).useMediation(true).build();
            TTAdSdk.init(manager.appContext, config);
            TTAdSdk.start(new SdkStartCallback(manager));
        } else {
            manager.onInitComplete();
        }

    }

    /**
     * Without a network it reports fail(1001, ...) and shows a long toast, and goes no further.
     * With a network it asks UMConfigure for the OAID when none is stored, otherwise it requests
     * the config with a ConfigCallback.
     */
    public static void initNetworkConfig(XzyAdManager manager) {
        if (!DeviceUtils.isNetworkConnected(manager.appContext)) {
            LogUtils.i(TAG, "网络连接失败，请检查网络");
            if (manager.initCallback != null) {
                manager.initCallback.fail(1001, "没有网络");
            }

            Toast.makeText(manager.appContext, "网络连接失败，请检查网络", Toast.LENGTH_LONG).show();
        } else {
            // The value read from PreferenceHelper.getUUID is the one logged as the OAID.
            String oaid = PreferenceHelper.getUUID();
            if (TextUtils.isEmpty(oaid)) {
                UMConfigure.getOaid(manager.appContext, new OaidCallback(manager));
            } else {
                LogUtils.i(TAG, "Oaid: " + oaid);
                LogUtils.i(TAG, "开始加载网络配置");
                HttpApi.getConfig(manager.appContext, manager.channelId, ConfigInfo.class, new ConfigCallback(manager));
            }
        }
    }

    /**
     * 获取 根 Application 对象
     */
    public static Application unwrapApplication(Context context) {
        // Recurses through getBaseContext: a ContextWrapper around the Application returns it
        // after one step, and a context that is neither an Application nor a wrapper yields null.
        if (context == null) {
            return null;
        }
        if (context instanceof Application) {
            return (Application) context;
        } else if (context instanceof ContextWrapper) {
            return unwrapApplication(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * 第三方初始化回调
     */
    public interface InitCallback {
        /**
         * 初始化成功
         */
        void success();

        /**
         * 初始化失败
         *
         * @param code 失败码
         * @param msg  失败原因
         */
        void fail(int code, String msg);
    }

}
