/*
 * Extracts only the first entry of a zip stream into one output file, reporting progress to a
 * ProgressListener as bytes written against the entry's declared size.
 */
package com.lornetra.talriLia.common.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private static final String TAG = ZipUtil.class.getSimpleName() ;
	private static final int BUFFER_SIZE = 16 * 1024 ;

	public static boolean unzip( ZipInputStream zis, String outputFile, ProgressListener l ) throws FileNotFoundException, IOException {
		// The output file is opened before the entry is checked, so an archive with no entries
		// still creates an empty file and returns false.
		OutputStream os = new BufferedOutputStream( new FileOutputStream( outputFile ) ) ;
		ZipEntry ze = zis.getNextEntry() ;
		boolean success = ze != null ;
		if (success) {
			byte[] buf = new byte[ BUFFER_SIZE ] ;
			// getSize() returns -1 when the size is not recorded, so the total passed to the
			// listener can be -1.
			long toWrite = ze.getSize() ;
			long written = 0 ;
	        written += FileUtil.copyPartialInToOut( zis, os, buf ) ;
	        // Progress is published after each of the three copy calls, with written as the
	        // running total.
	        l.onPublishProgress( written, toWrite ) ;
	        written += FileUtil.copyPartialInToOut( zis, os, buf ) ;
	        l.onPublishProgress( written, toWrite ) ;
	        written += FileUtil.copyInToOut( zis, os, buf ) ;
	        l.onPublishProgress( written, toWrite ) ;
	        os.close() ;
		}
		return success ;
	}
}
