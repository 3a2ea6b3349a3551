/*
 * Synchronizes medication records between the box, the local record tables and the server, and
 * reports one outcome to a SyncRecordListener. start makes sure a DingBoxService exists,
 * connecting through BoxManager when it does not, and bindBoxIfNeeded binds the box over Bluetooth
 * when it is neither connected nor connecting. syncRecords then runs one Rx chain: read the box's
 * records, store them, upload those still waiting, store the server's reply, pull newer server
 * records, save the new update time and finally tell the box to clear its records. Each step
 * signals failure as a DingException whose code reaches onSyncFailed.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.boxble.order.command.ClearMedRecordOrderCommand;
import com.evrodor.boxble.order.command.SyncMedRecordOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqAddMedRecord;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.data.response.ResRecords;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SyncRecordProcesser extends Processer {
    private static final String TAG = SyncRecordProcesser.class.getSimpleName();

    SyncRecordListener listener;
    /**
     * Box read from BoxManager at construction; its colon-free address is the hwid key for every
     * database query and server request here.
     */
    BoxInfo boxInfo;
    /**
     * May be null at construction; start fills it in after BoxManager.connect succeeds, and every
     * later step dereferences it.
     */
    DingBoxService boxService;
    DingPlanApi dingPlanApi;
    /**
     * Holds the records parsed from the latest box reply; replaced on each sync.
     */
    List<MedRecord> medRecords;


    public SyncRecordProcesser(Context context, SyncRecordListener listener) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
        this.listener = listener;
    }

    public void start() {
        // Without a service the whole flow waits for BoxManager to connect; onBindSuccess must
        // read the service again because the field is still null at that point.
        if (boxService == null) {
            BoxManager.getInstance(context).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {
                }

                @Override
                public void onBindSuccess() {
                    boxService = BoxManager.getInstance(context).getService();
                    bindBoxIfNeeded();
                }
            });
        } else {
            bindBoxIfNeeded();
        }
    }

    private void bindBoxIfNeeded() {
        // A connection in progress counts as usable, so a bind is started only when the service is
        // neither connected nor connecting.
        if (!boxService.isConnected() && !boxService.isConnecting()) {
            BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(context, boxInfo);
            processer.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int errorCode, int innerErrorCode) {
                    // Bind failures are reported under the fixed code 702 with the bind's inner
                    // code as detail; the outer errorCode is not passed on.
                    notifyFailedWithDetail(702, innerErrorCode);
                }

                @Override
                public void onSuccess() {
                    syncRecords();
                }

            });
            processer.startBind();
        } else {
            syncRecords();
        }
    }

    /**
     * 同步盒子数据
     */
    private void syncRecords() {
        // The source emits at most once: true when, after the box's records are stored, at least
        // one record for this box is still waiting for upload.
        subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @SuppressWarnings("RedundantThrows")
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                boxService.sendCommand(new SyncMedRecordOrderCommand(new BaseCommand.CommandListener<ArrayList<String>>() {
                    @Override
                    public void onSuccess(ArrayList<String> record) {
                        handleRecords(record);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(int cmdErrorCode) {
                        // A failed box read becomes code 1001 with the converted command code as
                        // sub code.
                        subscriber.onError(new DingException(1001, ProcesserErrorCode.convertErrorCode(cmdErrorCode)));
                    }


                    public void handleRecords(ArrayList<String> records) {
                        // parseRecords yields one MedRecord per JSON string, in the same order.
                        List<MedRecord> ms = parseRecords(records);
                        medRecords = ms;
                        long[] result = null;
                        if (ms != null && !ms.isEmpty()) {
                            result = new long[ms.size()];
                            for (int i = 0; i < ms.size(); i++) {
                                MedRecord r = ms.get(i);
                                // Each record is upserted by plan item id, parsed plan time and
                                // hwid; the returned long is collected per record.
                                long rs = RecordDBController.getInstance(context).updateRecord(r.getMplanItemId(), MedRecord.parseTime(r.getPlanTime()), boxInfo.getAddressWithoutColons(), r);
                                // When the saved remind_time preference equals this record's plan
                                // time, it is reset once a record for that same plan time arrives.
                                if (!TextUtils.isEmpty(LocalConfig.getStringPref("remind_time"))
                                        && LocalConfig.getStringPref("remind_time").equals(r.getPlanTime())) {
                                    LocalConfig.putStringPref("remind_time", "");
                                }
                                result[i] = rs;
                            }
                            if (result == null || result.length == 0) {
                                subscriber.onError(new DingException(1002));
                            }
                        }
                        // Records with sync status WAITUPLOAD for this box decide whether to go
                        // on: none means code 1006, and the chain stops before any upload, server
                        // fetch or clear command.
                        List<MedRecord> needSync = RecordDBController.getInstance(context).getUnsyncedRecords(MedRecord.SYNC_STATUS_WAITUPLOAD, boxInfo.getAddressWithoutColons());
                        if (needSync == null || needSync.isEmpty()) {
                            subscriber.onError(new DingException(1006));
                        } else {
                            subscriber.onNext(true);
                        }
                    }
                }));
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Boolean, Observable<BaseResponse<List<MedRecord>>>>() {
            @Override
            public Observable<BaseResponse<List<MedRecord>>> call(Boolean aBoolean) {
                // The waiting list is queried again here rather than passed along from the box
                // step, so it reflects the table at upload time.
                List<MedRecord> needSync = RecordDBController.getInstance(context).getUnsyncedRecords(MedRecord.SYNC_STATUS_WAITUPLOAD, boxInfo.getAddressWithoutColons());
                // buildAddRequest wraps the list with this box's hwid for addMedRecord.
                return getApi().addMedRecord(buildAddRequest(needSync));
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Func1<BaseResponse<List<MedRecord>>, Observable<long[]>>() {
            @Override
            public Observable<long[]> call(final BaseResponse<List<MedRecord>> r) {
                return Observable.create(new Observable.OnSubscribe<long[]>() {
                    @SuppressWarnings("RedundantThrows")
                    @Override
                    public void call(Subscriber<? super long[]> subscriber) {
                        // A non-zero response code fails with 1003; a zero code with an empty or
                        // null result from updateRecords fails with 1004.
                        if (r.getCode() == 0) {
                            // The records the server returns are written back through
                            // updateRecords.
                            long rs[] = RecordDBController.getInstance(context).updateRecords(r.getData());
                            if (rs != null && rs.length != 0) {
                                subscriber.onNext(rs);
                            } else {
                                subscriber.onError(new DingException(1004));
                            }
                        } else {
                            subscriber.onError(new DingException(1003));
                        }
                    }
                });
            }
        }).flatMap(new Func1<long[], Observable<BaseResponse<ResRecords>>>() {
            @Override
            public Observable<BaseResponse<ResRecords>> call(long[] longs) {
                // The box row supplies the last stored record update time, so getRecords asks only
                // for records changed since then.
                ResBindBox b = BoxDBController.getInstance(context).queryBox(boxInfo.getAddressWithoutColons());
                return getApi().getRecords(b.getMrecordUpdatedTime(), boxInfo.getAddressWithoutColons());
            }
        }).flatMap(new Func1<BaseResponse<ResRecords>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(final BaseResponse<ResRecords> r) {
                // A non-zero code fails with 1003, the same code used for a rejected upload.
                if (r.getCode() != 0) {
                    return Observable.<Boolean>error(new DingException(1003));
                }
                // Server records are upserted with the same key and remind_time rule as the box
                // records above.
                List<MedRecord> ms = r.getData().getMrecords();
                if (ms != null && !ms.isEmpty()) {
                    for (int i = 0; i < ms.size(); i++) {
                        MedRecord mr = ms.get(i);
                        long rt = RecordDBController.getInstance(context).updateRecord(mr.getMplanItemId(), MedRecord.parseTime(mr.getPlanTime()), boxInfo.getAddressWithoutColons(), mr);
                        if (!TextUtils.isEmpty(LocalConfig.getStringPref("remind_time"))
                                && LocalConfig.getStringPref("remind_time").equals(mr.getPlanTime())) {
                            LocalConfig.putStringPref("remind_time", "");
                        }
                    }
                }
                // The server's mrecordUpdatedTime is stored as the third value of
                // updateUpdatedTimes for this hwid, next to two zeros; the fetch above takes its
                // since value from the box row's getMrecordUpdatedTime.
                BoxDBController.getInstance(context).updateUpdatedTimes(0, 0, r.getData().getMrecordUpdatedTime(), boxInfo.getAddressWithoutColons());
                Observable mObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {

                        // The box is told to clear its records only after both the upload and the
                        // server fetch have been stored locally.
                        boxService.sendCommand(new ClearMedRecordOrderCommand(new BaseCommand.CommandListener<String>() {
                            @Override
                            public void onSuccess(String args) {
                                handleClear(args);
                            }

                            @Override
                            public void onComplete() {
                            }

                            @SuppressWarnings("unused")
                            public void handleClear(String args) {
                                // Emits true without completing; the final subscriber acts on
                                // onNext alone.
                                subscriber.onNext(true);
                            }

                            @Override
                            public void onError(int errorCode) {
                                // A failed clear becomes 1005 with the converted command code as
                                // sub code.
                                subscriber.onError(new DingException(1005, ProcesserErrorCode.convertErrorCode(errorCode)));
                            }
                        }));
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
                return mObservable;
            }

        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // DingException codes are passed on as they are; any other throwable, including a
                // runtime exception thrown inside a step, is reported as 1007. Only the main code
                // is forwarded, so onSyncFailed always sees sub code 0 from this path.
                if (e instanceof DingException) {
                    notifyFailed(((DingException) e).getErrorCode());
                } else {
                    notifyFailed(1007);
                }
            }

            @SuppressWarnings("unused")
            public void handleResult(Boolean aBoolean) {
                notifySuccess();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Only the clear step emits into this subscriber, so each true reaching here means
                // the full sync finished.
                handleResult(aBoolean);
            }
        });
    }


    /**
     * Parses one MedRecord per JSON string, keeping order; an empty list gives an empty result.
     */
    public List<MedRecord> parseRecords(List<String> records) {
        List<MedRecord> ms = new ArrayList<>();
        for (String json : records) {
            ms.add(MedRecord.parseRecord(json));
        }
        return ms;
    }

    /**
     * The request carries this box's hwid and the given records as the upload payload.
     */
    public ReqAddMedRecord buildAddRequest(List<MedRecord> needSync) {
        ReqAddMedRecord r = new ReqAddMedRecord();
        r.setHwid(boxInfo.getAddressWithoutColons());
        r.setMrecords(needSync);
        return r;
    }

    //-------------------------------------------------------------------------------------
    // Error
    //-------------------------------------------------------------------------------------

    void notifyFailed(final int errorCode) {
        // With an activity context, failures are posted to its UI thread. Otherwise the listener
        // is called on the calling thread.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSyncFailed(errorCode, 0);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSyncFailed(errorCode, 0);
            }
        }
    }

    /**
     * Same thread rule as notifyFailed, but forwards the sub code; the bind failure path uses it.
     */
    public void notifyFailedWithDetail(final int errorCode, final int subErrorCode) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSyncFailed(errorCode, subErrorCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSyncFailed(errorCode, subErrorCode);
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // Success
    //-------------------------------------------------------------------------------------


    public void notifySuccess() {
        // Posted to the activity's UI thread when context is a BaseActivity, otherwise called
        // directly; a null listener is ignored.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSyncSuccess();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSyncSuccess();
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // Interface
    //-------------------------------------------------------------------------------------

    public interface SyncRecordListener {
        /**
         * Called after the box has confirmed clearing its records at the end of a full sync.
         */
        void onSyncSuccess();

        /**
         * errorCode is one of this class's codes such as 702 or 1001 to 1007; subErrorCode is 0
         * unless a bind failure supplies it.
         */
        void onSyncFailed(int errorCode, int subErrorCode);
    }

    //-------------------------------------------------------------------------------------
    // API
    //-------------------------------------------------------------------------------------

    private DingPlanApi getApi() {
        // Built once on first use from the application context and cached for later calls.
        if (dingPlanApi == null) {
            dingPlanApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return dingPlanApi;
    }

}
