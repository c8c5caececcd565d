/*
 * Shows a vertical list of materials for one scene key, mixed with ad placeholder rows. A single
 * request copies the returned beans into a new list, and setRecy inserts placeholder beans that
 * carry ad tags. An attach listener requests each placeholder's banner the first time its row is
 * attached, and a flag on the bean stops repeats. Tapping a material row opens VideoActivity with
 * its material id, while abnormal or failed replies show a toast.
 */
package com.xj.go_chess.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.adapter.VideoListAdapter;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.util.ArrayList;

public class MainFragment3 extends Fragment implements Basics {
    private View v;
    private String TAG = "MainFragment3",scenesAbbreviation = "dssz";
    private RecyclerView recy;


    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XzyAdUtils.INSTANCE.showFirst(getActivity(),"pk");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_pk");
    }


    @androidx.annotation.NonNull
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_3,container,false);
        //使用初始化方法
        initView();
        //点击事件
        setClick();
        //调整试图
        AdjustmentUI();
        //请求数据
        requestData();
        return v;
    }

    @Override
    public void initView() {
        recy = v.findViewById(R.id.f3_recy);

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

                    // The beans are copied into a new list because setRecy inserts placeholder
                    // beans into whatever list it receives. The copy keeps those insertions out of
                    // the list the callback was given.
                    ArrayList<Bean> data = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        data.add(list.get(i));
                    }

                    setRecy(data);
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

    private void setRecy(ArrayList<Bean> list) {
        // Placeholders go at index 4, at index 8 and at the end. The second check sees the size
        // after the first insertion, so 8 beans become 9 and an ad also lands at 8. With 10 beans
        // the final size is 13, with ads at 4, 8 and 12. With 3 beans only the trailing ad is
        // added, at 3, and an empty reply leaves a list holding just that one ad.
        if (list.size() > 4) {
            Bean bean = new Bean();
            bean.setAdTag("banner_practice3_1");
            list.add(4, bean);
        }
        if (list.size() > 8) {
            Bean bean = new Bean();
            bean.setAdTag("banner_practice3_2");
            list.add(8, bean);
        }

        Bean bean = new Bean();
        bean.setAdTag("banner_practice3_3");
        list.add(bean);

        VideoListAdapter adapter = new VideoListAdapter(getContext(),list,R.layout.recy_list3);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        // Keeps up to 30 off-screen item views cached before they go to the recycled pool.
        recy.setItemViewCacheSize(30);
        // Fires whenever a row view is attached, including when it comes back after scrolling. The
        // ad request is made only for tagged beans not yet marked, so each placeholder calls
        // showBanner at most once for this list.
        recy.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                int index = recy.getChildAdapterPosition(view);
                // NO_POSITION means the view has no adapter position yet, so there is nothing to
                // look up.
                if (index == RecyclerView.NO_POSITION) return;
                Bean item = adapter.getItem(index);
                if (item == null) return;
                String tag = item.getAdTag();
                // Beans without an ad tag are skipped, so only placeholder rows reach the ad call.
                if (tag == null || tag.isEmpty()) return;
                // The flag lives on the bean, not on the view, so it survives view recycling and
                // reattachment.
                if (item.isLoadAd()) return;
                Log.d("XzyAdUtils","MainFragment3 item 第一次可见: position = " + index + "  " + tag);
                item.setLoadAd(true);
                XzyAdUtils.INSTANCE.showBanner(getActivity(),tag);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {

            }
        });
        recy.setLayoutManager(manager);
        recy.setAdapter(adapter);
        recy.setItemAnimator(new DefaultItemAnimator());
        recy.setNestedScrollingEnabled(false);
        // Here the adapter passes a Bean, so the id comes from getMaterialId rather than from a
        // map lookup.
        adapter.setOnItemClickListener(map -> {
            startActivity(new Intent(getContext(), VideoActivity.class)
                .putExtra("id",map.getMaterialId())
                .putExtra("direction","h"));
        });
        recy.setFocusable(false);
    }

    @Override
    public void setClick() {

    }
}
