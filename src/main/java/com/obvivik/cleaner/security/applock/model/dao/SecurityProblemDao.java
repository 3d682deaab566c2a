/*
 * Stores SecurityProblemInfo rows matched by packageName: an add replaces any row for the same
 * package, a remove deletes them, and both run at once or are queued on TaskScheduler depending on
 * evenImmediately. A read returns every row, or an empty list if the query throws.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {

    /**
     * No filter is applied, so every stored problem is returned here.
     */
    public static List<SecurityProblemInfo> getUnHandleProblem() {
        List<SecurityProblemInfo> problems = new ArrayList<>();
        try {
            List<SecurityProblemInfo> list = new Select().from(SecurityProblemInfo.class).execute();
            problems.addAll(list);
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return problems;
    }

    public static void addProblemInfo(final SecurityProblemInfo info, boolean evenImmediately) {
        // True runs the delete and save on the calling thread; false queues the same two steps as
        // one task.
        if (evenImmediately) {
            deleteProblemInfo(info);
            saveProblemInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                    saveProblemInfo(info);
                }
            });
        }
    }

    public static void removeProblemInfo(final SecurityProblemInfo info, boolean evenImmediately) {
        if (evenImmediately) {
            deleteProblemInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                }
            });
        }
    }

    private static void saveProblemInfo(SecurityProblemInfo info) {
        info.save();
    }

    private static void deleteProblemInfo(SecurityProblemInfo info) {
        try {
            // Matches on packageName only, so it deletes every stored problem for that package,
            // not just the given object.
            new Delete().from(SecurityProblemInfo.class).where("packageName=?", info.packageName).execute();
        } catch (Exception e) {
        }
    }
}
