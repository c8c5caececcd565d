/*
 * Tests the video screen against the test server: the texts shown for a material, the playlist
 * with its selected row, switching materials, and the history and favourites that LitePal saves.
 * setUp registers a media info provider so every data source the player prepares is recorded in
 * played. The open helper waits until the playlist adapter exists before a test starts, and
 * colours advances the clock before reading each row. Failure cases point the app's server
 * property at an address that fails and restore it in a finally block.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.sql.Collection;
import com.xj.go_chess.sql.History;
import com.xj.go_chess.tools.NetworkRequestInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The tall screen lets all playlist rows be laid out; findViewHolderForAdapterPosition returns
 * null for rows that are not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class VideoActivityTest {
    private final List<DataSource> played = new ArrayList<>();
    private String server;

    @Before
    public void setUp() {
        server = ServerSupport.get().url();
        XzyAdManager.instance = null;
        // Each data source handed to the shadow media player is recorded and reported as 1000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @Test
    public void showsMaterialPlaysItListsItsSceneAndSwitchesOnTap() {
        VideoActivity activity = open("3002");
        assertEquals("高级教程", text(activity, R.id.title));
        assertEquals("打入与侵消", text(activity, R.id.material_name));
        assertTrue(text(activity, R.id.hits).matches("\\d+ 人观看"));
        VideoView player = activity.findViewById(R.id.player);
        assertTrue(played.contains(DataSource.toDataSource(server + "/files/preview.mp4")));
        assertTrue(contains(player, StandardVideoController.class));

        RecyclerView list = activity.findViewById(R.id.recy_course);
        // Material 3002 is the second row, so only that row has the selected colour #419DE4.
        assertEquals("[#666666, #419DE4, #666666]", colours(list));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The switch loads over the network, so the test waits for the new name and then the new
        // selection colour.
        ServerSupport.await(() -> text(activity, R.id.material_name).equals("厚势与实地"));
        ServerSupport.await(() -> colours(list).equals("[#419DE4, #666666, #666666]"));

        List<History> history = LitePal.findAll(History.class);
        // Each material opened adds one history row, here 3002 then 3001.
        assertEquals(2, history.size());
        assertEquals("3002 打入与侵消 " + server + "/files/cover1.png",
                history.get(0).getIds() + " " + history.get(0).getName() + " " + history.get(0).getImg());
        assertEquals("3001", history.get(1).getIds());
    }

    @Test
    public void failedSwitchSaysSoAndKeepsThePlayingMaterial() {
        VideoActivity activity = open("3002");
        RecyclerView list = activity.findViewById(R.id.recy_course);
        // Every later request from the app goes to this address and fails. The finally block
        // restores the server so later tests are not affected.
        System.setProperty(NetworkRequestInterface.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            ServerSupport.await(() -> "请求错误，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty(NetworkRequestInterface.SERVER_PROPERTY, server);
        }
        assertEquals("[#666666, #419DE4, #666666]", colours(list));
        activity.findViewById(R.id.layout_sc).performClick();
        // After the failed switch, saving a favourite still stores 3002, which shows the playing
        // material did not change.
        assertEquals("3002", LitePal.findAll(Collection.class).get(0).getIds());
    }

    @Test
    public void favouriteTurnsOnAndOff() {
        VideoActivity activity = open("1004");
        View button = activity.findViewById(R.id.layout_sc);
        ImageView icon = activity.findViewById(R.id.video_sc_img);

        button.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已收藏", text(activity, R.id.video_sc));
        // getCreatedFromResId shows which resource the icon was loaded from.
        assertEquals(R.mipmap.issc, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<Collection> saved = LitePal.where("ids = ?", "1004").find(Collection.class);
        assertEquals("眼与活棋", saved.get(0).getName());

        button.performClick();
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals("收藏", text(activity, R.id.video_sc));
        assertEquals(R.mipmap.sc, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Tapping the favourite button a second time deletes the saved row instead of adding
        // another.
        assertEquals(0, LitePal.findAll(Collection.class).size());
    }

    @Test
    public void reopeningUpdatesOnlyTheHistoryTime() {
        // This history row is saved before the screen opens, so opening 2003 has to update it.
        History old = new History();
        old.setIds("2003");
        old.setName("旧名");
        old.setImg("old.png");
        old.setTime("t0");
        old.save();

        open("2003");
        List<History> history = LitePal.findAll(History.class);
        assertEquals(1, history.size());
        assertEquals("旧名 old.png", history.get(0).getName() + " " + history.get(0).getImg());
        // Name and image stay as saved, and only the time is rewritten to a date text that begins
        // with four digits, 年, two digits and 月.
        assertTrue(history.get(0).getTime(), history.get(0).getTime().matches("\\d{4}年\\d\\d月.*"));
    }

    @Test
    public void unknownMaterialShowsTheServerMessageAndKeepsControls() {
        // Unlike open, no direction extra is passed here.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("id", "9999")).setup().get();
        ServerSupport.await(() -> "资源不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(contains(activity.findViewById(R.id.player), StandardVideoController.class));
        // A material that fails to load leaves no history row.
        assertEquals(0, LitePal.findAll(History.class).size());
    }

    private static VideoActivity open(String id) {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("id", id).putExtra("direction", "h")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recy_course);
        // The adapter is set only once the material's data has arrived. The extra 100 ms lets
        // posted layout work run.
        ServerSupport.await(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String colours(RecyclerView list) {
        // Idling here lets pending colour changes apply. When colours is called inside await, each
        // call also moves the clock forward by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text);
            // Masking removes the alpha byte, and %06X prints the six upper-case hex digits; for
            // example, 0xFF419DE4 becomes #419DE4.
            out.add(String.format("#%06X", text.getCurrentTextColor() & 0xFFFFFF));
        }
        return out.toString();
    }

    private static boolean contains(View view, Class<?> type) {
        // The search is depth-first and returns true at the first view that is an instance of the
        // type, which can be the root view itself.
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
