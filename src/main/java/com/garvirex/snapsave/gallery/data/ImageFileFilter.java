/*
 * Accepts a file when its lowercased name ends with any of four suffixes. For example, "A.SNP"
 * passes because "a.snp" ends with "snp".
 */
package com.garvirex.snapsave.gallery.data;

import java.io.File;
import java.io.FileFilter;

public class ImageFileFilter implements FileFilter{

	private final String[] okFileExtensions = new String[] {"snp", "aaa", "bbb", "ccc"};

	public boolean accept(File file){
		for (String extension : okFileExtensions){
			if (file.getName().toLowerCase().endsWith(extension)){
				return true;
			}
		}
		return false;
	}
	
}
