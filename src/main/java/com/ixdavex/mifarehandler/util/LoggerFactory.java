/*
 * Hands out log4j loggers named after classes. Once per process, it also attaches the shared file
 * appender to the root logger, so every logger writes to the file as well.
 */
package com.ixdavex.mifarehandler.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;

/**
 * The first call adds one file appender, MIFARE/mifarehandler.log in public external storage, to
 * log4j's root logger.
 */
public class LoggerFactory {

    private static boolean configured;

    public static synchronized Logger getLogger(Class<?> c) {
        if (!configured) {
            // Set before the attempt, so a failed setup is not retried and later calls return
            // plain loggers.
            configured = true;
            File dir = Environment.getExternalStoragePublicDirectory("MIFARE/");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            try {
                // Each line holds the date, the level padded to five characters, the last part of
                // the logger name, and then the message.
                Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d %-5p %c{1} - %m%n"),
                        new File(dir, "mifarehandler.log").getAbsolutePath()));
            }
            catch (IOException e) {
                // Logging goes on without the file; LogLog reports the error to log4j's own
                // internal output.
                LogLog.error("No file log", e);
            }
        }
        return Logger.getLogger(c);
    }

}
