/*
 * Hosts several secondary screens in one layout; the "title" intent extra picks which section is
 * made visible and set up. Sections cover settings with logout and account deletion, user
 * agreement and privacy pages in a WebView, and collection and history lists read from LitePal
 * tables with a clear-all action. There are also a customer-service section that loads a QR image
 * and a feedback form. The network calls go through the NetworkRequestInterface builder, and the
 * login state is judged by whether a "token" key exists in AppSharedUtil. Interstitial and banner
 * ads are requested after the screen is set up.
 */
package com.xj.go_chess.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.adapter.CommonlyAdapter;
import com.xj.go_chess.sql.Collection;
import com.xj.go_chess.sql.History;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.DensityUtil;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ShadowDrawable;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.LitePal;

/**
 * initView must run before setClick and AdjustmentUI, because both use the title and back-arrow
 * views it looks up.
 */
public class OtherActivity extends AppCompatActivity implements Basics {
    private ImageView mreturn;
    private TextView title;
    private TextView tips;
    private String TAG = "OtherActivity";

    private TextView del;
    private RecyclerView recy;

    private WebView web;

    private LinearLayout kfLayout;
    private TextView kfqq;
    private ImageView kfImg;

    private LinearLayout bzLayout;
    private EditText bzEdit;
    private EditText bzEmali;
    private TextView bzBut;

    private TextView version;
    private LinearLayout set;
    private TextView cancellation;
    private Button logout;
    private Button kfBut;

    /**
     * Placeholder header text; it is replaced by the intent's "title" extra, and that value also
     * drives the switch in initView.
     */
    private String titleText = "标题";
    /**
     * Both protocol URLs are built when the activity object is created, from the server address
     * plus the appCode and channel values MyApplication holds at that moment.
     */
    private String yhxy = NetworkRequestInterface.getServer() + "/app/protocol/user?appCode=" + MyApplication.getAppCode() + "&channelAbbreviation=" + MyApplication.getChannel();
    private String ystk = NetworkRequestInterface.getServer() + "/app/protocol/privacy?appCode=" + MyApplication.getAppCode() + "&channelAbbreviation=" + MyApplication.getChannel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        // Makes the status bar translucent and switches it to dark icons, so it suits the light
        // header.
        MainActivity.setTranslucentStatus(this);
        MyApplication.changStatusIconCollor(this, true);
        Intent intent = getIntent();
        if (intent != null) {
            // The title extra decides which section initView prepares, so callers must pass one of
            // the titles handled there.
            titleText = intent.getExtras().getString("title");
        }
        initView();
        setClick();
        AdjustmentUI();
        requestData();
        XzyAdUtils.INSTANCE.showOtherAd(this, "other");
        XzyAdUtils.INSTANCE.showBanner(this, "banner_other");

    }

    @Override
    public void initView() {
        title = findViewById(R.id.title);
        mreturn = findViewById(R.id.img_start);
        del = findViewById(R.id.del);
        // Each matching title makes its own section visible and runs its setup. Any other title
        // leaves every section hidden and shows only the header with the back arrow.
        switch (titleText) {
            case "系统设置":
                initsz();
                break;
            case "用户协议":
            case "隐私条款":
                web = findViewById(R.id.web);
                web.setVisibility(View.VISIBLE);
                inittk();
                break;
            case "历史记录":
            case "我的收藏":
                recy = findViewById(R.id.recy);
                recy.setVisibility(View.VISIBLE);
                tips = findViewById(R.id.tips);
                del.setVisibility(View.VISIBLE);
                initscls();
                break;
            case "联系客服":
                initkf();
                break;
            case "帮助反馈":
                initbz();
                break;
        }
    }

    @Override
    public void AdjustmentUI() {
        // Runs after initView, so the title TextView is already bound.
        title.setText(titleText);
        mreturn.setImageResource(R.mipmap.arrow_left);
    }

    @Override
    public void setClick() {
        mreturn.setOnClickListener(view -> finish());
    }

    /**
     * Builds parallel lists, where index i in every list describes the same stored row, from
     * either the Collection or the History table depending on the title. It then hands them to the
     * RecyclerView and wires the clear-all button.
     */
    private void initscls() {
        HashMap<String, ArrayList> map = new HashMap<>();
        ArrayList<String> id = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> picture = new ArrayList<>();
        ArrayList<String> time = new ArrayList<>();
        ArrayList<String> dir = new ArrayList<>();
        List<Collection> cls;
        List<History> his;

        if (titleText.equals("我的收藏")) {
            cls = LitePal.findAll(Collection.class);
            // An empty table shows the tips view and returns before the adapter and the delete
            // listener are set up. The delete button stays visible but does nothing when pressed.
            if (cls.size() == 0) {
                tips.setVisibility(View.VISIBLE);
                return;
            }
            for (Collection collection : cls
            ) {
                id.add(collection.getIds());
                name.add(collection.getName());
                picture.add(collection.getImg());
                time.add(collection.getTime());
                dir.add(collection.getDirection());
            }

        } else {
            his = LitePal.findAll(History.class);
            if (his.size() == 0) {
                tips.setVisibility(View.VISIBLE);
                return;
            }
            for (History history : his
            ) {
                id.add(history.getIds());
                name.add(history.getName());
                picture.add(history.getImg());
                time.add(history.getTime());
                dir.add(history.getDirection());
            }
        }
        // These keys and lists make up the map passed to CommonlyAdapter; each list holds one
        // entry per stored row.
        map.put("id", id);
        map.put("text1", name);
        map.put("text3", time);
        map.put("picture", picture);

        setRecy(map);

        // The delete button opens a confirmation dialog; only the positive button clears the table
        // that matches the current title.
        del.setOnClickListener(view -> {
            //点击删除按钮后 弹出提示框
            final AlertDialog mdialog = new AlertDialog.Builder(this)
                    .setMessage("是否清空所有记录")
                    .setPositiveButton("确定", (dialogInterface, i) -> {

                        //执行删除 响应代码
                        try {
                            if (titleText.equals("我的收藏")) {
                                LitePal.deleteAll(Collection.class);
                            } else {
                                LitePal.deleteAll(History.class);
                            }
                            Toast.makeText(MyApplication.getContext(), "清除成功", Toast.LENGTH_SHORT).show();
                            // The screen closes after clearing instead of refreshing the list, so
                            // the cleared list is never shown.
                            finish();
                        } catch (Exception e) {
                            // If the delete throws, the error is logged and the dialog closes, but
                            // the screen stays open with the old list.
                            Log.e("TAG", "onClick: ", e);
                        }

                    })
                    .setNegativeButton("取消", (dialogInterface, i) -> { //响应取消代码

                    })
                    .create();
            mdialog.show();
            // AlertDialog creates its buttons only when shown, so the colours are set after
            // show().
            mdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            mdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#419DE4"));
        });
    }

    /**
     * Uses a vertical LinearLayoutManager with the recy_record item layout. Tapping an item opens
     * VideoActivity for that row's "id".
     */
    private void setRecy(HashMap map) {
        CommonlyAdapter adapter = new CommonlyAdapter(this, map, R.layout.recy_record);
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.getContext());
        recy.setLayoutManager(manager);
        recy.setItemAnimator(new DefaultItemAnimator());
        recy.setAdapter(adapter);
        //recy的item点击监听
        adapter.setOnItemClickListener(view -> {
            Intent intent = new Intent(MyApplication.getContext(), VideoActivity.class);
            intent.putExtra("id", view.get("id").toString());
            // The direction is always sent as "h", whatever direction value the row has stored.
            intent.putExtra("direction", "h");
            startActivity(intent);
        });
    }

    /**
     * Shows the feedback form and sends its text and email to the feedback endpoint.
     */
    private void initbz() {
        bzLayout = findViewById(R.id.bz_layout);
        bzEdit = findViewById(R.id.bz_edit);
        bzEmali = findViewById(R.id.bz_email);
        bzBut = findViewById(R.id.bz_but);
        bzLayout.setVisibility(View.VISIBLE);
        bzBut.setOnClickListener(view -> {
            String text = bzEdit.getText().toString();
            String emali = bzEmali.getText().toString();
            // The form is rejected only when both fields are empty. For example, description "abc"
            // with an empty email is still sent, carrying an empty contactEmail.
            if (text.length() == 0 && emali.length() == 0) {
                Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show();
                return;
            }
            //请求网络
            NetworkRequestInterface.getInterface().setUrl("/app/feedback/add")
                    //需要提交参数
                    .addData("appCode", MyApplication.getAppCode())
                    .addData("contactEmail", emali)
                    .addData("problemDescription", text)
                    //网络请求功能回调接口
                    .getState(new NetworkRequestInterface.State() {
                                  @Override
                                  public void onSuccess(ArrayList<Bean> stateData) {
                                      ToastUtil.showToast(OtherActivity.this, "感谢您的反馈,我们会在第一时间回复您。");
                                      // After a successful send the screen closes. An abnormal
                                      // reply shows the server's message and keeps the form open;
                                      // a network error does nothing.
                                      finish();
                                  }

                                  @Override
                                  public void onAbnormal(String code, String msg) {
                                      ToastUtil.showToast(OtherActivity.this, msg);
                                  }

                                  @Override
                                  public void onError() {

                                  }
                              }
                    ).requestData();


        });
    }

    /**
     * Shows the customer-service section. Its button gets a shadow unless the configuration's
     * uiMode equals 45. The QR image is then fetched from the server.
     */
    private void initkf() {
        kfBut = findViewById(R.id.kf_but);
        kfLayout = findViewById(R.id.kf_layout);
        kfImg = findViewById(R.id.kf_img);
        kfLayout.setVisibility(View.VISIBLE);
        if (getApplicationContext().getResources().getConfiguration().uiMode != 45) {
            ShadowDrawable.setShadowDrawable(kfBut, Color.parseColor("#839299"),
                    DensityUtil.dpToPx(24),
                    Color.parseColor("#839299"), 6,
                    DensityUtil.dip2pxRatio(-1.0F), DensityUtil.dip2pxRatio(1.0F));
        }

        NetworkRequestInterface.getInterface().setUrl("/app/resources/getSysCustomerService")
                .getState(new NetworkRequestInterface.State() {
                              @Override
                              public void onSuccess(ArrayList<Bean> stateData) {
                                  // Only the first Bean's wxQr URL is used; Picasso loads it into
                                  // the image view once it downloads.
                                  String wxQr = stateData.get(0).getWxQr();
                                  Picasso.get()
                                          .load(wxQr)
                                          .into(kfImg);
                              }

                              @Override
                              public void onAbnormal(String code, String msg) {
                                  ToastUtil.showToast(OtherActivity.this, msg);
                              }

                              @Override
                              public void onError() {

                              }
                          }
                ).requestData();
    }

    /**
     * Shows the settings section. Logout and account deletion are hidden when no token is stored,
     * and the app's version name is shown.
     */
    private void initsz() {
        set = findViewById(R.id.set);
        cancellation = findViewById(R.id.cancellation);
        logout = findViewById(R.id.logout);
        version = findViewById(R.id.version);
        if (!AppSharedUtil.contains(MyApplication.getContext(), "token")) {
            logout.setVisibility(View.GONE);
            cancellation.setVisibility(View.GONE);
        }
        if (getApplicationContext().getResources().getConfiguration().uiMode != 45) {
            ShadowDrawable.setShadowDrawable(logout, Color.parseColor("#839299"),
                    DensityUtil.dpToPx(24),
                    Color.parseColor("#839299"), 6,
                    DensityUtil.dip2pxRatio(-1.0F), DensityUtil.dip2pxRatio(1.0F));
        }
        set.setVisibility(View.VISIBLE);
        version.setText(MyApplication.getVersionName());

        logout.setOnClickListener(view -> {
            // The token is checked again on click, because the button was already shown if a token
            // existed when the section was built.
            if (!AppSharedUtil.contains(MyApplication.getContext(), "token")) {
                ToastUtil.showToast(this, "您尚未登录 !");
                return;
            }
            //点击退出登录按钮后 弹出提示框
            final AlertDialog mdialog = new AlertDialog.Builder(this)
                    .setMessage("确定退出登录?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //执行退出登录 响应代码
                            logout();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { //响应取消代码

                        }
                    })
                    .create();
            mdialog.show();
            mdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            mdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#419DE4"));
        });

        // Account deletion needs two confirmations in a row; cancellation() runs only from the
        // second dialog's positive button.
        cancellation.setOnClickListener(view -> {
            if (!AppSharedUtil.contains(MyApplication.getContext(), "token")) {
                ToastUtil.showToast(this, "您尚未登录 !");
                return;
            }
            //点击注销按钮后 弹出两次确认提示框
            final AlertDialog mdialog = new AlertDialog.Builder(this)
                    .setMessage("是否注销账号")
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        // The second dialog is built and shown inside the first dialog's positive
                        // handler, so it appears after the first one closes.
                        final AlertDialog mdialog2 = new AlertDialog.Builder(this)
                                .setMessage("一旦注销无法还原,是否确定继续注销?")
                                .setPositiveButton("确定", (dialogInterface2, i2) -> {
                                    //执行注销 响应代码
                                    cancellation();
                                })
                                .setNegativeButton("取消", (dialogInterface2, i2) -> {

                                })
                                .create();
                        mdialog2.show();
                        mdialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                        mdialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#419DE4"));
                    })
                    .setNegativeButton("取消", (dialogInterface, i) ->

                    { //响应取消代码

                    })
                    .create();
            mdialog.show();
            mdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            mdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#419DE4"));
        });
    }

    /**
     * Sets up the WebView for the two protocol pages, with JavaScript and DOM storage on and
     * wide-viewport scaling. It then loads the user agreement or privacy URL according to the
     * title.
     */
    private void inittk() {
        WebSettings settings = web.getSettings();
        settings.setDomStorageEnabled(true);     // 启用 DOM 存储
        settings.setJavaScriptEnabled(true);     // 启用 JavaScript
        settings.setBlockNetworkImage(false);    // 设置是否阻止网络图片加载
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.supportMultipleWindows();
        settings.setAllowContentAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSavePassword(true); // 保存密码
        settings.setSaveFormData(true); // 是否保存表单数据
        web.setWebChromeClient(new WebChromeClient()); // 支持 Web 视图的 Chrome 客户端

        // Every link the user follows is loaded again in this same WebView, and returning true
        // keeps the default handling from running.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); // 处理 URL 加载
                return true; // 阻止默认行为
            }
        });
        // Only these two titles reach inittk, so one of the two branches always loads a page.
        if (titleText.equals("用户协议")) {
            // 加载一个网页
            web.loadUrl(yhxy);
            Log.i(TAG, "inittk: " + yhxy);
        } else if (titleText.equals("隐私条款")) {
            // 加载一个网页
            web.loadUrl(ystk);
            Log.i(TAG, "inittk: " + ystk);
        }
    }

    /**
     * Sends the stored token to the logout endpoint; the token is sent as an empty string if the
     * key is missing.
     */
    private void logout() {
        //请求网络
        NetworkRequestInterface.getInterface().setUrl("/app/sso/logout")
                //需要提交参数
                .addData("app_sso_token", AppSharedUtil.get(MyApplication.getContext(), "token", "").toString())
                //网络请求功能回调接口
                .getState(new NetworkRequestInterface.State() {
                              @Override
                              public void onSuccess(ArrayList<Bean> stateData) {
                                  ToastUtil.showToast(OtherActivity.this, "退出登录成功");
                                  // The local token is removed only after the server confirms. On
                                  // an abnormal reply or an error it stays, so the user still
                                  // counts as logged in.
                                  AppSharedUtil.remove(MyApplication.getContext(), "token");
                                  finish();
                              }

                              @Override
                              public void onAbnormal(String code, String msg) {
                                  ToastUtil.showToast(OtherActivity.this, msg);
                              }

                              @Override
                              public void onError() {

                              }
                          }
                ).requestData();
    }

    /**
     * Sends appCode, the phone number MyApplication got from OpenActivity's member-info request,
     * and the stored token to the account deletion endpoint.
     */
    public void cancellation() {
        NetworkRequestInterface.getInterface().setUrl("/app/member/destroy")
                .addData("appCode", MyApplication.getAppCode())
                .addData("phonenumber", MyApplication.getPhonenumber())
                .addData("app_sso_token", AppSharedUtil.get(MyApplication.getContext(), "token", "").toString())
                .getState(new NetworkRequestInterface.State() {
                              @Override
                              public void onSuccess(ArrayList<Bean> stateData) {
                                  ToastUtil.showToast(OtherActivity.this, "注销账号成功");
                                  // The screen stays open after deletion. The logout and delete
                                  // buttons are still shown, but their click checks now find no
                                  // token and show the not-logged-in toast.
                                  AppSharedUtil.remove(MyApplication.getContext(), "token");
                              }

                              @Override
                              public void onAbnormal(String code, String msg) {
                                  ToastUtil.showToast(OtherActivity.this, msg);
                              }

                              @Override
                              public void onError() {

                              }
                          }
                ).requestData();
    }

    /**
     * Nothing is loaded here; each section fetches its own data from the setup method that
     * initView calls.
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
