/*
 * Checks what application start-up, run by Robolectric before the test, has set up: an uncaught
 * exception on a background thread is logged under "AndroidRuntime" with a
 * "--->CockroachException" message, a LitePal `History` row saves and reads back, and the channel,
 * crash-report app id and video player factory hold their expected values.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;
import com.xj.go_chess.sql.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import xyz.doikki.videoplayer.ijk.IjkPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewManager;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startUpPreparesCrashGuardDatabaseChannelCrashReportAndPlayer() throws Exception {
        // The thread dies of an uncaught exception; `join` makes sure the log entry exists before
        // it is checked.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").stream()
                .anyMatch(log -> log.msg.startsWith("--->CockroachException") && log.throwable.getMessage().equals("boom")));

        History history = new History();
        history.setIds("1001");
        assertTrue(history.save());
        assertEquals("1001", LitePal.findAll(History.class).get(0).getIds());

        // `getChannel` must return "huawei".
        assertEquals("huawei", MyApplication.getChannel());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertTrue(VideoViewManager.getConfig().mPlayerFactory instanceof IjkPlayerFactory);
    }
}
