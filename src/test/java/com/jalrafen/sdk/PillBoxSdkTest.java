/*
 * Drives the pill-box SDK through MemoSDK registration against a local SdkServer, then checks data
 * round trips. An alarm and a taken record go up to the server and come back down after the
 * account's local database is deleted. A wrong key is reported through onFailure, and a friend
 * request is sent, received and accepted between two accounts. The server sits in a static field
 * created by the first startSdk call, so every test shares it, and the name-ordered run keeps
 * earlier accounts in place. The last two tests open their own databases through DBDataController
 * to check that a repeated unique key replaces a row and that a record query filters and orders.
 */
package com.jalrafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.jalrafen.stub.SdkServer;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.support.data.db.DBDataController;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pill-box SDK as a host app uses it (MemoSDK.init, register), against the SDK server's
 * stand-in. The SDK is initialised once per JVM, so the tests share it and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PillBoxSdkTest {

    private static SdkServer server;

    /** Starts the stand-in where the resources point the SDK, and the SDK as the host app does */
    private static void startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first call creates the server, so later tests find the users and data that
        // earlier ones left on it.
        if (server == null) {
            // Host and port come from the same string resources the SDK reads, so the SDK's
            // connections reach this server.
            server = new SdkServer(app.getString(R.string.app_cfg_svr__tcp_server_sdk),
                    Integer.parseInt(app.getString(R.string.ssl_tcp_port)));
        }
        // the app (AppContext) sets the SDK up; it registers from its main screen, so the app is
        // in the foreground
        Robolectric.buildActivity(Activity.class).setup();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The field stays null if no test reached startSdk, so the close is guarded.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Callers read their result straight after this call, so they rely on it returning only once
     * the condition holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        net.zalneria.app.Screens.waitFor(condition);
    }

    /** register's outcome: null while pending, "ok" or the failure message */
    private static String register(String accountId, String key) throws Exception {
        // A one-element array serves as a mutable holder, since the anonymous listener can only
        // capture final locals; the callback writes it and the poll reads it.
        final String[] result = new String[1];
        MemoSDK.getInstance().register(accountId, key, new IMemo.IMemoRegisterListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The throwable's message is returned as it is; test b looks for the server's
                // error code inside it.
                result[0] = throwable.getMessage();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    @Test
    public void a_alarmSavedToServerAndDownloadedOnAnotherLogin() throws Exception {
        startSdk();
        // Registration logs host-user-1 in, so the uid read next is that account's and later names
        // its database file.
        assertEquals("ok", register("host-user-1", "key-1"));
        final long uid = BaseApplication.mQQCore.mAccountManager.getUid();

        MemoBoxDeviceEntity box = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.initEveryDayAlarm(box.getDeviceId());
        BoxAlarmDescEntity pill = new BoxAlarmDescEntity();
        pill.desc = "Aspirin";
        // Two pills per dose; the value is read back as a float and compared with a delta of 0, so
        // it must survive the round trip exactly.
        pill.pills_num = 2;
        List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
        pills.add(pill);
        BoxAlarm alarm = new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills);
        // appendBoxAlarm is expected to return 0 here, before the upload to the server is awaited.
        assertEquals(0, BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(box, alarm));

        // The upload is asynchronous, so the test polls the server's record of host-user-1 until
        // it holds one box with one alarm.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SdkServer.User user = server.user("host-user-1");
                return user.boxes.size() == 1 && user.boxes.get(0).getAlarmListCount() == 1;
            }
        });
        assertEquals("Aspirin", server.user("host-user-1").boxes.get(0).getAlarmList(0).getAlarmDesc(0).getDesc());

        // the same account on a phone without its data: the alarm comes from the server
        net.zalneria.app.Screens.unregisterSdk();
        RuntimeEnvironment.getApplication().deleteDatabase(Long.toHexString(uid) + ".db");
        assertEquals("ok", register("host-user-1", "key-1"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the download has filled the local alarm list with exactly one alarm.
                return BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().size() == 1;
            }
        });
        BoxAlarm downloaded = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList().get(0);
        // The id of the entity built before the upload is expected back unchanged, along with the
        // pill's text and count.
        assertEquals(alarmEntity.getAlarmId(), downloaded.getAlarm().getAlarmId());
        assertEquals("Aspirin", downloaded.getAlarmDescList().get(0).desc);
        assertEquals(2f, downloaded.getAlarmDescList().get(0).pills_num, 0f);
    }

    @Test
    public void b_wrongKeyReachesOnFailure() throws Exception {
        startSdk();
        assertEquals("ok", register("host-user-2", "key-2"));
        // The same account registers again with a different key than the one it was created with.
        String failure = register("host-user-2", "another-key");
        // The failure text must contain "error code:" followed by the server's RET_PSW_ERR value;
        // the text itself is the assertion message, so a mismatch shows it.
        assertTrue(failure, failure.contains("error code:" + SdkServer.RET_PSW_ERR));
    }

    @Test
    public void b2_takenRecordUploadedAndListedOnAnotherLogin() throws Exception {
        startSdk();
        assertEquals("ok", register("host-user-3", "key-3"));
        final long uid = BaseApplication.mQQCore.mAccountManager.getUid();
        MemoBoxDeviceEntity box = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.initEveryDayAlarm(box.getDeviceId());
        BoxAlarmDescEntity pill = new BoxAlarmDescEntity();
        pill.desc = "Vitamin D";
        List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
        pills.add(pill);
        // Its return value is not checked here; the alarm only has to exist so that takenAlarm can
        // mark it.
        BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(box,
                new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills));
        // Marking the alarm taken on its box yields one record, which the test awaits on the
        // server before wiping local data.
        BaseApplication.mQQCore.mMemoBoxAlarmManager.takenAlarm(box.getDeviceId(), alarmEntity.getAlarmId());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("host-user-3").records.size() == 1;
            }
        });

        // The same reset as in the first test, so the record list below can only come from the
        // server.
        net.zalneria.app.Screens.unregisterSdk();
        RuntimeEnvironment.getApplication().deleteDatabase(Long.toHexString(uid) + ".db");
        assertEquals("ok", register("host-user-3", "key-3"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().size() == 1;
            }
        });
        BoxRecord record = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().get(0);
        // The downloaded record keeps its taken state and the device id of the box it was taken
        // on.
        assertTrue(record.isTaken());
        assertEquals(box.getDeviceId(), record.getDeviceId());
    }

    @Test
    public void b3_friendRequestReceivedAcceptedAndListed() throws Exception {
        startSdk();
        assertEquals("ok", register("host-user-4", "key-4"));
        final long uid4 = BaseApplication.mQQCore.mAccountManager.getUid();
        // Registering the second account leaves host-user-5 logged in when the request is sent;
        // each uid is read right after its own registration.
        assertEquals("ok", register("host-user-5", "key-5"));
        final long uid5 = BaseApplication.mQQCore.mAccountManager.getUid();
        UserInfoEntity mum = new UserInfoEntity();
        // Only the healthid is set, addressing the request to host-user-4 by uid.
        mum.healthid = uid4;
        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(mum, "Hello Mum");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("host-user-4").inbox.size() == 1;
            }
        });

        // the request reaches the other user's messages on her login, and she accepts it
        assertEquals("ok", register("host-user-4", "key-4"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList().size() == 1;
            }
        });
        List<MessageEntity> messages = BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList();
        // The test expects type 3 and host-user-5's uid as the sender of the received request.
        assertEquals(3, messages.get(0).msg_type);
        assertEquals(uid5, messages.get(0).from_uid);
        // Passing the received message answers the request; the friend appears only after the
        // server replies, which the poll waits for.
        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(messages.get(0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid5) != null;
            }
        });
        // The friend's nick_name is expected to equal the account id that the server holds for
        // host-user-5.
        assertEquals("host-user-5", BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid5).nick_name);
    }

    /** No job's test reads back a row saved again under its unique key: with a persist that keeps the old row, they all pass. */
    @Test
    public void c_persistReplacesRowWithSameUniqueKey() throws Exception {
        // Sets up the Robolectric application and the SDK before a database is opened by name.
        startSdk();
        DBDataController db = new DBDataController();
        // A database named for this test keeps its rows apart from the accounts' databases.
        db.open("dbtest-c");
        MessageEntity first = new MessageEntity();
        first.msg_seq = 7;
        first.msg_text = "first";
        db.addEntity(first);
        MessageEntity second = new MessageEntity();
        // This row has the same msg_seq 7 with new text, and the test expects it to replace the
        // first row rather than add a second.
        second.msg_seq = 7;
        second.msg_text = "second";
        db.addEntity(second);

        List<MessageEntity> messages = db.getMessageList();
        assertEquals(1, messages.size());
        assertEquals("second", messages.get(0).msg_text);
        db.close("dbtest-c");
    }

    /** No job's test sees the order a query gives its rows in: with a query that drops its order, they all pass. */
    @Test
    public void d_querySelectsAndOrders() throws Exception {
        startSdk();
        DBDataController db = new DBDataController();
        db.open("dbtest-d");
        // Four records for uid 1 are inserted out of order, paired by index as (3000,30),
        // (1000,10), (2000,20), (500,5).
        long[] millis = {3000, 1000, 2000, 500};
        int[] updates = {30, 10, 20, 5};
        for (int i = 0; i < millis.length; i++) {
            BoxRecordEntity record = new BoxRecordEntity();
            record.uid = 1;
            record.milli_time = millis[i];
            record.update_time = updates[i];
            record.ble_address = "01:00:00:00:00:00";
            db.addEntity(record);
        }
        // own records from milli_time 1000 on, oldest update first
        List<BoxRecordEntity> records = db.getMemoBoxRecord(1000, null);
        // The record at 500 falls below the 1000 bound and is left out; the other three, sorted by
        // update_time 10, 20, 30, give milli_time 1000, 2000, 3000.
        assertEquals(3, records.size());
        assertEquals(1000, records.get(0).milli_time);
        assertEquals(2000, records.get(1).milli_time);
        assertEquals(3000, records.get(2).milli_time);
        // Checks that the query also fills ble_address, a column it neither filters nor sorts on.
        assertNotNull(records.get(0).ble_address);
        db.close("dbtest-d");
    }
}
