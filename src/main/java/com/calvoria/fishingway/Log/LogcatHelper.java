/*
 * Copies this process's logcat output into a per-day file under the app's files directory, on a
 * thread of its own. getInstance hands out one shared helper and points its log directory at the
 * given context on every call. start launches a dumper only when none is running. stop tells the
 * dumper to quit and destroys its logcat process so that a read blocked on logcat ends. The file
 * name is fixed when start runs, so a run that crosses midnight keeps writing to the file of the
 * day it began.
 */
package com.calvoria.fishingway.Log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the app's log in a dated file under the app's own storage (files/Log/yyyy-MM-dd.log):
 * start() runs the phone's logcat for this process on a thread of its own and copies its lines into
 * the file, stop() ends logcat and the thread.
 */
public class LogcatHelper {
    private static LogcatHelper instance;
    private File logDir;
    private LogDumper logDumper;

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        // Set on every call, not only on creation, so the directory follows the latest context
        // passed in.
        instance.logDir = new File(context.getApplicationContext().getFilesDir(), "Log");
        return instance;
    }

    public synchronized void start() {
        // A second start while a dumper runs is ignored, so at most one logcat copy writes to the
        // file.
        if (logDumper == null) {
            logDir.mkdirs();
            String fileName = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
            logDumper = new LogDumper(new File(logDir, fileName));
            logDumper.start();
        }
    }

    public synchronized void stop() {
        if (logDumper != null) {
            logDumper.stopLogs();
            // Clearing the field lets a later start create a new dumper, which also picks the date
            // of that later start.
            logDumper = null;
        }
    }

    private static class LogDumper extends Thread {
        private final File logFile;
        /**
         * Volatile because stopLogs runs on the caller's thread while run reads the flag on the
         * dumper thread.
         */
        private volatile boolean running = true;
        private volatile Process logcat;

        LogDumper(File logFile) {
            this.logFile = logFile;
        }

        @Override
        public void run() {
            // Append mode, so a second start on the same day adds to the day's file rather than
            // truncating it.
            try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                logcat = Runtime.getRuntime().exec(new String[]{"logcat", "--pid=" + android.os.Process.myPid()});
                BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                String line;
                // The flag is only checked between lines; destroying logcat is what ends a
                // readLine that is waiting for output.
                while (running && (line = reader.readLine()) != null) {
                    out.write((line + "\n").getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (logcat != null) {
                    logcat.destroy();
                }
            }
        }

        void stopLogs() {
            running = false;
            // If stop comes before run has started logcat, this is null, but run then sees running
            // false on its first check and its finally block destroys the process.
            if (logcat != null) {
                logcat.destroy();
            }
        }
    }
}
