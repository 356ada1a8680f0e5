/*
 * Has one static helper that streams any input into a file in 4 KB chunks. The caller hands over
 * ownership of the input stream, because both streams are closed even when the copy fails.
 */
package com.lornetra.talriLia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the device-check SDK's files out of the APK's assets.
 */
public class InAuthAssetManager {

	/** Writes the whole stream to the file (replacing what was there) and closes both. */
	public static void InAuthCopyInputStreamToFile(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 only at the end of the stream; a short read writes only the bytes it
			// filled.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
