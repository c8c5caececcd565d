/*
 * Serves two flows chosen by the "key" intent extra: "zc" gives registration, and any other value
 * gives password reset. onCreate reads key, binds the views, lets AdjustmentUI hide the layouts
 * the mode does not use, and then wires the listeners. AdjustmentUI and the submit handler both
 * call key.equals, so the extra must be present before they run. The code button requests an auth
 * code for the phone number and, on success, starts a 60-second countdown kept in timer, which
 * onDestroy cancels. Each submit path checks the fields locally, opens a progress dialog held in
 * progressDialog, and dismisses it in whichever network callback arrives.
 */
package com.xj.go_chess.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.MaskUtil;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;

import java.util.ArrayList;

public class LogonActivity extends AppCompatActivity implements Basics {
    private ImageView quit, see, see2;
    private TextView title, codeBut, yhxy, ysty;
    private EditText phone, password, password2, code;
    private Button button, complete;
    private CheckBox agr;
    private LinearLayout agreement, passwordLayout, codeLayout;
    private ConstraintLayout completeLayout;
    private ProgressDialog progressDialog;
    /**
     * Log tag used when the server reports a failed registration or reset.
     */
    private String TAG = "LogonActivity";
    /**
     * Mode selector taken from the intent; it is compared only against "zc", so every other value
     * selects the reset flow.
     */
    private String key;
    /**
     * Visibility state of password and password2; false means masked, which matches the initial
     * state, so the first tap on see or see2 reveals the text.
     */
    private boolean isHide, isHide2;
    /**
     * Null until the first successful code request; onDestroy checks for null before cancelling.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);
        MainActivity.setTranslucentStatus(this);
        MyApplication.changStatusIconCollor(this, true);
        // Read before initView and AdjustmentUI, because both AdjustmentUI and the submit click
        // branch on key.
        if (getIntent().hasExtra("key"))
            key = getIntent().getStringExtra("key");
        initView();
        AdjustmentUI();
        setClick();
    }

    @Override
    public void initView() {
        quit = findViewById(R.id.quit);
        title = findViewById(R.id.title);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        password2 = findViewById(R.id.password2);
        code = findViewById(R.id.code);
        see = findViewById(R.id.see);
        see2 = findViewById(R.id.see2);
        codeBut = findViewById(R.id.codeBut);
        button = findViewById(R.id.button);
        agreement = findViewById(R.id.agreement);
        agr = findViewById(R.id.agr_checkBox);
        yhxy = findViewById(R.id.yhxy);
        ysty = findViewById(R.id.ysty);
        passwordLayout = findViewById(R.id.password_layout);
        codeLayout = findViewById(R.id.code_layout);
        completeLayout = findViewById(R.id.complete_layout);
        complete = findViewById(R.id.complete);

    }

    @Override
    public void AdjustmentUI() {
        // Registration hides the code input; reset hides password_layout and the agreement row,
        // and the hidden agreement row later turns off the checkbox requirement in toReset.
        if (key.equals("zc")) {
            codeLayout.setVisibility(View.GONE);
            button.setText("立即注册");
            title.setText("注册");
        } else {
            passwordLayout.setVisibility(View.GONE);
            button.setText("确定重置");
            title.setText("忘记密码");
            agreement.setVisibility(View.GONE);
        }
    }

    @Override
    public void setClick() {
        // yhxy and ysty both open OtherActivity and differ only in the title extra they pass.
        quit.setOnClickListener(v -> finish());
        yhxy.setOnClickListener(v -> {
            startActivity(new Intent(this, OtherActivity.class)
                    .putExtra("title", "用户协议"));
        });
        ysty.setOnClickListener(v -> {
            startActivity(new Intent(this, OtherActivity.class)
                    .putExtra("title", "隐私条款"));
        });
        //显示密码
        see.setOnClickListener(v -> {
            // Each tap flips isHide and swaps the icon and the transformation method together, so
            // the icon always matches what the field shows.
            if (!isHide) {
                isHide = true;
                see.setImageResource(R.mipmap.display);
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                isHide = false;
                see.setImageResource(R.mipmap.hide);
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Keeps the cursor at the end of the text after the transformation method changes.
            password.setSelection(password.length());
        });
        // Same toggle as for password, tracked separately in isHide2 for password2.
        see2.setOnClickListener(v -> {
            if (!isHide2) {
                isHide2 = true;
                see2.setImageResource(R.mipmap.display);
                password2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                isHide2 = false;
                see2.setImageResource(R.mipmap.hide);
                password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            password2.setSelection(password2.length());
        });
        //提交按钮
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only press and release change the look: black text on the pressed background
                // while down, and grey text on the normal background when released.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundResource(R.drawable.login_sel_back);
                        button.setTextColor(Color.parseColor("#000000"));
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setTextColor(Color.parseColor("#7D7D7D"));
                        button.setBackgroundResource(R.drawable.complete_back);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's click listener
                // below still fires.
                return false;
            }
        });
        button.setOnClickListener(v -> {
            if (key.equals("zc")) {
                //注册
                toRegister();
            } else {
                //重置密码
                toReset();
            }
        });
        //获取验证码
        codeBut.setOnClickListener(v -> {
            String phoneNumber = phone.getText().toString();
            // The only check is a length of exactly 11 characters; for example, a 10-character
            // entry is rejected with a toast and no request is made.
            if (phoneNumber.length() != 11) {
                ToastUtil.showToast(this, "请正确填写手机号");
                return;
            }
            NetworkRequestInterface.getInterface()
                    .setUrl("/app/resources/sendAuthCode")
                    .addData("appCode", MyApplication.getAppCode())
                    .addData("phonenumber", phoneNumber)
                    .getState(new NetworkRequestInterface.State() {
                        @Override
                        public void onSuccess(ArrayList<Bean> result) {
                            ToastUtil.showToast(LogonActivity.this, "发送成功");
                            // Disabled until the countdown ends, so another code cannot be
                            // requested within the 60 seconds.
                            codeBut.setEnabled(false);
                            timer = new CountDownTimer(60000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Integer division turns the remaining milliseconds into whole
                                    // seconds on the button, e.g. 42700 ms shows 42.
                                    codeBut.setText(millisUntilFinished / 1000 + "");
                                }

                                @Override
                                public void onFinish() {
                                    // Re-enables the button and restores its label once the 60000
                                    // ms have elapsed.
                                    codeBut.setEnabled(true);
                                    codeBut.setText("获取验证码");
                                }
                            }.start();
                        }

                        @Override
                        public void onAbnormal(String code, String msg) {
                            ToastUtil.showToast(LogonActivity.this, msg);
                        }

                        @Override
                        public void onError() {

                        }
                    }).requestData();
        });
        //完成
        complete.setOnClickListener(v -> {
            // The complete button sits in completeLayout, which a successful registration reveals;
            // tapping it closes this screen.
            finish();
        });
    }

    @Override
    public void requestData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown stops with the screen, so it no longer updates the closed screen's views.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 注册
     */
    private void toRegister() {
        // The checks run in order, and the first failure shows a toast and returns before any
        // dialog or request starts; for example, an 11-character phone with an empty password
        // stops at the second check.
        String phoneNumber = phone.getText().toString();
        String psw = password.getText().toString();
        String psw2 = password2.getText().toString();
        if (phoneNumber.length() != 11) {
            Toast.makeText(this, "请正确填写手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (psw.length() == 0) {
            Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared exactly, so two empty entries would pass here, but the empty check above has
        // already stopped them.
        if (!psw.equals(psw2)) {
            Toast.makeText(this, "再次输入密码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!agr.isChecked()) {
            Toast.makeText(this, "请勾选 同意用户协议和隐私条约", Toast.LENGTH_SHORT).show();
            return;
        }
        //请求注册
        progressDialog = MaskUtil.showProgressDialog("注册中", this);
        // setChannel runs only when the stored channel is empty, and it runs before the channel is
        // read for the request below.
        if (MyApplication.getChannel().length() == 0)
            MyApplication.setChannel();
        NetworkRequestInterface.getInterface()
                .setUrl("/app/sso/registered")
                .addData("appCode", MyApplication.getAppCode())
                .addData("phonenumber", phoneNumber)
                .addData("password", psw)
                .addData("repassword", psw2)
                .addData("channelAbbreviation", MyApplication.getChannel())
                .addData("deviceUniqueCode", MyApplication.getDeviceUniqueCode())
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList result) {
                        // Each of the three callbacks dismisses the dialog first.
                        progressDialog.dismiss();
                        ToastUtil.showToast(LogonActivity.this, "注册成功");
                        // Shows the completion panel instead of closing, leaving the user to tap
                        // complete.
                        completeLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAbnormal(String code, String msg) {
                        progressDialog.dismiss();
                        ToastUtil.showToast(LogonActivity.this, "注册失败:  " + msg);
                        Log.e(TAG, "code:" + code + "   msg:" + msg);
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        ToastUtil.showToast(LogonActivity.this, "登录失败");
                    }
                }).requestData();
    }

    /**
     * 重置密码
     */
    private void toReset() {
        // Same pattern as toRegister: the checks run in order, and the first failure shows a toast
        // and returns before any dialog or request.
        String phoneNumber = phone.getText().toString();
        String psw = password.getText().toString();
        String authCode = code.getText().toString();

        if (phoneNumber.length() != 11) {
            Toast.makeText(this, "请正确填写手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (psw.length() == 0) {
            Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // code is the EditText itself, so its length equals authCode.length().
        if (code.length() == 0) {
            Toast.makeText(this, "验证码不得为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // In reset mode AdjustmentUI has hidden the agreement row, so this condition is false and
        // the checkbox is not required; the check applies only while the row is visible.
        if (agreement.getVisibility() == View.VISIBLE && !agr.isChecked()) {
            Toast.makeText(this, "请勾选 同意用户协议和隐私条约", Toast.LENGTH_SHORT).show();
            return;
        }

        // progressDialog is overwritten on each submit; each callback below dismisses the current
        // one.
        progressDialog = MaskUtil.showProgressDialog("修改中", this);

        NetworkRequestInterface.getInterface()
                .setUrl("/app/member/forgetPassword")
                .addData("appCode", MyApplication.getAppCode())
                .addData("phonenumber", phoneNumber)
                .addData("password", psw)
                .addData("code", authCode)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList result) {
                        // Success only confirms with a toast; the screen stays open.
                        progressDialog.dismiss();
                        ToastUtil.showToast(LogonActivity.this, "修改成功");
                    }

                    @Override
                    public void onAbnormal(String code, String msg) {
                        progressDialog.dismiss();
                        Log.e(TAG, "code:" + code + "   msg:" + msg);
                        ToastUtil.showToast(LogonActivity.this, "修改失败" + msg);
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        ToastUtil.showToast(LogonActivity.this, "修改失败");
                    }
                }).requestData();
    }

}
