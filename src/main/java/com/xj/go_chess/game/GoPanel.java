/*
 * Draws a Go board and plays moves on it. Taps become player moves through playAt. place checks
 * legality, removes captured groups and records a Move, and cancelPiece uses that history to
 * restore earlier positions. board, moveCount, history and freePiece must change together on every
 * move and undo. When enableAI is set, each accepted player move is followed by a GoAI reply or by
 * a pass. The view stays square, and cell, left and top map board indexes to pixels.
 */
package com.xj.go_chess.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 19路围棋棋盘。棋盘为 int[LINE_NUM+2][LINE_NUM+2]，可落子的点在下标 1..19；
 * EMPTY(-2) 为空点，BORDER(-1) 为边框（既非棋子也非气），棋子存它的手数，颜色 = 手数 % 2
 * （玩家执黑先行：黑 = 偶数，白 = 奇数）。enableAI 时电脑（GoAI）执白立即应一手。
 */
public class GoPanel extends View {
    public static final int LINE_NUM = 19;
    public static final int EMPTY = -2;
    public static final int BORDER = -1;
    /**
     * Orthogonal neighbor offsets. The border ring lets x±1 and y±1 be read without bounds checks
     * from any point in 1..19.
     */
    private static final int[][] DIRS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    private static final int[] STARS = {4, 10, 16};

    /** 劫：此刻禁止落子的点（编码 x * 100 + y），-1 表示没有。 */
    public int freePiece = -1;
    /** 为 true 时电脑执白应对玩家的每一手。 */
    public boolean enableAI = true;

    private final int[][] board = new int[LINE_NUM + 2][LINE_NUM + 2];
    private int moveCount;
    private final List<Move> history = new ArrayList<>();
    private final GoAI ai = new GoAI();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 一手棋的记录，悔棋用。x = 0 表示停一手。 */
    private static class Move {
        /**
         * value is the move number before this move and is restored as moveCount on undo. prevFree
         * is the ko point before this move.
         */
        int x, y, value, prevFree;
        boolean byAI;
        List<int[]> captured = new ArrayList<>(); // {x, y, 原值}
    }

    public GoPanel(Context context) {
        this(context, null);
    }

    public GoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearBoard();
    }

    /** 棋盘本身（不是副本）。 */
    public int[][] getBoard() {
        return board;
    }

    /** 下一手的手数，其奇偶即轮到的一方。 */
    public int getMoveCount() {
        return moveCount;
    }

    /**
     * 玩家在 (x, y)（下标 1..19）落子；不合法返回 false 且不改变任何东西。
     * 成功后若 enableAI，电脑立即应一手（不合法或无处可下则停一手）。
     */
    public boolean playAt(int x, int y) {
        if (!place(x, y, false)) return false;
        if (enableAI) aiMove();
        invalidate();
        return true;
    }

    /** 重新开始：清空棋盘、手数、记录和劫。 */
    public void restart() {
        clearBoard();
        moveCount = 0;
        history.clear();
        freePiece = -1;
        invalidate();
    }

    /** 悔棋：退回最后一手；若那是电脑的应手，连同玩家的上一手一起退回。 */
    public void cancelPiece() {
        if (history.isEmpty()) return;
        boolean byAI = undo();
        // Undoing an AI move, a pass included, also undoes the player's move before it, so one tap
        // returns to the player's turn. With the AI off, only one move is undone.
        if (byAI && !history.isEmpty()) undo();
        invalidate();
    }

    private boolean undo() {
        Move m = history.remove(history.size() - 1);
        // A pass has x = 0 and placed no stone. Captured entries keep their original move numbers,
        // so restored stones come back in their original colors.
        if (m.x > 0) board[m.x][m.y] = EMPTY;
        for (int[] c : m.captured) board[c[0]][c[1]] = c[2];
        freePiece = m.prevFree;
        moveCount = m.value;
        return m.byAI;
    }

    private void aiMove() {
        // After a player move, moveCount is odd. For example, the player's first stone is 0, which
        // leaves the count at 1, so white replies.
        if (moveCount % 2 == 0) return; // 只在轮到白棋时应手
        Point p = ai.calculateMove(board, moveCount);
        // A null suggestion or an illegal one becomes a pass, so the turn always comes back to the
        // player.
        if (p == null || !place(p.x, p.y, true)) pass();
    }

    /** 电脑停一手：手数加一，劫解除。 */
    private void pass() {
        Move m = new Move();
        m.value = moveCount++;
        m.prevFree = freePiece;
        m.byAI = true;
        history.add(m);
        freePiece = -1;
    }

    /** 当前一方在 (x, y) 落子并提子；不合法（非空点、劫、自杀）则不改变棋盘并返回 false。 */
    private boolean place(int x, int y, boolean byAI) {
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM || board[x][y] != EMPTY) return false;
        // The ko point is encoded as x * 100 + y, so (3, 17) is 317. The encoding is unambiguous
        // because both coordinates are below 100.
        if (x * 100 + y == freePiece) return false;
        Move m = new Move();
        m.x = x;
        m.y = y;
        m.value = moveCount;
        m.prevFree = freePiece;
        m.byAI = byAI;
        // The stone is placed before the capture scan, so the opponents' liberties and the stone's
        // own group both account for it.
        board[x][y] = moveCount;
        for (int[] d : DIRS) { // 提掉没有气的对方棋块
            int nx = x + d[0], ny = y + d[1];
            // A neighbor group already captured through an earlier direction is EMPTY by now, so
            // it is skipped.
            if (board[nx][ny] >= 0 && board[nx][ny] % 2 != moveCount % 2) {
                List<int[]> g = group(nx, ny);
                if (liberties(g) == 0) {
                    for (int[] s : g) {
                        m.captured.add(new int[]{s[0], s[1], board[s[0]][s[1]]});
                        board[s[0]][s[1]] = EMPTY;
                    }
                }
            }
        }
        List<int[]> own = group(x, y);
        int libs = liberties(own);
        // Only the new stone needs removing, because history, moveCount and freePiece have not
        // been touched yet. Returning here leaves the state exactly as it was before the call.
        if (libs == 0) { // 自杀（此时不会有提子）
            board[x][y] = EMPTY;
            return false;
        }
        // 单子提单子且落下的子只剩一口气（就是被提的点）：对方下一手不能立即回提
        if (m.captured.size() == 1 && own.size() == 1 && libs == 1) {
            // Example: a white stone at (5,5) captures a lone black stone at (5,4) and keeps a
            // single liberty. freePiece becomes 504, so black cannot retake at (5,4) on the next
            // move.
            freePiece = m.captured.get(0)[0] * 100 + m.captured.get(0)[1];
        } else {
            // Any other move clears the ko point, so a ban lasts only one move.
            freePiece = -1;
        }
        history.add(m);
        moveCount++;
        return true;
    }

    /** (x, y) 处棋子所在的同色棋块。 */
    private List<int[]> group(int x, int y) {
        List<int[]> g = new ArrayList<>();
        boolean[][] seen = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        int color = board[x][y] % 2;
        seen[x][y] = true;
        g.add(new int[]{x, y});
        // Breadth-first fill in which g doubles as the queue and grows while i walks it. The >= 0
        // test keeps BORDER and EMPTY points out, and seen prevents revisits.
        for (int i = 0; i < g.size(); i++) {
            for (int[] d : DIRS) {
                int nx = g.get(i)[0] + d[0], ny = g.get(i)[1] + d[1];
                if (!seen[nx][ny] && board[nx][ny] >= 0 && board[nx][ny] % 2 == color) {
                    seen[nx][ny] = true;
                    g.add(new int[]{nx, ny});
                }
            }
        }
        return g;
    }

    /** 棋块的气数（不重复计算）。 */
    private int liberties(List<int[]> g) {
        boolean[][] seen = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        int n = 0;
        for (int[] s : g) {
            for (int[] d : DIRS) {
                int nx = s[0] + d[0], ny = s[1] + d[1];
                // seen counts a shared empty point only once. Two stones that both touch (4,4)
                // give that point one liberty, not two.
                if (board[nx][ny] == EMPTY && !seen[nx][ny]) {
                    seen[nx][ny] = true;
                    n++;
                }
            }
        }
        return n;
    }

    private void clearBoard() {
        for (int i = 0; i < LINE_NUM + 2; i++) {
            for (int j = 0; j < LINE_NUM + 2; j++) {
                boolean edge = i == 0 || j == 0 || i == LINE_NUM + 1 || j == LINE_NUM + 1;
                board[i][j] = edge ? BORDER : EMPTY;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified dimension takes the other dimension's size, so the board stays square
        // inside a scrolling parent.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    /** 格距：下标 i 的线在 left + i * cell 处，下标 0 和 20 留作边距。 */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / (float) (LINE_NUM + 1);
    }

    private float left() {
        // Centers the board in a non-square view. Width 1200 and height 1000 give a cell of 50 and
        // a left offset of 100.
        return (getWidth() - cell() * (LINE_NUM + 1)) / 2;
    }

    private float top() {
        return (getHeight() - cell() * (LINE_NUM + 1)) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float c = cell(), l = left(), t = top();
        if (c <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFDCB35C); // 木色
        canvas.drawRect(l, t, l + c * (LINE_NUM + 1), t + c * (LINE_NUM + 1), paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(Math.max(1f, c / 20));
        for (int i = 1; i <= LINE_NUM; i++) {
            canvas.drawLine(l + c, t + i * c, l + LINE_NUM * c, t + i * c, paint);
            canvas.drawLine(l + i * c, t + c, l + i * c, t + LINE_NUM * c, paint);
        }
        for (int sx : STARS) {
            for (int sy : STARS) canvas.drawCircle(l + sx * c, t + sy * c, c / 8, paint);
        }
        for (int i = 1; i <= LINE_NUM; i++) {
            for (int j = 1; j <= LINE_NUM; j++) {
                if (board[i][j] < 0) continue;
                float cx = l + i * c, cy = t + j * c;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(board[i][j] % 2 == 0 ? Color.BLACK : Color.WHITE);
                canvas.drawCircle(cx, cy, c * 0.45f, paint);
                if (board[i][j] % 2 == 1) { // 白子描边
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawCircle(cx, cy, c * 0.45f, paint);
                }
            }
        }
        // Walks back from the newest move and skips passes, so after an AI pass the red dot still
        // marks the player's last stone.
        for (int k = history.size() - 1; k >= 0; k--) { // 标记最后一手（跳过停一手）
            Move m = history.get(k);
            if (m.x == 0) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(l + m.x * c, t + m.y * c, c / 6, paint);
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on DOWN is what lets the view receive the matching UP, where the move is
        // made.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        float c = cell();
        if (c <= 0) return true;
        // Rounds to the nearest intersection. With a cell of 50 and left at 0, a tap at x = 130
        // gives 2.6, which rounds to 3.
        int x = Math.round((event.getX() - left()) / c);
        int y = Math.round((event.getY() - top()) / c);
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM) return true;
        if (!playAt(x, y)) {
            Toast.makeText(getContext(), "此处不能落子", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
