/*
 * Static helpers that read device, storage, memory, CPU and app facts from Android system
 * services, the file system and Build fields, returning raw numbers or display strings. The only
 * shared state is the SharedPreferences file named by DEVICE. getUniqueDeviceId writes to it and
 * reads from it, so the last identifier it saw is reused when telephony returns none.
 * getDiskCacheDir uses external storage only when isSDCardUsable reports it mounted, and
 * getCpuInfo joins getCpuCoreCount with getCpuFrequency. The file readers, getUniqueDeviceId and
 * getAppVersionName catch their own exceptions and fall back to defaults such as 1, 0, N/A or an
 * empty string.
 */
package com.jalrafen.sdk.utils.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Key under which the last non-empty SIM serial is cached in the DEVICE preferences file;
     * DEVICE_ID and DEVICE below are the id key and the file name.
     */
    public static final String SERIAL_NO = "serial_no";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE = "device";
    public static final String DEFALUT_DEVICE_ID = "00:00:00:00:00:01";

    /**
     * 判断网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkinfo = cm.getActiveNetworkInfo();
            // Both the connected flag and a state of exactly CONNECTED are required; no active
            // network (null) gives false.
            if (networkinfo != null && networkinfo.isConnected() && networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getUniqueDeviceId, this catches no exception and uses no cached value.
        return telephonyManager.getDeviceId();
    }

    /**
     * 获取唯一的手机标识
     *
     * @param context
     * @return
     */
    public static String getUniqueDeviceId(Context context) {
        // The result is the device id, SIM serial and android_id setting joined in that order with
        // no separator; a null part is appended by Java as the text null.
        String textIMEI = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            // A fresh id overwrites the cached one with a synchronous commit. When telephony
            // returns nothing, the last cached id, or an empty string, is used instead, which
            // keeps the result stable.
            if (!StringUtils.isEmpty(deviceId)) {
                SharedPreferences sp = BaseApplication.app.getSharedPreferences(DEVICE, 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(DEVICE_ID, deviceId);
                editor.commit();
            } else {
                SharedPreferences sp = BaseApplication.app.getSharedPreferences(DEVICE, 0);
                deviceId = sp.getString(DEVICE_ID, "");
            }
            textIMEI += deviceId;
            // The SIM serial follows the same cache-or-fallback scheme, under the SERIAL_NO key.
            String textSIMSerialNumber = telephonyManager.getSimSerialNumber();

            if (!StringUtils.isEmpty(textSIMSerialNumber)) {
                SharedPreferences sp = BaseApplication.app.getSharedPreferences(DEVICE, 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(SERIAL_NO, textSIMSerialNumber);
                editor.commit();
            } else {
                SharedPreferences sp = BaseApplication.app.getSharedPreferences(DEVICE, 0);
                textSIMSerialNumber = sp.getString(SERIAL_NO, "");
            }
            textIMEI += textSIMSerialNumber;
        } catch (Exception e) {
            // An exception here keeps whatever was appended so far, and the android_id part is
            // still added below.
            LogUtils.e(TAG, e);
        }
        String textID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        textIMEI += textID;
        return textIMEI;
    }


    /**
     * 检测是否存在sdcard
     *
     * @return
     */
    public static boolean isSDCardUsable() {
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState());
    }


    public static long getUsableSpace(File path) {
        final StatFs stats = new StatFs(path.getPath());
        // The cast comes before the multiply so the product is computed in long: 4096-byte blocks
        // times 1,000,000 available blocks is 4,096,000,000 bytes, past the int range.
        return (long) stats.getBlockSize() * stats.getAvailableBlocks();
    }

    public static long getAllSize() {
        final File path = Environment.getExternalStorageDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Despite its name this holds the total block count, so the result is the whole external
        // volume size in bytes, not its free space.
        long availableBlocks = stat.getBlockCount();
        return availableBlocks * blockSize;
    }

    /**
     * 获取系统分配给每个应用程序的内存大小
     *
     * @param context
     * @return
     */
    public static int getMemoryClass(Context context) {
        // Returns the per-app heap limit, in megabytes, as reported by ActivityManager.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * 返回缓存目录，sdcard不可用时使用应用内部目录
     *
     * @param context
     * @return
     */
    public static File getDiskCacheDir(Context context) {
        File dir;
        // Uses a folder named by the default_app_folder_name string resource under external
        // storage when it is mounted, and otherwise the app's internal files directory.
        if (isSDCardUsable()) {
            dir = new File(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.default_app_folder_name));
        } else {
            dir = context.getFilesDir();
        }

        // The directory is returned whether or not mkdirs succeeds.
        if (null != dir && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getDiskCacheDir() {
        return getDiskCacheDir(BaseApplication.getContext());
    }

    public static int getCpuCoreCount() {
        // Falls back to 1 when the directory cannot be listed or holds no matching entry.
        int fileNum = 1;
        try {
            final String dir_path = "/sys/devices/system/cpu";
            File dir_file = new File(dir_path);
            String[] names = dir_file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Matches cpu followed by exactly one digit: cpu0 to cpu7 give 8, while
                    // cpufreq and cpuidle are excluded and cpu10 would not count.
                    return Pattern.matches("cpu\\d{1}", filename);
                }

            });
            if (null != names && names.length > 0) {
                fileNum = names.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNum;

    }

    public static String getCpuInfo() {
        return getCpuCoreCount() + " x " + getCpuFrequency();
    }

    /**
     * 获取设备的cpu最大频率
     *
     * @return
     */
    public static String getCpuFrequency() {
        String cpuMaxFreq = "";
        BufferedReader cpuMaxFreqReader = null;
        Process process = null;
        try {

            // Reads the first core's maximum frequency through a cat child process rather than
            // opening the sysfs file directly.
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            // 启用线程 ，启动读取cpu频率信息
            process = cmd.start();
            // 设置缓冲区
            cpuMaxFreqReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // 读取第一行数据
            cpuMaxFreq = cpuMaxFreqReader.readLine();
            // The file value is divided by 1,000,000: for example 1800000 becomes 1.8 and the
            // result is 1.8Gb.
            float maxValue = Float.valueOf(cpuMaxFreq.trim());
            maxValue = maxValue / 1000000;
            cpuMaxFreq = maxValue + "Gb";
        } catch (Exception ex) {
            // If the read gave nothing (null or empty), the result is N/A. If a line was read but
            // could not be parsed, that raw line is returned with Kb appended.
            cpuMaxFreq = TextUtils.isEmpty(cpuMaxFreq) ? "N/A" : cpuMaxFreq
                    + "Kb";
        } finally {
            // 关闭输入流
            if (cpuMaxFreqReader != null) {
                try {
                    cpuMaxFreqReader.close();
                } catch (IOException e) {
                }
            }
            // The process is destroyed after the reader is closed, on both the success and the
            // failure path.
            if (process != null) {
                process.destroy();
            }

        }
        return cpuMaxFreq;
    }

    /**
     * 获取当先系统可用内存
     *
     * @param context
     * @return
     */
    public static String getSystemAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, and Formatter turns it into a localized size string.
        return Formatter.formatFileSize(context, mi.availMem);
    }

    /**
     * 获取系统总内存
     *
     * @param context
     * @return
     */
    public static String getSystemTotalMemory(Context context) {
        String path = "/proc/meminfo";
        long initial_memory = 0;
        BufferedReader reader = null;
        try {

            FileReader fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader, 10240);
            // Only the first line is parsed: MemTotal: 3915260 kB splits on whitespace into
            // MemTotal:, 3915260 and kB, and column 1 times 1024 gives bytes.
            String[] columns = reader.readLine().split("\\s+");
            initial_memory = Long.valueOf(columns[1].trim()) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // If reading or parsing failed, initial_memory is still 0 and that is what gets formatted.
        return Formatter.formatFileSize(context, initial_memory);
    }

    public static String getPhoneDeviceString(Context ctx) {
        // Builds a labelled one-line summary with Chinese field labels; the app version comes from
        // getAppVersionName and may be empty.
        String handSetInfo = "手机厂商:" + android.os.Build.MANUFACTURER + "手机型号:" + android.os.Build.MODEL + ",SDK版本:"
                + android.os.Build.VERSION.SDK + ",系统版本:" + android.os.Build.VERSION.RELEASE + ",APP版本:" + getAppVersionName(ctx);
        return handSetInfo;
    }

    /**
     * 厂商 型号  os版本 sdk版本
     *
     * @return
     */
    public static String getPhoneModel() {
        // A compact, unlabelled form of the same Build fields, without the app version.
        return android.os.Build.MANUFACTURER + " " + Build.MODEL + ",android:" + android.os.Build.VERSION.RELEASE + ",SDK:" + android.os.Build.VERSION.SDK;
    }

    public static String getAppVersionName(Context context) {

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            // A null or empty versionName and any package lookup failure both yield an empty
            // string, so the result is never null.
            if (TextUtils.isEmpty(version)) {
                return "";
            }
            return version;
        } catch (Exception e) {
            return "";
        }

    }


}
