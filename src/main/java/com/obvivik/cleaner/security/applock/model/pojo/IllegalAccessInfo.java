/*
 * ActiveAndroid row in table illegal_access that records a package name, which the column forbids
 * being null, and a long timestamp.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {

    @Column(name ="packageName", notNull = true)
    public String	packageName;

    @Column(name ="timeStamp")
    public long timeStamp;
}
