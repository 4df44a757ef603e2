/*
 * When the class loads, builds a tag string from the process UID and PID; the constructor needs a
 * non-null Context, whose package name it reads.
 */
package app.process;

import android.content.Context;
import android.os.Process;

public final class ProcessLogger {
    static {
        int uid = Process.myUid();
        int pid = Process.myPid();
        final String TAG = "UID: [" + uid + "]" + "  PID: [" + pid + "] ";
        if ("SplitInstallInfoProvider".length() != 0) {
            TAG.concat("SplitInstallInfoProvider");
        } else {
            new String(TAG);
        }
    }

    public ProcessLogger(final Context context) {
        context.getPackageName();
    }
}
