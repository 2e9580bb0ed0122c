/*
 * Upgrades the connected device's firmware, either by streaming a local file over the ClientThread
 * socket or by sending the device a command to upgrade from a server. onCreate checks
 * Common.device_app_version and device_app_code and builds the file name from them, and only then
 * wires the two buttons. A local upgrade first passes a storage permission check and, when already
 * granted, a confirmation dialog. Both paths disable the buttons, set Common.device_app_ota_state
 * to "-2" and start CheckOTAState, whose thread pings hdCheckOTAState every second until the
 * handler sees a failure or success code or the activity is destroyed. Progress is appended to a
 * scrolling text log.
 */
package com.calvoria.fishingway;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class OTA extends Activity {
    /**
     * Starts as the external storage root; onCreate appends the firmware file name, and
     * doUpgrade_from_phone opens whatever path results.
     */
    String OTAPath = Environment.getExternalStorageDirectory().getPath();

    private TextView tvTitle_title;
    private ConstraintLayout clBack_title;
    public static ImageView ivWifiConn;
    public static ProgressBar pbBattery;
    private Button btnOtaForPhone;
    private Button btnOtaForServer;
    private EditText edtOTAServerIP;
    private TextView tvOTAUpgradeInfo;
    private ConstraintLayout constraintLayoutOTA;
    private Common comm;
    /**
     * Loop flag for the polling thread in CheckOTAState; set before each start, cleared by the
     * handler on a final state and by onDestroy.
     */
    private Boolean bCheckOTAStateRunning = false;

    /**
     * Largest accepted local image: 1024 * 400 = 409,600 bytes.
     */
    private final int OTAFileSize = 1024*400;

    public Handler hdCheckOTAState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        comm = new Common(this);

        //region title_toolbar
        tvTitle_title = findViewById(R.id.tvTitle_title);
        tvTitle_title.setText(R.string.ota_device);

        clBack_title = findViewById(R.id.clBack_title);
        clBack_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivWifiConn = findViewById(R.id.ivWifiConn);
        pbBattery = findViewById(R.id.pbBattery);
        pbBattery.setMax(Common.MAX_BATTERY - Common.MIN_BATTERY);
        //endregion title_toolbar

        btnOtaForPhone = findViewById(R.id.btnOtaForPhone);
        btnOtaForServer = findViewById(R.id.btnOtaForServer);
        tvOTAUpgradeInfo = findViewById(R.id.tvOTAUpgradeInfo);
        tvOTAUpgradeInfo.setMovementMethod(ScrollingMovementMethod.getInstance()) ;
        tvOTAUpgradeInfo.setGravity(Gravity.BOTTOM);
        edtOTAServerIP = findViewById(R.id.edtOTAServerIP);
        constraintLayoutOTA = findViewById(R.id.constraintLayoutOTA);

        // Created on the UI thread, so handleMessage runs there and may append to the log and
        // change the buttons even though the messages come from the polling thread.
        hdCheckOTAState = new Handler(){
            public void handleMessage(android.os.Message msg) {
                if(msg.what == 1){
                    // The shared state string is read on each one-second tick; any value other
                    // than "-2", "0" or "2" is ignored and polling continues.
                    if(Common.device_app_ota_state.equals("-2")){
                        // -2 表示正在升级
                        AppendInfo(getString(R.string.upgrading));
                        // A new Throwable's first stack frame is the line where it was built, so
                        // this log entry carries the file name and line of the log call itself.
                        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrading");
                    }
                    else if(Common.device_app_ota_state.equals("0")){
                        // 0  表明升级失败
                        AppendInfo(getString(R.string.upgrade_failed));
                        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrade_failed");
                        // Clearing the flag ends the polling loop after its current sleep; on
                        // failure both buttons are re-enabled so another attempt can start.
                        bCheckOTAStateRunning = false;
                        btnOtaForPhone.setEnabled(true);
                        btnOtaForServer.setEnabled(true);
                    }
                    else if(Common.device_app_ota_state.equals("2")){
                        // 2  表明升级成功
                        AppendInfo(getString(R.string.upgrade_finish));
                        AppendInfo("new version: " + Common.device_app_version);
                        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrade_finish");
                        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": new version: " + Common.device_app_version);
                        // Success stops polling but leaves both buttons disabled.
                        bCheckOTAStateRunning = false;
                    }
                }
            }
        };

        //region check current version
        if(Common.device_app_version.equals("0.00")){    //If the device version is 0.00, the upgrade will not be performed
            // Returning here also means neither button ever gets a click listener.
            AppendInfo(getString(R.string.connt_get_device_app_version));
            constraintLayoutOTA.setEnabled(false);
            btnOtaForPhone.setEnabled(false);
            btnOtaForServer.setEnabled(false);
            return;
        }
        //endregion

        //region build OTA file path
        String[] temp = Common.device_app_version.split("[.]");
        if(Common.device_app_code.equals("1")){       //App1
            OTAPath += "/app1.csm" + temp[0] + ".c"+ temp [1]  + ".cmc";
        }
        else if(Common.device_app_code.equals("2")){  //App2
            OTAPath += "/app2.csm" + temp[0] + ".c"+ temp [1]  + ".cmc";
        }
        else{
            // This return comes before the listeners below are set, so both buttons stay enabled
            // but do nothing when tapped.
            AppendInfo(getString(R.string.connt_get_device_app_code));
            return;
        }

        AppendInfo("Upgrade from \"" + OTAPath + "\"");
        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": Upgrade from \"" + OTAPath + "\"");
        //endregion

        //region OTA from phone
        btnOtaForPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without ClientThread.APP_CONN only a log line is added and nothing is sent.
                if (!ClientThread.APP_CONN){
                    AppendInfo(getString(R.string.disconnect));
                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");
                    return;
                }
                String[] MAIN_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // With read access already granted the upgrade waits for the dialog's OK;
                // otherwise a permission request is made and onRequestPermissionsResult carries
                // the flow on.
                if(Common.checkPermissionAllGranted(OTA.this,MAIN_PERMISSION)){

                    new AlertDialog.Builder(OTA.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(R.string.are_you_sure_to_upgrade_the_ssf_firmware)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1){

                                    AppendInfo(getString(R.string.read_storage_permission_ok));
                                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": read_storage_permission_ok");
                                    doUpgrade_from_phone();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                }
                else{
                    Toast.makeText(OTA.this, "Permission not ok", Toast.LENGTH_SHORT).show();

                    AppendInfo(getString(R.string.need_permission));
                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": Need read/write external storage permission");
                    // The request code is Common.PERMISSION_REQUEST_CODE, the value
                    // onRequestPermissionsResult switches on.
                    ActivityCompat.requestPermissions(OTA.this,MAIN_PERMISSION,Common.PERMISSION_REQUEST_CODE);
                }
            }
        });
        //endregion

        //region OTA for server
        btnOtaForServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClientThread.APP_CONN){
                    AppendInfo(getString(R.string.disconnect));
                    return;
                }
                // The edit text's content becomes the version field of the command as typed,
                // including when empty.
                String Version = edtOTAServerIP.getText().toString();
                AppendInfo("Upgrade from server: " + Version);
                Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": Upgrade from server: " + Version);

                try {
                    btnOtaForPhone.setEnabled(false);
                    btnOtaForServer.setEnabled(false);

                    // Set to "-2" before polling starts so a "0" or "2" left from an earlier
                    // attempt cannot end the new poll on its first tick.
                    Common.device_app_ota_state = "-2";

                    AppendInfo(getString(R.string.upgrade_from_server_start));
                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrade_from_server_start");

                    // Comma-separated command such as "upgrade from server,1.06,test data"; what
                    // 0x345 is the same code the local path uses for its length header.
                    String data = "upgrade from server," + Version + "," + "test data";
                    Message revMsg = new Message();
                    revMsg.what = 0x345;
                    revMsg.obj = data;
                    // sendMessage only queues the message, so an error while ClientThread handles
                    // it is not caught by the catch below.
                    ClientThread.revHandler.sendMessage(revMsg);

                    bCheckOTAStateRunning = true;
                    CheckOTAState();
                }
                catch (Exception e) {
                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrade from server error");
                    e.printStackTrace();
                }
            }
        });
        //endregion
    } // onCreate

    /**
     * Checks the file exists and is within OTAFileSize, queues an "Ota-Length" header, then posts
     * a runnable to the same handler that copies the file to ClientThread.os. Because both go
     * through revHandler's single queue in that order, the header is handled before the byte copy
     * runs.
     */
    private void doUpgrade_from_phone(){
        Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + OTAPath);
        File fOTA = new File(OTAPath);
        if (fOTA.exists() == true) {
            try {
                btnOtaForPhone.setEnabled(false);
                btnOtaForServer.setEnabled(false);

                FileInputStream fis = new FileInputStream(fOTA);

                Common.device_app_ota_state = "-2";

                AppendInfo(getString(R.string.upgrade_from_phone_start));
                Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": upgrade_from_phone_start");

                // For a local file, available() here gives the bytes left to read, which is the
                // whole file length; it serves both for this size check and as the header value.
                if (fis.available() > OTAFileSize) {
                    fis.close();
                    // The state was already set to "-2", but no poll has started yet, so
                    // re-enabling the buttons is enough to allow another attempt.
                    btnOtaForPhone.setEnabled(true);
                    btnOtaForServer.setEnabled(true);
                    AppendInfo(getString(R.string.ota_file_too_big));
                    Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": OTAFileSize too big");
                    return;
                }

                // A 409,600-byte file sends "Ota-Length: 409600"; one byte more would have been
                // rejected above.
                String head = String.format("Ota-Length: %s", fis.available());
                Message revMsg = new Message();
                revMsg.what = 0x345;
                revMsg.obj = head;
                ClientThread.revHandler.sendMessage(revMsg);

                // The file's bytes follow the header on the socket thread, off the UI thread.
                ClientThread.revHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // At most 1460 bytes go out per write, the usual TCP payload on a
                            // 1500-byte MTU link; a 409,600-byte file takes 280 full writes plus
                            // one of 800 bytes.
                            int bufferSize = 1460;
                            byte[] buffer = new byte[bufferSize];
                            int length;
                            while ((length = fis.read(buffer, 0, bufferSize)) != -1) {
                                ClientThread.os.write(buffer, 0, length);
                            }
                            fis.close();

                            // Polling starts only after the last byte is written, so the log shows
                            // no state ticks during the copy.
                            bCheckOTAStateRunning = true;
                            CheckOTAState();
                        }
                        catch (Exception e) {
                            Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": ClientThread.os.write error");
                            e.printStackTrace();
                        }
                    }
                });

                return;
            }
            catch (Exception e) {
                // Reached if opening or sizing the file throws; the buttons stay disabled and no
                // polling is running.
                Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": new FileInputStream | ClientThread.os.write error");
                e.printStackTrace();
            }
        } else {
            Log.e("CSM_DEBUG",new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": OTA file not exists");
            AppendInfo(getString(R.string.ota_file_not_exists));
        }
    }

    /**
     * Opens this app's system details page, addressed by a "package:" URI, so storage permission
     * can be granted by hand; the flags launch it in a new task kept out of history and recents.
     */
    private void openAppDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.need_permission);
        builder.setPositiveButton(R.string.to_manual, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //开启app详细信息
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     *  system request permissions back methods
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Common.PERMISSION_REQUEST_CODE:
                // With an empty grantResults array the loop does nothing and hasAllGranted stays
                // true.
                boolean hasAllGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        hasAllGranted = false;
                        break;
                    }
                }

                if (hasAllGranted) {

                    AppendInfo(getString(R.string.read_storage_permission_ok));
                    // After a grant here the upgrade starts directly, without the confirmation
                    // dialog the button shows.
                    doUpgrade_from_phone();
                }
                else {
                    //跳转到 APP 详细功能设置界面
                    // 这里引导用户到手机的设置界面，手动设置权限

                    openAppDetails();
                }

                break;
        }

    }

    private void AppendInfo(String Info) {
        // Each entry ends with CR LF; with the bottom gravity and scrolling movement method set in
        // onCreate, new lines show at the bottom of the log.
        tvOTAUpgradeInfo.append(Info + "\r\n");
    }

    /**
     * Each call starts a new thread that posts what 1 to hdCheckOTAState and then sleeps one
     * second, repeating while bCheckOTAStateRunning is true; the handler ends the loop by clearing
     * the flag.
     */
    private void CheckOTAState() {
        new Thread() {
            public void run() {

                while(bCheckOTAStateRunning){

                    try {

                        Message msg = hdCheckOTAState.obtainMessage();
                        msg.what = 1;
                        hdCheckOTAState.sendMessage(msg);

                        // An interrupt only prints the trace; the loop keeps going while the flag
                        // is set.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the polling thread end after its current sleep instead of
        // continuing to post state ticks to this activity's handler.
        bCheckOTAStateRunning = false;

        super.onDestroy();
    }
}
