package com.obvivik.cleaner.security.applock.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One row of table risk_app_hash_uploaded: the hash of a risky app already uploaded; appHashcode
 * must be non-null when saved.
 */
@Table(name = "risk_app_hash_uploaded")
public class RiskAppHashUploaded extends Model {

    @Column(name = "appHashcode", notNull = true)
    public String appHashcode;
}
