/*
 * Plays one material whose id comes from the intent, shows its view count, name and scene, and
 * lists the scene's materials as episodes to switch between. requestData loads details, records a
 * history row, starts playback and then calls getAnthology for the episode list; tapping another
 * episode calls againGetData, which repeats those steps for the tapped id. Favorites are
 * Collection rows matched by ids = materialId in LitePal; the button toggles them and refreshSC
 * repaints the state. A direction of "v" makes the player 70% of screen height and the list
 * horizontal. Pause, resume and destroy are passed on to the player.
 */
package com.xj.go_chess.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.adapter.AnthologyAdapder;
import com.xj.go_chess.sql.Collection;
import com.xj.go_chess.sql.History;
import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.NetworkRequestInterface;
import com.xj.go_chess.tools.ToastUtil;
import com.xj.go_chess.tools.XzyAdUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * Basics supplies initView, setClick, AdjustmentUI and requestData, which onCreate calls in that
 * order.
 */
public class VideoActivity extends AppCompatActivity implements Basics  {

    private String TAG = "VideoActivity";

    private VideoView mVideoView;
    private StandardVideoController controller;

    private LinearLayout scBut,videoLayout;
    private ImageView quit,scImg;

    private RecyclerView recy;
    //控制宽高
    private String direction;

    private TextView hits,materialName,title,sc;
    private SimpleDateFormat formatter;    //设置日期格式
    private Date curDate;// 获取当前时间

    /**
     * Parallel lists: index i of each describes the same episode, with numList holding 1-based
     * labels as strings.
     */
    private ArrayList materialIdList;
    private ArrayList numList;
    private ArrayList nameList;

    /**
     * name, img and scenesAbbreviation come from the latest details response and feed the
     * favorite, history and episode-list calls.
     */
    private String materialId,scenesAbbreviation,scenesName,name,img;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        //设置状态栏透明
        MainActivity.setTranslucentStatus(this);
        MyApplication.changStatusIconCollor(this,true);
        //接收上一个界面传过来的数据
        Intent intent = getIntent();
        // Without an "id" extra materialId stays null.
        if (intent.hasExtra("id")) {
            materialId = intent.getStringExtra("id");
        }
        if (intent.hasExtra("direction")) {
            direction = intent.getStringExtra("direction");
        }else {
            direction = "h";
        }
        // initView must run first because setClick and AdjustmentUI use its views; AdjustmentUI
        // also reads materialId, set just above.
        initView();
        setClick();
        AdjustmentUI();
        requestData();
        // curDate is taken again when a favorite or history row is written, so each row carries
        // the time it was written.
        formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
        curDate =  new Date(System.currentTimeMillis());
        XzyAdUtils.INSTANCE.showOtherAd(this,"video");
        XzyAdUtils.INSTANCE.showBanner(this,"banner_video");
    }

    @Override
    public void initView() {
        recy = findViewById(R.id.recy_course);
        mVideoView = findViewById(R.id.player);
        hits = findViewById(R.id.hits);
        materialName = findViewById(R.id.material_name);
        title = findViewById(R.id.title);
        scBut = findViewById(R.id.layout_sc);
        sc = findViewById(R.id.video_sc);
        scImg = findViewById(R.id.video_sc_img);
        quit = findViewById(R.id.img_start);
        videoLayout = findViewById(R.id.video_layout);

        materialIdList = new ArrayList();
        numList = new ArrayList();
        nameList = new ArrayList();

        // 创建控制器
        controller = new StandardVideoController(this);
        // Adds the library's default control components with an empty title.
        controller.addDefaultControlComponent("", false);
    }

    @Override
    public void AdjustmentUI() {
        refreshSC(); //刷新收藏状态
        //如果是竖屏
        if (direction.equals("v")){
            DisplayMetrics displayMetrics  =new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: heightPixels 2400 gives 2400 * 0.7 = 1680 px for the player area.
            videoLayout.getLayoutParams().height = (int) Math.round(displayMetrics.heightPixels * 0.7);
        }
    }

    @Override
    public void setClick() {
        quit.setOnClickListener(view -> {
            finish();
        });

        scBut.setOnClickListener(view -> {
            // A non-empty result means the current material is a favorite; the loop only logs the
            // stored ids.
            List<Collection> assets = LitePal.where("ids = ?", materialId).find(Collection.class);
            for (Collection asset : assets) {
                Log.i(TAG, "onClick: "+asset.getIds());
            }
            // No row yet adds one with the latest name, cover and a fresh time; otherwise every
            // row with this id is deleted, so duplicates go too.
            if (assets.size() == 0){
                curDate = new Date(System.currentTimeMillis());
                Collection collection = new Collection();
                collection.setIds(materialId);
                collection.setName(name);
                collection.setImg(img);
                collection.setTime(formatter.format(curDate));
                if (collection.save()){
                    Toast.makeText(MyApplication.getContext(),"收藏成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(MyApplication.getContext(),"收藏失败",Toast.LENGTH_SHORT).show();
                }
            }else {
                LitePal.deleteAll(Collection.class, "ids = ?", materialId);
                Toast.makeText(MyApplication.getContext(),"取消收藏",Toast.LENGTH_SHORT).show();
            }
            // Repaints after either branch so icon and label match the database.
            refreshSC();
        });
    }



    @Override
    public void requestData() {
        NetworkRequestInterface.getInterface().setUrl("/app/resources/getAppMaterialInfo")
                .addData("materialId",materialId)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> data) {
                        // Only the first entry is used; the handler expects the list to be
                        // non-empty.
                        Bean bean = data.get(0);
                        hits.setText(bean.getMaterialClickVolume()+" 人观看");
                        scenesAbbreviation = bean.getScenesAbbreviation();
                        scenesName = bean.getScenesName();
                        name = bean.getMaterialName();
                        materialName.setText(name);
                        title.setText(scenesName);
                        img = bean.getMaterialCover();
                        // preservation and getAnthology run after the fields above are set, since
                        // they read name, img and scenesAbbreviation.
                        preservation();
                        setController(bean.getMaterialPreview());
                        getAnthology();
                    }
                    @Override
                    public void onAbnormal(String code, String message) {
                        ToastUtil.showToast(VideoActivity.this,message);
                        // An empty url still attaches the controller to the player when details
                        // fail.
                        setController("");
                    }
                    @Override
                    public void onError() {
                        ToastUtil.showToast(VideoActivity.this,"请求错误，请稍后重试！");
                        setController("");
                    }
                }).requestData();
    }

    public void setController(String url){
        // 设置视频地址
        mVideoView.setUrl(url);
        // 设置控制器
        mVideoView.setVideoController(controller);
        // 开始播放
        mVideoView.start();
    }

    private void getAnthology() {
        NetworkRequestInterface.getInterface().setUrl("/app/resources/getAppMaterialList")
                .addData("scenesAbbreviation",scenesAbbreviation)
                .addData("appCode",MyApplication.getAppCode())
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> data) {
                        // Cleared first because the list is reloaded after every switch and would
                        // otherwise grow; entry 0 gets the label "1".
                        materialIdList.clear();numList.clear();nameList.clear();
                        for (int i = 0; i < data.size();i++){
                            Bean bean = data.get(i);
                            materialIdList.add(bean.getMaterialId());
                            numList.add(""+(i+1));
                            nameList.add(bean.getMaterialName());
                        }
                        // A new adapter is built on each load with the current materialId, which
                        // it receives for the entry of the playing material.
                        setRecyData(materialIdList,materialId,numList,nameList);
                    }
                    @Override
                    public void onAbnormal(String code, String message) {
                        ToastUtil.showToast(VideoActivity.this,message);
                    }
                    @Override
                    public void onError() {
                    }
                }).requestData();
    }

    private void setRecyData(ArrayList materialIdList, String materialId, ArrayList numList, ArrayList nameList) {
        AnthologyAdapder anthologyAdapder = new AnthologyAdapder(MyApplication.getContext(), numList, materialIdList,nameList, materialId);
        anthologyAdapder.setOnItemClickListener((mid, position) -> {
            //当前正在观看此课程
            if (mid.equals(VideoActivity.this.materialId)) {
                return;
            }
            if (MyApplication.getPaySwitch().equals("1")) {
                // The reload asks for the tapped id; materialId and the highlight change only once
                // it has loaded, so a failed request leaves the playing material current.
                againGetData(mid);
            } else {
                againGetData(mid);
            }
        });
        recy.setAdapter(anthologyAdapder);
        //竖屏
        if (direction.equals("v")){
            // Portrait mode shows episodes as one horizontal row.
            recy.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false));
        }else {
            //横屏
            recy.setLayoutManager(new LinearLayoutManager(this));
        }
        recy.setItemAnimator(new DefaultItemAnimator());
    }

    private void againGetData(String mid){
        NetworkRequestInterface.getInterface().setUrl("/app/resources/getAppMaterialInfo")
                .addData("materialId",mid)
                .getState(new NetworkRequestInterface.State() {
                    @Override
                    public void onSuccess(ArrayList<Bean> data) {
                        // materialId changes only once the new details arrive.
                        materialId = mid;
                        Bean bean = data.get(0);
                        hits.setText(bean.getMaterialClickVolume()+" 人观看");
                        scenesAbbreviation = bean.getScenesAbbreviation();
                        scenesName = bean.getScenesName();
                        name = bean.getMaterialName();
                        materialName.setText(name);
                        title.setText(scenesName);
                        img = bean.getMaterialCover();
                        // Run after materialId is updated so the favorite state reflects the new
                        // material.
                        refreshSC();
                        preservation();
                        // The old playback is released before the same controller is attached with
                        // the new url.
                        mVideoView.release();
                        setController(bean.getMaterialPreview());
                        // Rebuilds the episode list so the adapter gets the new materialId.
                        getAnthology();
                    }
                    @Override
                    public void onAbnormal(String code, String message) {
                        ToastUtil.showToast(VideoActivity.this,message);
                    }
                    @Override
                    public void onError() {
                        ToastUtil.showToast(VideoActivity.this,"请求错误，请稍后重试！");
                    }
                }).requestData();
    }

    /**
     * Upsert of the watch history: an existing id only gets its time refreshed, a new id gets a
     * full row with name, cover and time.
     */
    private void preservation() {
        curDate = new Date(System.currentTimeMillis());
        try {
            History history = new History();
            List<History> assets = LitePal.where("ids = ?", materialId).find(History.class);
            if (assets.size() > 0 ) {
                history.setTime(formatter.format(curDate));//更新数据
                // The template carries only the time, and updateAll applies it to every row with
                // this id.
                history.updateAll("ids = ?", materialId);
            }else{
                history.setIds(materialId);
                history.setName(name);
                history.setImg(img);
                history.setTime(formatter.format(curDate));
                history.save();
            }
        }catch (Exception e){
            Log.e(TAG, "preservation: ",e );
        }
    }

    private void refreshSC() {
        List<Collection> assets = LitePal.where("ids = ?", materialId).find(Collection.class);
        // Favorited shows the filled icon in blue (#3690F4); otherwise the plain icon in gray
        // (#999999).
        if (assets.size() > 0) {
            scImg.setImageResource(R.mipmap.issc);
            sc.setText("已收藏");
            sc.setTextColor(Color.parseColor("#3690F4"));
        }else {
            scImg.setImageResource(R.mipmap.sc);
            sc.setText("收藏");
            sc.setTextColor(Color.parseColor("#999999"));
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        //播放器未处理返回键时才关闭界面
        if (!mVideoView.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放播放器
        mVideoView.release();
    }
}
