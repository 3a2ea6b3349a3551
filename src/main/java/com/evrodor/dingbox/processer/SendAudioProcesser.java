/*
 * Pushes a list of audio files to the current box one at a time and reports start, remaining
 * count, progress, completion or failure to a SendAudioListener. If the service is neither
 * connected nor connecting, start() binds and activates the box first. convertAndSend then
 * converts the files, asks the box to accept a large transfer and begins a loop. In that loop
 * sendNext takes the head of the list, and sendAudio clears that slot, streams the file and calls
 * sendNext again. The audios list is the shared state the loop consumes, and total keeps the
 * original count for positions and progress.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;

import com.evrodor.boxble.order.command.ClearAudioOrderCommand;
import com.evrodor.boxble.order.command.LargeDataNotifyCommand;
import com.evrodor.boxble.order.command.SendAudioFileCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.common.voice.AdpcmConverter;
import com.evrodor.dingbox.data.bean.BoxAudio;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * @description: 给多个声音文件同步的过程
 *
 * 发送声音文件之前，需要判断是否已经连接（或正在连接）到该设备，如果是，
 * 则可以直接发送，否则先激活该设备，再发送声音文件
 */
public class SendAudioProcesser extends Processer {

    private BoxInfo boxInfo;
    private List<BoxAudio> audios;
    private DingBoxService service;
    private SendAudioListener listener;
    /**
     * Count of files given to the constructor; it does not change as the list is consumed.
     */
    private int total;

    public SendAudioProcesser(Context context, List<BoxAudio> audios, SendAudioListener listener) {
        super(context);
        this.audios = audios;
        service = BoxManager.getInstance(context).getService();
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        this.listener = listener;

        this.total = audios.size();

    }

    public void start() {
        // While the service is still connecting, sending begins right away without waiting for the
        // connection to finish.
        if (!service.isConnected() && !service.isConnecting()) {
            BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(context, boxInfo);
            processer.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int errorCode, int subCode) {
                    // Any activation failure is reported as 102 with sub code 0, dropping the
                    // activation's own codes.
                    notifyFailure(102);
                }

                @Override
                public void onSuccess() {
                    convertAndSend();
                }
            });
            processer.startBind();
        } else {
            convertAndSend();
        }
    }

    /**
     * Converts all files, then announces a large transfer to the box. Only a true reply starts the
     * send loop; a false reply is reported as 901 with sub code 0.
     */
    public void convertAndSend() {
        final AdpcmConverter converter = new AdpcmConverter();
        subscription = converter.convert(audios).flatMap(new Func1<List<BoxAudio>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(List<BoxAudio> boxAudios) {
                // The converted list replaces audios, so the send loop works on the converted
                // files.
                audios = boxAudios;
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        service.sendCommand(new LargeDataNotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                subscriber.onNext(result);
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(int error) {
                                // A failed transfer announcement reports 901 with the converted
                                // sub code; a successful one delivers the box's Boolean reply.
                                subscriber.onError(new DingException(901, ProcesserErrorCode.convertErrorCode(error)));
                            }
                        }));
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(e instanceof DingException){
                            notifyError(((DingException)e).getErrorCode(), ((DingException)e).getSubCode());
                        }else {
                            // Throwables other than DingException are reported as 904 with sub
                            // code 0.
                            notifyFailure(904);
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            sendNext();
                        } else {
                            notifyFailure(901);
                        }
                    }
                });
    }

    public void sendNext() {
        // An empty list ends the loop with onCompleted, including when no files were given at all.
        if (audios.isEmpty()) {
            notifyCompleted();
        } else {
            // Position is the zero-based index of the file about to be sent: with total 3 and 3
            // left it is 0, and with 1 left it is 2.
            int position = total - audios.size();
            notifyRemaining();
            // The head is removed before sending, so the next sendNext call moves on to the
            // following file.
            sendAudio(audios.remove(0), position);
        }
    }

    public void sendAudio(final BoxAudio audio, final int position) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // Clears the box slot at the audio's index before the file is written; the clear
                // command's onComplete fires onStart.
                ClearAudioOrderCommand clearAudioOrderCommand = new ClearAudioOrderCommand(audio.getIndex(), new BaseCommand.CommandListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        subscriber.onNext(result);
                    }

                    @Override
                    public void onComplete() {
                        notifyStart();
                    }

                    @Override
                    public void onError(int error) {
                        subscriber.onError(new DingException(902, ProcesserErrorCode.convertErrorCode(error)));
                    }
                });
                service.sendCommand(clearAudioOrderCommand);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean aBoolean) {
                // The clear reply's value is not checked; the file is sent after any successful
                // reply.
                return sendFile(aBoolean);
            }

            public Observable<Boolean> sendFile(Boolean result) {
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        // Streams the file at its path into the same slot index and forwards each
                        // progress callback unchanged.
                        service.sendCommand(new SendAudioFileCommand(audio.getFilePath(), audio.getIndex(), new SendAudioFileCommand.SendAudioFileListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onTotalPackages(int totalPackages) {
                            }

                            @Override
                            public void onProgress(int progress) {
                                notifyProgress(progress);
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(int error) {
                                subscriber.onError(new DingException(903, ProcesserErrorCode.convertErrorCode(error)));
                            }

                            @Override
                            public void onSuccess(Object result) {
                                // Success emits true, and the subscriber below then calls sendNext
                                // for the next file.
                                subscriber.onNext(true);
                            }
                        }));
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Only DingException failures, 902 for clearing and 903 for sending, reach the
                // listener here.
                if(e instanceof DingException){
                    notifyError(((DingException)e).getErrorCode(), ((DingException)e).getSubCode());
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                sendNext();
            }
        });
    }

    void notifyStart() {
        // Like notifyRemaining, notifyProgress and notifyError, this reports only when the context
        // is a BaseActivity; with any other context the event is not delivered, whereas
        // notifyCompleted falls back to a direct call.
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
        }
    }

    void notifyRemaining() {
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The size is read when the runnable runs, so it may come before or after
                        // the head is removed, depending on whether the caller is already on the
                        // UI thread.
                        listener.onRemaining(audios.size());
                    }
                }
            });
        }
    }

    void notifyProgress(final int progress) {
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // Passes the file count, not a package count, alongside the per-file
                        // progress value.
                        listener.onProgress(total, progress);
                    }
                }
            });
        }
    }

    public void notifyError(final int errorCode, final int subCode) {
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed(errorCode, subCode);
                    }
                }
            });
        }
    }

    void notifyFailure(final int errorCode) {
        notifyError(errorCode, 0);
    }

    public void notifyCompleted() {
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onCompleted();
                    }
                }
            });
        } else {
            if(listener != null) {
                listener.onCompleted();
            }

        }
    }

    public interface SendAudioListener {
        void onStart();

        /**
         * remaining 表示剩余的个数
         * @param remaining
         */
        void onRemaining(int remaining);

        void onProgress(int total, int progress);

        void onCompleted();

        void onFailed(int errorCode, int subCode);
    }
}
