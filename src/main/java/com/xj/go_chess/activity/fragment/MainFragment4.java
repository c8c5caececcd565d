/*
 * Shows a page with one clickable layout that opens GameActivity, and passes three placement keys
 * to XzyAdUtils once the view exists. onCreateView inflates the layout, then calls initView,
 * AdjustmentUI and setClick in that order, because setClick attaches its listener to the layout
 * that initView looked up. onViewCreated runs after onCreateView returns, so getActivity() is
 * available for the XzyAdUtils calls.
 */
package com.xj.go_chess.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.xj.go_chess.Basics;
import com.xj.go_chess.R;
import com.xj.go_chess.activity.GameActivity;
import com.xj.go_chess.tools.XzyAdUtils;

public class MainFragment4 extends Fragment implements Basics {
    private View v;
    private String TAG = "MeFragment";
    private LinearLayout gameLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XzyAdUtils.INSTANCE.showFirst(getActivity(),"pk");
        XzyAdUtils.INSTANCE.showLoopBanner(getActivity(),"banner_pk");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_pk_middle");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_4, container, false);
        initView();
        AdjustmentUI();
        setClick();
        return v;
    }

    @Override
    public void initView() {
        gameLayout=v.findViewById(R.id.game_layout);
    }

    @Override
    public void setClick() {
        // Each tap starts a new GameActivity on top of the hosting activity.
        gameLayout.setOnClickListener(view->{
            startActivity(new Intent(getActivity(), GameActivity.class));
        });
    }

    @Override
    public void AdjustmentUI() {

    }

    @Override
    public void requestData() {

    }
}
