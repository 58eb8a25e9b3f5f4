package com.cydavel.ccreader.ui;

import org.junit.Test;

/** The reading time the reader reports, and the 30-minute reward. */
public class ReaderTimeTest extends ReaderTestBase {

    @Test
    public void timeReadIsReportedOnPauseAndRewardedAtThirtyMinutes() throws Exception {
        signIn();
        long now = System.currentTimeMillis();
        // half a second short of 30 minutes read today
        post("/user/residenceTime", token, "cid", "ccreader01", "ua", "test", "at", "" + (now - 30 * 60000 + 500),
                "lt", "" + now, "pid", "13", "bid", "1001");
        openAt("1001", "1");
        idleFor(500);
        assertNoReward();

        Thread.sleep(1200);
        controller.pause();
        idleFor(1000);
        controller.resume();
        waitForToast("已阅读30分钟，畅读好礼+1天");
    }

    private static void assertNoReward() {
        if ("已阅读30分钟，畅读好礼+1天".equals(toast())) {
            throw new AssertionError("rewarded before 30 minutes");
        }
    }
}
