/*
 * Wraps a File, copying its name, path, length and URI and URL path strings into public fields
 * once, at construction. The is* methods instead ask the wrapped File each time they are called,
 * so they need an instance built with the File constructor.
 */
package jp.brisarex.js.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class JFile {
	
	public String name = "";

	public String path = "";

	public String type = "";

	public long size = 0;

	public String urn = "";

	public String uri = "";

	public String url = "";
	
	private File myfile;

	public boolean isfile = true;
	
	public boolean isdir = true;
	
	public JFile() {
		name = "test";
	}

	public JFile(File my) {
		myfile = my;
		name = myfile.getName();
    	path = myfile.getPath();
    	size = myfile.length();
    	URI myuri = myfile.toURI();
    	uri = myuri.getPath();
    	urn = myuri.getPath();
		try {
			URL myurl= myuri.toURL();
	    	url = myurl.getPath();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// isfile and isdir keep the state at construction and do not follow later changes on disk,
		// unlike isFile() and isDirectory().
		isfile = isFile();
		isdir = isDirectory();
	}
	
	//f.isFile()
	public boolean isFile() {
		return myfile.isFile();
	}

	//f.isDirectory()
	public boolean isDirectory() {
		return myfile.isDirectory();
	}

	//f.isHidden()
	public boolean isHidden() {
		return myfile.isHidden();
	}

}
