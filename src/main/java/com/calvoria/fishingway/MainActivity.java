/*
 * Serves as the app's home screen. It keeps the display on, starts log capture, posts phone and
 * device details to a server once from a worker thread, and opens the NestBoat or OTA screens. A
 * ClientThread receives device messages and passes them to hdWifi, which parses them into static
 * fields on Common and updates NestBoat and OTA widgets. A separate polling thread reads
 * ClientThread.APP_CONN every second and posts connected or disconnected messages to hdCheckState.
 * That handler redraws Wi-Fi icons, hints and battery bars on the main thread. State is shared
 * only through static fields, and onDestroy interrupts the polling thread.
 */
package com.calvoria.fishingway;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvoria.fishingway.Log.LogcatHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    private Common comm;
    private ImageView ivMainM;
    private Button btNestBoatM;
    private Button btFishFinderM;
    private Button btFloatM;

    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase sdb;

    /**
     * Static so that hdWifi can start a fresh Thread over the same runnable when a reconnect
     * message arrives.
     */
    public static ClientThread clientThread;
    /**
     * Set to this activity in onCreate; null until then.
     */
    public static Context MainContext;
    private Handler hdWifi;
    private Handler hdCheckState;
    private Thread checkState;
    /**
     * Message code used only for the blinking-hint messages sent to handler.
     */
    private int msgWhat = 0;
    /**
     * Remembers the current hint background so each handled message switches to the other colour.
     */
    private boolean isRed = false;
    /**
     * Blinks the NestBoat hint for a weak signal. hdCheckState queues one message on each
     * one-second poll while the RSSI is at or below -91, so the colour alternates about once per
     * second.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When both the NestBoat and OTA icons are present, one poll queues two messages. The
            // first one handled sees the second still queued and returns, so the colour toggles
            // once per poll instead of twice, which would leave it unchanged.
            if (hasMessages(msgWhat)) {
                return;
            }
            // The NestBoat views are static and may be null, so every widget access in this class
            // is guarded.
            if (null != NestBoat.tvHintPlusNB) {
                NestBoat.tvHintPlusNB.setText(R.string.wifi_rssi_low);
                if (isRed) {
                    NestBoat.tvHintPlusNB.setBackgroundResource(R.color.holo_gray_bright);
                    isRed = false;
                } else {
                    NestBoat.tvHintPlusNB.setBackgroundResource(R.color.holo_red_dark);
                    isRed = true;
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar tbMain = findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        // A blank title keeps the toolbar from showing text.
        getSupportActionBar().setTitle("   ");

        MainContext = this;
        comm = new Common(this);

        // 打开写日志服务
        LogcatHelper.getInstance(this).start();

        // Besides starting the network post, this call also decodes and sets the main background
        // image on the UI thread.
        sendUserInfoToServer();

        // 嵌套船
        btNestBoatM = findViewById(R.id.btNestBoatM);
        btNestBoatM.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, NestBoat.class);
                startActivity(i);
            }
        });

        // 探鱼仪
        btFishFinderM = findViewById(R.id.btFishFinderM);
        btFishFinderM.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
            }
        });

        btFloatM = findViewById(R.id.btFloatM);
        btFloatM.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
            }
        });

        /*
         * 处理ClientThread交过来的设备信息
         */
        hdWifi = new Handler(){
            public void handleMessage(Message msg) {
                // The payload must split on "~" into exactly two parts. The second part is a comma
                // list whose first field selects the case. For example, "a~2,620" gives the fields
                // ["2","620"], which is the battery case with reading 620.
                if (msg.what == Common.MSG_WIFI_RECEIVE) { // 设备返回的信息
                    // A non-numeric field or a missing index throws inside this block; the message
                    // is then dropped after its stack trace is printed.
                    try {
                        String receive = msg.obj.toString();
                        String[] temp = receive.split("~");
                        if (2 == temp.length) {
                            receive = temp[temp.length-1];
                            temp = receive.split(",");
                            if (1 == Integer.parseInt(temp[0])) {
                                // 回应正常OK
                            } else if (2 == Integer.parseInt(temp[0])) {
                                Common.device_battery_state = temp[1];
                                if (null != NestBoat.pbBattery) {
                                    // Progress is the raw reading minus MIN_BATTERY. For FW-NB1
                                    // (MIN 500), a reading of 620 shows as 120 on a 250-wide
                                    // range. Before a type 3 message sets the mode, Common's
                                    // existing MIN_BATTERY is used.
                                    NestBoat.pbBattery.setProgress(Integer.valueOf(Common.device_battery_state)-Common.MIN_BATTERY);
                                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + NestBoat.pbBattery.getProgress() + ", " +
                                            Common.device_battery_state);
                                }
                                if (null != OTA.pbBattery) {
                                    OTA.pbBattery.setProgress(Integer.valueOf(Common.device_battery_state)-Common.MIN_BATTERY);
                                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + OTA.pbBattery.getProgress() + ", " +
                                            Common.device_battery_state);
                                }
                            } else if (3 == Integer.parseInt(temp[0])) {
                                // Type 3 needs at least five fields. Code, version and mode are
                                // stored before temp[4] is parsed, so a bad customer id leaves
                                // those three updated but the mode unsaved.
                                Common.device_app_code = temp[1];
                                Common.device_app_version = temp[2];
                                Common.device_mode = temp[3];
                                Common.customer_id = Integer.parseInt(temp[4]);
                                // Persists the reported model through Common.saveConfig.
                                Common.saveConfig("device_mode", Common.device_mode);
                                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + Common.device_mode);
                                // The battery range depends on the model: FW-NB1 uses 500–750 and
                                // FW-NB2 uses 330–430. Any other mode keeps the previous range.
                                if (Common.device_mode.equals("FW-NB1")) {
                                    Common.MAX_BATTERY = 750;
                                    Common.MIN_BATTERY = 500;
                                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + Common.device_mode);
                                } else if (Common.device_mode.equals("FW-NB2")) {
                                    Common.MAX_BATTERY = 430;
                                    Common.MIN_BATTERY = 330;
                                }
                            } else if (4 == Integer.parseInt(temp[0])) {
                                // Types 4 and 5 store raw strings; any other type code is ignored.
                                Common.device_app_ota_state = temp[1];
                            } else if (5 == Integer.parseInt(temp[0])) {
                                Common.device_tp65233_state = temp[1];
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == Common.MSG_WIFI_CONT_CREATE_SOCKET) { // 重新连接WiFi
                    // Reconnects by running the existing clientThread runnable on a new Thread.
                    new Thread(clientThread).start();
                }
            }
        };
        // 新建的线程用来接收设备发来的消息
        clientThread = new ClientThread(hdWifi);
        // Received messages reach hdWifi on the main thread.
        new Thread(clientThread).start();

        /*
         * 根据连接状态更新WiFi图标和提示
         */
        hdCheckState = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Common.MSG_WIFI_CONN : {
                        // Connected-state updates happen only for FW-NB1. Because a disconnect
                        // clears device_mode, nothing here is refreshed until the device reports
                        // its mode again through a type 3 message.
                        if (Common.device_mode.equals("FW-NB1")) {
                            if (null != NestBoat.ivWifiConn) {
                                if (null != NestBoat.tvHintPlusNB) {
                                    NestBoat.tvHintPlusNB.setText(R.string.help_to);
                                    NestBoat.tvHintPlusNB.setBackgroundResource(R.color.holo_gray_bright);
                                }
                                // RSSI bands: -50..0 best, -70..-51 good, -90..-71 normal, and -91
                                // or lower weak. For example, -75 selects wifi_1. A value above 0
                                // matches no band and leaves the icon as it was.
                                int strength = Common.getWiFiRssi(MainActivity.this);
                                if(strength >= -50 && strength <= 0) { // best
                                    NestBoat.ivWifiConn.setImageResource(R.drawable.wifi_t); // wifi_4
                                } else if(strength >= -70 && strength <= -51) { // good
                                    NestBoat.ivWifiConn.setImageResource(R.drawable.wifi_2); // wifi_2
                                } else if((strength >= -90) && (strength <= -71)) { // normal
                                    NestBoat.ivWifiConn.setImageResource(R.drawable.wifi_1); // wifi_1
                                } else if(strength <= -91) {
                                    NestBoat.ivWifiConn.setImageResource(R.drawable.wifi_0); // wifi_0
                                    // Weak signal: queue an immediate blink message for handler.
                                    handler.sendEmptyMessageDelayed(msgWhat, 0);
                                }
                            }
                            // Same banding for the OTA screen's icon, read again with a second
                            // RSSI call.
                            if (null != OTA.ivWifiConn) {
                                int strength = Common.getWiFiRssi(MainActivity.this);
                                if(strength >= -50 && strength <= 0) { // best
                                    OTA.ivWifiConn.setImageResource(R.drawable.wifi_t); // wifi_4
                                } else if(strength >= -70 && strength <= -51) { // good
                                    OTA.ivWifiConn.setImageResource(R.drawable.wifi_2); // wifi_2
                                } else if((strength >= -90) && (strength <= -71)) { // normal
                                    OTA.ivWifiConn.setImageResource(R.drawable.wifi_1); // wifi_1
                                } else if(strength <= -91) {
                                    OTA.ivWifiConn.setImageResource(R.drawable.wifi_0); // wifi_0
                                    handler.sendEmptyMessageDelayed(msgWhat, 0);
                                }
                            }
                            if (null != NestBoat.tvHintNB) {
                                NestBoat.tvHintNB.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    case Common.MSG_WIFI_DISCONN : {
                        // Clearing the mode also means the next server post, if it runs after
                        // this, sends an empty s3.
                        Common.device_mode = "";
                        if (null != NestBoat.ivWifiConn) {
                            NestBoat.ivWifiConn.setImageResource(R.drawable.wifi_f);
                        }
                        if (null != NestBoat.tvHintNB) {
                            NestBoat.tvHintNB.setVisibility(View.VISIBLE);
                        }
                        if (null != NestBoat.tvHintPlusNB) {
                            NestBoat.tvHintPlusNB.setText(R.string.help_to);
                            NestBoat.tvHintPlusNB.setBackgroundResource(R.color.holo_gray_bright);
                        }
                        if (null != NestBoat.pbBattery) {
                            NestBoat.pbBattery.setProgress(0);
                        }
                        if (null != OTA.ivWifiConn) {
                            OTA.ivWifiConn.setImageResource(R.drawable.wifi_f);
                        }
                        if (null != OTA.pbBattery) {
                            OTA.pbBattery.setProgress(0);
                        }
                        break;
                    }
                }
            }
        };
        // Polls the connection flag off the main thread and forwards the result as a message, so
        // all widget work stays in hdCheckState.
        checkState = new Thread() {
            @Override
            public void run() {
                // 被中断（界面销毁）后停止轮询
                while (true) {
                    try {
                        while (true) {
                            Message msg;
                            if (ClientThread.APP_CONN) {
                                msg = new Message();
                                msg.what = Common.MSG_WIFI_CONN;
                                hdCheckState.sendMessage(msg);
                            } else {
                                msg = new Message();
                                msg.what = Common.MSG_WIFI_DISCONN;
                                hdCheckState.sendMessage(msg);
                            }
                            // The interrupt from onDestroy wakes this sleep; the catch returns,
                            // which ends the thread.
                            sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };
        checkState.start();
    }

    /**
     * Runs the server post on its own thread, then sets the background image synchronously on the
     * caller's thread.
     */
    private void sendUserInfoToServer() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 在线程中添加访问网络相关的代码
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog().build());
                try {
                    // The five-second wait gives the device time to report its mode before
                    // device_mode is read for s3.
                    Thread.sleep(5000);
                    // The server base comes from the fishingway.server system property, with a
                    // built-in default when it is unset.
                    URL url = new URL(System.getProperty("fishingway.server", "https://telemetry.example") + "/db/client_info_fw.php");
                    // Sends a form body with s1 as the MAC address, s3 as the model, s7 as the
                    // phone type and s8 as the app version. s4 through s6 are sent empty.
                    String param = "s1=" + Common.getMAC(getApplicationContext()) + "&s3=" + Common.device_mode +
                            "&s4=" + "" + "&s5=" + "" + "&s6=" + "" + "&s7=" + Common.getPhoneType(getApplicationContext()) +
                            "&s8=" + Common.getAPPVersion(MainActivity.this);
                    //设置联接超时为5秒
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    // 设置输出流
                    conn.setDoOutput(true);
                    // 设置请求方式
                    conn.setRequestMethod("POST");

                    OutputStream os = conn.getOutputStream();
                    // getBytes with no argument uses the platform default charset.
                    os.write(param.getBytes());
                    os.flush();
                    os.close();
                    // Reading the input stream completes the request; the lines are joined without
                    // separators and only logged.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                    bufferedReader.close();
                    conn.disconnect();
                    String str = response.toString();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": UF: " + str);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber());
                }
            }
        };
        thread.start();

        ivMainM = findViewById(R.id.ivMainM);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false decodes at the resource's own pixel size with no density scaling. RGB_565
        // uses 2 bytes per pixel without alpha, so a 1080×1920 image takes about 4 MB instead of
        // about 8 MB in ARGB_8888.
        opts.inScaled = false;
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // 使用代码动态设置背景图片
        Bitmap bgB = BitmapFactory.decodeResource(getResources(), R.drawable.bj, opts);
        ivMainM.setImageBitmap(bgB);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Opens Help or OTA; any other item goes to the default handling.
        if (id == R.id.action_about) {
            Intent i = new Intent();
            i.setClass(MainActivity.this, Help.class);
            startActivity(i);
            return true;
         } else if (id == R.id.action_ota) {
            Intent i = new Intent();
            i.setClass(MainActivity.this, OTA.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed()
    {
        // Back shows a confirmation instead of finishing. Cancel only closes the dialog.
        AlertDialog closeDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭写日志服务
                        LogcatHelper.getInstance(MainActivity.this).stop();
                        // System.exit ends the process directly, so logging is stopped on the line
                        // before rather than relying on onDestroy.
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void onDestroy() {
        // 关闭写日志服务
        LogcatHelper.getInstance(MainActivity.this).stop();
        // Stops the one-second polling so no more state messages are posted to hdCheckState after
        // this screen is gone.
        checkState.interrupt();

        super.onDestroy();
    }

}
