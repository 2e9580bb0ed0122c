/*
 * Drives a two-value motor target from an on-screen joystick and two tap buttons, always through
 * Common.SetTarget. Dragging the joystick knob moves it inside a 250-pixel circle. Each time the
 * knob has travelled far enough from the last sent position, its offset is mapped to a target
 * pair. Releasing the knob recentres it and queues a delayed stop, and the nest button sends a
 * fixed pair and queues the same stop. One Handler owns that stop: all stop messages use msgWhat,
 * a new touch-down removes pending ones, and a message only sends 0,0 when no later one is still
 * queued.
 */
package com.calvoria.fishingway;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class NestBoat extends AppCompatActivity {

    private TextView tvTitle_title;
    private ConstraintLayout clBack_title;
    /**
     * Public static so code outside this activity can reach these views through the class; each
     * onCreate overwrites them, so they refer to the views of the most recently created NestBoat.
     */
    public static ImageView ivWifiConn;
    public static ProgressBar pbBattery;
    private TextView tvLeftNB;
    private TextView tvBothNB;
    private TextView tvRightNB;
    private ImageView ivRockerBGNB;
    private ImageView ivRockerBtnNB;
    private TextView tvHintTouchNB;
    private ImageView ivNestNB;
    public static TextView tvHintNB;
    public static TextView tvHintPlusNB;
    private ImageView ivMainNB;
    private ImageView imIconNB;

    /**
     * Raw screen coordinates of the previous touch event, updated at the end of every event so
     * each ACTION_MOVE adds only the finger's movement since the event before it.
     */
    private int RockerLastX;
    private int RockerLastY;
    /**
     * Minimum change in pixels, on either axis, between knob positions before a new target is
     * sent; it is also the half-width of the square dead zone around the centre where nothing is
     * sent.
     */
    private final int MAX_MOVE_SEND = 20;
    private final int MAX_MOVE_UI = 250 ;
    /**
     * Knob offsets must stay strictly below this distance from the centre; multiplied by MULTIPLE
     * this keeps scaled values under MAX_DUTY, for example 249 * 4 = 996.
     */
    private final int Radius = 250;
    private final int MAX_DUTY =1000;
    private final int MULTIPLE = 4;
    /**
     * Knob offset used for the last send, reset to 0 on release so the first move of the next
     * gesture is compared against the centre.
     */
    private int RockerLastXWhenSend = 0;
    private int RockerLastYWhenSend = 0;
    private int iSendCount = 0;
    private int msgWhat = 0;
    private int refreshTime = 500;      //定义全局变量，轮询发送指令的间隔时间
    private boolean MotorActionFlag = true;     //定义一个状态，是否已经触发指令

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, the UI
     * thread, and handles the delayed stop there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If another message with the same what is still queued, this one yields to it, so a
            // burst of stop requests stops the target only 500 ms after the last of them.
            if(handler.hasMessages(msgWhat)){
                return;
            }
            Common.SetTarget(0,0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_boat);

        //region title_toolbar
        tvTitle_title = findViewById(R.id.tvTitle_title);
        tvTitle_title.setText(R.string.nest_boat);
        clBack_title = findViewById(R.id.clBack_title);
        clBack_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pbBattery = findViewById(R.id.pbBattery);
        // The bar's range is the span between Common's two battery bounds rather than the raw
        // maximum.
        pbBattery.setMax(Common.MAX_BATTERY - Common.MIN_BATTERY);

        //endregion

        //region scrollbar
        tvLeftNB = findViewById(R.id.tvLeftNB);
        tvBothNB = findViewById(R.id.tvBothNB);
        tvRightNB = findViewById(R.id.tvRightNB);
        ivRockerBtnNB = findViewById(R.id.ivRockerBtnNB);
        tvHintTouchNB = findViewById(R.id.tvHintTouchNB);
        // The empty click listener still makes the knob clickable, so the view's own touch
        // handling consumes ACTION_DOWN and MOVE and UP events keep reaching the touch listener
        // below, even though that listener returns false.
        ivRockerBtnNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        //摇杆按钮
        ivRockerBtnNB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Raw coordinates are screen-based and are not shifted by the knob's own
                // translation, which keeps the per-event deltas correct while the view moves.
                int TouchPointX = (int) motionEvent.getRawX();
                int TouchPointY = (int) motionEvent.getRawY();
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // 重新按下时取消还未发出的停止指令
                        handler.removeMessages(msgWhat);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int MovedX = TouchPointX - RockerLastX;
                        int MovedY = TouchPointY - RockerLastY;
                        int RockerPointX = (int) (ivRockerBtnNB.getTranslationX() + MovedX);
                        int RockerPointY = (int) (ivRockerBtnNB.getTranslationY() + MovedY);

                        // Outside the circle the knob stays where it was, and the send check below
                        // uses that position, so a finger dragged past the edge keeps the last
                        // in-range value.
                        if(Math.hypot(RockerPointX,RockerPointY) < Radius){     //在这个范围内才能走
                            ivRockerBtnNB.setTranslationX(RockerPointX);
                            ivRockerBtnNB.setTranslationY(RockerPointY);
                            tvHintTouchNB.setTranslationX(RockerPointX);
                            tvHintTouchNB.setTranslationY(RockerPointY);
                        } else {    //超出范围时按摇杆所在位置发送
                            RockerPointX = (int) ivRockerBtnNB.getTranslationX();
                            RockerPointY = (int) ivRockerBtnNB.getTranslationY();
                        }
                        // Sends only when the knob moved more than 20 px on some axis since the
                        // last send and is outside the dead zone; going from a sent (60, 0) to
                        // (10, -5) moves 50 px but sends nothing, so returning to centre never
                        // sends a zero here.
                        if ((Math.abs(RockerPointX - RockerLastXWhenSend) > MAX_MOVE_SEND || Math.abs(RockerPointY - RockerLastYWhenSend) > MAX_MOVE_SEND)
                                && !(Math.abs(RockerPointX)<= MAX_MOVE_SEND && Math.abs(RockerPointY)<= MAX_MOVE_SEND)) {

                            RockerLastXWhenSend = RockerPointX;
                            RockerLastYWhenSend = RockerPointY;
                            //左右以左为负，上下以上为负
                            tvLeftNB.setText(String.valueOf(RockerLastXWhenSend));
                            tvBothNB.setText(String.valueOf(RockerLastYWhenSend));

                            //计数
                            iSendCount ++;
                            tvRightNB.setText(String.valueOf(iSendCount));

                            // Scaling by 4 maps the 0 to 249 pixel offsets onto 0 to 996; a knob
                            // at (30, -100) gives iXCtrl 120 and iYCtrl -400, and since 120 is
                            // under 240 both values become -400.
                            int iXCtrl = RockerPointX * MULTIPLE;
                            int iYCtrl = RockerPointY * MULTIPLE;

                            if(iYCtrl<0){   //向上为正转
                                // A horizontal offset of 60 px or more (240 after scaling) changes
                                // the mix: a left lean keeps iYCtrl first and puts -MAX_DUTY
                                // second, a right lean the reverse, so (80, -100) scales to 320,
                                // -400 and sends (-1000, -400).
                                if(Math.abs(iXCtrl)<240){
                                    Common.SetTarget(iYCtrl,iYCtrl);
                                }
                                else{   //进入边界
                                    if(iXCtrl < 0){ //向左
                                        Common.SetTarget(iYCtrl,(-MAX_DUTY));
                                    }
                                    else{   //向右
                                        Common.SetTarget((-MAX_DUTY),iYCtrl);
                                    }
                                }
                            }
                            else if(iYCtrl > 0){  //向下 反转


                                // Mirror of the upward case with positive values; Math.abs(iYCtrl)
                                // equals iYCtrl here because it is already positive.
                                if(Math.abs(iXCtrl)<240){
                                    Common.SetTarget(iYCtrl,iYCtrl);
                                }
                                else{
                                    if(iXCtrl < 0){
                                        Common.SetTarget(Math.abs(iYCtrl),MAX_DUTY);
                                    }
                                    else{
                                        Common.SetTarget(MAX_DUTY,iYCtrl);
                                    }
                                }
                            }

                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like release, so an interrupted gesture also recentres the
                    // knob and schedules the stop.
                    case MotionEvent.ACTION_UP:
                        ivRockerBtnNB.setTranslationX(0);
                        ivRockerBtnNB.setTranslationY(0);
                        tvHintTouchNB.setTranslationX(0);
                        tvHintTouchNB.setTranslationY(0);
                        RockerLastXWhenSend  = 0;
                        RockerLastYWhenSend = 0;
                        MotorActionFlag = true;
                        iSendCount = 0;
                        // The stop waits refreshTime (500 ms) and is dropped if a new touch-down
                        // comes first, so quickly grabbing the knob again does not stop the
                        // target.
                        handler.sendEmptyMessageDelayed(msgWhat, refreshTime);
                        break;
                }
                // Updated even on ACTION_DOWN, so the first move of a gesture measures from where
                // the finger landed rather than from the previous gesture.
                RockerLastX = TouchPointX;
                RockerLastY = TouchPointY;
                return false;
            }
        });
        //endregion

        //鸟巢
        ivNestNB = findViewById(R.id.ivNestNB);
        ivNestNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fixed pair holds until the delayed message sends 0,0, unless a joystick
                // touch-down removes that message first or a later tap queues another one.
                Common.SetTarget(-1000,1000);
                // 500 ms 后由 handler 发出停止指令，不阻塞界面线程
                handler.sendEmptyMessageDelayed(msgWhat, 500);
            }
        });
        tvHintNB = findViewById(R.id.tvHintNB);
        // Hidden at start; its click only forwards to the Wi-Fi icon, which opens the system Wi-Fi
        // settings screen.
        tvHintNB.setVisibility(View.GONE);
        tvHintNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivWifiConn.performClick();
            }
        });
        tvHintPlusNB = findViewById(R.id.tvHintPlusNB);
        tvHintPlusNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        //Wifi连接图标
        ivWifiConn = findViewById(R.id.ivWifiConn);
        ivWifiConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsIntent=new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(settingsIntent);
            }
        });

        ivMainNB = findViewById(R.id.ivMainNB);
        //设置背景
        BitmapFactory.Options options=new BitmapFactory.Options();
        // inScaled false decodes the drawable at its stored pixel size without density scaling,
        // and RGB_565 uses 2 bytes per pixel with no alpha instead of ARGB_8888's 4.
        options.inScaled=false;
        options.inSampleSize=1;// 2是width/2,height/2
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // 设置位图的颜色显示优化方式
        Bitmap bm= BitmapFactory.decodeResource(getResources(),R.drawable.nb_bj,options);
        ivMainNB.setImageBitmap(bm);

        imIconNB = findViewById(R.id.imIconNB);
        imIconNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No delayed stop is queued here, so this pair stays in place until another
                // SetTarget call replaces it, such as a later release or nest tap.
                Common.SetTarget(-1000,-1000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
