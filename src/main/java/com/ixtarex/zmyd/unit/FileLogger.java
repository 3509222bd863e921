/*
 * Holds the one log file writer of the process, reached through getInstance. open creates the
 * file, and write, which Logger calls, appends a timestamped line.
 */
package com.ixtarex.zmyd.unit;

import android.util.Log;

import com.ixtarex.zmyd.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies Logger's lines into log.txt in the app's files folder. Nothing is written until open.
 */
public class FileLogger {
    private static final FileLogger instance = new FileLogger();
    /**
     * Stays null until open succeeds. Until then write drops every line.
     */
    private PrintWriter writer;

    public static FileLogger getInstance() {
        return instance;
    }

    /**
     * Starts a new log.txt for this run, replacing the one of the previous run.
     */
    public synchronized void open() {
        try {
            File file = new File(MyApplication.getInstance().getFilesDir(), "log.txt");
            // FileWriter without append truncates the file. The true turns on autoflush, so each
            // println reaches the file at once.
            writer = new PrintWriter(new FileWriter(file), true);
        } catch (IOException e) {
            Log.e("FileLogger", "日志文件打开失败", e);
        }
    }

    /**
     * Synchronized with open, so lines from several threads do not mix and never use a half-set
     * writer.
     */
    synchronized void write(String level, String msg) {
        if (writer != null) {
            // The format is built for each line, for example "2000-01-31 09:05:07.042 E message".
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
            writer.println(time + " " + level + " " + msg);
        }
    }
}
