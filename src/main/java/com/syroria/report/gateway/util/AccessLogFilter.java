/*
 * Picks the rolled ubiaccess.log backups that UbiLog prunes, using UbiLog.backupPattern, so
 * initLog must have set that field first.
 */
package com.syroria.report.gateway.util;

import java.io.File;
import java.io.FilenameFilter;

class AccessLogFilter implements FilenameFilter {
    private final String SLASH = "/";

    public boolean accept(File dir, String name) {
        boolean result = false;

        File file = new File(new StringBuffer().append(dir).append(SLASH).append(name).toString());
        if (file.isFile()) {
            if (name.indexOf("ubiaccess.log") == 0) {
                // With a 10-character backupPattern, the accepted length is 13 + 1 + 10 = 24,
                // which the live ubiaccess.log (13 characters) never matches.
                if (name.length() == new StringBuffer("ubiaccess.log").append(".").append(UbiLog.backupPattern).toString().length()) {
                    result = true;
                }
            }
        }

        return result;
    }
}
