/*
 * Background thread that every four seconds posts a switch to a callback on the main thread,
 * passing an index that alternates 1, 0, 1, 0 until stopAnimation(true) is called. manIndex
 * changes only inside the posted runnables, so only the main thread touches it.
 */
package com.epson.moverio.updatetool.utility;

import android.os.Handler;
import android.os.Looper;

/**
 * タイマクラス
 */
public class ManAnimation extends Thread {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback    cbTime;
    private volatile boolean stop = false;
    /**
     * Starts at 1 and wraps to 0 once it passes maxIndex; with maxIndex 1 the sequence is 1, 0, 1,
     * 0.
     */
    private int manIndex = 1;
    private final int   maxIndex = 1;

    /**
     * コンストラクタ
     * @param cb
     */
    public ManAnimation(Callback cb) {
        cbTime      = cb;
        stop  = false;
    }

    /**
     * 停止
     */
    public void stopAnimation(boolean par) {
        // Passing false after the loop has exited does not restart it.
        stop = par;
    }

    /**
     * スレッド
     */
    @Override
    public void run() {
        while(!stop) {
            try {
                // A stop requested during the sleep still lets one more switch post before the
                // loop checks the flag.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopAnimation(true);
                Thread.currentThread().interrupt();
            }

            //アニメーション切替
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cbTime.onSwitch(manIndex);
                    manIndex++;
                    if (manIndex > maxIndex) {
                        manIndex = 0;
                    }
                }
            });
        }
    }

    public interface Callback {
        void onSwitch(int index);
    }
}
