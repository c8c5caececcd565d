/*
 * Checks the history and favourites pages of OtherActivity, which the title extra selects and
 * which are fed from LitePal tables. Rows are saved directly as History or Collection records
 * before a page opens; the test then checks the list, the empty-state tip, the clear-all dialog
 * and the tap-through to VideoActivity.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.OtherActivity;
import com.xj.go_chess.activity.VideoActivity;
import com.xj.go_chess.sql.Collection;
import com.xj.go_chess.sql.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private String cover;

    @Before
    public void setUp() {
        // Cover images point at a file served by the ServerSupport server so that row images can
        // load.
        cover = ServerSupport.get().url() + "/files/cover1.png";
        XzyAdManager.instance = null;
    }

    @Test
    public void historyListsStoredRowsWithTimeAndOpensVideo() {
        History first = new History();
        first.setIds("1001");
        first.setName("认识棋盘与棋子");
        first.setImg(cover);
        first.setTime("2024年05月01日   10:00:00");
        // Rows are saved before the page opens, so the list shows both of them when it starts.
        first.save();
        History second = new History();
        second.setIds("4002");
        second.setName("棋盘上的星位");
        second.setImg(cover);
        second.setTime("2024年05月02日   11:00:00");
        second.save();

        OtherActivity activity = open("历史记录");
        RecyclerView recy = activity.findViewById(R.id.recy);
        assertEquals(2, recy.getAdapter().getItemCount());
        // Position 1 holds the second saved row, so rows appear in save order.
        View row = recy.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("棋盘上的星位", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("2024年05月02日   11:00:00", ((TextView) row.findViewById(R.id.text3)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tips).getVisibility());

        // Tapping a row opens VideoActivity with the row's ids value passed as "id".
        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4002", next.getStringExtra("id"));
    }

    @Test
    public void clearAllAsksFirstAndEmptiesFavourites() {
        Collection saved = new Collection();
        saved.setIds("5001");
        saved.setName("中盘的攻防");
        saved.setImg(cover);
        saved.setTime("2024年05月01日   10:00:00");
        saved.save();
        OtherActivity activity = open("我的收藏");

        activity.findViewById(R.id.del).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the saved row; confirming deletes every row, shows a toast and closes
        // the page.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LitePal.findAll(Collection.class).size());

        activity.findViewById(R.id.del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LitePal.findAll(Collection.class).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListsSayThereIsNothing() {
        for (String title : new String[]{"历史记录", "我的收藏"}) {
            OtherActivity activity = open(title);
            TextView tips = activity.findViewById(R.id.tips);
            // With no rows, both pages show the tip text and still show their own title.
            assertEquals(title, View.VISIBLE, tips.getVisibility());
            assertEquals("暂无记录", tips.getText().toString());
            assertEquals(title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }
    }

    private static OtherActivity open(String title) {
        OtherActivity activity = Robolectric.buildActivity(OtherActivity.class,
                new Intent().putExtra("title", title)).setup().get();
        // Idling 100 ms of looper time runs the loading work posted during startup before the test
        // reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return activity;
    }
}
