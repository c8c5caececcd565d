/*
 * Application subclass that does the once-per-process setup and also serves as a process-wide
 * static store. onCreate installs the Cockroach exception handler, initializes LitePal, saves the
 * application Context and sets the channel from the build flavor. It then configures Bugly, an
 * IjkPlayer-backed video player and the ad lifecycle callbacks. The static fields hold session
 * data such as the token, user name, member flag, VIP expiry, phone number and pay and ad
 * switches; other screens write them through setters (for example after login) and read them
 * through getters, and nothing here saves them to storage. getContext, getStatusBarHeight and the
 * version getters depend on context, which stays null until onCreate has run.
 */
package com.xj.go_chess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.wanjian.cockroach.Cockroach;
import com.xj.go_chess.tools.XzyAdUtils;

import org.litepal.LitePal;

import xyz.doikki.videoplayer.ijk.IjkPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;

public class MyApplication extends Application {

    /*本地存储信息*/
    public static String deviceUniqueCode = ""; //设备唯一码
    /**
     * Sent to the server under the key appCode in the login request.
     */
    private static String appCode = "go_chess2"; //APP编号
    /**
     * Empty until setChannel runs in onCreate; after that it holds the build flavor, or "default"
     * if the flavor is empty.
     */
    private static String channel = ""; //渠道号
    private static String advertisingAbbreviation = "none"; //缩写

    /*用户信息*/
    private static String phonenumber = ""; //联系方式

    /*支付开关*/
    private static String paySwitch = "0"; //支付开关，1：开 0：关
    private static String advertisingSwitch = "0"; //广告开关
    private static String token = ""; //登录token

    private static String vipExpirationTime = "";//vip到期时间

    private static String userName = "";//用户名称

    /**
     * isVIP treats only the exact string "1" as a member, so the initial empty string means not
     * VIP.
     */
    private static String memberFlag = "";//会员标识


    private String TAG = "MyApplication";

    /**
     * Holds the application Context rather than an Activity and is set in onCreate, so any static
     * helper that uses it before then throws a NullPointerException.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private String buglyID = "YOUR_BUGLY_APP_ID"; //bugly appid

    @Override
    public void onCreate() {
        super.onCreate();
        // Called first so the handler is in place before the rest of the setup runs.
        error();

        LitePal.initialize(this);
        context = getApplicationContext();//全局获取Context

        setChannel();

        if (channel.equals("")){
            setChannel();
        }

        Log.i(TAG, "渠道: >>>" + channel);

        MultiDex.install(this);

        CrashReport.initCrashReport(getApplicationContext(), buglyID, false);

        /*播放视频设置播放器*/
        VideoViewConfig config = VideoViewConfig.newBuilder()
                .setPlayerFactory(IjkPlayerFactory.create())//使用IjkPlayer解码
                .build();
        VideoViewManager.setConfig(config);

        XzyAdUtils.INSTANCE.setActivityLifecycleCallbacks(this);

    }

    /*设置渠道号*/
    public static void setChannel(){
        try {
            // FLAVOR is a compile-time constant, so with the build shown the channel becomes
            // "huawei"; an empty flavor falls back to "default".
            channel = BuildConfig.FLAVOR;
            if (channel.isEmpty()){
                channel = "default";
            }
        }catch (Exception e){
            e.printStackTrace();
            channel = "default";
        }
    }

    public static String getPaySwitch() {
        return paySwitch;
    }

    public static void setPaySwitch(String paySwitch) {
        MyApplication.paySwitch = paySwitch;
    }

    public static String getAdvertisingSwitch() {
        return advertisingSwitch;
    }

    public static void setAdvertisingSwitch(String advertisingSwitch) {
        MyApplication.advertisingSwitch = advertisingSwitch;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        MyApplication.userName = userName;
    }

    /*会员标识*/
    /*获取器*/
    public static String getMemberFlag() {
        return memberFlag;
    }

    /*会员标识*/
    /*VIP判断器*/
    public static boolean isVIP() {
        // A memberFlag of "1" gives true, while "0", "" and "01" give false; a null flag stored
        // through setMemberFlag would throw here.
        return memberFlag.equals("1");
    }

    /*判断VIP是否过期*/
    public static boolean isVipExpired() {
        // Results by case: a non-VIP gives true, a VIP with a null or empty expiry gives false,
        // and a VIP with any expiry string also gives false, because the stored time is never
        // parsed or compared.
        if (!isVIP()) {
            return true; // 非VIP直接返回已过期
        }

        try {
            // 校验到期时间是否为空
            if (vipExpirationTime == null || vipExpirationTime.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * 会员标识
     */
    /*操作器*/
    public static void updateVipStatus(String flag, String expirationTime) {
        // Sets the flag and the expiry together so that isVIP and isVipExpired see a matching
        // pair; the setters below change only one field at a time.
        memberFlag = flag;
        vipExpirationTime = expirationTime;
    }

    public static void setMemberFlag(String memberFlag) {
        MyApplication.memberFlag = memberFlag;
    }


    public static String getVipExpirationTime() {
        return vipExpirationTime;
    }

    public static void setVipExpirationTime(String vipExpirationTime) {
        MyApplication.vipExpirationTime = vipExpirationTime;
    }

    public static String getPhonenumber() {
        return phonenumber;
    }

    public static void setPhonenumber(String phonenumber) {
        MyApplication.phonenumber = phonenumber;
    }


    public static String getAppCode() {
        return appCode;
    }


    public static Context getContext() {
        return context;
    }

    public static String getDeviceUniqueCode() {
        return deviceUniqueCode;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAdvertisingAbbreviation() {
        return advertisingAbbreviation;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        MyApplication.token = token;
    }


    public static int getStatusBarHeight() {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the dimension is not found, and getDimensionPixelSize then
        // throws Resources.NotFoundException; the result is in pixels, not dp.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId); //高度
    }

    /*本地应用版本名称*/
    public static String getVersionName() {
        String version = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the exception is only logged and the method returns "".
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /*本地应用版本编码*/
    public static String getVersionCode() {
        int version = 0;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, version stays 0 and the method returns "0"; for a version code
            // of 5 it returns "5".
            version = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version + "";
    }


    /*改变状态栏图标颜色   true：深色图标   false：浅色图标*/
    public static void changStatusIconCollor(Activity activity, boolean darkIcons) {
        View decor = activity.getWindow().getDecorView();
        if (decor != null) {
            // Only the light-status-bar bit changes, and the other visibility flags are kept.
            int ui = decor.getSystemUiVisibility();
            if (darkIcons) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(ui);
        }
    }


    /*收集异常信息*/
    private void error() {
        // The handler only logs the thread and throwable under the AndroidRuntime tag; it does not
        // rethrow.
        Cockroach.install((thread, throwable) -> {
            /*thread:哪个线程*/
            /*throwable:异常日志*/

            Log.e("AndroidRuntime", "--->CockroachException:" + thread + "<---", throwable);
        });
    }

}
