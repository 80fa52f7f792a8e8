/*
 * Counts seconds on a java.util.Timer. start schedules one CountTimerTask after 1000 ms and then
 * every 1000 ms. Each run posts MSG_UPDATE_TIMER to a TimerHandler, which logs the shared
 * elapsedTime. The timer begins paused, so the count only advances after togglePause.
 */
package com.zenbevio.www.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CountTimer {
    public static final int MSG_UPDATE_TIMER = 0;
    private static int initialDelay = 1000;
    private static int period = 1000;
    /**
     * Static, so all instances count into the same value.
     */
    public static long elapsedTime;
    private Timer timer = null;
    private TimerTask task = null;
    private Handler handler = null;
    /**
     * Starts true, so the first run blocks in its sleep loop until togglePause flips it.
     */
    boolean paused = true;
    volatile boolean stopped = false;

    final void logElapsedTime() {
        // The seconds are shown as a duration, in no time zone, e.g. 75 gives "01:15".
        LogHelper.logError("updateTextView", "test" + DateUtils.formatElapsedTime(elapsedTime));
    }

    public CountTimer() {
        // The handler binds to the looper of the constructing thread, so construct this object on
        // a thread that has one.
        this.handler = new TimerHandler(this);
    }

    public void togglePause() {
        this.paused = !this.paused;
    }

    public void start(Context context) {
        // The same task object is reused, and Timer rejects a task scheduled twice or a cancelled
        // timer, so call start once per instance and not after stop.
        if (this.timer == null) {
            this.timer = new Timer();
        }
        if (this.task == null) {
            this.task = new CountTimerTask(this);
        }
        if (this.timer != null && this.task != null) {
            this.timer.schedule(this.task, initialDelay, period);
        }
    }

    /** Ends the count for good: the timer is cancelled and a task waiting out a pause returns. */
    public void stop() {
        this.stopped = true;
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public void postMessage(int messageId) {
        if (this.handler != null) {
            this.handler.sendMessage(Message.obtain(this.handler, messageId));
        }
    }

}
