package com.zenbevio.www.util;

import android.view.Gravity;

import com.zenbevio.www.Constants;
import com.zenbevio.www.Native320X210Activity;

import java.util.TimerTask;

class CountTimerTask extends TimerTask {
        final CountTimer timer;

        CountTimerTask(CountTimer theTimer) {
            this.timer = theTimer;
        }

        /**
         * Runs on the Timer thread; the sleep loop holds this run for as long as the timer stays
         * paused, until it is stopped.
         */
        public void run() {
            LogHelper.log("count:", "test" + CountTimer.elapsedTime);
            this.timer.postMessage(CountTimer.MSG_UPDATE_TIMER);
            // wait while the timer is paused
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } while (this.timer.paused && !this.timer.stopped);
            if (this.timer.stopped) {
                return;
            }
            // Counting happens after the pause wait, so paused seconds are never counted.
            CountTimer.elapsedTime++;
            // Every adShowTime seconds a native ad opens; adShowTime must be nonzero or this line
            // throws.
            if (CountTimer.elapsedTime % Constants.adShowTime == 0)
            {
                Native320X210Activity.openAd(Gravity.TOP);
            }
        }
    }
