/*
 * Builds the profile page: an account header, a VIP row, three shortcut layouts and a RecyclerView
 * menu filled from two parallel arrays. onCreateView inflates the layout and runs initView,
 * AdjustmentUI and setClick in that order. onStart refreshes the header whenever the fragment
 * starts, based only on whether a "token" key is stored in AppSharedUtil. Tapping the name or
 * avatar opens LoginActivity, or, when a token exists, asks for confirmation and sends a logout
 * request; on success that request removes the token and resets the header and member flag.
 */
package com.xj.go_chess.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.activity.LoginActivity;
import com.xj.go_chess.activity.OtherActivity;
import com.xj.go_chess.adapter.F5ListAdapter;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.DataCleanManager;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;

public class MainFragment5 extends Fragment implements Basics {
    private View v;
    private String TAG = "MeFragment";
    private TextView name;
    private TextView time;
    private RecyclerView recy;
    private LinearLayout vipLayout;
    private TextView vipBut;
    private LinearLayout lsLayout,scLayout,hcLayout;
    private ImageView head;
    /**
     * titleArray and iconArray are parallel: index i of each describes the same menu row.
     * AdjustmentUI loops to titleArray.length and reads iconArray[i], so iconArray must be at
     * least as long as titleArray.
     */
    private String[] titleArray={
            "隐私条款","用户协议","帮助反馈","联系客服","系统设置",
    };
    private int[]iconArray={
            R.mipmap.f5_ystk,R.mipmap.f5_yhxy,R.mipmap.f5_bz,R.mipmap.f5_kf,R.mipmap.f5_sz,
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XzyAdUtils.INSTANCE.showFirst(getActivity(),"me");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_me");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_5, container, false);
        initView();
        AdjustmentUI();
        setClick();
        return v;
    }
    /**
     * Runs after onCreateView, so the views already exist, and runs again on returning from
     * LoginActivity, which lets the header reflect a login made there.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isVIP()) {
            vipBut.setText("去查看");
        }
        // Only the presence of the "token" key counts as logged in; its value is not checked here.
        if(AppSharedUtil.contains(getContext(),"token")){
            name.setText("账号:"+ MyApplication.getUserName());
            if (MyApplication.getPaySwitch().equals(1)){
                time.setText("会员到期时间:"+MyApplication.getVipExpirationTime());
                time.setVisibility(View.VISIBLE);
            }
        }else{
            name.setText("立即登录/注册");
            // INVISIBLE rather than GONE keeps the expiry line's space, so the header layout does
            // not shift between states.
            time.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initView() {
        name = v.findViewById(R.id.f5_name);
        time = v.findViewById(R.id.f5_time);
        head = v.findViewById(R.id.f5_head);
        recy = v.findViewById(R.id.f5_recy);
        vipLayout = v.findViewById(R.id.f5_vip_layout);
        vipBut = v.findViewById(R.id.f5_vip_but);
        lsLayout = v.findViewById(R.id.f5_ls);
        scLayout = v.findViewById(R.id.f5_sc);
        hcLayout = v.findViewById(R.id.f5_hc);
    }

    @Override
    public void setClick() {
        name.setOnClickListener(v->{
            toLogin();
        });
        head.setOnClickListener(v->{
            toLogin();
        });
        vipBut.setOnClickListener(v -> {
            toVip();
        });
        lsLayout.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), OtherActivity.class).putExtra("title","历史记录"));
        });
        scLayout.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), OtherActivity.class).putExtra("title","我的收藏"));
        });
        hcLayout.setOnClickListener(v -> {
            // The toast appears only when clearAllCache reports success; a false result shows
            // nothing.
            if (DataCleanManager.clearAllCache(getContext())) {
                try {
                    Toast.makeText(getContext(), "清除成功", Toast.LENGTH_SHORT).show();
                } catch (Exception q) {
                    q.fillInStackTrace();
                }
            }
        });
    }

    @Override
    public void AdjustmentUI() {
        // Raw lists are built from the arrays because F5ListAdapter takes ArrayList parameters.
        ArrayList arrayList = new ArrayList();
        ArrayList iconList=new ArrayList();
        // A pay switch value equal to the string "1" reveals the VIP row and the expiry line.
        if (MyApplication.getPaySwitch().equals("1")) {
            vipLayout.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
        }
        if (MyApplication.isVIP()) {
            vipBut.setText("去查看");
        }
        for (int i = 0; i <titleArray.length; i++) {
            arrayList.add(titleArray[i]);
            iconList.add(iconArray[i]);
        }
        // Any exception from building the list is printed and swallowed, so the rest of the page
        // still shows.
        try {
            setRecyData(arrayList,iconList );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets up the menu list. Nested scrolling is turned off, so the list does not scroll on its
     * own inside a scrolling parent. Tapping a row opens OtherActivity with that row's title as
     * the "title" extra.
     */
    private void setRecyData(ArrayList arrayList,ArrayList iconList) {
        F5ListAdapter f5ListAdapter = new F5ListAdapter(getContext(), arrayList,iconList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recy.setLayoutManager(linearLayoutManager);
        recy.setItemAnimator(new DefaultItemAnimator());
        recy.setNestedScrollingEnabled(false);
        recy.setAdapter(f5ListAdapter);
        f5ListAdapter.setOnItemClickListener(title -> {
            startActivity(new Intent(getContext(), OtherActivity.class).putExtra("title",title));
        });
        recy.setFocusable(false);
    }

    /*-------------------其他----------------------------*/
    private void clickUserWeb() {
        startActivity(new Intent(getContext(), OtherActivity.class).putExtra("title", "会员服务协议"));
    }


    private void toVip() {
        // Only acts when no token is stored: it shows a prompt and opens LoginActivity.
        if (!AppSharedUtil.contains(getContext(), "token")) {
            ToastUtil.showToast(getActivity(), "请先去登录!");
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Sends the stored token as "app_sso_token". Only onSuccess changes local state; onAbnormal
     * and onError leave the token in place, so the app stays logged in locally after a failed
     * request.
     */
    private void logout() {
        NetworkRequestInterface.getInterface()
                .setUrl("/app/sso/logout")
                .addData("app_sso_token", AppSharedUtil.get(getContext(), "token", "").toString())
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
                        ToastUtil.showToast(getActivity(), "退出登录成功");
                        AppSharedUtil.remove(getContext(), "token");
                        name.setText("个人中心");
                        MyApplication.setMemberFlag("0");
                    }

                    @Override
                    public void onAbnormal(String code, String msg) {

                    }

                    @Override
                    public void onError() {

                    }
                })
                .requestData();
    }

    /**
     * With no token, the user goes to login; with a token, the same tap offers logout instead.
     */
    private void toLogin() {
        if (!AppSharedUtil.contains(getContext(), "token")) {
            startActivity(new Intent(getContext(), LoginActivity.class));
        } else {
            Log.i(TAG, "登录没有");
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage("确定退出登录?")
                    .setPositiveButton("确定", (dialog, which) -> {
                        logout();
                    }).setNegativeButton("取消", (dialog, which) -> {
                    }).create();
            alertDialog.show();
            // AlertDialog returns its buttons only after show(), so the colours are set after
            // showing the dialog.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#419DE4"));
        }
    }

    @Override
    public void requestData() {

    }
}
