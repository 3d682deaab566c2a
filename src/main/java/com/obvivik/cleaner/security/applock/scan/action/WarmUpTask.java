/*
 * Removes stored, unhandled security problems whose package is no longer installed. The set of
 * installed package names is fetched only when at least one such problem exists. Each problem is
 * then checked against that set by its exact package name.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;

import java.util.List;
import java.util.Set;

/**
 * @Description: 启动任务
 * 功能：
 *      过滤不存在的扫描结果
 */

public class WarmUpTask extends ScanTask {
    @Override
    public void run() {
        // 将卸载的应用从本地移除
        List<SecurityProblemInfo> unHandleProblems = SecurityProblemDao.getUnHandleProblem();
        if (unHandleProblems.size() > 0){
            Set<String> pkgList = AppInfoManager.getInstance().getPkgNameOfInstalledApp(true);
            for (SecurityProblemInfo item : unHandleProblems) {
                if (!pkgList.contains(item.packageName)){
                    SecurityProblemDao.removeProblemInfo(item, true);
                }
            }
        }
    }
}
