/*
 * Screen for a human-versus-computer Go game drawn by a GoPanel view. onCreate runs the Basics
 * steps in order, starting with initView because the later steps use the views it finds, and then
 * starts the "pk" ad and a looping "banner_pk" banner. The restart button, the undo button and the
 * back arrow each show a click ad before acting. Restart asks for confirmation and then resets the
 * panel, undo removes a piece and redraws, and the back arrow finishes the activity once the ad
 * reports any outcome.
 */
package com.xj.go_chess.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.xj.go_chess.Basics;
import com.xj.go_chess.MyApplication;
import com.xj.go_chess.R;
import com.xj.go_chess.game.GoPanel;
import com.xj.go_chess.tools.XzyAdUtils;

public class GameActivity extends AppCompatActivity implements Basics {

    public static final String TAG = "GameActivity";


    private boolean mHasShowDownloadActive = false;

    private boolean mIsLoaded;

    private GoPanel goPanel;

    private ImageView quit;
    private TextView restart, repentance,title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        MainActivity.setTranslucentStatus(this);
        MyApplication.changStatusIconCollor(this, true);
        initView();
        AdjustmentUI();
        setClick();
        requestData();

        XzyAdUtils.INSTANCE.showOtherAd(this,"pk");
        XzyAdUtils.INSTANCE.showLoopBanner(this, "banner_pk");
    }

    @Override
    public void initView() {
        goPanel = findViewById(R.id.goPanel);

        // The back arrow and the title are inside the included header game_include, so they are
        // looked up through that view rather than from the activity root.
        quit = findViewById(R.id.game_include).findViewById(R.id.img_start);
        title = findViewById(R.id.game_include).findViewById(R.id.title);
        restart = findViewById(R.id.game_restart);
        repentance = findViewById(R.id.game_repentance);
    }


    @Override
    public void AdjustmentUI() {
        quit.setImageResource(R.mipmap.arrow_left);
        title.setText("人机对弈");
    }

    @Override
    public void setClick() {
        restart.setOnClickListener(v -> {
            XzyAdUtils.INSTANCE.showClick(this, "restart");
            clickReStart();
        });
        repentance.setOnClickListener(v -> {
            XzyAdUtils.INSTANCE.showClick(this, "repentance");
            clickReStep();
        });
        quit.setOnClickListener(v -> {
            // finish runs on success, failure and timeout alike, so leaving never depends on the
            // ad result, only on one of the callbacks arriving.
            XzyAdUtils.INSTANCE.showClick(this, "back", new XzyAdUtils.AdCallback() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    finish();
                }

                @Override
                public void onTimeout() {
                    finish();
                }
            });
        });

    }

    @Override
    public void requestData() {

    }

    /**
     * 重新开始
     */
    public void clickReStart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
        builder.setTitle("提示");
        builder.setMessage("确认重新开始一局吗？");
        builder.setNegativeButton("继续游戏", (dialogInterface, i) -> {

        });
        builder.setPositiveButton("重新开始", (dialogInterface, i) -> {
            // Runs only from the positive button; after restart, freePiece and enableAI are set
            // directly on the panel.
            goPanel.restart();
            goPanel.freePiece = -1;
            goPanel.enableAI = true;
        });
        builder.show();
    }

    /*悔一步*/
    public void clickReStep() {
        goPanel.cancelPiece();
        // invalidate makes the view redraw, so the removed piece disappears from the board.
        goPanel.invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
            builder.setTitle("确认退出吗？");
            builder.setNegativeButton("继续游戏", (dialogInterface, i) -> {

            });
            builder.setPositiveButton("直接退出", (dialogInterface, i) -> finish());
            builder.show();

        }
        // Every key, including back, returns false without calling super; the back key only shows
        // the dialog, and the activity finishes only from its positive button.
        return false;
    }

}
