/*
 * Turns the MSG_UPDATE_TIMER messages posted by the timer task into a log of the elapsed time on
 * this handler's looper thread; other ids are ignored.
 */
package com.zenbevio.www.util;

import android.os.Handler;
import android.os.Message;

class TimerHandler extends Handler {
        final CountTimer timer;

        TimerHandler(CountTimer theTimer) {
            this.timer = theTimer;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CountTimer.MSG_UPDATE_TIMER:
                    this.timer.logElapsedTime();
                    break;
                default:
                    break;
            }
        }
    }
