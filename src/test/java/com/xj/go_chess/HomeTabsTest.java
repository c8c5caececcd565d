package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.sdk.adobf.AdEvent;
import com.standin.server.StandInServer;
import com.xj.go_chess.activity.MainActivity;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.adapter.VideoListAdapter;
import com.xj.go_chess.tools.AppUpdateUtils;
import com.xj.go_chess.tools.XzyAdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Shared across tests, so its log can already hold lines from earlier tests; the tests count
     * lines relative to a baseline instead of using absolute numbers.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = ServerSupport.get();
        // Clearing the static instance keeps ad state left by a previous test out of this one.
        XzyAdManager.instance = null;
    }

    @Test
    public void homeTabTurnsBannerFillsFourScenesOpensVideoAndReportsOpen() {
        // Baseline taken before the activity exists, so the wait below looks for at least one
        // report beyond it.
        int reports = count(server, "open report");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A request still in flight from an earlier test may add its own open report, so the last
        // list of this screen is waited for as well.
        RecyclerView last = activity.findViewById(R.id.f1_recy4);
        ServerSupport.await(() -> last.getAdapter() != null && count(server, "open report") > reports);

        // The banner's pager is the first child of the `f1_ban` container.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.f1_ban)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // Reading the page and then advancing the looper clock by 8 seconds, four times, samples
        // the page before each expected turn.
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            pages[i] = pager.getCurrentItem();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        }
        // Three turns over three pages: 0 to 1, 1 to 2, then page 2 wraps back to 0.
        assertEquals("[0, 1, 2, 0]", Arrays.toString(pages));

        // The four home lists in order, each paired with its expected row count and first title
        // from the stub data.
        int[] lists = {R.id.f1_recy1, R.id.f1_recy2, R.id.f1_recy3, R.id.f1_recy4};
        String[] firsts = {"认识棋盘与棋子", "征子与枷", "厚势与实地", "围棋的起源"};
        int[] sizes = {5, 4, 3, 4};
        for (int i = 0; i < 4; i++) {
            RecyclerView recy = activity.findViewById(lists[i]);
            assertEquals(sizes[i], recy.getAdapter().getItemCount());
            assertEquals(firsts[i], text(row(recy, 0), R.id.text1));
        }
        // With the unmodified stub data no dialog has appeared, including the update prompt the
        // next test provokes by raising the version.
        assertNull(ShadowDialog.getLatestDialog());

        // The second row of the second list must open the video with id 2002.
        row(activity.findViewById(R.id.f1_recy2), 1).performClick();
        assertVideo(activity, "2002");
    }

    @Test
    public void newerVersionPromptsDownloadsChecksMd5AndInstalls() throws Exception {
        // A temporary copy of the stub data, deleted in `finally`.
        Path data = Files.createTempFile("data", ".json");
        // Three edits: `filesDir` becomes an absolute path so the second server finds the stub
        // files, and version code 5 becomes 6 with name 1.4.0 becoming 1.5.0 so the server
        // advertises a newer build. `String.replace` leaves the text as it is when a pattern is
        // absent, and then no prompt appears.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace("\"filesDir\": \"files\"", "\"filesDir\": \"" + Paths.get("stubs/server/files").toAbsolutePath() + "\"")
                .replace("\"appVersionCode\": \"5\"", "\"appVersionCode\": \"6\"")
                .replace("\"appVersionName\": \"1.4.0\"", "\"appVersionName\": \"1.5.0\"");
        Files.write(data, json.getBytes(StandardCharsets.UTF_8));
        StandInServer newer = StandInServer.start(data, 0);
        // Saved so `finally` can put the app back on the shared server for later tests.
        String old = System.getProperty("go_chess.server");
        System.setProperty("go_chess.server", newer.url());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The update prompt is the first `AlertDialog` to appear.
            ServerSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // `texts` walks the whole decor view, so the title, message and button labels all land
            // in one list.
            List<String> texts = texts(prompt.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("检测到新版本"));
            assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("版本号: 1.5.0\n1. 优化视频播放")));

            // Accepting the prompt starts the download; idling lets the progress dialog be shown
            // before it is read.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // `peekNextStartedActivity` doesn't consume the intent, so `getNextStartedActivity`
            // below still returns it.
            ServerSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // A finished download leaves the progress at 100 and the dialog dismissed.
            assertEquals(100, progress.getProgress());
            assertFalse(progress.isShowing());
            // The newer server must get exactly one open report.
            ServerSupport.await(() -> count(newer, "open report") == 1);
        } finally {
            System.setProperty("go_chess.server", old);
            newer.stop();
            Files.delete(data);
        }
    }

    @Test
    public void downloadWithoutMd5OrFileFailsWithoutInstalling() {
        // A bare activity hosts the update dialog here.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // Records start, finish, MD5 failure and error in order; progress is ignored.
        AppUpdateUtils.UpdateListener listener = new AppUpdateUtils.UpdateListener() {
            public void onStart() { events.add("start"); }
            public void onDownload(int progress) { }
            public void onFinish() { events.add("finish"); }
            public void onMd5CheckFailed() { events.add("md5"); }
            public void onError(Throwable e) { events.add("error"); }
        };
        // The first path answers, but its body fails the MD5 check, giving start then md5; the
        // second file doesn't exist on the server, giving start then error.
        for (String path : new String[]{"/app/resources/getAppControlInfo", "/files/missing.apk"}) {
            AppUpdateUtils.getInstance().setActivity(activity).apkUrl(server.url() + path)
                    .updateTitle("t").updateContent("c").setNeedCheckMd5(true).setUpdateListener(listener).update();
            // Taken per URL, so the wait needs exactly two new events from this attempt.
            int before = events.size();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServerSupport.await(() -> events.size() == before + 2);
        }
        assertEquals("[start, md5, start, error]", events.toString());
        // Neither failure reports finish or starts an install.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoGridTabShowsSceneGshInTwoColumnsAndOpensVideo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.pager2)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.f2_recy);
        ServerSupport.await(() -> grid.getAdapter() != null);

        // Two columns holding six items from the stub scene.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("中盘的攻防", text(row(grid, 0), R.id.text1));
        // The fourth item opens video 5004.
        row(grid, 3).performClick();
        assertVideo(activity, "5004");
    }

    @Test
    public void videoListTabMixesAdRowsThatAskTheirBannerOnceAndOpensVideo() {
        // The ad helper is made ready before the activity is built; the list is then expected to
        // hold ad rows.
        XzyAdUtils.INSTANCE.init(null);
        ServerSupport.await(XzyAdUtils.INSTANCE::isReady);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.pager3)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.f3_recy);
        ServerSupport.await(() -> list.getAdapter() != null);

        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // Thirteen rows: ads at 4, 8 and 12, videos everywhere else.
        assertEquals(13, adapter.getItemCount());
        for (int i = 0; i < 13; i++) {
            assertEquals("row " + i, i == 4 || i == 8 || i == 12, adapter.getItem(i).getAdTag() != null);
        }
        // Each ad row is scrolled into view twice, with row 0 in between, so each ad position
        // comes into view more than once; 100 ms of idling per step lets layout and binding run.
        for (int position : new int[]{4, 8, 12, 0, 4, 8, 12, 0}) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Ad events are cached per activity under the key "MainActivity@" plus its identity hash
        // code.
        List<?> events = (List<?>) XzyAdManager.getInstance().activityEventCache
                .get("MainActivity@" + System.identityHashCode(activity));
        // Each banner tag must be requested exactly once, however often its row is bound.
        for (String tag : new String[]{"banner_practice3_1", "banner_practice3_2", "banner_practice3_3"}) {
            assertEquals(tag, 1, events.stream()
                    .filter(e -> tag.equals(((AdEvent) e).method)).count());
        }

        // A holder of view type 0 bound first to video row 1 and then to ad row 4 must start no
        // activity when clicked.
        RecyclerView.Adapter recycling = list.getAdapter();
        RecyclerView.ViewHolder holder = recycling.createViewHolder(list, 0);
        recycling.bindViewHolder(holder, 1);
        recycling.bindViewHolder(holder, 4);
        holder.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An untouched video row still opens its video, here id 6002.
        row(list, 1).performClick();
        assertVideo(activity, "6002");
    }

    /**
     * Idling for 100 ms lets pending layout place the holders; `findViewHolderForAdapterPosition`
     * returns null for positions not laid out, and that null would throw here.
     */
    private static View row(RecyclerView recy, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return recy.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * `getNextStartedActivity` removes the intent it returns, so each call checks the next
     * activity start.
     */
    private static void assertVideo(Activity activity, String id) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("id"));
    }

    /**
     * Counts the server log lines that begin with the given prefix.
     */
    private static int count(StandInServer server, String prefix) {
        return (int) server.log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /**
     * Depth-first, with each parent's text before its children's; buttons are `TextView`s, so
     * their labels are collected too.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
