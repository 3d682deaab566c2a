/*
 * Runs "ps" and "top" as shell commands and parses their text output into pids, per-process values
 * and CPU shares; the current process name comes from ActivityManager instead. Each command method
 * starts the process, closes its unused stdin, reads stdout line by line, then passes the reader
 * and process to release. Rows are split after runs of whitespace are collapsed, and the process
 * name is always the last token. Errors are swallowed or logged, so callers get -1, an empty list
 * or null rather than an exception.
 */
package com.obvivik.cleaner.security.applock.util;

import android.app.ActivityManager;
import android.content.Context;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.pojo.AppDisplayInfo;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtils {

    /**
     * Returns the pid from the first "ps" line ending with processName. It returns -1 when no line
     * matches, the command fails or the token is not numeric, and the return in the innermost
     * finally swallows any exception.
     */
    public static int getPid(String processName) {
        Process process = null;

        int pid = -1;
        String lastProcess = null;
        BufferedReader reader = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            os = new DataOutputStream(process.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            os.flush();
            // The output is read first, and the command is waited for once reading stops.

        } catch (Exception e) {

        } finally {

            // This runs even if exec threw; reader is then null, readLine throws into the catch
            // below, and lastProcess stays null.
            try {
                if (os != null) {
                    os.close();
                }
                String line;
                // the first "ps" line ending with the process name wins
                while ((line = reader.readLine()) != null) {

                    if (line.endsWith(processName)) {
                        lastProcess = line;
                        break;
                    }
                }
                if (process != null) {
                    process.destroy();
                    process.waitFor();
                }

            } catch (Exception ee) {

            } finally {
                release(reader, process);

                try {
                    if (!StringUtils.isEmpty(lastProcess)) {
                        // The pid is the second column: "u0_a12   4567  321 ... com.foo" collapses
                        // and splits to ["u0_a12", "4567", ...], giving 4567.
                        pid = Integer.valueOf(lastProcess.replaceAll("\\s+", " ").split(" ")[1]);
                    }
                } catch (Exception eee) {

                } finally {
                    return pid;
                }

            }
        }
    }

    /**
     * Lists "ps" rows as AppLockItems, reusing their fields: packageName holds the last column,
     * count holds the pid, and lastTime holds what MemoryUtils.getMemorySizebyPid returns for that
     * pid. The return sits in a finally block, so a failed exec yields an empty list.
     */
    public static ArrayList<AppLockItem> getRunningAppList(boolean userFilter) {
        Process process = null;
        BufferedReader reader = null;
        DataOutputStream os = null;

        ApplicationEx appInstance = ApplicationEx.getInstance();
        ArrayList<AppLockItem> appList = new ArrayList<>();
        try {
            process = Runtime.getRuntime().exec("ps");
            os = new DataOutputStream(process.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            os.flush();

        } catch (Exception e) {

        } finally {

            try {
                if (os != null) {
                    os.close();
                }
                String line;

                while ((line = reader.readLine()) != null) {

                    // Each row has its own try, so a bad row is skipped on its own; without the
                    // filter, the header "USER PID ..." fails here because Integer.valueOf("PID")
                    // throws.
                    try {

                        // with the filter only user processes are kept, without the "ps" call itself
                        if (userFilter && (!line.toLowerCase().startsWith("u0") || line.endsWith(" ps"))) {
                            continue;
                        }
                        line = line.replaceAll("\\s+", " ");
                        AppLockItem appItem = new AppLockItem();
                        String[] split = line.split(" ");

                        appItem.packageName = split[split.length - 1];
                        appItem.count = Integer.valueOf(split[1]);
                        appItem.lastTime = MemoryUtils.getMemorySizebyPid(appInstance, appItem.count);
                        appList.add(appItem);

                    } catch (Exception eee) {

                    }
                }

                if (process != null) {
                    process.destroy();
                }

            } catch (Exception ee) {

            } finally {
                release(reader, process);
                return appList;

            }
        }
    }

    /**
     * Matches this process's pid against the running app processes; returns "" when the
     * ActivityManager is unavailable or nothing matches.
     */
    public static String getCurrentProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (null != mActivityManager) {
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }

    /**
     * Sums the CPU percentages of up to 15 top rows, leaving out this app and top itself; rows at
     * 12%, 3% and 1% give 16.
     */
    public static int getRealTimeCpuInfoWithFilter() {

        int usage = 0;
        List<AppDisplayInfo> cpuUsageList = getRealTimeCpuUsageList(15, true);
        for (AppDisplayInfo item : cpuUsageList) {
            usage += item.versionCode;
        }
        return usage;
    }

    /**
     * Samples top once (one-second delay, sorted by CPU, at most 20 rows) and returns an
     * AppDisplayInfo for the first row whose name, cut at ":", equals processName, with uid
     * holding the pid, versionCode the CPU percent and label the name. Returns null when nothing
     * matches or the command fails.
     */
    public static AppDisplayInfo getRealTimeCpuInfoForName(String processName) {

        Process process = null;
        BufferedReader reader = null;
        DataOutputStream os = null;
        AppDisplayInfo returnObj = null;
        try {
            process = Runtime.getRuntime().exec("top -d 1 -n 1 -s cpu -m 20");
            os = new DataOutputStream(process.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            os.flush();
            // Here top is waited for before its output is read.
            process.waitFor();

        } catch (Exception e) {

        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                boolean firstPassed = false;
                // Column positions come from the header row and stay -1 until one is seen.
                int pidSection = -1;
                int cpuSecection = -1;
                String[] usageResultArray = null;
                String line = null;

                while ((line = reader.readLine()) != null) {

                    // Lowercasing in the default locale turns "PID" into "pıd" with a dotless i
                    // under a Turkish locale, so both spellings are checked.
                    line = line.toLowerCase();
                    // Only a line containing "pid" (either spelling) together with "name" is a
                    // header; all other lines are data rows. Data rows are used only after a
                    // header has set firstPassed, which skips top's summary lines above the table.
                    if (!line.contains("pid") && !line.contains("pıd") || !line.contains("name")) {
                        if (firstPassed) {

                            String usageRaw = line.replaceAll("\\s+", " ");
                            // Dropping the indent's leading space keeps token indexes aligned with
                            // the header's.
                            if (usageRaw.startsWith(" ")) {
                                usageRaw = usageRaw.substring(1, usageRaw.length());
                            }
                            usageResultArray = usageRaw.split(" ");
                            String processNameRaw = usageResultArray[usageResultArray.length - 1];
                            // "com.foo:remote" compares as "com.foo", so a sub-process counts as
                            // its package.
                            if (processNameRaw.contains(":")) {
                                processNameRaw = processNameRaw.split(":")[0];
                            }
                            if (processNameRaw.equals(processName)) {
                                returnObj = new AppDisplayInfo();
                                // Breaking here keeps usageResultArray on the matched row for the
                                // parsing below.
                                break;
                            }
                        }
                    } else {
                        // header line: find the PID and CPU columns
                        String pidNameRaw = line.replaceAll("\\s+", " ");
                        if (pidNameRaw.startsWith(" ")) {
                            pidNameRaw = pidNameRaw.substring(1, pidNameRaw.length());
                        }
                        String[] headerColumns = pidNameRaw.split(" ");
                        for (int i = 0; i < headerColumns.length; i++) {
                            // The header "pid pr cpu% s #thr vss rss pcy uid name" gives
                            // pidSection 0 and cpuSecection 2, since "cpu%" starts with "cpu".
                            if (headerColumns[i].startsWith("pid") || headerColumns[i].startsWith("pıd")) {
                                pidSection = i;
                            } else if (headerColumns[i].startsWith("cpu")) {
                                cpuSecection = i;
                            }
                        }
                        firstPassed = true;
                    }
                }

                try {
                    if (returnObj != null) {
                        returnObj.uid = Integer.valueOf(usageResultArray[pidSection]);
                        // "5%" becomes 5; on a parse error the object is still returned with
                        // whatever fields were set so far.
                        returnObj.versionCode = Integer.valueOf(usageResultArray[cpuSecection].replace("%", ""));
                        returnObj.label = usageResultArray[usageResultArray.length - 1];
                        if (returnObj.label.contains(":")) {
                            returnObj.label = returnObj.label.split(":")[0];
                        }
                    }
                } catch (Exception e1) {
                    Logger.error(e1);
                }

            } catch (Exception e2) {
                Logger.error(e2);

            } finally {
                release(reader, process);
                return returnObj;
            }
        }
    }

    /**
     * Uses the same top parsing, but every data row becomes an AppDisplayInfo, and listCount is
     * passed as the -m row limit. With filter set, rows labelled with this app's package or "top"
     * are dropped.
     */
    public static List<AppDisplayInfo> getRealTimeCpuUsageList(int listCount, boolean filter) {

        BufferedReader reader = null;
        DataOutputStream os = null;

        int pidSection = -1;
        int cpuSecection = -1;
        List<AppDisplayInfo> resultList = new ArrayList<>();

        String commandText = "top -d 1 -n 1 -s cpu -m " + listCount;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(commandText);
            os = new DataOutputStream(process.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            os.flush();
            process.waitFor();

        } catch (Exception e) {

        } finally {

            try {
                if (os != null) {
                    os.close();
                }
                boolean firstPassed = false;
                String[] usageResultArray = null;
                String line = null;

                // Rows have no try of their own, so the first unparsable row ends the loop through
                // the outer catch; rows added before it are still returned.
                while ((line = reader.readLine()) != null) {

                    line = line.toLowerCase();
                    if (!line.contains("pid") && !line.contains("pıd") || !line.contains("name")) {
                        if (firstPassed) {

                            String usageRaw = line.replaceAll("\\s+", " ");
                            if (usageRaw.startsWith(" ")) {
                                usageRaw = usageRaw.substring(1, usageRaw.length());
                            }
                            usageResultArray = usageRaw.split(" ");
                            AppDisplayInfo appItem = new AppDisplayInfo();
                            appItem.uid = Integer.valueOf(usageResultArray[pidSection]);
                            appItem.versionCode = Integer.valueOf(usageResultArray[cpuSecection].replace("%", ""));
                            appItem.label = usageResultArray[usageResultArray.length - 1];
                            if (appItem.label.contains(":")) {
                                appItem.label = appItem.label.split(":")[0];
                            }
                            if (filter) {
                                if (appItem.label.equals(ApplicationEx.getInstance().getPackageName()) || appItem.label.equals("top")) {
                                    continue;
                                }
                            }
                            resultList.add(appItem);
                        }
                    } else {
                        // header line: find the PID and CPU columns
                        String pidNameRaw = line.replaceAll("\\s+", " ");
                        if (pidNameRaw.startsWith(" ")) {
                            pidNameRaw = pidNameRaw.substring(1, pidNameRaw.length());
                        }
                        String[] headerColumns = pidNameRaw.split(" ");
                        for (int i = 0; i < headerColumns.length; i++) {
                            if (headerColumns[i].startsWith("pid") || headerColumns[i].startsWith("pıd")) {
                                pidSection = i;
                            } else if (headerColumns[i].startsWith("cpu")) {
                                cpuSecection = i;
                            }
                        }
                        firstPassed = true;
                    }
                }

            } catch (Exception e2) {
                Logger.error(e2);

            }
            // Because it sits in the outer finally, this returns the list even when exec failed,
            // which leaves it empty.
            release(reader, process);
            return resultList;
        }
    }

    /**
     * Closes the reader, ignoring close errors, then destroys the process; both are null when exec
     * failed.
     */
    private static void release(BufferedReader reader, Process process) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
        if (process != null) {
            process.destroy();
        }
    }

}
