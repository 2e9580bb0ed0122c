/*
 * Shared static state and helpers for the app: native library loading, message and function codes,
 * a name/value config table in SQLite, file copying and deleting, buzzer and vibration, time
 * strings and device details. Constructing a Common opens the database into the static sdb and
 * loads settings from it; every config helper needs that to have happened first. Outgoing commands
 * go through SendDataToTCP. It checks ClientThread.APP_CONN, builds a comma-joined payload and
 * frames it with the native stringToWifiAddFlagJNI. It then posts the result to
 * ClientThread.revHandler with code 0x345, which that handler writes as one line.
 */
package com.calvoria.fishingway;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Common {
    static {
        // Runs at class initialization, so the library is loaded before any native method of this
        // class can be called.
        System.loadLibrary("native-lib");
    }
    public static final int FUNC_TARGET = 0;
    public static final int FUNC_BATTERY = 1;
    public static final int FUNC_STANDBY = 2;

    public static final int MSG_MOTOR_FRONT_LEFT = 101;
    public static final int MSG_MOTOR_FRONT_RIGHT = 102;
    public static final int MSG_MOTOR_BACK_LEFT = 103;
    public static final int MSG_MOTOR_BACK_RIGHT = 104;

    public static final int MSG_WIFI_CONN = 11;
    public static final int MSG_WIFI_DISCONN = 12;
    public static final int MSG_WIFI_CONT_CREATE_SOCKET = 13;
    public static final int MSG_WIFI_KEEP = 14;
    public static final int MSG_WIFI_SELECT = 15;
    public static final int MSG_WIFI_SELECT_AGAIN = 16;
    public static final int MSG_WIFI_RECEIVE = 10;

    public static final int TARGET_SET = 0;
    public static final int TARGET_GET = 1;

    public static final int ROUND_STANDARD = 2;
    public static final int ROUND_RANDOM = 3;
    public static final int ROUND_CUSTOM = 4;

    public static String device_app_code = "";
    public static String device_app_version = "0.00";
    public static String device_mode = "";
    public static int customer_id = 0;
    public static String device_app_ota_state = "-1";
    public static String device_tp65233_state = "0";
    public static String device_battery_state = "0";
    public static int MAX_BATTERY = 100;
    public static int MIN_BATTERY = 0;

    public static final int PERMISSION_REQUEST_CODE = 40;
    public static final int PERMISSION_REQUEST_CODE_WiFi = 41;
    public static File BuzzerFile;
    public static MediaPlayer BuzzerPlayer;

    public static Typeface typeface;

    /**
     * Set by the constructor and used by saveConfig and getConfig, so no config call works before
     * a Common has been constructed.
     */
    public static SQLiteDatabase sdb;
    public static String AD_PATH = "/data/data/com.example.stage_esp/ad/";

    public static int RandomStart = 0;
    public static int Threshold = 0;

    public static boolean Buzzer = true;
    public static boolean Vibrate = true;


    private MyDatabaseHelper dbHelper;
    private final Context myContext;

    public Common(Context context) {
        this.myContext = context;
        dbHelper = new MyDatabaseHelper(myContext);

        try {
            // sdb is assigned only if createDataBase succeeds. The getConfig calls below rely on
            // it.
            dbHelper.createDataBase();
            sdb = dbHelper.getReadableDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BuzzerInit();
        // An unset key yields "-1". On a fresh table, RandomStart and Threshold therefore start at
        // -1, and Buzzer and Vibrate start off because "-1" is not "1".
        RandomStart = Integer.valueOf(getConfig("RandomStart"));
        Threshold = Integer.valueOf(getConfig("Threshold"));
        Buzzer = getConfig("Buzzer").equals("1");
        Vibrate = getConfig("Vibrate").equals("1");

        typeface = Typeface.createFromAsset(myContext.getAssets(), "lcd2.ttf");

        device_mode = getConfig("device_mode");
    }

    public static void saveConfig(String name, String value) {
        // A two-step upsert. When the lookup finds no row, one holding only the name is inserted;
        // the value is then set by update, which reaches every row with that name.
        ContentValues cv = new ContentValues();
        String query = "select * from config where name=? ";
        Cursor c = sdb.rawQuery(query, new String[]{name});
        if (0 == c.getCount()) {
            cv.put("name", name);
            sdb.insert("config", null, cv);
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                    + new Throwable().getStackTrace()[0].getLineNumber() + ": add " + name + " to config");
        }
        c.close();
        cv.clear();
        cv.put("value", value);
        sdb.update("config", cv, "name=?", new String[]{name});
    }

    /**
     * A missing key is inserted with no value and "-1" is returned, as it is for a key that has no
     * value yet, so "-1" means unset. For CurrentTpID an id with no matching sat/tp join falls back
     * to the smallest tp_id in the table.
     */
    public static String getConfig(String name) {
        String query = "select value from config where name=? ";
        Cursor c = sdb.rawQuery(query, new String[]{name});
        if (0 == c.getCount()) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            sdb.insert("config", null, cv);
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                    + new Throwable().getStackTrace()[0].getLineNumber() + ": add " + name + " to config");

            c.close();
            return "-1";
        }
        c.moveToFirst();
        String res = c.isNull(c.getColumnIndex("value")) ? "-1" : c.getString(c.getColumnIndex("value"));
        if (name.equals("CurrentTpID")) {
            // The stored value is pasted into the SQL text as is. An unset id gives "and b.tp_id =
            // -1", which matches no row and so takes the fallback.
            String tmpStr = "and b.tp_id = " + res;
            c.close();
            Cursor c1 = sdb.rawQuery(
                    "select a.sat_id, a.lnb1, a.lnb2, a.diseqc11, a.diseqc12_pos, a.diseqc_version, a.diseqc10, a.lnb_power, a.switch_22K, a.switch_12V, a.longitude_direct, a.reserved, a.longitude, a.sat_name, a.unicable_para, b.tp_id, b.frequency, b.symbol_rate, b.polar from sat as a, tp as b where a.sat_id = b.sat_id "
                            + tmpStr + " order by b.tp_id ", null);
            if (0 == c1.getCount()) {
                c1.close();
                // fall back to the first tp in the table
                c = sdb.rawQuery("select tp_id from tp order by tp_id", null);
                // With order by, the first row holds the smallest tp_id. The tp table needs at
                // least one row for this read.
                c.moveToFirst();
                res = c.getString(c.getColumnIndex("tp_id"));
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                        + new Throwable().getStackTrace()[0].getLineNumber() + ": 0 == c.getCount");
            }
            c1.close();
        }
        // At this point c is either the already closed config cursor or the fallback tp cursor
        // opened above.
        c.close();
        return res;
    }

    public static boolean checkPermissionAllGranted(Context context, String[] permissions) {
        // Returns true only when every permission is granted; an empty array gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkFileExists(String fileName) {
        File file = new File(fileName);
        // A zero-length file counts as missing, so callers treat an empty file the same as none.
        if (!file.exists() || file.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldPathFile String 原文件路径
     * @param newPathFile String 复制后路径
     * @return 成功返回0，失败返回-1
     */
    public static int copyFile(String oldPathFile, String newPathFile) {
        int byteread = 0;
        try {
            InputStream inStream = new FileInputStream(oldPathFile); //读入原文件
            OutputStream fs = new FileOutputStream(newPathFile);
            byte[] buffer = new byte[1024];
            // FileInputStream.read returns -1 at end of file, which ends the loop. Any exception,
            // including a missing source file, makes the result -1.
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件夹路径
     * @param newPath String 复制后路径（以/结尾）
     * @return 复制的条目数，源文件夹不存在时返回-1
     */
    public static int copyFolder(String oldPath, String newPath) {
        File file = new File(oldPath);
        int count = 0;
        if (!file.exists()) {
            return -1;
        } else {
            File[] files = file.listFiles();
            File temp0 = new File(newPath);
            //如果目标文件夹不存在则创建文件夹
            if (!temp0.exists()) {
                temp0.mkdirs();
            }

            // Counts only the direct entries of oldPath, files and subfolders alike; the results
            // of the nested calls are not added. For example, a folder with two files and one
            // subfolder of five files returns 3.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
//文件夹类型则继续遍历复制到指定文件夹
                    copyFolder(files[i].getPath() + "/", newPath + files[i].getName() + "/");
                } else {
                    copyFile(files[i].getPath(), newPath + files[i].getName());
                }
                count++;
            }
        }
        return count;
    }

    public static void copyAssetsFiles(Context mContext, String assetsFilePath, String targetFilePath) {
        try {
            String fileNames[] = mContext.getAssets().list(assetsFilePath);// 获取assets目录下的所有文件及目录名
            // AssetManager.list gives an empty array for a file, so an empty result is opened as a
            // file. Each name is appended to targetFilePath with no separator added.
            if (fileNames.length > 0) {// 如果是目录
                File file = new File(targetFilePath);
                if (!file.exists()) {
                    file.mkdirs();// 如果文件夹不存在，则递归创建
                }
                for (String fileName : fileNames) {
                    copyAssetsFiles(mContext, assetsFilePath + "/" + fileName, targetFilePath + fileName);
                }
            } else {// 如果是文件
                InputStream inputStream = mContext.getAssets().open(assetsFilePath);
                File file = new File(targetFilePath);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte buffer[] = new byte[1024];
                int byteCount = 0;
                while ((byteCount = inputStream.read(buffer)) != -1) {// 循环从输入流读取
                    // buffer字节
                    fileOutputStream.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                }
                fileOutputStream.flush();// 刷新缓冲区
                inputStream.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePath(String path) {
        File file = new File(path);
        // Children are removed first because File.delete does not remove a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deletePath(files[i].getPath());
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    public static void SendDataToTCP(int type, int state, String data) {
        // Nothing is sent until the reader in ClientThread has received a first line.
        if (ClientThread.APP_CONN == false) {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                    + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");
            return;
        }

        String odom_info = "";

        if (FUNC_BATTERY == type || FUNC_STANDBY == type) {
            // nothing is sent for these functions
        } else if (FUNC_TARGET == type) {
            // The payload is state, a literal 0, then data: state 2 with data "5" gives "2,0,5",
            // framed with type "0". Any other type leaves the payload empty, and the empty string
            // is still posted, so the socket receives a bare CR LF.
            odom_info = state + ",0," + data;
            odom_info = ToWifiAddFlag(String.valueOf(type), odom_info);
        }
        System.out.println(odom_info);
        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                + new Throwable().getStackTrace()[0].getLineNumber() + ": " + odom_info);

        try {
            Message msg = new Message();
            msg.what = 0x345;
            msg.obj = odom_info;
            // 0x345 is the code ClientThread's handler writes as a UTF-8 line. If revHandler is
            // still null, the exception is caught and printed.
            ClientThread.revHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void DelayMs(int ms) {
        try {
            // An interrupt ends the sleep early and is only printed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String GetCurrentMMSS() {
        // A new formatter is built per call, using the default locale and time zone. The result is
        // the minutes and seconds of the current time, e.g. "07:42".
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    public static String GetCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    public static String GetCurrentDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    private void BuzzerInit() {
        // The wav file is looked up in the app's databases folder. If it is absent, BuzzerPlayer
        // stays unset.
        BuzzerFile = new File(myContext.getFilesDir().getParent() + "/databases/" + "beep06.wav");
        if (BuzzerFile.exists()) {
            BuzzerPlayer = MediaPlayer.create(myContext, Uri.parse(BuzzerFile.getAbsolutePath()));
        } else {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                    + new Throwable().getStackTrace()[0].getLineNumber() + ": No buzzer file");
        }
    }

    public static void BuzzerPlay() {
        if (Buzzer) {
            try {
                // reset returns the player to the idle state, the only state in which
                // setDataSource is allowed, so the same player can replay the file; prepare must
                // finish before start. If no player was created, the call throws inside the try
                // and is only printed.
                BuzzerPlayer.reset();
                BuzzerPlayer.setDataSource(BuzzerFile.getAbsolutePath());
                BuzzerPlayer.prepare();
                BuzzerPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void SetVibrate(Context context, int time) {
        if (Vibrate) {
            // time is the vibration length in milliseconds. Nothing happens when the Vibrate
            // setting is off.
            Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            //参数为振动的毫秒数
            vibrator.vibrate(time);
        }
    }

    public static File createRecFile(Context context, String fileName) {
        File recFile = new File(context.getFilesDir().getParent() + "/databases/" + fileName);
        // Any existing file is deleted first so the returned file starts empty. A create failure
        // is only printed, and the File is still returned.
        if (recFile.exists()) {
            recFile.delete();
        }
        try {
            recFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recFile;
    }

    public static void SetTarget(int action, int state) {
        String point = String.valueOf(action) + "," + String.valueOf(state);
        // Sends with type TARGET_SET, which equals FUNC_TARGET, and state 0. For example, action 3
        // with state 1 gives the payload "0,0,3,1".
        SendDataToTCP(Common.TARGET_SET, 0, point);
    }

    public static void SetRoundMode(int action, String parameter) {
        // action travels as the state field, so ROUND_RANDOM with an empty parameter gives "3,0,".
        SendDataToTCP(FUNC_TARGET, action, parameter);
    }

    public static String getMAC(Context context) {
        StringBuffer sb = new StringBuffer();

        NetworkInterface networkInterface = null;
        try {
            // Tries eth1, then wlan0. A missing interface, a hidden hardware address or a
            // SocketException all give the same fixed fallback string.
            networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            // getHardwareAddress may return null where the phone hides it: the same fallback value.
            if (mac == null) {
                return "02:00:00:00:00:02";
            }
            for (byte b : mac) {
                //“X”是转大写，”x”是转小写
                sb.append(String.format("%02X:", b));
            }
            // Guards an empty hardware address, which then yields an empty string.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:02";
    }

    /**
     * 获取手机型号
     */
    public static String getPhoneType(Context context) {
        return Build.MODEL;
    }

    public static String getAPPVersion(Context context) {
        // Stays "" when the package lookup fails.
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static int getWiFiRssi(Context context) {
        WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiService.getConnectionInfo();
        // Signal strength, in dBm, of the current Wi-Fi connection.
        return wifiinfo.getRssi();
    }

    public static String ToWifiAddFlag(String dataType, String sourceStr) {
        // The framing is done entirely by the native library; the type string is the function code
        // as text.
        return stringToWifiAddFlagJNI(dataType, sourceStr);
    }

    public static float dist2(float foot_x, float foot_y) {
        // Squared distance from the origin, with no square root taken: (3, 4) gives 25.
        return foot_x * foot_x + foot_y * foot_y;
    }

    /**
     * An instance native method, so it needs a Common object, unlike the static JNI call below.
     */
    public native String stringFromJNI();

    public static native String stringToWifiAddFlagJNI(String dataType, String sourceStr);
}
