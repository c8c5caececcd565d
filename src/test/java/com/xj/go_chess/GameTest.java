/*
 * Checks GoPanel's rules and its computer player, plus the game screen reached from MainActivity.
 * Rule tests drive a standalone panel with the AI off through playAt, feeding moves that alternate
 * between sides; the UI test taps board points on a laid-out GameActivity while the computer
 * replies. Each board cell holds the index of the move that placed its stone, so moves 0, 2, 4
 * belong to one side and 1, 3, 5 to the other, and EMPTY marks a free point.
 */
package com.xj.go_chess;

import static com.xj.go_chess.game.GoPanel.EMPTY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.GameActivity;
import com.xj.go_chess.activity.MainActivity;
import com.xj.go_chess.game.GoAI;
import com.xj.go_chess.game.GoPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class GameTest {
    private GoPanel panel;

    @Before
    public void setUp() {
        ServerSupport.get();
        XzyAdManager.instance = null;
        panel = new GoPanel(RuntimeEnvironment.getApplication());
        // With the AI off, playAt places only the moves a test lists.
        panel.enableAI = false;
    }

    @Test
    public void playAgainstComputerTakeBackRestartAndLeave() {
        AdSdkTest.startSdk();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager4).getVisibility());
        main.findViewById(R.id.pager4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.game_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        GoPanel goPanel = game.findViewById(R.id.goPanel);
        int[][] board = goPanel.getBoard();
        // The first tap is move 0 at (4,4); the computer's reply is then the only cell holding 1.
        tap(goPanel, 4, 4);
        assertEquals(0, board[4][4]);
        assertEquals(2, goPanel.getMoveCount());
        assertEquals(1, stones(board, 1));
        // The reply may land anywhere, so the second move switches to (16,15) if the computer
        // already took (16,16).
        int y = board[16][16] == EMPTY ? 16 : 15;
        tap(goPanel, 16, y);
        assertEquals(2, board[16][y]);
        assertEquals(1, stones(board, 3));

        // Tapping an occupied point is refused with a toast and leaves the count at 4.
        tap(goPanel, 4, 4);
        assertEquals("此处不能落子", ShadowToast.getTextOfLatestToast());
        assertEquals(4, goPanel.getMoveCount());

        // Take-back undoes both the player's last move and the computer's reply, going from 4
        // moves back to 2.
        game.findViewById(R.id.game_repentance).performClick();
        assertEquals(2, goPanel.getMoveCount());
        assertEquals(EMPTY, board[16][y]);
        assertEquals(0, stones(board, 3));
        assertEquals(0, board[4][4]);

        // These are set to values a restart must overwrite, so the test can see it reset freePiece
        // to -1 and turn the AI back on.
        goPanel.enableAI = false;
        goPanel.freePiece = 505;
        game.findViewById(R.id.game_restart).performClick();
        // Declining the restart dialog keeps the game as it was.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, goPanel.getMoveCount());
        game.findViewById(R.id.game_restart).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, goPanel.getMoveCount());
        assertEquals(EMPTY, board[4][4]);
        assertEquals(-1, goPanel.freePiece);
        assertTrue(goPanel.enableAI);

        // Back shows an exit dialog instead of finishing; only its positive button closes the
        // screen.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(game.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出吗？",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void captureRemovesTheWholeGroupAndTakeBackRestoresIt() {
        // Moves 1 and 3 at (1,1) and (2,1) form one group; move 4 at (2,2) fills its last liberty,
        // next to (3,1) and (1,2), so both stones go, and a two-stone capture sets no ko point
        // (-1).
        play(3, 1, 1, 1, 1, 2, 2, 1, 2, 2);
        assertEquals(EMPTY, panel.getBoard()[1][1]);
        assertEquals(EMPTY, panel.getBoard()[2][1]);
        assertEquals(-1, panel.freePiece);

        // Undo puts the captured stones back with their original move numbers and clears (2,2).
        panel.cancelPiece();
        assertEquals(1, panel.getBoard()[1][1]);
        assertEquals(3, panel.getBoard()[2][1]);
        assertEquals(EMPTY, panel.getBoard()[2][2]);
        assertEquals(4, panel.getMoveCount());
    }

    @Test
    public void suicideIsRefused() {
        // (1,1) is bounded by (1,2) and (2,1), both held by the other side, and playing there
        // captures nothing, so the move is refused and the count stays 4.
        play(10, 10, 1, 2, 10, 12, 2, 1);
        assertFalse(panel.playAt(1, 1));
        assertEquals(EMPTY, panel.getBoard()[1][1]);
        assertEquals(4, panel.getMoveCount());
    }

    @Test
    public void koForbidsTheImmediateRecaptureOnly() {
        // Move 8 at (3,2) captures the single stone at (2,2); (3,2) is then surrounded except at
        // (2,2), so retaking at once is refused while freePiece holds 202.
        play(2, 1, 2, 2, 1, 2, 3, 1, 2, 3, 4, 2, 16, 16, 3, 3, 3, 2);
        assertEquals(EMPTY, panel.getBoard()[2][2]);
        assertEquals(202, panel.freePiece);
        assertFalse(panel.playAt(2, 2));
        assertEquals(9, panel.getMoveCount());

        // After one move elsewhere by each side, the recapture at (2,2) is legal and removes
        // (3,2).
        play(10, 10, 16, 4, 2, 2);
        assertEquals(EMPTY, panel.getBoard()[3][2]);
    }

    @Test
    public void computerTakesACaptureThatFillsItsLastEmptyNeighbour() {
        // The stone at (2,1) has one empty neighbour left, (1,1), whose other neighbour (1,2) is
        // the same colour; the computer's move 5 plays there anyway because it captures (2,1).
        play(2, 1, 3, 1, 1, 2, 2, 2);
        panel.enableAI = true;
        assertTrue(panel.playAt(10, 10));
        assertEquals(5, panel.getBoard()[1][1]);
        assertEquals(EMPTY, panel.getBoard()[2][1]);
    }

    @Test
    public void computerAnswersAPositionAlikeForEitherColour() {
        play(13, 17, 10, 19, 11, 5, 5, 9, 14, 19);
        // Adding one to every stone's move number flips each stone's side, and asking for move 6
        // instead of 5 flips the side to move, so both answers must agree.
        int[][] swapped = new int[GoPanel.LINE_NUM + 2][];
        for (int i = 0; i < swapped.length; i++) {
            swapped[i] = panel.getBoard()[i].clone();
            for (int j = 0; j < swapped[i].length; j++) {
                if (swapped[i][j] >= 0) swapped[i][j]++;
            }
        }
        assertEquals(new GoAI().calculateMove(panel.getBoard(), 5), new GoAI().calculateMove(swapped, 6));
    }

    private void play(int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            assertTrue(panel.playAt(xy[i], xy[i + 1]));
        }
    }

    private static void tap(GoPanel view, int x, int y) {
        // Points lie on a 20-cell grid centred in the view's shorter side; for a 360 by 500 view,
        // cell is 18 and point (4,4) maps to pixel (72, 142).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 20f;
        float px = (view.getWidth() - cell * 20) / 2 + x * cell;
        float py = (view.getHeight() - cell * 20) / 2 + y * cell;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
    }

    /**
     * Counts the cells equal to value, that is, how many stones carry a given move number.
     */
    private static int stones(int[][] board, int value) {
        int n = 0;
        for (int[] column : board) {
            for (int v : column) {
                if (v == value) n++;
            }
        }
        return n;
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
