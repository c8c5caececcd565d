/*
 * Login screen that uses a phone number and a password. The login button checks the input, shows a
 * progress dialog and posts appCode, phone number and password to /app/sso/login. On success the
 * returned token is saved to shared preferences and to MyApplication, and getInf uses it to fetch
 * member info, copies the user name, member flag, VIP expiry and phone number into MyApplication,
 * and closes the screen. Other controls open LogonActivity with key "zc" or "mm", open
 * OtherActivity with a title extra, and toggle password visibility. Both requests reuse the
 * progressDialog field, so each response must dismiss the current dialog before the next one is
 * created.
 */
package com.xj.go_chess.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.MaskUtil;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;

/**
 * 登录模块
 */
public class LoginActivity extends AppCompatActivity implements Basics {


    /*加载框*/
    private ProgressDialog progressDialog;


    private EditText phone, password, confirmPassword;
    private Button codeBut, login;
    private TextView dl, zc, wjmm;
    private TextView ysty, yhxy;
    private CheckBox checkBox;

    private LinearLayout assembly, assembly2;

    private ImageView mreturn, see;

    //切换页面状态
    private int state = 1;


    private LinearLayout code, confirm;
    private View codeLine, confirmLine;

    private TextView title; //标题

    //密码是否隐藏
    private boolean isHide, isHide2;

    private String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MainActivity.setTranslucentStatus(this);
        MyApplication.changStatusIconCollor(this, true);
        initView();
        AdjustmentUI();
        setClick();

        XzyAdUtils.INSTANCE.showOtherAd(this, "login");
    }

    @Override
    public void initView() {
        mreturn = findViewById(R.id.mreturn);
        login = findViewById(R.id.login_button);
        title = findViewById(R.id.login_title);
        yhxy = findViewById(R.id.yhxy);
        ysty = findViewById(R.id.ysty);
        see = findViewById(R.id.see);
        phone = findViewById(R.id.login_phone);
        password = findViewById(R.id.login_password);
        zc = findViewById(R.id.zc);
        wjmm = findViewById(R.id.wjmm);
        checkBox = findViewById(R.id.agr_checkBox);
    }

    @Override
    public void AdjustmentUI() {
        login.setBackgroundResource(R.drawable.complete_back);
    }

    @Override
    public void setClick() {
        zc.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, LogonActivity.class).putExtra("key", "zc")));
        wjmm.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, LogonActivity.class).putExtra("key", "mm")));
        mreturn.setOnClickListener(v -> finish());
        see.setOnClickListener(v -> {
            // isHide true means the password is shown as plain text, since
            // HideReturnsTransformationMethod does not mask characters; the icon is switched to
            // match each state.
            if (!isHide) {
                isHide = true;
                see.setImageResource(R.mipmap.display);
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                isHide = false;
                see.setImageResource(R.mipmap.hide);
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Changing the transformation method moves the cursor, so it is placed back after the
            // last character.
            password.setSelection(password.length());
        });
        yhxy.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, OtherActivity.class).putExtra("title", "用户协议")));
        ysty.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, OtherActivity.class).putExtra("title", "隐私条款")));
        login.setOnClickListener(v -> toLogin());
        // Returns false so the touch is not consumed and the click listener still calls toLogin;
        // only DOWN and UP change the look, and other actions leave it as it was.
        login.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    login.setBackgroundResource(R.drawable.login_sel_back);
                    login.setTextColor(Color.parseColor("#000000"));
                    break;
                case MotionEvent.ACTION_UP:
                    login.setTextColor(Color.parseColor("#7D7D7D"));
                    login.setBackgroundResource(R.drawable.complete_back);
                    break;
            }
            return false;
        });
    }

    private void toLogin() {
        String logphone = phone.getText().toString();
        String logpassword = password.getText().toString();
        // The checks run in this order and only the first failure is shown: a phone number of any
        // length other than 11 characters, for example 10 digits, is rejected before the password
        // or the checkbox is looked at. Only the length is checked, not whether the characters are
        // digits.
        if (logphone.length() != 11) {
            Toast.makeText(LoginActivity.this, "请正确填写手机号", Toast.LENGTH_SHORT).show();
        } else if (logpassword.length() == 0) {
            Toast.makeText(LoginActivity.this, "请填写密码", Toast.LENGTH_SHORT).show();
        } else if (!checkBox.isChecked()) {
            Toast.makeText(LoginActivity.this, "请勾选 同意用户协议和隐私条约", Toast.LENGTH_SHORT).show();
        } else {

            // Kept in the field so the asynchronous callbacks can dismiss it.
            progressDialog = MaskUtil.showProgressDialog("登录中", LoginActivity.this);
            NetworkRequestInterface.getInterface().setUrl("/app/sso/login")
                    .addData("appCode", MyApplication.getAppCode())
                    .addData("phonenumber", logphone)
                    .addData("password", logpassword)
                    .getState(new NetworkRequestInterface.State() {
                        @Override
                        public void onSuccess(ArrayList<Bean> list) {
                            // Dismissed before getInf, which stores a new dialog in the same
                            // field; calling getInf first would lose the reference to this dialog.
                            progressDialog.dismiss(); //关闭加载框

                            // Expects at least one Bean and takes the token from the first entry.
                            Bean bean = list.get(0);
                            Log.i(TAG, "登录成功");
                            // The token is stored in shared preferences under "token" and in
                            // MyApplication; getInf receives it as an argument, so it does not
                            // rely on setToken having run first.
                            AppSharedUtil.put(LoginActivity.this, "token", bean.getApp_sso_token());
                            getInf(bean.getApp_sso_token());

                            MyApplication.setToken(bean.getApp_sso_token());


                        }

                        @Override
                        public void onAbnormal(String errorCode, String error) {
                            // The user sees only the server's message; the error code goes only to
                            // the log.
                            ToastUtil.showToast(LoginActivity.this, "登录失败 :" + error);
                            Log.e(TAG, "code:" + errorCode + "   msg:" + error);
                            progressDialog.dismiss(); //关闭加载框
                        }

                        @Override
                        public void onError() {
                            ToastUtil.showToast(LoginActivity.this, "登录失败");
                            progressDialog.dismiss(); //关闭加载框
                        }
                    }).requestData();

        }
    }

    /*获取用户信息*/
    private void getInf(String token) {
        progressDialog = MaskUtil.showProgressDialog("获取用户信息", LoginActivity.this);
        NetworkRequestInterface.getInterface().setUrl("/app/member/getMemberInfo")
                .addData("app_sso_token", token)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
                        Bean bean = list.get(0);
                        progressDialog.dismiss(); //关闭加载框
                        // Each value is copied as returned, so the member flag in the response
                        // alone decides MyApplication.isVIP, which accepts only "1".
                        MyApplication.setUserName(bean.getUserName());
                        MyApplication.setMemberFlag(bean.getMemberFlag());
                        MyApplication.setVipExpirationTime(bean.getVipExpirationTime());
                        MyApplication.setPhonenumber(bean.getPhonenumber());
                        Log.i(TAG, "获取用户信息  : " + bean.getUserInf());
                        // The screen closes on success, on a server error and on a request
                        // failure; after a failure the MyApplication user fields keep their
                        // earlier values, while the token saved at login remains.
                        finish();
                    }

                    @Override
                    public void onAbnormal(String errorCode, String error) {
                        Log.e(TAG, "code:" + errorCode + "   msg:" + error);
                        progressDialog.dismiss(); //关闭加载框
                        finish();
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss(); //关闭加载框
                        finish();
                    }
                }).requestData();
    }

    /**
     * Empty: onCreate does not call it, and the screen loads nothing when it starts.
     */
    @Override
    public void requestData() {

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
