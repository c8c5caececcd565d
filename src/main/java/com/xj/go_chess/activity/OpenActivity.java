/*
 * Runs the launch screen: it shows the app version, then picks a startup path based on a stored
 * privacy flag. Without the "firstOpen" key it goes straight to ad setup and MainActivity. With
 * the key, a chain of network calls runs, each one only after the previous callback has fired:
 * open-screen report, then member info, then the app control switches, then ad setup and
 * MainActivity. Every callback branch moves on to the next step, so a failed request only skips
 * the data it would have stored in MyApplication's static fields. The activity finishes once
 * MainActivity has been started.
 */
package com.xj.go_chess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.DeviceIdUtil;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;

/**
 * onCreate calls the Basics hooks initView, AdjustmentUI and setClick in that order. requestData,
 * which starts the network chain, is reached only when the privacy key is present.
 */
public class OpenActivity extends AppCompatActivity implements Basics {
    private TextView edition;
    private String TAG = "OpenActivity";

    //广告
    private static final int AD_TIME_OUT = 4000;
    private FrameLayout mSplashSplashContainer;
    private LinearLayout mSplashHalfSizeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView runs, so both window
        // changes come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);
        initView();
        AdjustmentUI();
        setClick();
        // Without the "firstOpen" key, no device code is assigned and no request is made: the app
        // goes straight to ad init and then MainActivity.
        if (!hasAgreedPrivacy()) {
            toMain();
        } else {
            // The device code is stored before requestData so that openPhone's empty-code check
            // sees a value and the open-screen report is sent.
            MyApplication.deviceUniqueCode = DeviceIdUtil.getRandomUUID(MyApplication.getContext());
            requestData();
        }
    }

    @Override
    public void initView() {
        edition = findViewById(R.id.edition);
        mSplashHalfSizeLayout = findViewById(R.id.splash_half_size_layout);
        mSplashSplashContainer = findViewById(R.id.splash_container_half_size);
    }

    @Override
    public void AdjustmentUI() {
        // Shows the version name from MyApplication with a "V." prefix in front of it.
        edition.setText("V." + MyApplication.getVersionName());
    }

    @Override
    public void setClick() {
    }

    @Override
    public void requestData() {
        // Starts the startup chain: openPhone, then getloginInf, then getControlInfo, then toMain.
        openPhone();

    }

    //开屏上报
    private void openPhone() {
        //渠道号为空时重新设置
        if (MyApplication.getChannel().length() == 0) {
            // Fills in the channel before it is sent below and again in getControlInfo.
            MyApplication.setChannel();
        }
        //如果设备唯一码为空, 则执行此条件
        if (MyApplication.getDeviceUniqueCode().length() == 0) {
            // With no device code the report is skipped and the chain carries on at the login
            // step, so startup still reaches MainActivity.
            getloginInf();
            return;
        }
        //请求网络
        NetworkRequestInterface.getInterface().setUrl("/app/resources/appOpenScreenDataReport")
                //需要提交参数
                .addData("appCode", MyApplication.getAppCode())
                .addData("appVersionCode", MyApplication.getVersionCode())
                .addData("channelAbbreviation", MyApplication.getChannel())
                .addData("deviceUniqueCode", MyApplication.getDeviceUniqueCode())
                .addData("advertisingAbbreviation", MyApplication.getAdvertisingAbbreviation())
                //网络请求功能回调接口
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> stateData) {
                        Log.i(TAG, "开屏上报 :   成功");
                        // Success, abnormal and error all continue to getloginInf, so a failed
                        // report never stops startup.
                        getloginInf();
                    }

                    @Override
                    public void onAbnormal(String code, String msg) {
                        getloginInf();
                    }

                    @Override
                    public void onError() {
                        getloginInf();
                    }
                }
        ).requestData();
    }

    /**
     * Checks only that the key exists in shared preferences; its stored value is not read.
     */
    private boolean hasAgreedPrivacy() {
        return AppSharedUtil.contains(MyApplication.getContext(), "firstOpen");
    }

    private void getloginInf() {
        // A saved token means a user logged in before, so their member info is fetched. Without
        // one the chain jumps straight to the control info request.
        if (AppSharedUtil.contains(this, "token")) {
            String token = AppSharedUtil.get(this, "token", "").toString();
            MyApplication.setToken(token);
            NetworkRequestInterface.getInterface().setUrl("/app/member/getMemberInfo")
                    .addData("app_sso_token", token)
                    .getState(new NetworkRequestInterface.State() {
                                  @Override
                                  public void onSuccess(ArrayList<Bean> stateData) {
                                      // Only the first Bean of the response is read. Its fields go
                                      // into MyApplication statics that other screens read later;
                                      // OtherActivity sends the phone number when an account is
                                      // deleted.
                                      Bean data = stateData.get(0);
                                      MyApplication.setUserName(data.getUserName());
                                      MyApplication.setMemberFlag(data.getMemberFlag());
                                      MyApplication.setVipExpirationTime(data.getVipExpirationTime());
                                      MyApplication.setPhonenumber(data.getPhonenumber());
                                      Log.i(TAG, "获取用户信息  : " + data.getUserInf());
                                      getControlInfo();
                                  }

                                  @Override
                                  public void onAbnormal(String code, String msg) {
                                      // An abnormal or failed member lookup still continues to
                                      // getControlInfo, so the MyApplication fields it would have
                                      // set keep their earlier values.
                                      getControlInfo();
                                      Log.e(TAG, "code:" + code + "   msg:" + msg);
                                  }

                                  @Override
                                  public void onError() {
                                      getControlInfo();
                                  }
                              }
                    ).requestData();
        } else {
            // No token means nothing to look up, so control info is requested at once.
            getControlInfo();
        }
    }

    private void getControlInfo() {
        Log.i(TAG, "getControlInfo: 获取控制信息");
        //请求网络
        NetworkRequestInterface.getInterface().setUrl("/app/resources/getAppControlInfo")
                //需要提交参数
                .addData("appCode", MyApplication.getAppCode())
                .addData("appVersionCode", MyApplication.getVersionCode())
                .addData("channelAbbreviation", MyApplication.getChannel())
                //网络请求功能回调接口
                .getState(new NetworkRequestInterface.State() {
                              @Override
                              public void onSuccess(ArrayList<Bean> stateData) {
                                  // The pay switch is set to "0" no matter what the response
                                  // holds; only the advertising switch comes from the first Bean.
                                  MyApplication.setPaySwitch("0");
                                  MyApplication.setAdvertisingSwitch(stateData.get(0).getAdvertisingSwitch());

                                  Log.e(TAG, "appcode  >>>>>>> " + MyApplication.getAppCode());
                                  Log.e(TAG, "渠道 >>>>>>> " + MyApplication.getChannel());
                                  Log.e(TAG, "版本 >>>>>>> " + MyApplication.getVersionCode());
                                  Log.e(TAG, "广告 >>>>>>> " + MyApplication.getAdvertisingSwitch());
                                  Log.e(TAG, "支付 >>>>>>> " + MyApplication.getPaySwitch());

                                  //判断广告开关值
                                  if (MyApplication.getAdvertisingSwitch().equals("0")) {
                                      toMain();
                                  } else {
                                      //开启广告
                                      toMain();
                                  }
                              }

                              @Override
                              public void onAbnormal(String code, String msg) {
                                  // A server-side rejection still moves on to MainActivity.
                                  toMain();
                                  Log.e(TAG, "code:" + code + "   msg:" + msg);
                              }

                              @Override
                              public void onError() {
                                  toMain();
                                  // The toast comes after toMain has started the ad/startup flow,
                                  // so it only tells the user the fetch failed.
                                  ToastUtil.showToast(OpenActivity.this, "获取数据失败,请稍后重试!");
                              }
                          }
        ).requestData();

    }

    /**
     * Last step of every startup path. Once the ad SDK is initialised, a cold-start ad is shown.
     * Ad success, failure and timeout, as well as an init failure, all open MainActivity and
     * finish this screen, so each path leaves the launch screen.
     */
    private void toMain() {
        XzyAdUtils.INSTANCE.init(new XzyAdUtils.InitCallback() {
            @Override
            public void onSuccess() {
                XzyAdUtils.INSTANCE.showColdStartAd(
                        OpenActivity.this,
                        new XzyAdUtils.AdCallback() {
                            @Override
                            public void onSuccess() {
                                // finish() removes the launch screen from the back stack, so
                                // pressing back in MainActivity does not return here.
                                startActivity(new Intent(OpenActivity.this, MainActivity.class));
                                finish();
                            }
                            @Override
                            public void onFail(int code, String msg) {
                                startActivity(new Intent(OpenActivity.this, MainActivity.class));
                                finish();
                            }
                            @Override
                            public void onTimeout() {
                                startActivity(new Intent(OpenActivity.this, MainActivity.class));
                                finish();
                            }

                        });
            }

            @Override
            public void onFail(int code, String msg) {
                startActivity(new Intent(OpenActivity.this, MainActivity.class));
                finish();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
