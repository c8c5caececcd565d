/*
 * Builds the home screen. onCreateView inflates the layout, looks up the banner and four
 * horizontal lists, and fills the banner with three bundled images. It then stores a device code
 * and starts a chain of network calls. Each of the four material requests fills one list on
 * success and only then starts the next, so the lists load top to bottom. After the fourth list,
 * the app version is queried, an update dialog may be shown, and an open-screen report is sent.
 * Any abnormal or failed reply shows a toast and ends the chain.
 */
package com.xj.go_chess.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.adapter.CommonlyAdapter;
import com.xj.go_chess.tools.AppUpdateUtils;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.DeviceIdUtil;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.TopPopup;
import com.xj.go_chess.tools.XzyAdUtils;
import com.xj.go_chess.view.BannerViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainFragment1 extends Fragment implements Basics {
    /**
     * Root view inflated in onCreateView. initView reads every child view from it, so it must be
     * set before initView runs.
     */
    private View v;
    private BannerViewPager banner;
    private RecyclerView recy1,recy2,recy3,recy4;
    /**
     * The four scene keys are sent in turn by requestData, requestData2, requestData3 and
     * requestData4, and their results fill recy1 to recy4 in that same order.
     */
    private String TAG = "HomeFragment",
        scenesAbbreviation1 = "xsrm",scenesAbbreviation2 = "zjjc",scenesAbbreviation3 = "gjjc",scenesAbbreviation4 = "wqjj";
    private TextView topView ,title;
    private ImageView img;
    private LinearLayout topLayout;
    //是否已经在下载了
    private boolean mHasShowDownloadActive = false;
    private String kjjj = "";
    /**
     * Created on first need in requestStoragePermission and reused afterwards. The delayed dismiss
     * checks it for null before use.
     */
    private TopPopup topPopup;

    private ConstraintLayout content1,content2,content3,content4;
    private Activity act;

    @androidx.annotation.NonNull
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_1,container,false);
        //使用初始化方法
        initView();
        //调整试图
        AdjustmentUI();
        //点击事件
        setClick();
        // The device code is written into the shared MyApplication field before any request in the
        // chain is sent.
        MyApplication.deviceUniqueCode = DeviceIdUtil.getRandomUUID(this.getContext());
        //请求数据
        requestData();

        // The ad hook runs only when the switch value equals "1" and the user is not a VIP. Any
        // other switch value skips it.
        if (MyApplication.getAdvertisingSwitch().equals("1") && ! MyApplication.isVIP() ) {
            Log.i(TAG, "onCreateView: 加载广告");
            chapin();
        }

        return v;
    }

    private void chapin() {
    }


    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Three ad placements are requested once the view has been created, each identified by its
        // placement key string.
        XzyAdUtils.INSTANCE.showHome(getActivity());
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_home");
        XzyAdUtils.INSTANCE.showBanner(getActivity(),"banner_home_middle");
    }

    @Override
    public void initView() {
        // Each lookup searches the root v inflated from fragment_1. A missing id would leave the
        // field null and fail later in AdjustmentUI or setRecy.
        banner = v.findViewById(R.id.f1_ban);
        recy1 = v.findViewById(R.id.f1_recy1);
        recy2 = v.findViewById(R.id.f1_recy2);
        recy3 = v.findViewById(R.id.f1_recy3);
        recy4 = v.findViewById(R.id.f1_recy4);
    }

    @Override
    public void AdjustmentUI() {

        // The banner takes a List<Object>, so local drawable resource ids are added as boxed
        // Integers. The three images keep their insertion order.
        List<Object> list = new ArrayList<>();
        list.add(R.mipmap.ban1);
        list.add(R.mipmap.ban2);
        list.add(R.mipmap.ban3);

        // The configuration calls are chained on the object initBanner returns and closed with
        // finishConfig before the listener is attached. The listener passed here ignores its
        // argument, so the banner takes no action on its events.
        banner.initBanner(list, false)
                .addPageMargin(0,0)
                .addPointMargin(6)
                .addStartTimer(8)
                .addPointBottom(7)
                .addRoundCorners(20)
                .finishConfig()
                .addBannerListener(i->{});
    }

    @Override
    public void requestData() {
        // This is the first link of the chain. It asks the material-list endpoint for the first
        // scene key and calls requestData2 only on success.
        NetworkRequestInterface.getInterface()
                .setUrl("/app/resources/getAppMaterialList")
                .addData("appCode",MyApplication.getAppCode())
                .addData("scenesAbbreviation",scenesAbbreviation1)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
                        // The reply is turned from a list of beans into five parallel columns
                        // keyed "id", "text1", "picture", "text3" and "text4". Index i in every
                        // column belongs to the same bean, so three beans yield five lists of size
                        // three. An empty reply yields empty columns and an empty row, and the
                        // chain still continues.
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
                        data.put("id",id);
                        data.put("text1",text1);
                        data.put("picture",picture);
                        data.put("text3",text3);
                        data.put("text4",text4);
                        setRecy(recy1,data);
                        // The next request starts only from here. An error or abnormal reply in
                        // this step therefore stops every later list, the version check and the
                        // open-screen report.
                        requestData2();
                    }

                    @Override
                    public void onAbnormal(String code, String msg) {
                        // An abnormal reply shows the server message. Nothing is retried and the
                        // chain stops here.
                        ToastUtil.showToast(getActivity(),msg);
                    }

                    @Override
                    public void onError() {
                        ToastUtil.showToast(getActivity(),"请求失败");
                    }
                }).requestData();
    }
    /**
     * Second link: same endpoint and column mapping as requestData but with the second scene key.
     * It fills recy2 and then starts requestData3.
     */
    public void requestData2() {
        NetworkRequestInterface.getInterface()
                .setUrl("/app/resources/getAppMaterialList")
                .addData("appCode",MyApplication.getAppCode())
                .addData("scenesAbbreviation",scenesAbbreviation2)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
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
                        data.put("id",id);
                        data.put("text1",text1);
                        data.put("picture",picture);
                        data.put("text3",text3);
                        data.put("text4",text4);
                        setRecy(recy2,data);
                        requestData3();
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
    /**
     * Third link: fills recy3 from the third scene key, then starts requestData4.
     */
    public void requestData3() {
        NetworkRequestInterface.getInterface()
                .setUrl("/app/resources/getAppMaterialList")
                .addData("appCode",MyApplication.getAppCode())
                .addData("scenesAbbreviation",scenesAbbreviation3)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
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
                        data.put("id",id);
                        data.put("text1",text1);
                        data.put("picture",picture);
                        data.put("text3",text3);
                        data.put("text4",text4);
                        setRecy(recy3,data);
                        requestData4();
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
    /**
     * Last list request: fills recy4 from the fourth scene key, then moves on to the version check
     * instead of another list.
     */
    public void requestData4() {
        NetworkRequestInterface.getInterface()
                .setUrl("/app/resources/getAppMaterialList")
                .addData("appCode",MyApplication.getAppCode())
                .addData("scenesAbbreviation",scenesAbbreviation4)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> list) {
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
                        data.put("id",id);
                        data.put("text1",text1);
                        data.put("picture",picture);
                        data.put("text3",text3);
                        data.put("text4",text4);
                        setRecy(recy4,data);
                        getAppVersionInfo();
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

    /**
     * Builds a new adapter for the given column map and lays its items out in one horizontal row.
     * Nested scrolling is turned off so the list does not pass scroll gestures to a scrolling
     * parent.
     */
    private void setRecy(RecyclerView recy , HashMap<String,ArrayList<String>> list) {
        CommonlyAdapter adapter = new CommonlyAdapter(getContext(),list,R.layout.recy_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        recy.setLayoutManager(manager);
        recy.setItemAnimator(new DefaultItemAnimator());
        recy.setNestedScrollingEnabled(false);
        recy.setAdapter(adapter);
        // A tap opens VideoActivity with the tapped item's "id" value as a string and a
        // "direction" extra of "h".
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

    /**
     * 申请存储权限
     */

    private static final int PERMISSION_REQUESTCODE = 0x00000001;

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, and does nothing when it is already granted. Otherwise
     * it shows a TopPopup over the activity's decor view and makes the system request through the
     * host activity with code 1. The popup is dismissed 3000 ms later on the thread that created
     * the Handler, whether or not the user has answered.
     */
    private void requestStoragePermission(){
        List<String> lackedPermission = new ArrayList<>();

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        lackedPermission.clear();
        if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(permissions[0]);
        }
        if (!lackedPermission.isEmpty()) {
            // 权限拒绝， 申请权限
            String[] array = lackedPermission.toArray(new String[lackedPermission.size()]);
            if (topPopup == null)topPopup = new TopPopup();
            topPopup.showPopup(getContext(),getActivity().getWindow().getDecorView());
            ActivityCompat.requestPermissions(getActivity(), array, PERMISSION_REQUESTCODE);
            new Handler().postDelayed(() -> {
                if (topPopup != null)topPopup.dismissPopup();
            },3000);
        }

    }

    /**
     * 获取APP当前版本信息
     */
    private void getAppVersionInfo() {

        // Queries the version endpoint with the app code and channel. Abnormal or failed replies
        // are ignored silently, and in that case no open-screen report is sent either.
        NetworkRequestInterface.getInterface()
            .setUrl("/app/resources/getAppVersionInfo")
            .addData("appCode",MyApplication.getAppCode())
            .addData("channelAbbreviation",MyApplication.getChannel())
            .getState(new NetworkRequestInterface.State() {
                @Override
                public void onSuccess(ArrayList<Bean> list) {
                    // An empty list or a missing version code returns early, which also skips
                    // openPhone below.
                    if (list.size() == 0) return;
                    if (list.get(0).getAppVersionCode() == null)return;
                    Log.i(TAG, "onSuccess: "+list.get(0).getAppVersionCode());
                    Log.i(TAG, list.get(0).getAppVersionCode()+ "<><><><><><><>"+MyApplication.getVersionCode());
                    // Both version codes are parsed as decimal integers and compared numerically.
                    // A server value of "12" against a local "11" triggers the update dialog,
                    // while an equal or lower value does not. Non-numeric text would make parseInt
                    // throw.
                    if (Integer.parseInt(list.get(0).getAppVersionCode()) > Integer.parseInt(MyApplication.getVersionCode()) ) {
                        update(list.get(0).getAppDownloadUrl(),list.get(0).getAppVersionName(),list.get(0).getAppDescription());
                    }

                    // The open-screen report is sent after the comparison whether or not an update
                    // was offered.
                    openPhone();

                }

                @Override
                public void onAbnormal(String code, String msg) {
                }

                @Override
                public void onError() {
                }
            }).requestData();
    }

    private void openPhone() {
        // An empty channel is filled by setChannel first, so the report carries a channel value.
        if (MyApplication.getChannel().length() == 0) {
            MyApplication.setChannel();
        }

        // The report sends the app code, local version code, channel, device code and ad
        // abbreviation. Success is only logged and failures are ignored.
        NetworkRequestInterface.getInterface()
            .setUrl("/app/resources/appOpenScreenDataReport")
            .addData("appCode",MyApplication.getAppCode())
            .addData("appVersionCode",MyApplication.getVersionCode())
            .addData("channelAbbreviation",MyApplication.getChannel())
            .addData("deviceUniqueCode",MyApplication.getDeviceUniqueCode())
            .addData("advertisingAbbreviation", MyApplication.getAdvertisingAbbreviation())
            .getState(new NetworkRequestInterface.State() {
                @Override
                public void onSuccess(ArrayList<Bean> list) {
                    Log.i(TAG, "开屏上报 : "+"  成功");
                }

                @Override
                public void onAbnormal(String code, String msg) {
                }

                @Override
                public void onError() {
                }
            }).requestData();
    }


    /**
     * Builds the dialog text as "版本号: " plus the version, a newline, then the description, so
     * version "1.2" with description "fixes" gives "版本号: 1.2\nfixes". The download from url
     * requires an MD5 check. Every listener callback is empty, so this fragment does not react to
     * progress, completion, a failed check or errors.
     */
    public void update(String url,String version,String description){
        version = "版本号: " + version ;
        version = version + "\n" + description;
        AppUpdateUtils.getInstance().setActivity(getActivity())
            .apkUrl(url)
            .updateTitle("检测到新版本")
            .updateContent(version)
            .setNeedCheckMd5(true)
            .setUpdateListener(new AppUpdateUtils.UpdateListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onDownload(int progress) {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onMd5CheckFailed() {

                }

                @Override
                public void onError(Throwable e) {

                }
            }).update();
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
