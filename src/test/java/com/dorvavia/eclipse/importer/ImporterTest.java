/*
 * Tests the importer plug-in inside a running workbench against the stub import servlet. The
 * static setup starts that servlet as a separate Java process on a free port and creates one
 * project, "p", that all tests share. Before each test the plug-in preferences are pointed back at
 * the servlet with the right password. Tests either drive the preference dialog's widgets or run
 * ImportAction on a resource, then poll the plug-in console until the expected text appears.
 */
package com.dorvavia.eclipse.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class ImporterTest {

	private static final String PAGE_ID = "com.dorvavia.eclipse.importer.WorkbenchPreferencePage1";
	private static final String PASSWORD = "p&ss w=rd";
	private static Process servlet;
	private static String servletUrl;
	private static IProject project;

	@BeforeAll
	public static void startServlet() throws Exception {
		// Binding port 0 lets the system pick a free port, which is closed again straight away so
		// the child process can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		servletUrl = "http://localhost:" + port + "/dorvavia/import";
		// Runs the stub as a single-file source program with the same JDK, taken from the
		// stubs.dir system property. It gets the port and the same username and password that
		// setSettings stores.
		servlet = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(System.getProperty("stubs.dir"), "ImportServlet.java").getPath(), String.valueOf(port), "sysadmin", PASSWORD).inheritIO().start();
		// Retries a connection every 200 ms until the servlet accepts one. After 30 seconds the
		// last connection error is rethrown.
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(200)) {
			try {
				new Socket("localhost", port).close();
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
		// The project lives for the whole class, so each test creates its files under distinct
		// paths.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		project.create(null);
		project.open(null);
	}

	@AfterAll
	public static void stopServlet() {
		servlet.destroy();
	}

	@BeforeEach
	public void setSettings() {
		// Tests such as failuresAreReported and preferencePageStoresAndRestoresDefaults change
		// these values, so each test starts again from the working servlet URL and password.
		setSettings(servletUrl, PASSWORD);
	}

	private void setSettings(String url, String password) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(Preferences.IMPORT_URL, url);
		store.setValue(Preferences.USERNAME, "sysadmin");
		store.setValue(Preferences.PASSWORD, password);
	}

	@Test
	public void startRegistersConsoleAndDefaults() {
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		IConsole registered = null;
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (console.getName().equals("DorvaviaImporter"))
				registered = console;
		assertSame(Activator.getConsole(), registered);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// getDefaultString reads the registered defaults, not the values setSettings just stored.
		assertEquals("http://localhost:8080/dorvavia/import", store.getDefaultString(Preferences.IMPORT_URL));
		assertEquals("sysadmin", store.getDefaultString(Preferences.USERNAME));
		assertEquals("sysadmin", store.getDefaultString(Preferences.PASSWORD));
	}

	@Test
	public void preferencePageStoresAndRestoresDefaults() {
		PreferenceDialog dialog = openPage();
		// Fields are taken by position in widget-tree order: 0 is the URL, 1 the username and 2
		// the password.
		List<Text> fields = fields(dialog);
		assertEquals(servletUrl, fields.get(0).getText());
		fields.get(0).setText("http://localhost:1/other");
		fields.get(1).setText("someone");
		fields.get(2).setText("secret");
		press(dialog, IDialogConstants.OK_ID);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertEquals("http://localhost:1/other", Preferences.getImportUrl());
		assertEquals("someone", store.getString(Preferences.USERNAME));
		assertEquals("secret", store.getString(Preferences.PASSWORD));

		dialog = openPage();
		fields = fields(dialog);
		assertEquals("someone", fields.get(1).getText());
		// The Restore Defaults button is found by its label, looked up from the JFace resources.
		press(dialog, JFaceResources.getString("defaults"));
		assertEquals(Preferences.IMPORT_URL_DEFAULT, fields.get(0).getText());
		assertEquals(Preferences.USERNAME_DEFAULT, fields.get(1).getText());
		assertEquals(Preferences.PASSWORD_DEFAULT, fields.get(2).getText());
		dialog.close();
	}

	@Test
	public void importFile() throws Exception {
		IFolder dir = project.getFolder("dir");
		dir.create(true, true, null);
		// The stub counts every element with getElementsByTagName("*"), root included, so catalog
		// plus two books gives 3.
		String text = importAndWait(file("dir/catalog.xml", "<catalog><book/><book/></catalog>"), "elements");
		assertTrue(text.contains("Importing '/p/dir/catalog.xml' to '" + servletUrl + "' by http put."), text);
		assertTrue(text.contains("Import succeded:\nImported document: root element <catalog>, 3 elements"), text);
	}

	@Test
	public void importFolder() throws Exception {
		IFolder data = project.getFolder("data");
		data.create(true, true, null);
		data.getFolder("sub").create(true, true, null);
		file("data/a.xml", "<a/>");
		file("data/sub/b.xml", "<b><c/></b>");
		// Waits for the b.xml entry, where b and c give 2 elements. Entry names are relative to
		// the imported folder, such as 'sub/b.xml'.
		String text = importAndWait(data, "<b>, 2 elements");
		assertTrue(text.contains("Importing '/p/data' to"), text);
		assertTrue(text.contains("Imported 'a.xml': root element <a>, 1 elements"), text);
		assertTrue(text.contains("Imported 'sub/b.xml'"), text);
	}

	@Test
	public void failuresAreReported() throws Exception {
		IFile good = file("good.xml", "<a/>");
		// A wrong password makes the stub answer 401.
		setSettings(servletUrl, "wrong");
		importAndWait(good, "Import failed (401) with message 'Unauthorized'.");
		setSettings(servletUrl, PASSWORD);
		// The unclosed <a> fails XML parsing in the stub, which answers 500.
		importAndWait(file("bad.xml", "<a>"), "Import failed, check import servlet log file for details.");
		// The port is closed again, so the connection below is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		setSettings("http://localhost:" + free.getLocalPort() + "/dorvavia/import", "sysadmin");
		importAndWait(good, "Import failed: ");

		// Cancels each ImportWorker job as soon as it starts running, so the cancel path is
		// reported.
		IJobChangeListener cancel = new JobChangeAdapter() {
			public void running(IJobChangeEvent event) {
				if (event.getJob() instanceof ImportWorker)
					event.getJob().cancel();
			}
		};
		Job.getJobManager().addJobChangeListener(cancel);
		try {
			importAndWait(good, "Import canceled, ");
		} finally {
			// Removed in finally so that later imports are not cancelled.
			Job.getJobManager().removeJobChangeListener(cancel);
		}
	}

	private IFile file(String path, String content) throws Exception {
		IFile file = project.getFile(path);
		file.create(new ByteArrayInputStream(content.getBytes("UTF-8")), true, null);
		return file;
	}

	private String importAndWait(IResource resource, String expected) throws Exception {
		// Only console text written after this offset is searched, so output from earlier imports
		// cannot satisfy the match.
		int from = Activator.getConsole().getDocument().getLength();
		ImportAction action = new ImportAction();
		action.selectionChanged(null, new StructuredSelection(resource));
		action.run(null);
		Display display = Display.getCurrent();
		String text = "";
		// Polls for up to 30 seconds. readAndDispatch processes pending UI events and returns
		// false when none are queued, in which case the loop sleeps 20 ms.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			text = Activator.getConsole().getDocument().get().substring(from);
			if (text.contains(expected))
				return text;
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
		// fail always throws; returning its generic result only satisfies the String return type.
		return fail("No '" + expected + "' in the console: " + text);
	}

	private PreferenceDialog openPage() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, new String[] { PAGE_ID }, null);
		// A non-blocking open returns at once, so the test can edit the widgets and press buttons
		// itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private List<Text> fields(PreferenceDialog dialog) {
		List<Text> texts = new ArrayList<Text>();
		// Only Text controls on the selected page are collected, in depth-first order.
		for (Control control : controls((Composite) ((IDialogPage) dialog.getSelectedPage()).getControl()))
			if (control instanceof Text)
				texts.add((Text) control);
		return texts;
	}

	/**
	 * Dialog buttons carry their ID as widget data, so a button matches by that ID or by its
	 * label. The first match gets a synthetic Selection event.
	 */
	private void press(PreferenceDialog dialog, Object idOrLabel) {
		for (Control control : controls(dialog.getShell()))
			if (control instanceof Button && (idOrLabel.equals(control.getData()) || idOrLabel.equals(((Button) control).getText()))) {
				control.notifyListeners(SWT.Selection, new Event());
				return;
			}
		fail("No button " + idOrLabel);
	}

	/**
	 * Collects all descendants in pre-order: each child comes before its own children.
	 */
	private List<Control> controls(Composite parent) {
		List<Control> all = new ArrayList<Control>();
		for (Control child : parent.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}
}
