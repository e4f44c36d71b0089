package com.normelia.paypalplugin.util;

import java.io.File;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Utility class that performs logging with log4j.
 *
 */
public class LoggerUtils {

  
  private static final String logFilename = "log";
      /**
     * Servlet initialization parameter to determine log level - format DEBUG, WARN etc.
     */
    public static final String INIT_PARM_LOG_LEVEL = "log_level";

    // the logger - set in init
    private static Logger logger;

    /**
     * This must run before any logging call, because logger stays null until then and debug, info
     * and the others would throw NullPointerException.
     */
    public static void init(String logDir, String logParm, String logLevel) {

        // A missing directory is created. If that fails, or the path is not a directory, a
        // RuntimeException is thrown, which aborts the servlet's init.
        File logDirectory = new File(logDir);
        // try to create it if necessary - if we can't, or if the path
        // is not a directory, bail out
        if ( (!logDirectory.exists() && !logDirectory.mkdirs()) ||
             (logDirectory.exists() && !logDirectory.isDirectory()) ) {
            String err = "cannot create log directory for " + logDir;
            System.out.println(err);
            throw new RuntimeException(err);  // bail out
        }

        File logFile = null;
        String logFileName = logDirectory + "/" + logFilename;
        try {
            logFile = new File(logFileName);
            // createNewFile returns false for an existing file. That is fine, since only existence
            // is checked below.
            logFile.createNewFile();
        } catch (Exception ex) {
            // file cannot be created - checked below
            System.out.println(ex);
        }

        if(logFile == null || !logFile.exists()){
            String err = "cannot create log file";
            System.out.println(err);
            throw new RuntimeException(err);  // bail out
        }

        // getLogger doesn't do any heavy lifting, so call it now to create the logger, once the target file exists.
        logger = Logger.getLogger(LoggerUtils.class);
        // With additivity off, messages do not also reach the parent and root appenders.
        logger.setAdditivity(false);

        try {
            // The file rolls daily, and old files get a suffix of '.' plus year-month-day. A
            // failure here is only printed, which leaves the logger without this appender. Each
            // call to init adds one more appender.
            DailyRollingFileAppender fileAppender = new
                DailyRollingFileAppender(new PatternLayout(logParm), logFileName, "'.'yyyy-MM-dd");
            logger.addAppender(fileAppender);
            // log4j falls back to DEBUG for an unrecognised level name.
            logger.setLevel(Level.toLevel(logLevel));
        } catch (Exception ex) {
            System.out.println("cannot setup daily rolling file appender");
        }

    }

    public static void fatal(Object data) {
            logger.fatal(data);
        }

    public static void warn(Object data) {
            logger.warn(data);
        }

    public static void info(Object data) {
            logger.info(data);
        }

    public static void error(Object data) {
            logger.error(data);
          }

    public static void debug(Object data) {
       logger.debug(data);
    }



}
