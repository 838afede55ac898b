/*
 * Runs as a started foreground service that shows a high-importance notification, requests audio
 * focus, prepares a looping audio clip from resources and registers a screen-off receiver on each
 * start command. It also registers itself with KeepAliveHelper as a KeepAliveCallback: onResume
 * starts the clip and arms a two-hour timer that stops it again on the main thread, and onPause
 * stops it and cancels the timer. Audio focus changes can restart playback. mediaPlayer, timer,
 * audioManager and focusRequest are shared across these callbacks, and onDestroy stops, releases
 * and unregisters what they hold.
 */
package com.cyvaza.pixcheese.core_business.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cyvaza.pixcheese.R;
import com.cyvaza.pixcheese.core_business.receiver.ScreenLockReceiver;

import java.util.Timer;
import java.util.TimerTask;

import androidx.annotation.Nullable;

import keepalive.KeepAliveCallback;
import keepalive.KeepAliveHelper;

public class KeepAliveService extends Service implements KeepAliveCallback, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "KeepAliveService";

    public static final String CHANNEL_ID = "pixcheese_channel";
    /**
     * 120 × 60 × 1000 = 7,200,000 ms, two hours.
     */
    public static final long TIMEOUT_MS = 120 * 60 * 1000L;
    /**
     * Intent extra holding the drawable resource id used as the notification's small icon.
     */
    public static final String ICON_EXTRA_KEY = "APP_ICON_RESOURCE_ID";
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only used by starting it.
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback and the timer are stopped first, because resetPlayer and cancelTimer only act
        // while mediaPlayer and timer are still set.
        resetPlayer();
        cancelTimer();
        try {
            if(null != mediaPlayer){
                mediaPlayer.release();
            }
            mediaPlayer = null;
            unregisterReceiver(screenLockReceiver);
        } catch (Exception e) {
            Log.w(TAG, "取消锁屏广播失败: " + e.getMessage());
        }
        Log.d(TAG, "--------> onDestroy, 停止KeepAlive服务");
    }

    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;



    public final ScreenLockReceiver screenLockReceiver = new ScreenLockReceiver();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every step below runs again on each start request, not only the first.
        startForegroundNotification(intent);

        startAudio();

        registerScreenLockReceiver();

        // After this, onResume and onPause are delivered through the KeepAliveCallback interface.
        KeepAliveHelper.getInstance().register(this);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(this)
                .build();

        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // may pass a null intent, which startForegroundNotification handles.
        return START_STICKY;
    }

    public final void startForegroundNotification(Intent intent) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            // The foreground notification cannot be posted without the manager, so start fails
            // here.
            throw new IllegalStateException("NotificationManager is not available");
        }

        String appName = getApplicationContext().getResources().getString(R.string.app_name);
        String appDescription = getApplicationContext().getResources().getString(R.string.app_description);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                appName,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(appDescription);
        notificationManager.createNotificationChannel(channel);


        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(appDescription);
        // With a null intent, as on a sticky restart, no small icon is set; a missing extra gives
        // 0.
        if (null != intent) {
            builder.setSmallIcon(intent.getIntExtra(ICON_EXTRA_KEY, 0));
        }
        Notification notification = builder.build();

        try {
            // Below Android 13 the two-argument startForeground is used; from 13 on, the media
            // playback service type is passed as well. A failure is only logged, so the service
            // keeps running without foreground status.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground  : " + e.getMessage());
        }

    }


    /**
     * Prepares but does not start playback; playMusic does that later. MediaPlayer.create returns
     * an already prepared player, or null when creation fails, in which case playback calls become
     * no-ops.
     */
    public final void startAudio() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 请求音频焦点
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }
        // The result of the focus request is not checked; playback does not depend on it.
        audioManager.requestAudioFocus(focusRequest);

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.keep_alive_audio);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }

    }

    public final void registerScreenLockReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Filters only screen-off broadcasts.
        registerReceiver(screenLockReceiver, screenFilter);
    }

    public final void scheduleTimeout() {
        // Each call drops the previous countdown, so only the latest two-hour deadline applies.
        if (null != timer) {
            timer.cancel();
        }
        timer = new Timer();
        // 定义2小时延迟执行的任务
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so resetPlayer is posted to the main looper
                // to touch the MediaPlayer on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> resetPlayer());
            }
        };
        // 安排延迟任务
        timer.schedule(task, TIMEOUT_MS);
    }


    @Override
    public void onResume() {
        // Example: resumed at time t, the clip stops at t + 7,200,000 ms unless onPause or another
        // onResume comes first.
        playMusic();
        scheduleTimeout();
    }

    @Override
    public void onPause() {
        resetPlayer();
        cancelTimer();
    }

    public Timer timer;

    public final void cancelTimer() {
        if (null != timer) {
            timer.cancel();
        }
        // Cleared so later calls to scheduleTimeout and cancelTimer see no timer.
        timer = null;
    }

    public final void playMusic() {
        if (null == mediaPlayer) {
            return;
        }
        try {
            // Already playing means nothing to do; a start in an invalid player state throws, and
            // that exception is swallowed.
            if (mediaPlayer.isPlaying()) {
                return;
            }
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }

    public final void resetPlayer() {
        if (null == mediaPlayer) {
            return;
        }
        // stop leaves the player in a state where start is not allowed, so prepare brings it back
        // to prepared for the next playMusic. If it was not playing, prepare may throw in its
        // current state; that is swallowed and the player stays as it was.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient losses keep the focus request. AUDIOFOCUS_GAIN restarts playback and then
        // falls through, so a regain also abandons the request; any other value, such as
        // AUDIOFOCUS_LOSS, only abandons it.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 暂时失去焦点时不做处理
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // 获得音频焦点，继续播放音乐
                playMusic();
                // fall through
            default:
                // 其余情况放弃音频焦点
                if (null != audioManager && null != focusRequest) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
                break;
        }
    }
}
