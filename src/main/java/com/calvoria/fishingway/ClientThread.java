/*
 * Runs one TCP session with the boat. run() opens the socket with a 3000 ms connect timeout. It
 * then starts a reader thread that forwards each received line to the caller's handler as
 * MSG_WIFI_RECEIVE. After that the calling thread becomes a Looper thread, and its revHandler
 * writes posted messages to the shared output stream; this is how Common.SendDataToTCP reaches the
 * socket. The static APP_CONN flag turns true only once a first line is read. Any connect or read
 * failure clears the flag and posts MSG_WIFI_CONT_CREATE_SOCKET to the handler.
 */
package com.calvoria.fishingway;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ClientThread implements Runnable {

    /**
     * Written by the reader thread and read from other threads, hence volatile. SendDataToTCP
     * drops outgoing data while it is false.
     */
    public static volatile boolean APP_CONN = false;
    private Socket socket;
    BufferedReader br = null;
    private Handler handler;
    /**
     * Static so Common can post writes without a ClientThread reference. It stays null until run()
     * gets past a successful connect.
     */
    public static Handler revHandler;
    public static OutputStream os;

    public ClientThread(Handler handler) {
        super();
        this.handler = handler;
    }


    @Override
    public void run() {
        try {
            if (null != socket) {
                if (!socket.isClosed()) socket.close();
                socket = null;
            }
            socket = new Socket();
            // The host comes from the fishingway.boat system property, with a built-in default. A
            // connect taking over 3000 ms throws SocketTimeoutException, which is caught below.
            socket.connect(new InetSocketAddress(System.getProperty("fishingway.boat", "192.168.4.1"), 4313), 3000);

            if (null != br) {
                br.close();
                br = null;
            }
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            if (null != os) {
                os.close();
                os = null;
            }
            os = socket.getOutputStream();

            new Thread() {
                @Override
                public void run() {
                    String content = null;
                    //Infinite loop
                    while (true) {
                        try {
                            // readLine() returns null at end of stream: the boat closed the
                            // link, which ends it like a read error.
                            if ((content = br.readLine()) != null) {
                                APP_CONN = true;
                                Message msg = new Message();
                                msg.what = Common.MSG_WIFI_RECEIVE;
                                msg.obj = content;
                                handler.sendMessage(msg);
                            } else {
                                throw new IOException("link closed by the boat");
                            }
                        } catch (IOException e) {
                            APP_CONN = false;
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                                    + new Throwable().getStackTrace()[0].getLineNumber() + ": Read network data error");
                            Message msg = new Message();
                            msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
                            handler.sendMessage(msg);

                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }.start();
            // Handler() with no looper argument binds to the current thread, so prepare() must
            // come first. loop() then blocks here for the rest of the thread's life.
            Looper.prepare();
            revHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0x345) {
                        try {
                            // Each text message becomes one UTF-8 line ending in CR LF. A write
                            // error is only printed and leaves APP_CONN unchanged.
                            os.write((msg.obj.toString() + "\r\n").getBytes("utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msg.what == 0x346) {
                        try {
                            // Writes the first arg1 bytes of the string, encoded in the platform
                            // default charset, with no line ending. An arg1 above the encoded
                            // length throws and is only printed.
                            os.write(msg.obj.toString().getBytes(), 0, msg.arg1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            Looper.loop();
        } catch (SocketTimeoutException e) {
            APP_CONN = false;
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", "
                    + new Throwable().getStackTrace()[0].getLineNumber() + ": connect timeout");
            Message msg = new Message();
            msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
            handler.sendMessage(msg);
        } catch (Exception e) {
            APP_CONN = false;
            Message msg = new Message();
            msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
            handler.sendMessage(msg);

            e.printStackTrace();

        }
    }
}
