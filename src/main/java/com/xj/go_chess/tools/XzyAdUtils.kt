/*
 * Wraps a third-party ad SDK in a singleton, where init configures and starts the SDK and records
 * success in isSdkReady. Every show method funnels through showAdWithCallback, passing a fixed or
 * caller-given slot key and tag. That method gives nothing to the SDK until both the local flag
 * and the SDK report ready, and reports failure instead. setActivityLifecycleCallbacks counts
 * started activities to detect a return from background and then shows the hot_start slot. Both
 * init and lifecycle registration must be called, and no ad appears before init succeeds.
 */
package com.xj.go_chess.tools

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.xj.go_chess.MyApplication
import com.xj.go_chess.R
import com.lorreria.adsdk.XzyAd
import com.lorreria.adsdk.XzyAdManager
import com.lorreria.adsdk.config.AdEventOptions
import com.lorreria.adsdk.config.XzyAdConfig

object  XzyAdUtils {
    private const val TAG = "XzyAdUtils"
    private const val TIMEOUT_MS = 5000L
    /**
     * Callers set this before leaving for a file picker so the return is not treated as a hot
     * start. onActivityResumed clears it, and resume follows onActivityStarted, so the start check
     * still sees it set.
     */
    var isFromFilePicker = false

    /**
     * Shared callback for shows whose outcome the caller does not need; all three bodies are
     * empty, so results are dropped.
     */
    private val showAdCallback = object : AdCallback {
        override fun onSuccess() {

        }

        override fun onFail(code: Int, msg: String?) {

        }

        override fun onTimeout() {

        }
    }
    /**
     * Number of activities between onStart and onStop; zero means no activity is visible.
     */
    private var activityStartCount = 0
    /**
     * Stays true until the first onActivityStarted, so the cold launch never takes the hot-start
     * branch.
     */
    private var isFirstLaunch = true

    // 记录 SDK 是否准备好
    private var isSdkReady = false

    /**
     * 设置 Activity 生命周期回调
     */
    fun setActivityLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (isFirstLaunch) {
                    Log.d(TAG, "应用冷启动")
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // A hot start is the first Activity start after every started Activity has
                // stopped, once the first Activity of the cold launch has started.
                if (activityStartCount == 0 && !isFirstLaunch) {
                    if (!isFromFilePicker) {
                        Log.d(TAG, "应用热启动$isFromFilePicker")
                        showHotStartAd(activity, showAdCallback)
                    }
                }
                // Example: on the first start the count is 0 and isFirstLaunch is true, so no ad
                // is shown; afterwards the flag is false and the count is 1.
                isFirstLaunch = false
                activityStartCount++
            }

            override fun onActivityStopped(activity: Activity) {
                // Moving from activity A to B usually starts B before A stops, so the count goes
                // 1, 2, 1 and never reaches zero; only leaving the app brings it to zero.
                activityStartCount--
                if (activityStartCount == 0) {
                    Log.d(TAG, "应用进入后台$isFromFilePicker")
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Activity 恢复时重置文件选择器标志
                if (isFromFilePicker) {
                    isFromFilePicker = false
                }
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // 初始化回调接口
    interface InitCallback {
        fun onSuccess()
        fun onFail(code: Int, msg: String?)
    }

    // 广告展示回调接口
    interface AdCallback {
        fun onSuccess()
        fun onFail(code: Int, msg: String?)
        fun onTimeout()
    }


    /**
     * 初始化广告 SDK
     * @param callback 初始化结果回调
     */
    fun init(callback: InitCallback? = null) {
        // The !! throws if getContext returns null, so this must run after the application context
        // is available.
        val context = MyApplication.getContext()!!

        // 根据渠道判断
        val xzyChannel = getXzyChannel(context)
        // The SDK is configured here and then started below; start reports the result
        // asynchronously.
        XzyAd.init(
            context,
            xzyChannel,
            XzyAdConfig.XzyAdConfigBuilder()
                .withLogEnabled(true)  // 是否输出日志
                .withTagEnabled(true)
                .withConfigName("ad_config.json")
                .withSplashBgResId(R.drawable.cover)  // 广告bg资源
                .build()
        )

        // 开始初始化
        XzyAd.start(object : XzyAdManager.InitCallback {
            override fun success() {
                // This is the only place the flag becomes true; isReady also requires the SDK's
                // own readiness.
                isSdkReady = true
                Log.d(TAG, "广告 SDK 初始化成功，渠道=$xzyChannel")
                callback?.onSuccess()
            }

            override fun fail(code: Int, msg: String?) {
                isSdkReady = false
                Log.e(TAG, "广告 SDK 初始化失败: code=$code, msg=$msg")
                callback?.onFail(code, msg)
            }
        })
    }

    /**
     * 检查 SDK 是否准备好
     * @return true: SDK 已初始化成功，false: SDK 未初始化或初始化失败
     */
    fun isReady(): Boolean = isSdkReady && XzyAd.isReady()

    /**
     * 展示广告通用方法（带回调）
     * @param activity 当前 Activity
     * @param slot 广告位 key
     * @param tag 广告标记
     * @param callback 广告回调
     */
    fun showAdWithCallback(activity: Activity, slot: String, tag: String, callback: AdCallback) {
        // Example: a show requested before init succeeds calls onFail(6, ...) immediately and
        // never reaches the SDK.
        if (!isReady()) {
            Log.w(TAG, "SDK 未初始化，跳过广告展示: slot=$slot")
            callback.onFail(6, "SDK 未初始化")
            return
        }

        val options = AdEventOptions().apply {
            // The SDK reports a single boolean: true maps to onSuccess and false to onFail(-2). No
            // path in this method calls onTimeout.
            setAdEventCallBack { success ->
                if (success) {
                    Log.d(TAG, "广告激励结果  成功: slot=$slot, tag=$tag")
                    callback.onSuccess()
                } else {
                    Log.e(TAG, "广告激励结果  失败: slot=$slot, tag=$tag")
                    callback.onFail(-2, "展示失败")
                }
            }
        }
        Log.d(TAG, "开始展示广告: slot=$slot, tag=$tag")
        XzyAd.adEvent(activity, slot, tag, options)
    }

    fun showColdStartAd(activity: Activity, callback: AdCallback) {
        // Uses the slot key "clod_start" as written; the SDK config must contain the same key.
        showAdWithCallback(activity, "clod_start", "clod_start", callback)
    }
    fun showHotStartAd(activity: Activity, callback: AdCallback) {
        showAdWithCallback(activity, "hot_start", "hot_start", callback)
    }


    fun clickPrivacy() {
        XzyAdManager.getInstance().setViewLink(true)
    }

    fun recordScreen(activity: Activity) {
        XzyAdManager.getInstance().checkScreenRecording(activity)
    }

    fun showFirst(activity: Activity, tag: String) {
        showAdWithCallback(activity, "first", tag, showAdCallback)
    }

    /**
     * Uses the tag "first" when none is given.
     */
    fun showFirst(activity: Activity) {
        showFirst(activity, "first")
    }

    fun showHome(activity: Activity) {
        showAdWithCallback(activity, "home", "home", showAdCallback)
    }

    fun showMe(activity: Activity) {
        showAdWithCallback(activity, "me", "me", showAdCallback)
    }

    fun showTimer(activity: Activity) {
        showAdWithCallback(activity, "timer", "timer", showAdCallback)
    }

    fun showOther(activity: Activity, key: String, tag: String) {
        showAdWithCallback(activity, key, tag, showAdCallback)
    }

    fun showOtherAd(activity: Activity, tag: String) {
        // Same as the three-argument overload, with the shared no-op callback.
        showOtherAd(activity, tag, showAdCallback)
    }

    fun showOtherAd(activity: Activity, tag: String, callback: AdCallback) {
        showAdWithCallback(activity, "other", tag, callback)
    }

    fun showBanner(activity: Activity, tag: String) {
        showAdWithCallback(activity, "banner", tag, showAdCallback)
    }

    fun showLoopBanner(activity: Activity, tag: String) {
        showAdWithCallback(activity, "loop_banner", tag, showAdCallback)
    }

    fun showClick(activity: Activity, tag: String) {
        showAdWithCallback(activity, "click", tag, showAdCallback)
    }

    fun showClick(activity: Activity, tag: String, callback: AdCallback) {
        showAdWithCallback(activity, "click", tag, callback)
    }

    private fun getXzyChannel(context: Context): String {
        val channel = "huawei"
        Log.d(TAG, "获取渠道 = $channel")

        // The channel is fixed to "huawei", so this always returns CHANNEL_HUAWEI; "self" and
        // unknown names map there too.
        return when (channel.lowercase()) {
            "oppo" -> XzyAdManager.CHANNEL_OPPO
            "vivo" -> XzyAdManager.CHANNEL_VIVO
            "xiaomi" -> XzyAdManager.CHANNEL_XIAOMI
            "rongyao" -> XzyAdManager.CHANNEL_HONOR
            "huawei", "self" -> XzyAdManager.CHANNEL_HUAWEI
            else -> XzyAdManager.CHANNEL_HUAWEI
        }
    }
    // 获取广告开关状态
    fun isOpenAd(): Boolean {
        // Reads the SDK's switch directly and does not depend on isReady.
        return XzyAdManager.getInstance().isAdSwitch()
    }
}
