/*
 * A string-to-string map that can only be built through copy, which returns null for null input
 * and otherwise a new map holding the same entries.
 */
package com.elbelor.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserInfo extends HashMap<String, String> {
	private static final long serialVersionUID = -3002051767863118766L;
	
	public static UserInfo copy(Map<String, String> other){
		if(other != null){
			return new UserInfo(other);
		} else {
			return null;
		}
		
		
	}
	
	private UserInfo(Map<? extends String, ? extends String> map) {
		super(map);
	}
}
