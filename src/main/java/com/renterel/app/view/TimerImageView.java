/*
 * Plays a list of bitmaps as an animation: a java.util.Timer fires every delay milliseconds, and a
 * Handler counts those ticks against each frame's entry in delays. The timer thread only posts
 * messages; switching the image happens in the handler, on the looper of the thread that built the
 * view. With available set, becoming VISIBLE starts playback and GONE stops it, and leaving the
 * window always stops it. Set bitmaps and delays before start.
 */
package com.renterel.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerImageView extends ImageView {

    private List<Bitmap> bitmaps;
    private List<Integer> delays;

    /**
     * Tick period in ms; 0 makes start show only the first bitmap without a timer.
     */
    private int delay = 100;
    /**
     * Ticks counted since the last frame switch.
     */
    private int tickCount = 0;

    private int messageWhat = 100;                  // 记录通知信息
    private int frameIndex = 0;

    boolean running;
    Handler handler;
    Timer timer;
    TimerTask timerTask;
    /**
     * When false, setVisibility never starts or stops playback.
     */
    private boolean available;

    public TimerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandler();
    }

    public TimerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public TimerImageView(Context context) {
        super(context);
        initHandler();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimerImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHandler();
    }

    /**
     * The list is kept by reference, not copied; clear() empties this same list.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setDelays(List<Integer> delays) {
        this.delays = delays;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
    public void setAvailable(boolean available){
        this.available = available;
    }


    private void initHandler() {
        // 定义演示时间的任务
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 如果接收信息与自定义信息一致
                if (msg.what == messageWhat && bitmaps != null && bitmaps.size() != 0) {
                    // 图标逐个显示
                    if (frameIndex >= bitmaps.size()) {
                        // Wraps the index if the list shrank since the last tick.
                        frameIndex = 0;
                    }
                    Bitmap bitmap = bitmaps.get(frameIndex);
                    // A frame whose bitmap is null, or that has no entry in delays, never
                    // advances, so playback stays on it.
                    if (bitmap != null && frameIndex < delays.size()){
                        // 设置当前图片
                        int newCount = delays.get(frameIndex) / delay;
                        tickCount++;
                        if(tickCount >= newCount){
                            setImageBitmap(bitmap);
                            tickCount = 0;
                            frameIndex++;
                            if (frameIndex >= bitmaps.size()) {
                                frameIndex = 0;
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(available){
            switch(visibility){
                case VISIBLE:
                    start();
                    break;
                // INVISIBLE leaves the timer running.
                case GONE:
                    stop();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view leaving its window (its screen finished, or the view removed) stops its timer,
        // which would otherwise keep posting frames to it.
        stop();
        super.onDetachedFromWindow();
    }

    public void start() {
        // Zero delay means a still image: any running timer is stopped and the first bitmap is
        // shown. This also avoids Timer.schedule, which rejects a period of 0.
        if (delay == 0) {
            stop();
            if (bitmaps != null && bitmaps.size() != 0) {
                setImageBitmap(bitmaps.get(0));
            }
        } else {
            // A second start while running does nothing, so ticks are never scheduled twice.
            if (running == false) {
                running = true;
                // A cancelled Timer or TimerTask cannot be scheduled again, so stop nulls both and
                // fresh ones are made here.
                if (timer == null) {
                    timer = new Timer();
                }
                if(timerTask == null){
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message m = new Message();
                            m.what = messageWhat;
                            handler.sendMessage(m);
                        }
                    };
                }
                frameIndex = 0;
                // The first tick fires at once, then every delay ms on the timer's thread.
                timer.schedule(timerTask, 0, delay);
            }
        }
    }
    /**
     * Can be called whether or not playback is running; the image on screen stays as it is.
     */
    public void stop() {
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        frameIndex = 0;
    }

    /**
     * Empties the list the caller passed to setBitmaps, so later ticks find no frames and do
     * nothing.
     */
    public void clear() {
        stop();
        if (bitmaps != null) {
            bitmaps.clear();
        }
    }
}
