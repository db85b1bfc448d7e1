package com.dorvavia.eclipse.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class ImporterTest {

	@Test
	public void startRegistersConsoleAndDefaults() {
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		IConsole registered = null;
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (console.getName().equals("DorvaviaImporter"))
				registered = console;
		assertSame(Activator.getConsole(), registered);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertEquals("http://localhost:8080/dorvavia/import", store.getDefaultString(Preferences.IMPORT_URL));
		assertEquals("sysadmin", store.getDefaultString(Preferences.USERNAME));
		assertEquals("sysadmin", store.getDefaultString(Preferences.PASSWORD));
	}
}
