/*
 * Holds the gateway and access log4j loggers as shared static state, configured by initLog with a
 * directory, a backup style, a pattern and a backup count. Each logger writes bare message lines
 * to its own file in that directory, rolled either by size or by date. gatewayInfo and accessInfo
 * are the write path. In date style, each write also deletes the oldest backups, which the two
 * filename filters find.
 */
package com.syroria.report.gateway.util;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.util.Arrays;

public class UbiLog {
    private static final String GATEWAY_LOG_NM = "ubigateway.log";
    private static final String ACCESS_LOG_NM  = "ubiaccess.log";
    private static final String SLASH          = "/";

    /**
     * Set to true after the first initLog call that finishes without an exception, and never
     * reset.
     */
    public static boolean init            = false;
    public static String logPath          = null;
    public static String backupStyle      = null;
    /**
     * Used by initLog as either the daily date pattern or the maximum file size. The two filters
     * also read it to work out the length of backup names.
     */
    public static String backupPattern    = null;
    public static int backupSize          = 5;

    public static Logger gatewayLogger    = Logger.getLogger("UBIGATEWAY_LOG");
    public static Logger accessLogger     = Logger.getLogger("UBIACCESS_LOG");

    public static void initLog(String logPath, String backupStyle, String backupPattern, int backupSize) throws Exception {
        UbiLog.logPath       = logPath;
        UbiLog.backupStyle   = backupStyle;
        UbiLog.backupPattern = backupPattern; 
        UbiLog.backupSize    = backupSize;

        gatewayLogger.setLevel(Level.INFO);
        accessLogger.setLevel(Level.INFO);

        PatternLayout layout = new PatternLayout("%m%n");

        String gatewayFileName = new StringBuffer().append(logPath).append(SLASH).append(GATEWAY_LOG_NM).toString();
        String accessFileName  = new StringBuffer().append(logPath).append(SLASH).append(ACCESS_LOG_NM).toString();
        // Quoting the dot makes the rolled files ubigateway.log.<date> and ubiaccess.log.<date>,
        // which are the names the filters match.
        String datePattern     = new StringBuffer("'.'").append(backupPattern).toString();

        DailyRollingFileAppender   gatewayDailyAppender  = null;
        DailyRollingFileAppender   accessDailyAppender   = null;
        RollingFileAppender        gatewayRollingAppender = null;
        RollingFileAppender        accessRollingAppender  = null;

        try {
            // Style File rolls by size and reads backupPattern as a size, falling back to 10MB if
            // setting it throws. Any other style rolls by date and relies on the Info methods to
            // prune old files.
            if (backupStyle.equalsIgnoreCase("File")) {
                gatewayRollingAppender  = new RollingFileAppender(layout, gatewayFileName);
                try { gatewayRollingAppender.setMaxBackupIndex(backupSize); } catch (Exception e) {}
                try { gatewayRollingAppender.setMaxFileSize(backupPattern); } catch (Exception e) { gatewayRollingAppender.setMaxFileSize("10MB"); }
                accessRollingAppender  = new RollingFileAppender(layout, accessFileName);
                try { accessRollingAppender.setMaxBackupIndex(backupSize); } catch (Exception e) {}
                try { accessRollingAppender.setMaxFileSize(backupPattern); } catch (Exception e) { accessRollingAppender.setMaxFileSize("10MB"); }
                gatewayLogger.addAppender(gatewayRollingAppender);
                accessLogger.addAppender(accessRollingAppender);
            } else {
                gatewayDailyAppender  = new DailyRollingFileAppender(layout, gatewayFileName, datePattern);
                accessDailyAppender   = new DailyRollingFileAppender(layout, accessFileName,  datePattern);
                gatewayLogger.addAppender(gatewayDailyAppender);
                accessLogger.addAppender(accessDailyAppender);
            }

            if (!init) init = true;

        } catch (Exception e) {
            // Rethrown as a plain Exception that carries only the message, so the original type
            // and stack trace are not passed on.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Logs the message, then in date style prunes old gateway backups after every message. Any
     * exception, such as a null backupStyle before initLog has run, sends the message to standard
     * output instead.
     */
    public static void gatewayInfo(Object message) {
        try {
            gatewayLogger.info(message);
            if (!backupStyle.equalsIgnoreCase("File")) deleteGatewayLog();
        } catch (Exception e) {
            System.out.println(message);
        }
    }

    /**
     * Works like gatewayInfo for the access log, except that a failure is silently dropped.
     */
    public static void accessInfo(Object message) {
        try {
            accessLogger.info(message);
            if (!backupStyle.equalsIgnoreCase("File")) deleteAccessLog();
        } catch (Exception e) { }
    }   

    private static void deleteGatewayLog() {
        // A backupSize of zero or less disables pruning. Otherwise the last backupSize entries in
        // name order, the newest dates, are kept: with 7 backups and a size of 5, the first 2 are deleted.
        if (backupSize > 0) {
            File logDir = new File(logPath);
            File[] files = logDir.listFiles(new GatewayLogFilter());
            if (files != null) {
                Arrays.sort(files);
                if (files.length > backupSize)  {
                    for(int i=0; i<(files.length-backupSize); i++) {
                        try { files[i].delete(); } catch(Exception e) { }
                    }
                }
            }
        }
    }

    /**
     * Applies the same pruning rule as deleteGatewayLog to ubiaccess.log backups. Arrays.sort
     * orders the File objects by path name.
     */
    private static void deleteAccessLog() {
        if (backupSize > 0) {
            File logDir = new File(logPath);
            File[] files = logDir.listFiles(new AccessLogFilter());
            if (files != null) {
                Arrays.sort(files);
                if (files.length > backupSize)  {
                    for(int i=0; i<(files.length-backupSize); i++) {
                        try { files[i].delete(); } catch(Exception e) { }
                    }
                }
            }
        }
    }
}
