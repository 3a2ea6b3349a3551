/*
 * Compound widget that records one voice clip into the file of the BoxAudio set through
 * setAudioAndCallback, then shows the clip's length with a link that plays it back. A long press
 * checks storage and record access, starts a PcmRecorder, shows a dialog whose icon follows the
 * volume, and runs a six-second countdown that stops recording when it ends. Once the file exists,
 * a tap on the same button deletes it instead. The recorder's onStop callback drives refreshState
 * and onAudioRecorded, and setAudioAndCallback must come before any long press, since recording
 * writes to that audio's path.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.dialog.AudioRecordDialog;
import com.evrodor.dingbox.common.voice.PcmRecorder;
import com.evrodor.dingbox.data.bean.BoxAudio;
import com.evrodor.dingbox.ui.dialog.DingToast;

public class AudioRecordButton extends LinearLayout {
    private TextView voiceButton;
    private TextView voiceDisplay;

    private MyCountDownTimer countDownTimer;
    private AudioRecordDialog recordDialog;
    private Context context;
    /**
     * Replaced by a new instance on each long press and on each refreshState that finds a clip,
     * and also used for playback.
     */
    PcmRecorder recorder;
    private BoxAudio audio;
    private AudioRecordCallback callback;
    /**
     * The clip last sent to playback, read back from the display view's tag.
     */
    BoxAudio selectedAudio;

    public AudioRecordButton(Context context) {
        super(context);
        initViews(context);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.ding_audio_record_layout, this);
        this.context = context;
        voiceButton = (TextView) findViewById(R.id.voice_btn);
        voiceDisplay = (TextView) findViewById(R.id.voice_display);
        recordDialog = new AudioRecordDialog(context);
        voiceButton.setLongClickable(true);
        voiceButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("AudioRecordButton", "onLongClick: ");
                // Recording starts only when no clip file exists; with a clip present the long
                // press returns false and the tap handler deletes instead.
                if (!hasAudio()) {
                    // Storage is checked first, so its message is the one shown when both checks
                    // fail.
                    if (!hasStoragePermission()) {
                        DingToast.showText(getContext().getString(R.string.ding_no_sd_permission));
                    } else if (!hasRecordPermission()) {
                        DingToast.showText(getContext().getString(R.string.ding_no_audio_permission));
                    } else {
                        recorder = new PcmRecorder();
                        recorder.prepare(audio.getFilePath(), new PcmRecorder.RecordCallBack() {
                            @Override
                            public void onStop() {
                                // Cancels the countdown so that its onFinish does not call
                                // stopRecording again after recording has ended.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                refreshState();
                                if (callback != null) {
                                    callback.onAudioRecorded(audio);
                                }
                            }

                            @Override
                            public void onVolumeChanged(double db) {
                                if (recordDialog != null && recordDialog.isShowing()) {
                                    // Maps loudness to three icon levels: below 30 dB is 0, 30 up
                                    // to 34.5 is 1, and anything louder is 2, so 32 dB shows level
                                    // 1. Nothing changes while the dialog is hidden.
                                    if (db < 30) {
                                        recordDialog.setIconLevel(0);
                                    } else if (db < 34.5) {
                                        recordDialog.setIconLevel(1);
                                    } else {
                                        recordDialog.setIconLevel(2);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception error) {

                            }
                        });
                        // If start throws, the audio-permission message is shown, and neither the
                        // dialog nor the countdown starts.
                        try {
                            recorder.start();
                        } catch (Exception e) {
                            DingToast.showText(getContext().getString(R.string.ding_no_audio_permission));
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }

                        if (recordDialog != null) {
                            recordDialog.showAtBottom(getRootView());
                        }

                        // With 6000 ms and a 1000 ms step, onTick shows 6 at once, then 5, 4, 3, 2
                        // and 1, and onFinish stops recording six seconds after the start.
                        countDownTimer = new MyCountDownTimer(6000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                updateCountdownText((int) (millisUntilFinished / 1000));
                            }

                            @Override
                            public void onFinish() {
                                stopRecording();
                            }
                        }.start();
                        // Consuming the long press keeps a click from also firing when the finger
                        // lifts.
                        return true;
                    }
                }
                return false;
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("AudioRecordButton", "onClick: ");
                // A tap acts only when a clip file exists: it deletes the file, resets the views
                // and tells the callback.
                if (hasAudio()) {
                    audio.deleteFile();
                    refreshState();
                    if (callback != null) {
                        callback.onAudioDeleted();
                    }
                }
            }
        });
        voiceButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events are handled only while the clip file exists. UP stops an active
                // recording and keeps the file, while CANCEL deletes the file before stopping.
                // Returning false still lets the long-press and click listeners see every event.
                if (hasAudio()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Log.e("AudioRecordButton", "ACTION_UP: ");
                            if (recorder != null && recorder.isRecording()) {
                                stopRecording();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            if (recorder != null && recorder.isRecording()) {
                                audio.deleteFile();
                                stopRecording();
                            }
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Stop and release share one try, so a failing stop skips release, and the dialog is dismissed
     * either way. The countdown is cancelled only in the recorder's onStop callback.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (recordDialog != null) {
            recordDialog.dismiss();
        }
    }

    private void updateCountdownText(int second) {
        if (recordDialog != null) recordDialog.setSeconds(context.getString(R.string.ding_record_time, second));
    }

    /**
     * Stores the clip and listener and then redraws, so the button at once reflects whether the
     * clip's file already exists.
     */
    public void setAudioAndCallback(BoxAudio audio, AudioRecordCallback callback) {
        this.audio = audio;
        this.callback = callback;
        refreshState();
    }

    /**
     * With a clip present, this creates a fresh recorder for playback, shows the duration and play
     * link, tags the display with the clip, and turns the button into a delete button. Otherwise
     * it clears and disables the display and restores the record button.
     */
    private void refreshState() {
        if (hasAudio()) {
            recorder = new PcmRecorder();
            voiceDisplay.setText(buildVoiceHint(audio.computeDuration()));
            voiceDisplay.setEnabled(true);
            voiceDisplay.setTag(audio);
            voiceDisplay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during playback are ignored.
                    if (!recorder.isPlaying()) {
                        selectedAudio = (BoxAudio) v.getTag();
                        recorder.playFile(selectedAudio.getFilePath());
                    }
                }
            });
            voiceButton.setSelected(true);
            voiceButton.setBackgroundResource(R.drawable.ding_audio_record_del_selector);
            voiceButton.setText(R.string.ding_voice_delete);
        } else {
            voiceDisplay.setText("");
            voiceDisplay.setEnabled(false);
            voiceButton.setSelected(false);
            voiceButton.setBackgroundResource(R.drawable.ding_audio_record_selector);
            voiceButton.setText(R.string.ding_voice_record);
        }
    }

    private boolean hasAudio() {
        return audio != null && audio.isFileExists();
    }

    /**
     * 生成录音时长及试听链接的提示文字
     *
     * @param second 录音时长（秒）
     * @return
     */
    private Spanned buildVoiceHint(int second) {
        // A negative duration is shown as 0 seconds.
        second = second < 0 ? 0 : second;
        return Html.fromHtml(getResources().getString(R.string.ding_voice, second) + "<u><font color=\"#ff9b00\">点击试听</font></u>");
    }

    /**
     * onAudioRecorded fires from the recorder's onStop, and onAudioDeleted fires after a tap
     * removes the clip file.
     */
    public interface AudioRecordCallback {
        void onAudioRecorded(BoxAudio audio);

        void onAudioDeleted();
    }

    /**
     * 基本计数器类
     * <p>
     * 使用方法，继承此类，实现onTick()、onFinish()方法即可
     * 调用cancel()可终止计时器
     */
    abstract static class MyCountDownTimer {
        /**
         * 毫秒数
         * 构造函数会对它进行赋值
         * 每tick一次，它就减去countDownInterval
         */
        private long remainingMillis;

        //计数间隔
        private long intervalMillis;

        /**
         * Built with the no-argument constructor, so ticks run on the thread that created the
         * timer; here that is the UI thread handling the long press.
         */
        final Handler handler;

        // handle to the tick
        final Runnable tickRunnable;

        //构造方法
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            this.remainingMillis = millisInFuture;
            this.intervalMillis = countDownInterval;
            handler = new Handler();

            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each run first subtracts one interval, so the first delayed tick reports
                    // millisInFuture minus one interval.
                    remainingMillis -= intervalMillis;
                    // At zero or below it calls onFinish and posts nothing more, so the timer ends
                    // by itself and onTick never sees zero; otherwise the next run is posted
                    // before onTick.
                    if (remainingMillis <= 0) {
                        onFinish();
                    } else {
                        handler.postDelayed(this, intervalMillis);
                        onTick(remainingMillis);
                    }

                }
            };
        }

        /**
         * 开始计时
         *
         * @return
         */
        public MyCountDownTimer start() {
            // The first tick reports the full duration at once, and later ticks follow every
            // interval.
            onTick(remainingMillis);
            handler.postDelayed(tickRunnable, intervalMillis);
            return this;
        }

        public void cancel() {
            // Removes only pending ticks, and onFinish is not called.
            handler.removeCallbacks(tickRunnable);
        }

        /**
         * 时间变化的回调方法
         *
         * @param millisUntilFinished
         */
        public abstract void onTick(long millisUntilFinished);

        /**
         * 计时完成的回调方法
         */
        public abstract void onFinish();

    }

    /**
     * On API 23 and above only MODE_IGNORED for the record-audio op counts as denied; any other
     * mode, and any earlier API level, returns true.
     */
    public boolean hasRecordPermission () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_RECORD_AUDIO,
                    android.os.Process.myUid(), getContext().getPackageName());
            return mode != AppOpsManager.MODE_IGNORED;
        } else {
            return true;
        }

    }

    /**
     * The same app-op test as hasRecordPermission, applied to writing external storage.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE,
                    android.os.Process.myUid(), getContext().getPackageName());
            return mode != AppOpsManager.MODE_IGNORED;
        } else {
            return true;
        }

    }

}
