/*
 * Picks a Go move on a board array used at indices 1..19 in both directions, where GoPanel.EMPTY
 * marks a free point, other negative values are neither stones nor liberties, and a stone's value
 * is the move count that placed it, so its parity gives its colour. calculateMove gathers empty
 * points, keeps those that either capture or leave the new group a liberty, ranks them with the
 * one-move heuristic evaluateMove, and adds a shallow minimax term from evaluateBoard for the ten
 * best. The capture, liberty and group helpers flood-fill by colour parity using a fresh visited
 * grid. Every simulation places stones on a copy from copyBoard, so the caller's array is never
 * written.
 */
package com.xj.go_chess.game;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GoAI {
    /**
     * Shares the "GoPanel" tag, so filtering the log on that tag shows this trace.
     */
    private static final String TAG = "GoPanel";
    private static final int LINE_NUM = 19;
    /**
     * With 2 the search looks one reply ahead: calculateMove places the candidate itself and
     * passes MAX_DEPTH - 1 = 1 to minimax.
     */
    private static final int MAX_DEPTH = 2;
    /**
     * Caps how many quick-scored moves reach the second phase; only the first ten of those also
     * get the minimax term.
     */
    private static final int MAX_CANDIDATES = 30; // 限制候选位置数量
    /**
     * Used only when the scoring loop leaves no best move.
     */
    private Random random = new Random();

    /**
     * Returns null when the board has no empty point. currentCount is the value the new stone will
     * carry, and its parity selects the side to play.
     */
    public Point calculateMove(int[][] chessData, int currentCount) {
        Log.d(TAG, "GoAI.calculateMove: 开始计算，currentCount=" + currentCount);
        List<Point> candidates = getValidMoves(chessData);
        Log.d(TAG, "GoAI.calculateMove: 找到 " + candidates.size() + " 个候选位置");
        
        if (candidates.isEmpty()) {
            Log.d(TAG, "GoAI.calculateMove: 没有候选位置，返回null");
            return null;
        }

        // 先过滤掉不合法的位置
        List<Point> filteredCandidates = new ArrayList<>();
        for (Point p : candidates) {
            if (isValidMove(chessData, p, currentCount)) {
            filteredCandidates.add(p);
            }
        }
        
        Log.d(TAG, "GoAI.calculateMove: 过滤后 " + filteredCandidates.size() + " 个合法位置");
        
        // If every empty point is illegal for this side, the legality filter is dropped instead of
        // returning null, so a point that leaves its own group without liberties can still be
        // chosen.
        if (filteredCandidates.isEmpty()) {
            Log.d(TAG, "GoAI.calculateMove: 没有合法位置，使用所有候选位置");
            filteredCandidates = candidates;
        }

        // 第一阶段：快速评估所有候选位置
        // 先用简单评估筛选，然后对前N个进行深度评估
        List<MoveScore> moveScores = new ArrayList<>();
        for (Point p : filteredCandidates) {
            int quickScore = evaluateMove(chessData, p, currentCount);
            moveScores.add(new MoveScore(p, quickScore));
        }
        
        // 按快速评分排序，只对前MAX_CANDIDATES个进行深度评估
        moveScores.sort((a, b) -> Integer.compare(b.score, a.score));
        int candidatesToEvaluate = Math.min(MAX_CANDIDATES, moveScores.size());
        List<Point> topCandidates = new ArrayList<>();
        for (int i = 0; i < candidatesToEvaluate; i++) {
            topCandidates.add(moveScores.get(i).move);
        }
        
        Log.d(TAG, "GoAI.calculateMove: 选择前 " + candidatesToEvaluate + " 个候选位置进行深度评估");
        
        Point bestMove = null;
        int bestScore = Integer.MIN_VALUE;
        int evaluated = 0;

        // 第二阶段：对候选位置进行更深入的评估
        for (Point move : topCandidates) {
            evaluated++;
            int quickScore = evaluateMove(chessData, move, currentCount);
            
            // 对于更有希望的位置，进行深度评估
            int deepScore = 0;
            // Counts in sorted order, so only the ten best quick scores get a deep term and the
            // rest compete on quick score alone.
            if (evaluated <= 10) { // 对前10个位置进行深度评估
                int[][] newData = copyBoard(chessData);
                newData[move.x][move.y] = currentCount;
                // Searches one opponent reply and then scores the board. Dividing by 10 makes the
                // search only nudge the quick score, for example 250 becomes 25. Board scores
                // favour the odd side, so for the even side the opponent maximises them and the
                // result is negated.
                int side = currentCount % 2 == 1 ? 1 : -1;
                deepScore = side * minimax(newData, MAX_DEPTH - 1, side < 0, currentCount + 1, 
                        Integer.MIN_VALUE, Integer.MAX_VALUE) / 10;
            }
            
            int totalScore = quickScore + deepScore;
            // The strict comparison keeps the earlier, higher-ranked move on a tie.
            if (totalScore > bestScore) {
                Log.d(TAG, "GoAI.calculateMove: 找到更好的位置 (" + move.x + ", " + move.y + "), score=" + totalScore);
                bestScore = totalScore;
                bestMove = move;
            }
        }
        
        Log.d(TAG, "GoAI.calculateMove: 深度评估了 " + evaluated + " 个位置");

        // 如果没有找到好的位置，随机选择一个
        if (bestMove == null && !filteredCandidates.isEmpty()) {
            bestMove = filteredCandidates.get(random.nextInt(filteredCandidates.size()));
            Log.d(TAG, "GoAI.calculateMove: 使用随机位置 (" + bestMove.x + ", " + bestMove.y + ")");
        }

        if (bestMove != null) {
            Log.d(TAG, "GoAI.calculateMove: 最终选择位置 (" + bestMove.x + ", " + bestMove.y + ")");
        } else {
            Log.d(TAG, "GoAI.calculateMove: 无法找到合适位置，返回null");
        }

        return bestMove;
    }

    /**
     * 获取所有候选落子位置（值为-2的空位）
     * 靠近已有棋子的位置排在前面
     */
    private List<Point> getValidMoves(int[][] chessData) {
        List<Point> moves = new ArrayList<>();
        List<Point> nearbyMoves = new ArrayList<>(); // 靠近已有棋子的位置
        List<Point> otherMoves = new ArrayList<>(); // 其他位置
        
        // Scans only 1..LINE_NUM, so indices 0 and LINE_NUM + 1 are never offered; Point.x holds
        // the first index and Point.y the second.
        for (int i = 1; i <= LINE_NUM; i++) {
            for (int j = 1; j <= LINE_NUM; j++) {
                if (chessData[i][j] == GoPanel.EMPTY) {
                    Point p = new Point(i, j);
                    // 检查是否靠近已有棋子
                    if (isNearPiece(chessData, i, j)) {
                        nearbyMoves.add(p);
                    } else {
                        otherMoves.add(p);
                    }
                }
            }
        }
        
        // 优先返回靠近已有棋子的位置
        moves.addAll(nearbyMoves);
        moves.addAll(otherMoves);
        
        return moves;
    }
    
    /**
     * 检查位置的上下左右是否有棋子
     */
    private boolean isNearPiece(int[][] chessData, int x, int y) {
        // Only orthogonal neighbours count, so a point touching a stone only diagonally lands in
        // the later group.
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] dir : directions) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            if (nx >= 1 && nx <= LINE_NUM && ny >= 1 && ny <= LINE_NUM) {
                if (chessData[nx][ny] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 验证落子是否合法
     */
    private boolean isValidMove(int[][] chessData, Point p, int currentCount) {
        int x = p.x;
        int y = p.y;
        
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM) {
            return false;
        }
        if (chessData[x][y] != GoPanel.EMPTY) {
            return false; // 位置已被占用
        }

        // 模拟落子，检查是否能吃子（能吃子则合法）
        int[][] newData = copyBoard(chessData);
        newData[x][y] = currentCount;
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        boolean canEatEnemy = false;
        
        for (int[] dir : directions) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            if (nx < 1 || nx > LINE_NUM || ny < 1 || ny > LINE_NUM) continue;

            int neighborValue = newData[nx][ny];
            if (neighborValue >= 0) {
                int neighborColor = neighborValue % 2;
                // Even counts play against odd stones and odd counts against even ones, matching
                // the parity colour of the new stone.
                int enemyColor = currentCount % 2 == 0 ? 1 : 0;
                if (neighborColor == enemyColor && hasNoLiberties(newData, nx, ny)) {
                    canEatEnemy = true;
                    break;
                }
            }
        }

        if (canEatEnemy) return true;

        // 不能吃子，检查自身是否有气（无气则不合法）
        return hasLiberties(newData, x, y);
    }

    /**
     * 检查某处是否有气
     */
    private boolean hasLiberties(int[][] chessData, int x, int y) {
        if (chessData[x][y] < 0) return false; // 无棋子，无气
        // Sized LINE_NUM + 2 so indices up to LINE_NUM + 1 are in range, although the recursion
        // rejects anything outside 1..LINE_NUM first.
        boolean[][] visited = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        return hasLibertyRecursive(chessData, x, y, chessData[x][y], visited);
    }

    /**
     * 评估落子位置
     */
    private int evaluateMove(int[][] chessData, Point p, int currentCount) {
        int score = 0;
        int x = p.x;
        int y = p.y;

        // 基础分数：优先落在中心区域
        int centerDist = Math.abs(x - 10) + Math.abs(y - 10);
        score += (LINE_NUM - centerDist) * 2;

        // 模拟落子并计算效果
        int[][] newData = copyBoard(chessData);
        newData[x][y] = currentCount;

        // 能吃子加分
        int captured = countCapturedPieces(newData, x, y, currentCount);
        score += captured * 50;

        // 检查自身是否会被吃（扣分）
        // A capturing move frees the captured points, so it is never captured itself.
        if (captured == 0 && wouldBeCaptured(newData, x, y, currentCount)) {
            score -= 100;
        }

        // 连接己方棋子加分
        score += countConnections(newData, x, y, currentCount) * 10;

        // 攻击敌方棋子加分（减少敌方气数）
        score += countThreats(newData, x, y, currentCount) * 20;

        // Worked total at (10,10) for a move that captures two stones and touches one friendly
        // stone: 38 + 100 + 10 = 148.
        return score;
    }

    /**
     * Minimax算法实现（带Alpha-Beta剪枝优化）
     */
    private int minimax(int[][] chessData, int depth, boolean isMax, int currentCount, int alpha, int beta) {
        // Depth 0 scores the board as it stands; every call from calculateMove reaches it after
        // one simulated reply.
        if (depth == 0) {
            return evaluateBoard(chessData, currentCount);
        }

        // Replies are all empty points without the legality filter, and each is placed on a copy
        // that keeps any stones it would capture.
        List<Point> moves = getValidMoves(chessData);
        if (moves.isEmpty()) {
            return evaluateBoard(chessData, currentCount);
        }

        if (isMax) {
            int maxEval = Integer.MIN_VALUE;
            for (Point move : moves) {
                int[][] newData = copyBoard(chessData);
                newData[move.x][move.y] = currentCount;
                int eval = minimax(newData, depth - 1, false, currentCount + 1, alpha, beta);
                maxEval = Math.max(maxEval, eval);
                // alpha is the score the maximiser is already sure of and beta the one the
                // minimiser is sure of; once beta <= alpha, the remaining siblings cannot change
                // what the parent picks.
                alpha = Math.max(alpha, eval);
                if (beta <= alpha) break; // Alpha-Beta剪枝
            }
            return maxEval;
        } else {
            int minEval = Integer.MAX_VALUE;
            for (Point move : moves) {
                int[][] newData = copyBoard(chessData);
                newData[move.x][move.y] = currentCount;
                int eval = minimax(newData, depth - 1, true, currentCount + 1, alpha, beta);
                minEval = Math.min(minEval, eval);
                beta = Math.min(beta, eval);
                if (beta <= alpha) break; // Alpha-Beta剪枝
            }
            return minEval;
        }
    }

    /**
     * 评估整个棋盘
     */
    private int evaluateBoard(int[][] chessData, int currentCount) {
        int score = 0;
        // Each stone adds 10 plus twice its group's liberties, positive for odd stones and
        // negative for even ones: a lone odd stone with 4 liberties adds 18, and a two-stone even
        // group with 6 liberties subtracts 22 per stone, 44 in all.
        for (int i = 1; i <= LINE_NUM; i++) {
            for (int j = 1; j <= LINE_NUM; j++) {
                int value = chessData[i][j];
                if (value < 0) continue;
                
                int color = value % 2;
                int liberties = countLiberties(chessData, i, j);
                int value_score = 10 + liberties * 2;
                
                if (color == 1) {
                    score += value_score;
                } else {
                    score -= value_score;
                }
            }
        }
        return score;
    }

    /**
     * 计算某处棋子的气数
     */
    private int countLiberties(int[][] chessData, int x, int y) {
        // Each point is visited at most once per call, so a liberty shared by two stones counts
        // once: two adjacent stones in open board have 6.
        if (chessData[x][y] < 0) return 0;
        boolean[][] visited = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        return countLibertiesRecursive(chessData, x, y, chessData[x][y], visited);
    }

    private int countLibertiesRecursive(int[][] chessData, int x, int y, int targetValue, boolean[][] visited) {
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM || visited[x][y]) return 0;
        visited[x][y] = true;

        // Empty points are marked visited before returning, which stops a shared liberty from
        // being counted again.
        if (chessData[x][y] == GoPanel.EMPTY) return 1;
        // Enemy stones and negative non-empty cells end the walk without adding anything.
        if (chessData[x][y] < 0 || chessData[x][y] % 2 != targetValue % 2) return 0;

        int total = 0;
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] dir : directions) {
            total += countLibertiesRecursive(chessData, x + dir[0], y + dir[1], targetValue, visited);
        }
        return total;
    }

    /**
     * 计算落子能吃掉的敌方棋子数
     */
    private int countCapturedPieces(int[][] chessData, int x, int y, int currentCount) {
        // Counts only enemy groups left with no liberty after the move, each once at its full size:
        // the stones counted are marked, so a group touching the move on two sides counts once.
        int count = 0;
        boolean[][] counted = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        int enemyColor = currentCount % 2 == 0 ? 1 : 0;

        for (int[] dir : directions) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            if (nx < 1 || nx > LINE_NUM || ny < 1 || ny > LINE_NUM) continue;

            int value = chessData[nx][ny];
            if (value < 0) continue;

            int color = value % 2;
            if (color == enemyColor && hasNoLiberties(chessData, nx, ny)) {
                count += countGroupSizeRecursive(chessData, nx, ny, value, counted);
            }
        }
        return count;
    }

    /**
     * 检查自身是否会被吃
     */
    private boolean wouldBeCaptured(int[][] chessData, int x, int y, int currentCount) {
        // Only asks whether the new stone's own group is left without a liberty; currentCount
        // plays no part.
        if (chessData[x][y] < 0) return false;
        return hasNoLiberties(chessData, x, y);
    }

    /**
     * 检查棋子群是否无气
     */
    private boolean hasNoLiberties(int[][] chessData, int x, int y) {
        if (chessData[x][y] < 0) return false;
        boolean[][] visited = new boolean[LINE_NUM + 2][LINE_NUM + 2];
        return !hasLibertyRecursive(chessData, x, y, chessData[x][y], visited);
    }

    private boolean hasLibertyRecursive(int[][] chessData, int x, int y, int targetValue, boolean[][] visited) {
        // Returns at the first empty point reached, so it may finish without visiting the whole
        // group; hasNoLiberties negates it.
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM || visited[x][y]) return false;
        visited[x][y] = true;

        if (chessData[x][y] == GoPanel.EMPTY) return true;
        if (chessData[x][y] < 0 || chessData[x][y] % 2 != targetValue % 2) return false;

        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] dir : directions) {
            if (hasLibertyRecursive(chessData, x + dir[0], y + dir[1], targetValue, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算棋子群大小
     */
    private int countGroupSizeRecursive(int[][] chessData, int x, int y, int targetValue, boolean[][] visited) {
        // Unlike the liberty walks, visited is set only on stones of the target colour, so empty
        // and enemy points can be reached again from other stones but never add to the size.
        if (x < 1 || x > LINE_NUM || y < 1 || y > LINE_NUM || visited[x][y]) return 0;
        if (chessData[x][y] < 0 || chessData[x][y] % 2 != targetValue % 2) return 0;

        visited[x][y] = true;
        int size = 1;
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};
        for (int[] dir : directions) {
            size += countGroupSizeRecursive(chessData, x + dir[0], y + dir[1], targetValue, visited);
        }
        return size;
    }

    /**
     * 计算与己方棋子的连接数
     */
    private int countConnections(int[][] chessData, int x, int y, int currentCount) {
        int count = 0;
        int myColor = currentCount % 2;
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};

        for (int[] dir : directions) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            if (nx < 1 || nx > LINE_NUM || ny < 1 || ny > LINE_NUM) continue;

            int value = chessData[nx][ny];
            if (value >= 0 && value % 2 == myColor) {
                count++;
            }
        }
        return count;
    }

    /**
     * 计算对敌方棋子的威胁数
     */
    private int countThreats(int[][] chessData, int x, int y, int currentCount) {
        int count = 0;
        int enemyColor = currentCount % 2 == 0 ? 1 : 0;
        int[][] directions = {{-1,0},{1,0},{0,-1},{0,1}};

        for (int[] dir : directions) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            if (nx < 1 || nx > LINE_NUM || ny < 1 || ny > LINE_NUM) continue;

            int value = chessData[nx][ny];
            if (value >= 0 && value % 2 == enemyColor) {
                // 检查落子后敌方棋子的气数
                int[][] newData = copyBoard(chessData);
                newData[x][y] = currentCount;
                int liberties = countLiberties(newData, nx, ny);
                // At most one liberty covers groups with a single liberty left and groups with
                // none.
                if (liberties <= 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 复制棋盘
     */
    private int[][] copyBoard(int[][] original) {
        // Copies LINE_NUM + 2 entries of each of LINE_NUM + 2 rows, so the source must be at least
        // 21 by 21 or arraycopy throws.
        int[][] copy = new int[LINE_NUM + 2][LINE_NUM + 2];
        for (int i = 0; i < copy.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, copy[i].length);
        }
        return copy;
    }

    /**
     * 用于排序的移动评分类
     */
    private static class MoveScore {
        Point move;
        int score;
        
        MoveScore(Point move, int score) {
            this.move = move;
            this.score = score;
        }
    }
}
