/*
 * Console named by the plug-in ID, created without an image.
 */
package com.dorvavia.eclipse.importer;

import org.eclipse.ui.console.IOConsole;

public class Console extends IOConsole {
    
    public Console() {
        super(Activator.PLUGIN_ID,null);
    }
}
