package com.dorvavia.eclipse.importer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "DorvaviaImporter"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
    private static Console console;
    
    
	/**
	 * The constructor
	 */
	public Activator() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		console = new Console();
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IOConsole[] {console});
        Preferences.setDefaults();
	}

	public void stop(BundleContext context) throws Exception {
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IOConsole[] {console});
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	public static Console getConsole() {
		return console;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
