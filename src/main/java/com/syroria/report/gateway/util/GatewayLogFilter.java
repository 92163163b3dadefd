/*
 * Picks the rolled ubigateway.log backups that UbiLog prunes, using UbiLog.backupPattern, so
 * initLog must have set that field first.
 */
package com.syroria.report.gateway.util;

import java.io.File;
import java.io.FilenameFilter;

class GatewayLogFilter implements FilenameFilter {
    private final String SLASH = "/";

    public boolean accept(File dir, String name) {
        boolean result = false;

        File file = new File(new StringBuffer().append(dir).append(SLASH).append(name).toString());
        if (file.isFile()) {
            if (name.indexOf("ubigateway.log") == 0) {
                // With a 10-character backupPattern, the accepted length is 14 + 1 + 10 = 25,
                // which the live ubigateway.log (14 characters) never matches.
                if (name.length() == new StringBuffer("ubigateway.log").append(".").append(UbiLog.backupPattern).toString().length()) {
                    result = true;
                }
            }
        }

        return result;
    }
}
