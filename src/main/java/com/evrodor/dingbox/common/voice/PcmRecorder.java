/*
 * Records microphone audio as raw PCM into a file and plays such a file back. The constructor
 * sizes a buffer for one period of about 120 ms and registers a position listener. prepare opens
 * the file, start begins capture and a volume thread, stop closes the file and release frees the
 * recorder. Each periodic notification reads one period into the shared buffer and appends it to
 * the file, while the volume thread computes a level from that same buffer. The state field gates
 * every step, and leaving RECORDING ends both the file writes and the volume loop.
 */
package com.evrodor.dingbox.common.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @Description: 录音机。
 */
public class PcmRecorder {
    static final int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    /**
     * Created in the constructor and freed only by release.
     */
    private AudioRecord audioRecord;
    /**
     * Starts as the AudioRecord buffer size in bytes, then holds the byte count of the latest
     * read, which the volume thread divides by.
     */
    private int bufferSize;
    /**
     * One period of PCM, filled by the position listener and read at the same time by the volume
     * thread.
     */
    private byte[] buffer;
    private State state;
    private RecordCallBack callBack;
    /**
     * Bound to the main looper, so every RecordCallBack method runs on the main thread.
     */
    private Handler handler;
    private String filePath;
    /**
     * Opened by prepare and closed by stop, release or a later prepare; null before the first
     * prepare.
     */
    private DataOutputStream outputStream;
    private boolean keepRunning;
    private boolean playing = false;
    /**
     * Created with every instance; the volume thread in start synchronizes on it.
     */
    Object lock = new Object();

    /**
     * AudioRecord calls onPeriodicNotification once every frame samples, using the period set in
     * the constructor, so each call reads and stores about 120 ms of audio.
     */
    private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            if (state == State.RECORDING) {
                // read returns the byte count actually read, which can be below buffer.length.
                // bufferSize is reused for it, so start then divides by the last read length.
                bufferSize = audioRecord.read(buffer, 0, buffer.length);
                try {
                    // Bytes are appended as they come, so the file is plain PCM with no header;
                    // playFile later reads it as little-endian 16-bit samples.
                    outputStream.write(buffer, 0, bufferSize);
                } catch (final IOException e) {
                    e.printStackTrace();
                    // ERROR makes later notifications skip the write and ends the volume loop in
                    // start.
                    state = State.ERROR;
                    audioRecord.stop();
                    try {
                        outputStream.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    if (callBack != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onError(e);
                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * The constructor sets INITIALIZING or ERROR, prepare sets READY, start sets RECORDING and
     * stop sets STOPPED. Calls made in the wrong state set ERROR.
     */
    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    public boolean isRecording() {
        return state == State.RECORDING;
    }

    public PcmRecorder() {
        this(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        lock = new Object();
    }

    /**
     * PcmAudioRecorder 完整的构造函数
     *
     * @param audioSource 声音源
     * @param sampleRate 录制频率,可以为8000hz或者11025hz等,不同的源支持的采样频率不同
     * @param channelConfig 录制通道,可以为AudioFormat#CHANNEL_CONFIGURATION_MONO和AudioFormat#CHANNEL_CONFIGURATION_STEREO
     * @param audioFormat 录制编码格式
     */
    public PcmRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        // Created before the try so the catch below has a handler to post errors through.
        handler = new Handler(Looper.getMainLooper());
        // 每个采样的位数
        int channelSample = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        try {
            // 单声道为1，其余按双声道计算
            int channelCount = channelConfig != AudioFormat.CHANNEL_IN_MONO
                    && channelConfig != AudioFormat.CHANNEL_CONFIGURATION_MONO ? 2 : 1;
            // With the default 16000 Hz: 16000 * 120 / 1000 = 1920 samples per period.
            int frame = sampleRate * 120 / 1000; // 120ms周期读取一次audiorecord录音缓冲区数据
            // Sized for two periods: 1920 * 2 * 16 * 1 / 8 = 7680 bytes for 16-bit mono.
            int frameSize = frame * 2 * channelSample * channelCount / 8;

            // If the device minimum is larger it wins, and frame becomes half of it; an 8192-byte
            // minimum for 16-bit mono gives 8192 / 4 = 2048 samples.
            if (frameSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                frameSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                frame = frameSize / (channelSample * 2 * channelCount / 8); // 每周期的采样数
            }
            bufferSize = frameSize;
            // Exactly one period: 1920 * 16 / 8 * 1 = 3840 bytes, half the AudioRecord buffer.
            buffer = new byte[frame * channelSample / 8 * channelCount]; // 计算实际每次从AudioRecord读取的数据长度
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, frameSize);

            // The AudioRecord constructor can leave the object uninitialized instead of throwing,
            // so the state is checked and a failure goes to the catch.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("PcmRecorder init failed");
            } else {
                audioRecord.setRecordPositionUpdateListener(positionListener);
                // Period in sample frames: 1920 frames at 16 kHz gives one notification every 120
                // ms.
                audioRecord.setPositionNotificationPeriod(frame);
            }
            // INITIALIZING, not READY: prepare must run before start.
            state = State.INITIALIZING;
        } catch (final Exception e) {
            e.printStackTrace();
            state = State.ERROR;
            if (callBack != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(e);
                    }
                });
            }
        }
    }

    /**
     * Opens a fresh output file and stores the callback. Any state except RECORDING leads to
     * READY; RECORDING instead stops capture and sets ERROR without opening a file.
     */
    public void prepare(String path, final RecordCallBack callBack) {
        try {
            if (state == State.RECORDING) {
                state = State.ERROR;
                audioRecord.stop();
                outputStream.close();
                return;
            }
            if (state == State.READY) {
                // A second prepare while READY closes the earlier stream before opening the new
                // one.
                outputStream.close();
            }
            this.callBack = callBack;
            this.filePath = path;
            state = State.READY;
            File saveFile = new File(path);
            if (saveFile.exists()) {
                // Earlier content at path is lost here, even if recording never starts.
                saveFile.delete(); // 如果存在，就先删除再创建
            }
            saveFile.createNewFile();

            FileOutputStream fileOS = new FileOutputStream(saveFile);
            BufferedOutputStream bufferedOS = new BufferedOutputStream(fileOS);

            outputStream = new DataOutputStream(bufferedOS);// 打开输出流

        } catch (final IOException e) {
            Log.e("PcmRecorder", "-------PcmRecorder-------" + e.getMessage());
            state = State.ERROR;
            // This is the callBack parameter, so a failure in the close calls above still reaches
            // the caller even though the field is not yet set.
            if (callBack != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(e);
                    }
                });
            }
        }
    }

    /**
     * Only valid from READY. Any other state, including STOPPED after a recording, becomes ERROR,
     * so each new recording needs prepare first.
     */
    public void start() {
        if (state == State.READY) {
            // State is set before startRecording so the first periodic notification already sees
            // RECORDING and writes.
            state = State.RECORDING;
            audioRecord.startRecording();
            // Runs until state leaves RECORDING, whether by stop, a failed write or prepare.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (state == State.RECORDING) {
                        long v = 0;
                        for (int i = 0; i < buffer.length; i++) {
                            v += buffer[i] * buffer[i];
                        }
                        // Example: 3840 bytes each equal to 10 give v = 384000; dividing by 3840
                        // gives 100, and 10 * log10(100) = 20. An all-zero buffer gives log10(0),
                        // which is negative infinity.
                        final double volume = 10 * Math.log10(v / (double) bufferSize);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onVolumeChanged(volume);
                            }
                        });
                        synchronized (lock) {
                            try {
                                // Nothing in this class notifies lock, so this wait acts as a
                                // pause of about 100 ms between volume reports.
                                lock.wait(100);
                            } catch (InterruptedException e) {
                                // 被打断时直接进入下一轮
                            }
                        }
                    }
                }
            }).start();
        } else {
            state = State.ERROR;
            if (callBack != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(new RuntimeException("stateError"));
                    }
                });
            }
        }
    }

    /**
     * From RECORDING it stops capture, closes the file and reports onStop. From any other state it
     * only sets ERROR, with no callback.
     */
    public void stop() {
        keepRunning = false;
        if (state == State.RECORDING) {
            audioRecord.stop();
            try {
                // Closing the DataOutputStream flushes the BufferedOutputStream beneath it, so the
                // tail of the recording reaches the file here.
                outputStream.close();
            } catch (final IOException e) {
                // If close fails, the state ends as ERROR and onError is posted instead of onStop.
                state = State.ERROR;
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onError(e);
                        }
                    });
                }
                return;
            }
            state = State.STOPPED;
            if (callBack != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onStop();
                        // Runs after onStop and clears every message still queued on this handler,
                        // such as pending volume updates.
                        handler.removeCallbacksAndMessages(null);
                    }
                });
            }
        } else {
            state = State.ERROR;
        }
    }

    /**
     * Frees the AudioRecord, so this must be the last call on the instance. A recording in
     * progress is stopped and its file kept, while a file that was prepared but never started is
     * deleted.
     */
    public void release() {
        if (state == State.RECORDING) {
            stop();
        } else if (state == State.READY) {
            try {
                outputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onError(e);
                        }
                    });
                }
            }
            (new File(filePath)).delete();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * synchronized only covers starting the thread, so the call returns at once and two calls can
     * play at the same time.
     */
    public synchronized void playFile(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setPlaying(true);
                int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Half the byte size, since each short holds one 16-bit sample.
                short[] buffer = new short[minBufferSize / 2];
                DataInputStream inputStream = null;
                AudioTrack audioTrack = null;
                try {
                    inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                            AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    // An odd trailing byte makes readShort throw EOFException, which ends playback
                    // through the catch.
                    while (inputStream.available() > 0) {
                        int i = 0;
                        while (inputStream.available() > 0 && i < buffer.length) {
                            // 文件中为小端序
                            buffer[i] = Short.reverseBytes(inputStream.readShort());
                            i++;
                        }
                        // Writes only the i samples filled, so the last partial chunk is not
                        // padded.
                        audioTrack.write(buffer, 0, i);
                    }
                    audioTrack.stop();
                    inputStream.close();
                    audioTrack.release();
                    setPlaying(false);
                } catch (Exception e) {
                    // 播放失败时忽略
                } finally {
                    // Clears playing on every exit, including failures swallowed by the catch.
                    setPlaying(false);
                    if (audioTrack != null) {
                        audioTrack.release();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Every method is delivered on the main thread through the handler. onError can come from
     * prepare, start, stop, release or a failed write.
     */
    public interface RecordCallBack {
        /**
         * Receives the decibel value computed in start, about every 100 ms while recording.
         */
        public void onVolumeChanged(double d);

        public void onStop();

        public void onError(Exception e);
    }
}
