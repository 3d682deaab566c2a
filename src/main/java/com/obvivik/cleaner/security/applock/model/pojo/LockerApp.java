package com.obvivik.cleaner.security.applock.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One row of table locker_app: an app the user has locked; packageName must be non-null when saved.
 */
@Table(name = "locker_app")
public class LockerApp extends Model {

    @Column(name = "packageName", notNull = true)
    public String packageName;
}
