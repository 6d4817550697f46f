/*
 * Background thread that once a second posts the time elapsed since construction, as "mm:ss", to a
 * callback on the main thread until stopTimerDFU is called. stopRun is volatile so a stop set from
 * another thread is seen by the loop. The posted code reads stopRun when it runs, so updates that
 * run after a stop report stop=true.
 */
package com.epson.moverio.updatetool.utility;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 継続時間表示スレッド
 */
public class DurationThread extends Thread {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback    cbTime;
    private volatile boolean stopRun = false;

    private long        startTime;
    /**
     * Minutes wrap at 60, so 3,725,000 ms (1 h 2 min 5 s) shows as "02:05". The UTC zone keeps the
     * local offset out of the elapsed time.
     */
    private SimpleDateFormat    dateFormat = new SimpleDateFormat("mm:ss", Locale.JAPAN);

    /**
     * コンストラクタ
     * @param cb
     */
    public DurationThread(Callback cb) {
        cbTime      = cb;
        stopRun     = false;
        startTime   = System.currentTimeMillis();
        // 経過時間の表示なのでタイムゾーンの影響を受けないようにする
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void stopTimerDFU() {
        stopRun = true;
    }

    @Override
    public void run() {
        while( !stopRun) {
            try {
                Thread.sleep(1000);
            } catch( InterruptedException e) {
                e.printStackTrace();
                stopTimerDFU();
                Thread.currentThread().interrupt();
            }

            //タイマ表示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long endTime = System.currentTimeMillis();
                    long diffTime = endTime - startTime;
                    String time = dateFormat.format(diffTime);
                    cbTime.onTimeDisp(time, stopRun);
                }
            });
        }
    }

    public interface Callback {
        void onTimeDisp(String time, boolean stop);
    }
}
