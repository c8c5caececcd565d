/*
 * Shows a full-screen launch screen with the app version, then either waits SPLASH_DELAY ms and
 * moves on, or first asks for privacy consent when no "firstOpen" key is stored. Moving on stores
 * a device id in MyApplication, calls the ad utility's recordScreen and init, and shows a
 * cold-start ad once init succeeds. Each shown init and ad callback (success, failure, timeout)
 * opens MainActivity and finishes this screen. Agreeing stores the key so later launches skip the
 * dialog, calls clickPrivacy, and moves on with no delay. Declining through the follow-up prompt
 * ends the process.
 */
package com.xj.go_chess.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.DeviceIdUtil;
import com.xj.go_chess.tools.XzyAdUtils;

public class SplashActivity extends AppCompatActivity {
    private String TAG = "SplashActivity";
    /**
     * Milliseconds waited before jumpToMain, used only on launches after consent; the consent path
     * moves on at once.
     */
    private static final int SPLASH_DELAY = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        initView();
        if (hasAgreedPrivacy()) {
            delayToMain();
        } else {
            showPrivacyDialog();
        }
    }

    private void initView() {
        //显示版本号
        TextView edition = findViewById(R.id.edition);
        if (edition != null) {
            edition.setText("V." + MyApplication.getVersionName());//版本号
        }
    }

    //判断是否同意隐私政策
    private boolean hasAgreedPrivacy() {
        // Only the presence of the key counts as consent; the "1" written by savePrivacyAgreed is
        // never read.
        return AppSharedUtil.contains(this, "firstOpen");
    }

    private void savePrivacyAgreed() {
        AppSharedUtil.put(this, "firstOpen", "1");
    }

    private void delayToMain() {
        // Handler 延迟跳转
        new Handler(Looper.getMainLooper()).postDelayed(() -> jumpToMain(), SPLASH_DELAY);
    }

    private void jumpToMain() {
        // Stored in the static field before the ad calls, so code reading
        // MyApplication.deviceUniqueCode later finds it set.
        MyApplication.deviceUniqueCode = DeviceIdUtil.getRandomUUID(this);
        XzyAdUtils.INSTANCE.recordScreen(this);
        XzyAdUtils.INSTANCE.init(new XzyAdUtils.InitCallback() {
            @Override
            public void onSuccess() {
                XzyAdUtils.INSTANCE.showColdStartAd(SplashActivity.this, new XzyAdUtils.AdCallback() {
                    @Override
                    public void onSuccess() {
                        // Finishing after startActivity keeps the splash off the back stack, so
                        // Back from MainActivity does not return here.
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public  void onFail(int code, String message){
                        // 广告请求失败，直接进入主界面
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                    @Override
                    public void onTimeout() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }

            @Override
            public void onFail(int code, String message) {
                // 广告初始化失败，直接进入主界面
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void showPrivacyDialog() {
        // 弹窗
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The custom layout is set only after show(), because AlertDialog installs its own content
        // when first shown and would replace a layout set earlier.
        dialog.show();
        // Back and outside taps cannot close the dialog, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // With no window the custom layout and the button listeners are not set.
        if (window == null) {
            return;
        }
        window.setContentView(R.layout.dialog);
        window.setGravity(Gravity.CENTER); // 居中
        // 获取控件并设置内容
        TextView tvContent = window.findViewById(R.id.tv_content);
        TextView tvCancel = window.findViewById(R.id.tv_cancel);
        TextView tvAgree = window.findViewById(R.id.tv_agree);

        String privacyText = " 亲，感谢您对" + getString(R.string.app_name) +
                "一直以来的信任\n您在使用我们产品或服务前，请认真阅读并充分理解相关用户条款、平台规则及隐私政策。当您点击同意相关条款，并开始使用产品或服务，即表示您已经理解并同意该条款，该条款将构成对您具有法律约束力的文件。\n" +
                "用户隐私政策主要包含以下内容：\n" +
                "1.个人信息（包括设备MAC地址、唯一设备识别码、IP地址等）的收集使用规则及设备权限的调用情况。\n" +
                "2.您确认当前页面并不会直接开启相关权限，我们会就具体权限开启另行征得您的同意。\n" +
                "《用户协议》\n" +
                "《隐私政策》";

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(privacyText);

        // 用户协议点击
        int start1 = privacyText.indexOf("《");
        // "《用户协议》" is 6 chars and the span end is exclusive, so for a start of 100 the span is
        // 100..106 and includes the closing bracket.
        int end1 = start1 + "《用户协议》".length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SplashActivity.this, OtherActivity.class);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, start1, end1, 0);

        // 隐私政策点击
        int start2 = privacyText.lastIndexOf("《");
        int end2 = start2 + "《隐私政策》".length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SplashActivity.this, OtherActivity.class);
                intent.putExtra("title", "隐私条款");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Links are drawn blue with the default underline turned off.
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, start2, end2, 0);

        // Without LinkMovementMethod the TextView passes no taps to the ClickableSpans.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(builder, TextView.BufferType.SPANNABLE);

        // 不同意按钮逻辑
        tvCancel.setOnClickListener(v -> {
            // Declining opens a second prompt: its positive button takes the same path as
            // agreeing, its negative one ends the process without saving the key, so the dialog
            // returns on the next launch.
            new AlertDialog.Builder(SplashActivity.this)
                    .setMessage("不同意将无法使用我们的产品和服务，并会退出APP！")
                    .setPositiveButton("同意并继续", (prompt, which) -> onAgreeClick(dialog))
                    .setNegativeButton("不同意", (prompt, which) -> System.exit(0))
                    .create()
                    .show();
        });

        // 同意按钮逻辑
        tvAgree.setOnClickListener(v -> onAgreeClick(dialog));
    }

    // 用户同意后的统一处理方法
    private void onAgreeClick(AlertDialog dialog) {
        // Consent is saved before any ad or navigation work, so it persists even if those later
        // steps fail.
        savePrivacyAgreed();
        // The dialog may be reached from the follow-up prompt while still showing, so it is closed
        // here on either path.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        XzyAdUtils.INSTANCE.clickPrivacy();
        // 跳转到主界面
        jumpToMain();
    }
}
