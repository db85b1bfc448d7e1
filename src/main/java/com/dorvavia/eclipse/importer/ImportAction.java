/*
 * Starts an import for the workspace file or folder picked in the current selection.
 * selectionChanged clears both fields and then keeps only the first file or folder it meets, so at
 * most one is set; run hands them to an ImportWorker, shows its progress in a dialog and schedules
 * the job.
 */
package com.dorvavia.eclipse.importer;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class ImportAction implements IObjectActionDelegate {
	
	private IFile selectedFile=null;
	private IFolder selectedFolder=null;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {}

	public void run(IAction action) {

		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();		
		// If neither field is set, the worker reports the unsupported selection on the console
		// rather than failing here.
		ImportWorker w=new ImportWorker(selectedFile,selectedFolder);
		progressService.showInDialog(null,w);
		w.schedule();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		selectedFile=null;
		selectedFolder=null;
		if(selection instanceof IStructuredSelection) {
			// Items that are neither files nor folders are skipped, and the loop stops at the
			// first match, so for a selection [folder, file] only the folder is kept.
			for (Iterator it = ((IStructuredSelection)selection).iterator(); it.hasNext();) {
				Object o = it.next();
				if (o != null && o instanceof IFile) {
					selectedFile=(IFile)o;
					break;
				} else if (o != null && o instanceof IFolder) {
					selectedFolder=(IFolder)o;
					break;
				}
			}
		}
	}
}
