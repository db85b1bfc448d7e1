/*
 * Static access to the plug-in preference store for the import URL, username and password.
 * setDefaults registers default values and needs the plug-in instance to exist, as in
 * Activator.start; the getters read through getValue, which returns the stored value or otherwise
 * the registered default.
 */
package com.dorvavia.eclipse.importer;

import org.eclipse.jface.preference.IPreferenceStore;

public class Preferences {
	
	/**
	 * Store keys shared with the preference page.
	 */
	public static String IMPORT_URL="IMPORT_URL";
	public static String USERNAME="USERNAME";
	public static String PASSWORD="PASSWORD";
	public static String IMPORT_URL_DEFAULT="http://localhost:8080/dorvavia/import";
	public static String PASSWORD_DEFAULT="sysadmin";
	public static String USERNAME_DEFAULT="sysadmin";
	
	public static void setDefaults() {
		final IPreferenceStore store=Activator.getDefault().getPreferenceStore();
		store.setDefault(IMPORT_URL, IMPORT_URL_DEFAULT);
		store.setDefault(USERNAME, USERNAME_DEFAULT);
		store.setDefault(PASSWORD, PASSWORD_DEFAULT);
	}
	
	private static String getValue(String key) {
		final IPreferenceStore store=Activator.getDefault().getPreferenceStore();
		return store.getString(key);		
	}
	
	public static String getImportUrl() {
		return getValue(IMPORT_URL);		
	}

	public static String getPassword() {
		return getValue(PASSWORD);		
	}

	public static String getUsername() {
		return getValue(USERNAME);		
	}
}
