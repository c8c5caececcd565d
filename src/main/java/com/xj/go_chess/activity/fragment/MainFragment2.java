/*
 * Shows one two-column grid of materials for a single scene key. onCreateView inflates the layout,
 * finds the list, then sends one material-list request. A successful reply is converted into
 * parallel columns and handed to a new adapter. A tap on an item opens VideoActivity for that
 * item's id, while abnormal or failed replies only show a toast.
 */
package com.xj.go_chess.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.adapter.CommonlyAdapter;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment2 extends Fragment implements Basics {
    private View v;
    private RecyclerView recy;
    /**
     * Scene key sent with the single material-list request. It selects which materials fill the
     * grid.
     */
    private String scenesAbbreviation = "gsh";

    @androidx.annotation.NonNull
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_2,container,false);
        //使用初始化方法
        initView();
        //调整试图
        AdjustmentUI();
        //请求数据
        requestData();
        //点击事件
        setClick();
        return v;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the view is created, one showFirst call and two banner placements are requested by
        // key.
        XzyAdUtils.INSTANCE.showFirst(getActivity(),"video");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_video2_top");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_video2_bottom");
    }

    @Override
    public void initView() {
        recy = v.findViewById(R.id.f2_recy);
    }

    @Override
    public void AdjustmentUI() {


    }

    @Override
    public void requestData() {
        NetworkRequestInterface.getInterface()
            .setUrl("/app/resources/getAppMaterialList")
            .addData("appCode",MyApplication.getAppCode())
            .addData("scenesAbbreviation",scenesAbbreviation)
            .getState(new NetworkRequestInterface.State() {
                @Override
                public void onSuccess(ArrayList<Bean> list) {
                    // Uses the same column layout as the home lists: five parallel lists keyed
                    // "id", "text1", "picture", "text3" and "text4", where index i in each belongs
                    // to bean i. An empty reply gives an empty grid.
                    HashMap<String,ArrayList<String>> data = new HashMap<>();
                    ArrayList<String> id = new ArrayList<>();
                    ArrayList<String> text1 = new ArrayList<>();
                    ArrayList<String> text3 = new ArrayList<>();
                    ArrayList<String> text4 = new ArrayList<>();
                    ArrayList<String> picture = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Bean info = list.get(i);
                        id.add(info.getMaterialId());
                        text1.add(info.getMaterialName());
                        picture.add(info.getMaterialCover());
                        text3.add(info.getMaterialClickVolume());
                        text4.add(info.getMaterialFavourite());
                    }
                    // Logs the number of received items under the literal tag "TAG".
                    Log.i("TAG", "onSuccess:  =  " + list.size());
                    data.put("id",id);
                    data.put("text1",text1);
                    data.put("picture",picture);
                    data.put("text3",text3);
                    data.put("text4",text4);
                    setRecy(recy,data);
                }

                @Override
                public void onAbnormal(String code, String msg) {
                    ToastUtil.showToast(getActivity(),msg);
                }

                @Override
                public void onError() {
                    ToastUtil.showToast(getActivity(),"请求失败");
                }
            }).requestData();
    }

    private void setRecy(RecyclerView recy , HashMap<String,ArrayList<String>> list) {
        CommonlyAdapter adapter = new CommonlyAdapter(getContext(),list,R.layout.recy_list2);
        // Lays items out two per row, so five items fill three rows with the last row holding one
        // item.
        GridLayoutManager manager = new GridLayoutManager(getContext(),2);
        recy.setLayoutManager(manager);
        recy.setItemAnimator(new DefaultItemAnimator());
        recy.setNestedScrollingEnabled(false);
        recy.setAdapter(adapter);
        // The tapped item's "id" value is passed as a string along with "direction" set to "h".
        adapter.setOnItemClickListener(map -> {
            startActivity(new Intent(getContext(), VideoActivity.class)
                .putExtra("id",map.get("id").toString())
                .putExtra("direction","h"));
        });
        recy.setFocusable(false);
    }

    @Override
    public void setClick() {

    }
}
