/*
 * Preference page for editing the import URL, username and password. createContents lays out an
 * explanatory text and three label-and-field rows, then fills the fields from the store;
 * performDefaults puts the registered defaults back into the fields only, and performOk writes all
 * three values to the plug-in store and saves it. The page and the Preferences helper share one
 * store, supplied by doGetPreferenceStore.
 */
package com.dorvavia.eclipse.importer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.FormText;

public class WorkbenchPreferencePage1 extends PreferencePage implements IWorkbenchPreferencePage,ModifyListener {
	
	private Text importUrlField;
	private Text userNameField;
	private Text passwordField;

	/**
	 * The label spans one grid column and fills it; a pixelWidth of -1 leaves the width to the
	 * layout instead of fixing it.
	 */
	private Label createLabel(Composite c, String name, int pixelWidth) {
		Label l = new Label(c, SWT.LEFT);
		l.setText(name);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalAlignment = GridData.FILL;
		if (pixelWidth != -1)
			gd.widthHint = pixelWidth;
		l.setLayoutData(gd);
		return l;
	}	

	/**
	 * Single-line bordered field, aligned to the end of its cell with a fixed width hint;
	 * createPasswordField differs only in masking the typed characters.
	 */
	private Text createTextField(Composite c, int pixelWidth) {
		Text t = new Text(c, SWT.SINGLE | SWT.BORDER);
		t.addModifyListener(this);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.END;
		gd.widthHint = pixelWidth;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessVerticalSpace = false;
		t.setLayoutData(gd);
		return t;
	}

	private Text createPasswordField(Composite c, int pixelWidth) {
		Text t = new Text(c, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		t.addModifyListener(this);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.END;
		gd.widthHint = pixelWidth;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessVerticalSpace = false;
		t.setLayoutData(gd);
		return t;
	}

	/**
	 * parseTags true makes the form markup in text be read as tags, and expandURLs false leaves
	 * plain URLs unlinked.
	 */
	private FormText createFormText(Composite parent,String text, int widthHint) {
		FormText formText = new FormText(parent,SWT.NONE);
		formText.setText(text, true, false);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.widthHint=widthHint;
		formText.setLayoutData(gd);
		return formText;
	}
	
	/**
	 * Must run after all three fields exist; values not set by the user fall back to the defaults
	 * registered by Preferences.setDefaults.
	 */
	private void initializeValues() {
		final IPreferenceStore preferences = getPreferenceStore();
		importUrlField.setText(preferences.getString(Preferences.IMPORT_URL));
		userNameField.setText(preferences.getString(Preferences.USERNAME));
		passwordField.setText(preferences.getString(Preferences.PASSWORD));
	}
	
	/**
	 * Each row gets its own grid composite, with two columns for one label and one field side by
	 * side.
	 */
	private Composite createComposite(Composite parent, int numColumns) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		composite.setLayout(layout);
		GridData gd=new GridData();
		gd.verticalAlignment = GridData.FILL;
		gd.horizontalAlignment = GridData.FILL;		
		composite.setLayoutData(gd);
		return composite;
	}
	
	protected Control createContents(Composite parent) {
		String text="<form><p>In order to communicate with the Dorvavia import servlet an import servlet url, a valid username and password is needed.</p></form>";
		createFormText(parent,text, 300);
		
		Composite importUrlComposite = createComposite(parent, 2);
		createLabel(importUrlComposite,"URL to import servlet",120);
		importUrlField=createTextField(importUrlComposite,250);
		
		Composite userNameComposite = createComposite(parent, 2);
		createLabel(userNameComposite,"Username",120);
		userNameField=createTextField(userNameComposite,150);
		
		Composite passwordComposite = createComposite(parent, 2);			
		createLabel(passwordComposite,"Password",120);
		passwordField=createPasswordField(passwordComposite,150);		
		
		// Fields are filled only after all three are created, since initializeValues writes into
		// each one.
		initializeValues();		
		return new Composite(parent,SWT.NONE);
	}	

	public void init(IWorkbench workbench) {
	}

	/**
	 * The page is registered as listener on every field, but edits are read only in performOk.
	 */
	public void modifyText(ModifyEvent e) {
	}
	
	/**
	 * Only the widgets change here; nothing reaches the store until performOk, so cancelling after
	 * Defaults keeps the stored values.
	 */
	protected void performDefaults() {
		final IPreferenceStore preferences = getPreferenceStore();
		importUrlField.setText(preferences.getDefaultString(Preferences.IMPORT_URL));
		userNameField.setText(preferences.getDefaultString(Preferences.USERNAME));
		passwordField.setText(preferences.getDefaultString(Preferences.PASSWORD));
		super.performDefaults();
	}
	
	/**
	 * Writes the field text as it is, empty strings included, then saves so the values persist
	 * across restarts; returning true lets the dialog close.
	 */
	public boolean performOk() {
		final IPreferenceStore preferences=Activator.getDefault().getPreferenceStore();
		
		preferences.setValue(Preferences.IMPORT_URL, importUrlField.getText());
		preferences.setValue(Preferences.USERNAME, userNameField.getText());
		preferences.setValue(Preferences.PASSWORD, passwordField.getText());
		Activator.getDefault().savePluginPreferences();		
		return true;
	}  
    
    /**
     * Makes getPreferenceStore in initializeValues and performDefaults read the same store that
     * Preferences uses.
     */
    protected IPreferenceStore doGetPreferenceStore() {
		return Activator.getDefault().getPreferenceStore();
    }
}
