package com.garvirex.snapsave.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * cancel() only takes effect if the timer was constructed as cancellable. forceCancel() always
 * stops it.
 */
public abstract class OptionCountDownTimer {

	protected boolean mCancelled = false;
	protected boolean mIsCancellable = false;
    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    private long mStopTimeInFuture;

    /**
     * Millis from the call to {@link #start()} until the countdown is done
     */
    private final long mMillisInFuture;

    /**
     * @param millisInFuture The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     * @param isCancellable Indicates whether the timer will be cancellable or not
     */
    public OptionCountDownTimer(long millisInFuture, long countDownInterval, boolean isCancellable) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mIsCancellable = isCancellable;
    }

    /**
     * Cancel the countdown, if the timer is cancellable.
     */
    public final void cancel() {
    	// A non-cancellable timer ignores this call and runs on to onFinish().
    	if (mIsCancellable) {
	        mHandler.removeMessages(MSG);
	        mCancelled = true;
    	}
    }
    
    /**
     * Cancel the countdown, even if the timer is not cancellable.
     */
    public final void forceCancel() {
    	mHandler.removeMessages(MSG);
    	mCancelled = true;
    }

    /**
     * Start the countdown.
     */
    public synchronized final OptionCountDownTimer start() {
        // A non-positive duration finishes synchronously inside start() and posts no message.
        if (mMillisInFuture <= 0) {
            onFinish();
        } else {
	        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
	        mHandler.sendMessage(mHandler.obtainMessage(MSG));
	        // Clearing the flag lets the timer be started again after a cancel.
	        mCancelled = false;
        }
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler mHandler = new Handler() {

        // Bound to the Looper of the thread that built the timer, so that thread needs one. All
        // callbacks arrive on it.
        @Override
        public void handleMessage(Message msg) {

            synchronized (OptionCountDownTimer.this) {
            	
                // elapsedRealtime keeps counting through deep sleep.
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                	// With a 1000 ms interval and an onTick that takes 2300 ms, delay starts at
                	// -1300, becomes -300, then 700, and lands on the next boundary.
                	long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // Checked after onTick, so a cancel() made inside onTick stops the chain.
                    if (!mCancelled) {
	                    sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
