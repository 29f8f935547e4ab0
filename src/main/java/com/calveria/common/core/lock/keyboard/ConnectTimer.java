package com.calveria.common.core.lock.keyboard;

import android.os.CountDownTimer;

import com.calveria.common.bean.Event;
import com.calveria.common.core.lock.listener.LockCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Countdown that fails its callback when time runs out. Any StopTimer event on the bus cancels it.
 * It leaves the bus when it runs out or is stopped.
 */
public class ConnectTimer extends CountDownTimer {

    public void setTimerListener(LockCallback timerListener) {
        this.timerListener = timerListener;
    }

    private LockCallback timerListener;

    public ConnectTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        // Registered at construction, so the timer already receives StopTimer before start().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        EventBus.getDefault().unregister(this);
        // With no listener set, expiry does nothing.
        if (timerListener != null) {
            timerListener.onFailure("\u8fde\u63a5\u8d85\u65f6");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stopTimer(Event.StopTimer stopTimer) {
        // After cancel(), onFinish never runs, so no timeout failure is reported.
        cancel();
        EventBus.getDefault().unregister(this);
    }

}
