/*
 * Connects the logged-in user to the medicine-box SDK and forwards the box's reminder events to
 * the app. register looks up the account key on a worker thread, then passes the outcome through a
 * Handler back to the thread that called register, where the SDK registration runs and the control
 * layout is shown on success. getMemoSDKListener builds the listener the SDK reports through. Each
 * user-feedback callback starts a new thread that calls putMemoBoxEvent, which copies the alarm,
 * its medicines and its device into a MemoBoxEvent and submits it through AppContext.
 */
package net.zalneria.app.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoAlarm;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.core.sdk.listener.IMemoDeviceEventListener;
import com.jalrafen.sdk.core.sdk.listener.MemoDeviceInfo;
import com.jalrafen.sdk.core.sdk.listener.MemoSDKListener;
import com.jalrafen.sdk.core.sdk.utils.MemoDeviceEventUtils;
import com.jalrafen.sdk.core.sdk.utils.NotifyUtils;
import com.jalrafen.sdk.core.sdk.utils.UserFeedbackUtils;
import java.util.Date;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.bean.MemoAccountKey;
import net.zalneria.app.bean.MemoBoxEvent;
import net.zalneria.app.bean.Result;

public class MemoBoxHelper {
    private final static String TAG = "MemoBox";

    /**
     * 注册服药盒
     */
    public static void register(final AppContext appContext, final RelativeLayout controlLay) {
        // Handler() binds to the Looper of the calling thread, so register must be called on a
        // thread that has one, and handleMessage runs on that thread.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The worker encodes its outcome in what: 1 carries a valid MemoAccountKey, 0
                // carries the failed validation result, and -1 carries the AppException; any other
                // value is ignored.
                if (msg.what > 0) {
                    MemoAccountKey mak = (MemoAccountKey) msg.obj;
                    MemoSDK.getInstance().register(appContext.getLoginUid(), mak.getMemoAccountKey(), new IMemo.IMemoRegisterListener() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "登录成功");
                            // The control layout is only made visible here; on failure the error
                            // is only logged and the layout is left as it was.
                            controlLay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e(TAG, "登录失败----->" + throwable.getMessage());
                        }
                    });
                } else if (msg.what == 0) {
                    Result rs = (Result) msg.obj;
                    UIHelper.ToastMessage(appContext, rs.getErrorMessage());
                } else if (msg.what == -1) {// 有异常--弹出错误消息
                    ((AppException) msg.obj).makeToast(appContext);
                }
            }

        };

        // getMemoAccountKey can throw AppException, so the lookup runs off the calling thread; the
        // catch still fills in the message so the handler hears about the failure.
        new Thread() {
            @Override
            public void run() {
                // obtainMessage sets this handler as the target, so the sendMessage at the end
                // delivers to handleMessage above.
                Message msg = handler.obtainMessage();
                try {
                    MemoAccountKey mak = appContext.getMemoAccountKey();
                    // When validation fails, the validation object itself is sent, and the handler
                    // casts it to Result to toast its error message.
                    if (mak.getValidate().OK()) {
                        msg.what = 1;
                        msg.obj = mak;
                    } else {
                        msg.what = 0;
                        msg.obj = mak.getValidate();
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Counterpart to register; it does not hide the control layout that register made visible.
     */
    public static void unregister() {
        MemoSDK.getInstance().unregister();
    }

    /**
     * Each call also hands a new listener with empty callbacks to MemoDeviceEventUtils.init before
     * building the SDK listener.
     */
    public static MemoSDKListener getMemoSDKListener(final AppContext appContext) {
        // 服药盒上的服药记录经设备事件转为下面的onTaken/onSkipped；设备回调本身应用不需要
        MemoDeviceEventUtils.init(new IMemoDeviceEventListener() {
            @Override
            public void onDeviceAdded(MemoDeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceDelete(MemoDeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceInfoUpdate(MemoDeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceConnected(MemoDeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceConnectFailed(MemoDeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceDisconnected(MemoDeviceInfo deviceInfo) {
            }
        });
        // The alarm notifier only logs the device name and alarm id. Each feedback callback below
        // sends a fixed type code: add 1, delete 2, taken 3, skipped 4, delayed 5.
        return new MemoSDKListener().withAlarmNotifier(new NotifyUtils.IMemoNotifier() {
            @Override
            public boolean onNotify(MemoAlarm memoAlarm) {
                Log.d(TAG, "闹钟响起：" + memoAlarm.getDeviceInfo().getName() + "------->" + memoAlarm.getAlarmId());
                return false;
            }

        }).withUserFeedback(new UserFeedbackUtils.IMemoUserFeedback() {

            @Override
            public void onAddAlarm(final MemoAlarm memoAlarm) {
                Log.d(TAG, "用户新增了服药提醒：" + memoAlarm.getDeviceInfo().getName());
                // putMemoBoxEvent returns only after AppContext hands back a Result, so each event
                // gets its own thread. Separate threads mean submissions can finish in a different
                // order than the events arrived.
                new Thread() {
                    public void run() {
                        putMemoBoxEvent(appContext, memoAlarm, "1");
                    }
                }.start();
            }

            @Override
            public void onDeleteAlarm(final MemoAlarm memoAlarm) {
                Log.d(TAG, "用户删除了服药提醒：" + memoAlarm.getDeviceInfo().getName());
                new Thread() {
                    public void run() {
                        putMemoBoxEvent(appContext, memoAlarm, "2");
                    }
                }.start();
            }

            @Override
            public void onSkipped(final MemoAlarm memoAlarm) {
                Log.d(TAG, "用户忽略了服药提醒：" + memoAlarm.getDeviceInfo().getName());
                new Thread() {
                    public void run() {
                        putMemoBoxEvent(appContext, memoAlarm, "4");
                    }
                }.start();
            }

            @Override
            public void onDelayed(final MemoAlarm memoAlarm, int ms) {
                Log.d(TAG, "用户延迟了服药提醒：" + memoAlarm.getDeviceInfo().getName());
                new Thread() {
                    public void run() {
                        putMemoBoxEvent(appContext, memoAlarm, "5");
                    }
                }.start();
            }

            @Override
            public void onTaken(final MemoAlarm memoAlarm) {
                Log.d(TAG, "用户服药了：" + memoAlarm.getDeviceInfo().getName());
                new Thread() {
                    public void run() {
                        putMemoBoxEvent(appContext, memoAlarm, "3");
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on the caller's thread. Only AppException is caught: it is printed and logged, and the
     * event is not retried. The returned Result is only logged, so a rejected submit shows up
     * nowhere but the log.
     */
    public static void putMemoBoxEvent(AppContext appContext, MemoAlarm memoAlarm, String type) {
        try {
            MemoBoxEvent memoBoxEvent = new MemoBoxEvent();
            memoBoxEvent.setType(type);
            // Numeric alarm fields are sent as strings; an alarm id of 7 becomes "7".
            memoBoxEvent.setAlarmId(String.valueOf(memoAlarm.getAlarmId()));
            memoBoxEvent.setMode(String.valueOf(memoAlarm.getMode()));
            // getAlarmTime is in epoch seconds; Date(long) takes milliseconds.
            memoBoxEvent.setAlarmTime(StringUtils.toDatetimeString(new Date(memoAlarm.getAlarmTime() * 1000L)));
            // Adds one Med per medicine, in list order; an empty medicine list yields an event
            // with an empty medList.
            for (MemoAlarm.MemoMedInfo mm : memoAlarm.getMedList()) {
                // Med and DeviceInfo are inner classes, so they are created through this event
                // instance.
                MemoBoxEvent.Med med = memoBoxEvent.new Med();
                med.name = mm.getName();
                med.dosage = String.valueOf(mm.getDosage());
                memoBoxEvent.medList.add(med);
            }
            MemoBoxEvent.DeviceInfo dev = memoBoxEvent.new DeviceInfo();
            dev.name = memoAlarm.getDeviceInfo().getName();
            dev.version = memoAlarm.getDeviceInfo().getVersion();
            dev.battery = String.valueOf(memoAlarm.getDeviceInfo().getBattery());
            // The connection flag is sent as "1" when connected and "0" otherwise.
            dev.connected = memoAlarm.getDeviceInfo().isConnected() ? "1" : "0";
            memoBoxEvent.setDeviceInfo(dev);
            Result res = appContext.putMemoBoxEvent(memoBoxEvent);
            Log.d(TAG, "提交结果：" + res.getErrorCode() + "," + res.getErrorMessage());
        } catch (AppException e) {
            e.printStackTrace();
            Log.d(TAG, "提交异常：", e);
        }
    }
}
