/*
 * Joins path segments into one path string with the platform separator.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.io.File;

public class FileUtils {

	/**
	 * Needs at least one argument; an empty call throws ArrayIndexOutOfBoundsException.
	 */
	public static String combinePaths(String... paths ) {
        File file = new File(paths[0]);
        
        for (int i = 1; i < paths.length ; i++) {
            file = new File(file, paths[i]);
        }
        
        return file.getPath();
    }
}
