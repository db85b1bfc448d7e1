/*
 * Background job that sends one workspace file, or a folder packed into a temporary jar, to the
 * configured import URL by HTTP PUT and copies the server's reply to the plug-in console. run
 * picks the data from the fields set in the constructor, builds the request URL from the stored
 * preferences, streams the body, then reads the response, advancing the monitor one unit for each
 * of four stages. checkCancel is polled between stages and inside each copy loop. Cancellation and
 * failures inside the request end as console messages, not as an error status.
 */
package com.dorvavia.eclipse.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class ImportWorker extends Job {

	/**
	 * run checks the file first, so if both fields are set the folder is ignored.
	 */
	IFile selectedFile;
	IFolder selectedFolder;
	
	public ImportWorker(IFile selectedFile,IFolder selectedFolder) {
		super("Import");
		this.selectedFile=selectedFile;
		this.selectedFolder=selectedFolder;
	}

	public IStatus run(IProgressMonitor monitor) {
		
		// This outer try catches only IOException from console writes and the final flush, close
		// and cleanup; the trace is printed and the job still returns OK.
		try {
			Console console=Activator.getConsole();
			console.activate();
			IOConsoleOutputStream consoleOs=console.newOutputStream();
			InputStream importData=null;
			HttpURLConnection conn=null;
			try {
				// Four units: prepare, connect, send, receive; each stage ends with a cancel check
				// and worked(1).
				monitor.beginTask("Import",4);
				
				String importArtefact;
				String type;
				String contentType;
				monitor.subTask("Preparing data to import");
				
				if(selectedFile!=null) {
					importData=selectedFile.getContents();
					// A single file goes out as XML labelled with the charset the workspace
					// reports for it, e.g. text/xml;charset=UTF-8.
					contentType=new StringBuffer("text/xml;charset=").append(selectedFile.getCharset()).toString();
					type="";
					importArtefact=selectedFile.getFullPath().toOSString();
				} else if(selectedFolder!=null) {
					importData=getTemporaryJarAsStream(selectedFolder);
					contentType="application/octet-stream";
					// Only folder uploads add this parameter; it begins with & because it is
					// appended after result=true.
					type="&type=jar";
					importArtefact=selectedFolder.getFullPath().toOSString();
				} else {
					// The general catch below turns this into an 'Import failed' console line.
					throw new UnsupportedOperationException("Could not handle the selected object(s).");
				}
				checkCancel(monitor);
				monitor.worked(1);
					
				monitor.subTask("Connecting to server");
				consoleOs.write("\nImporting ");
				consoleOs.write(new StringBuffer("'").append(importArtefact).append("'").toString());
				consoleOs.write(" to ");
				consoleOs.write(new StringBuffer("'").append(Preferences.getImportUrl()).append("'").toString());
				consoleOs.write(" by http put.\n");
				consoleOs.flush();

				// Username and password are URL-encoded as UTF-8 and sent as query parameters,
				// e.g. a username 'a b' becomes username=a+b.
				URL url=new URL(new StringBuffer(Preferences.getImportUrl()).append("?username=").append(URLEncoder.encode(Preferences.getUsername(),"UTF-8")).
						append("&password=").append(URLEncoder.encode(Preferences.getPassword(),"UTF-8")).append("&result=true").append(type).toString());
				conn=(HttpURLConnection)url.openConnection();	
				// setDoOutput has to be set before connect and getOutputStream, otherwise no PUT
				// body can be written.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Content-Type",contentType);
				conn.connect();
				checkCancel(monitor);
				monitor.worked(1);
				
				monitor.subTask("Sending data to server");
				int read=0;
				final byte[] buf=new byte[1024];
				OutputStream os=conn.getOutputStream();				
				// Copies in 1024-byte chunks and checks for cancel before each read, so a large
				// upload can stop mid-stream.
				while(true) {
                    checkCancel(monitor);
					read=importData.read(buf,0,1024);
					if(read==-1)
						break;
					os.write(buf,0,read);
				}
				// Closing the output stream completes the request body before the response code is
				// requested.
				os.close();
				importData.close();		
				checkCancel(monitor);
				monitor.worked(1);
				
				monitor.subTask("Wating for response from server");
				int code=conn.getResponseCode();
				// A 2xx body is copied to the console verbatim; 5xx gets a fixed hint to see the
				// server log, and any other code, e.g. 401, is printed with its status message.
				if(code>=200 && code<300) {
					consoleOs.write("Import succeded:\n");
					InputStream resultIs=conn.getInputStream();
					while(true) {
                        checkCancel(monitor);
						read=resultIs.read(buf,0,1024);
						if(read==-1)
							break;
						consoleOs.write(buf,0,read);
					}
					consoleOs.write("\n");
					resultIs.close();
				} else if(code>=500) {
					consoleOs.write("Import failed, check import servlet log file for details.\n");
				} else {
					consoleOs.write(new StringBuffer("Import failed (").append(code).append(") with message '").append(conn.getResponseMessage()).append("'.\n").toString());
				}
				checkCancel(monitor);
				monitor.worked(1);
			} catch (InterruptedException e) {
                consoleOs.write("Import canceled, check import servlet log for details.\n");
			} catch (Exception e) {
				consoleOs.write(new StringBuffer("Import failed: ").append(e.getMessage()).append("\n").toString());
			} finally {
				monitor.done();
				if(importData!=null)
					importData.close();
				if(conn!=null)
					conn.disconnect();
			}
			consoleOs.flush();
			consoleOs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Turns a cancel request into an exception so any stage can jump straight to the cancel
	 * handler in run.
	 */
	private void checkCancel(IProgressMonitor monitor) throws InterruptedException {
		if(monitor.isCanceled()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Recursively writes every regular file under dir as a jar entry named by its path relative to
	 * the starting folder with / separators, e.g. dir/a/b.xml becomes entry a/b.xml; an empty
	 * entryPath marks the top level. Directories get no entries of their own, so empty directories
	 * are left out.
	 */
	private void addToJar(JarOutputStream jos,File dir,String entryPath) throws IOException {
		if(entryPath.length()!=0) {
			entryPath=new StringBuffer(entryPath).append("/").toString();
		}
		File[] files=dir.listFiles();
	    for(int i=0;i<files.length;i++) {
			if(!files[i].isDirectory()) {
		    	ZipEntry entry=new ZipEntry(new StringBuffer(entryPath).append(files[i].getName()).toString());
		    	jos.putNextEntry(entry);
		    	InputStream is=new FileInputStream(files[i]);
		    	byte[] buf = new byte[1024];
		    	while(true) {
		    		int read=is.read(buf,0,1024);
		    		if(read==-1)
		    			break;
		    		jos.write(buf,0,read);
		    	}
		    	is.close();
			} else {
				addToJar(jos,files[i],new StringBuffer(entryPath).append(files[i].getName()).toString());
			}
		}					
	}
	
	/**
	 * The jar is closed before it is reopened for reading so all entries and the central directory
	 * are written; the temporary file is marked for deletion at JVM exit.
	 */
	private InputStream getTemporaryJarAsStream(IFolder folder) throws IOException {

		// create temporary file
		File jarFile=File.createTempFile("import_",".jar");
		jarFile.deleteOnExit();
		JarOutputStream jos=new JarOutputStream(new FileOutputStream(jarFile));
		File dir=folder.getLocation().toFile();		
		addToJar(jos,dir,"");
		jos.close();
		return new FileInputStream(jarFile);
	}
}
