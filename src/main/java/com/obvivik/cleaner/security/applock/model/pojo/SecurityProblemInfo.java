/*
 * ActiveAndroid row in table security_problem describing one suspicious app; only packageName,
 * virusName and subType carry @Column and are stored, while the other fields live in memory and in
 * Java serialization.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.scan.engine.model.AppScanInfo;
import com.scan.engine.model.LegitState;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {

	@Column(name = "packageName", notNull = true)
	public String packageName = "";
	@Column(name = "virusName")
	public String virusName = "";
	@Column(name = "subType")
	public int subType;
	public boolean flagged;

	public boolean dismissed;
	public int score;
	public String apkPath = "";
	public String note = "";
	public String description = "";
	public String md5 = "";
	public int scanType;
	public LegitState legitState;
	public String[] summary;
	public String category = "";
	/**
	 * Copies the engine's package, path, cloud virus name, score, legit state, summary, category
	 * and md5, plus the given scan and sub types; flagged, dismissed, note and description keep
	 * their defaults.
	 */
	public static SecurityProblemInfo createFromAppInfo(AppScanInfo appInfo,
			int scanType, int subType) {
		SecurityProblemInfo info = new SecurityProblemInfo();
		info.packageName = appInfo.getPackageName();
		info.apkPath = appInfo.getApkPath();
		info.virusName = appInfo.getVirusNameInCloud();
		info.score = appInfo.getScore();
		info.scanType = scanType;
		info.subType = subType;
		info.legitState = appInfo.getLegitState();
		info.summary = appInfo.getSummary();
		info.category = appInfo.getCategory();
		info.md5 = appInfo.getMd5();
		return info;
	}
}
