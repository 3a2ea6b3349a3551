package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.service.DfuService;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeSettingDialog;
import com.evrodor.dingbox.ui.setting.SettingActivity;
import com.evrodor.dingbox.ui.setting.SettingFragment;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@Category(RunsInRootDir.class) // Nordic DFU reads the zip's entries as names under /
public class DingFirmwareTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** The settings offer firmware 1.3 to the 1.2 box; the update downloads it and sends it to the box over Nordic DFU. */
    @Test
    public void updateOfferedAndDone() throws Exception {
        byte[] image = new byte[7321]; // two data objects of the box's 4096, and no whole number of words
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        s.server.addFirmware("1.3", firmwareZip(13, image));
        final FragmentActivity setting = openSettings();
        Robolectric.buildService(DfuService.class, startOfferedUpdate(setting)).create().startCommand(0, 1);
        s.next(BoxHomeActivity.class);
        assertEquals("1.3", s.box.getFirmware());
        assertEquals(13, DeviceInfoDBController.getInstance(s.app).findByHwid(DingScreens.HWID).getFirmwareVersion());
    }

    /** The update ends while the user is on another screen: back on the update screen, the home opens. */
    @Test
    public void updateDoneWhileAway() throws Exception {
        s.server.addFirmware("1.3", firmwareZip(13, new byte[100]));
        final FragmentActivity setting = openSettings();
        final Intent dfu = startOfferedUpdate(setting);
        s.leave(setting);
        final DfuService service = Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1).get();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        DingScreens.idle();
        s.returnTo(setting);
        s.next(BoxHomeActivity.class);
        assertEquals("1.3", s.box.getFirmware());
    }

    /** The update the settings offer, started: the DFU service intent the system is asked to start. */
    private Intent startOfferedUpdate(final FragmentActivity setting) throws Exception {
        final TextView prompt = setting.findViewById(R.id.frag_setting_tv_version_prompt);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return setting.getString(R.string.ding_enable_update).contentEquals(prompt.getText());
            }
        });
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_version);
        // the system starts the DFU service the update asked for
        final Intent[] dfu = {null};
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                dfu[0] = shadowOf(s.app).getNextStartedService();
                return dfu[0] != null && dfu[0].getComponent().getClassName().equals(DfuService.class.getName());
            }
        });
        return dfu[0];
    }

    /** No newer firmware on the server: the settings say the box's is the newest. */
    @Test
    public void noNewerFirmware() throws Exception {
        final FragmentActivity setting = openSettings();
        final TextView prompt = setting.findViewById(R.id.frag_setting_tv_version_prompt);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return setting.getString(R.string.ding_version_newest).contentEquals(prompt.getText());
            }
        });
    }

    /** Bind, then the home menu's settings entry. */
    private FragmentActivity openSettings() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoPlanFragment.class) != null
                        && BoxManager.getInstance(s.app).getService().isConnected();
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoPlanFragment.class).getView(), R.id.tv_next_container);
        HomeSettingDialog menu = (HomeSettingDialog) DingScreens.shown(home, HomeSettingDialog.class);
        DingScreens.click(menu.getView(), R.id.ding_activity_home_setting_dialog_setting);
        final FragmentActivity setting = (FragmentActivity) s.next(SettingActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, SettingFragment.class) != null;
            }
        });
        return setting;
    }

    /**
     * A DFU package as Nordic's tools make it: manifest.json, the image rounded up to whole 4-byte
     * words (filled with 0xFF; the DFU library refuses an application that is not), and its init
     * command (protobuf: Packet{command{op_code INIT, init{fw_version, type APPLICATION, app_size,
     * hash{SHA256, digest least significant byte first}}}}).
     */
    private static byte[] firmwareZip(int version, byte[] compiled) throws Exception {
        byte[] image = Arrays.copyOf(compiled, (compiled.length + 3) / 4 * 4);
        Arrays.fill(image, compiled.length, image.length, (byte) 0xff);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
        for (int i = 0; i < digest.length / 2; i++) {
            byte b = digest[i];
            digest[i] = digest[digest.length - 1 - i];
            digest[digest.length - 1 - i] = b;
        }
        byte[] init = message(1, version, 4, 0, 7, image.length, 8, message(1, 3, 2, digest));
        byte[] command = message(1, 1, 2, init);
        byte[] dat = message(1, command);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(image);
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(dat);
        }
        return zip.toByteArray();
    }

    /** Fields as number, value pairs: an int is a varint, a byte[] a length-delimited field. */
    private static byte[] message(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof byte[]) {
                out.writeBytes((Integer) fields[i], ByteString.copyFrom((byte[]) fields[i + 1]));
            } else {
                out.writeUInt32((Integer) fields[i], (Integer) fields[i + 1]);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }
}
