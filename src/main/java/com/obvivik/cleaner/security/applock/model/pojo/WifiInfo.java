/*
 * ActiveAndroid row in table checked_wifi that stores a network's bssid and ssid, and both columns
 * reject null.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {

	@Column(name = "bssid", notNull = true)
	public String bssid;
	@Column(name = "ssid", notNull = true)
	public String ssid;
}
