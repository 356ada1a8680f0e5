package com.lornetra.talriLia.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous file utilities.
 * 
 */
public class FileUtil {
	/**
	 * Max buffer size for byte IO operations. (8k)
	 */
	private static final int MAX_BUFFER_SIZE = 8*1024;
	private static final String TAG = FileUtil.class.getSimpleName();
	
	/**
	 * Copies file A to the end of file B.
	 * @param fileA "Donor" file
	 * @param fileB "Host" file
	 * @throws IOException 
	 */
	public static final void appendFileToFile(File fileA, File fileB) throws IOException {
		// Locks on the class, not on the files, so this does not exclude appendToFile, which locks
		// on the File object.
		synchronized(FileUtil.class) {
			InputStream fis  = new BufferedInputStream(new FileInputStream(fileA), MAX_BUFFER_SIZE);
			OutputStream out = new FileOutputStream(fileB, true);
			copyInToOut(fis, out);
			fis.close();
			out.close();
		}
	}

	/**
	 * Append bytes to the end of the given file.
	 * @param file target file
	 * @param bytes byte data
	 * @throws IOException on IO error
	 */
	public static final void appendToFile(File file, byte[] bytes) throws IOException {
		// Locks on this File instance only; another File object for the same path is not excluded.
		synchronized (file) {
			if (!file.exists()) {
				file.createNewFile();
			}
			
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file, true), MAX_BUFFER_SIZE);
			int j = bytes.length, k = 0;
			
			while (j > 0) {
				final int l = Math.min(j, MAX_BUFFER_SIZE);
				out.write(bytes, k, l);
				j -= l;
				// The offset advances by the full buffer size, which is correct because every
				// chunk except the last is exactly MAX_BUFFER_SIZE.
				k += MAX_BUFFER_SIZE;
			}
			
			out.close();
		}
	}
	
	/**
	 * Converts an app asset to a JSONArray. See {@link #assetToJsonObject(Activity, String)} 
	 * for additional usage notes.
	 * 
	 * @param activity Host activity
	 * @param assetName Name of the asset to convert
	 * @return JSONArray instance
	 * @throws IOException Asset read or JSON creation failed
	 * @throws JSONException Asset parsing failed
	 */
	public static JSONArray assetToJsonArray(Activity activity, String assetName) throws IOException, JSONException {
		InputStream in = activity.getAssets().open(assetName);
		String contents = readEntireFile(in, MAX_BUFFER_SIZE);

		in.close();
		
		return new JSONArray(contents);
	}
	
	/**
	 * Converts an app asset to a JSONObject instance.
	 * 
	 * @param activity Host activity
	 * @param assetName Name of the asset to convert
	 * @return JSONObject instance
	 * @throws IOException Asset read or JSON creation failed
	 * @throws JSONException Asset parsing failed
	 */
	public static JSONObject assetToJsonObject(Activity activity, String assetName) 
			throws IOException, JSONException {
		
		InputStream in = activity.getAssets().open(assetName);
		String contents = readEntireFile(in, MAX_BUFFER_SIZE);
		
		in.close();
		
		return new JSONObject(contents);
	}
	
	/**
	 * Copies file A to file B.  If files cannot be read for whatever reason, an IOException is thrown.
	 * 
	 * @param src Source file
	 * @param dest Destination path
	 * @throws IOException 
	 * @throws {@link NullPointerException} if either file is null
	 */
	public static final synchronized void copy(File src, File dest) throws IOException {
		// The source is opened before dest is deleted, so a missing source throws without touching
		// dest.
		InputStream fis  = new BufferedInputStream(new FileInputStream(src), MAX_BUFFER_SIZE);
		
		if (dest.exists()) {
			dest.delete();
		}
		
		dest.createNewFile();
		
		OutputStream fos = new FileOutputStream(dest, false);
		copyInToOut(fis, fos);
		fos.close();		
		fis.close();
	}
	
	public static void copyInToFile(InputStream inStream, File outFile) throws IOException {
		FileOutputStream outStream = new FileOutputStream(outFile);
		copyInToOut(inStream, outStream);
		outStream.close();
	}
	
	public static void copyInToFile(InputStream inStream, String outFileName) throws IOException {
		copyInToFile(inStream, new File(outFileName));
	}
	
	/**
	 * Copies an input stream into an output stream.  Note that the streams will not be closed upon completion.
	 * @param in InputStream
	 * @param out OutputStream
	 * @return int The number of bytes copied
	 * @throws IOException
	 * @see DataInputStream#readFully(byte[])
	 */
	public static final int copyInToOut(InputStream in, OutputStream out) throws IOException {
		return copyInToOut(in, out, MAX_BUFFER_SIZE);
	}
	
	/**
	 * Copies an input stream into an output stream.  Note that the streams will not be closed upon completion.
	 * @param in InputStream
	 * @param out OutputStream
	 * @param bufferSize The size of the intermediate buffer
	 * @return int The number of bytes copied
	 * @throws IOException
	 * @see DataInputStream#readFully(byte[])
	 */
	public static final int copyInToOut(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] b = new byte[bufferSize];
		
		return copyInToOut(in, out, b);
	}
	
	/**
	 * Copies an input stream into an output stream.  Note that the streams will not be closed upon completion.
	 * @param in InputStream
	 * @param out OutputStream
	 * @param buffer The buffer to use for the copy
	 * @return int The number of bytes copied
	 * @throws IOException
	 * @see DataInputStream#readFully(byte[])
	 */
	public static int copyInToOut(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int j = 0;
		
		// Loops until read returns -1. A zero-length read adds nothing and continues.
		for (int k = in.read(buffer, 0, buffer.length); k != -1;) {
			j += k;
			out.write(buffer, 0, k);
			k = in.read(buffer, 0, buffer.length);
		}
		
		return j;
	}
	
	/**
	 * Copies up to <code>bufferSize</code> bytes from an input stream directly into an output stream.
	 * If there are more bytes available, they must be read in subsequent calls to this method.
	 * <p>
	 * This method is useful for copying single or multiple byte ranges from a streaming source into an
	 * output stream, where it is not necessary to have the complete set of data on-hand before processing.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @param bufferSize Maximum byte length of the copy operation
	 * @return Actual number of bytes read, or -1 at end of stream
	 * @throws IOException on IO error
	 */
	public static final int copyPartialInToOut(InputStream in, OutputStream out, int bufferSize ) throws IOException {
		byte[] b = new byte[bufferSize];
		int k = in.read(b, 0, b.length);
		
		if (k != -1) {
			out.write(b, 0, k);
		}
		
		return k;
	}
	
	/**
	 * Copies up to <code>bytes.length</code> bytes from an input stream directly into an output stream.
	 * If there are more bytes available, they must be read in subsequent calls to this method.
	 * <p>
	 * This method is useful for copying single or multiple byte ranges from a streaming source into an
	 * output stream, where it is not necessary to have the complete set of data on-hand before processing.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @param bytes byte array to copy into
	 * @return Actual number of bytes read, or -1 at end of stream
	 * @throws IOException on IO error
	 */
	public static final int copyPartialInToOut(InputStream in, OutputStream out, byte[] bytes) throws IOException {
		// A return of 0 is possible and is not end of stream; callers loop until -1.
		int k = in.read(bytes, 0, bytes.length);
		
		if (k != -1) {
			out.write(bytes, 0, k);
		}
		
		return k;
	}
	
	/**
	 * Computes an SHA-1 digest for the given file and sums its bytes.
	 * @param path unused
	 * @param uri file to compute digest for
	 * @return crude checksum
	 * @throws NoSuchAlgorithmException if SHA-1 is not supported
	 * @throws IOException on read error
	 */
	public static final synchronized long digest(String path, Uri uri) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		
		md.reset();
		
		File f = new File(uri.getPath());
		byte[] b = new byte[MAX_BUFFER_SIZE];
		InputStream in = new BufferedInputStream(new FileInputStream(f), MAX_BUFFER_SIZE);
		int j = 0;
		
		j = in.read(b);
		
		while (j != -1) {
			md.update(b, 0, j);
			j = in.read(b);
		}
		
		in.close();
		
		j = 0;
		b = md.digest();
		
		for (byte c : b) {
			j += ((int) c & 0xFF);
		}
		
		return j;
	}
	/**
	 * Retrieves the path for the specified subdirectory under the app's 
	 * private data directory.  If the directory does not exist, it is created.
	 * 
	 * @param context Calling context
	 * @param path Path to retrieve and/or create if necessary
	 * @return Directory path
	 */
	public static File getAppDir(Context context, String...path) {
		File file = context.getFilesDir();
		
		for (String f : path) {
			file = new File(file, f);
		}
		
		if (!file.exists()) {
			file.mkdirs();
		}
		
		return file;
	}
	
	/**
	 * Retrieves a path to the specified file under the app's private data directory.
	 * If necessary, the parent directory will be created under 
	 * {@link Context#getFilesDir()}.
	 * 
	 * @param context App context
	 * @param path Single path or list of files under the data directory
	 * @return Path to the specified file
	 */
	public static final File getAppFile(Context context, String...path) {
		File file = context.getFilesDir();
		
		//Generate the path
		for (String f : path) {
			file = new File(file, f);
		}
		
		// Only the parent directory is created; the file itself is not. The path must have a
		// parent below getFilesDir.
		if (!file.exists()) {
			//Create parent directories, if necessary
			file.getParentFile().mkdirs();
		}
		
		return file;
	}
	
	/**
     * Returns a path to the external storage directory.  Creates the directory if 
     * necessary.  The final path will be <code>&lt;ExternalStorage&gt;/&lt;app 
     * package&gt;</code>.
     * 
     * @param context Application context
     * @return Path to the external storage directory
     * @throws IOException if ESD is unmounted, or if directory generation fails
	 */
    public static final File getExternalStorageDir(Context context) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	throw new IOException("Can't write to storage - media not mounted?");
        }
        
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, context.getPackageName());
            
        if (!file.exists()) {
        	file.mkdirs();
        }
        
        // mkdirs' result is not checked; existence is checked again instead.
        if (!file.exists()) {
        	throw new IOException("Failed to create directories: " + file);
        }
        
        return file;
    }
    
    /**
     * Returns a reference to the given file on the external storage media.
     * 
     * @param context Application context
     * @param fileName Path to the file relative to the app's external folder
     * @return {@link File} for the given file
     * @throws IOException 
     */
    public static File getExternalStorageFile(Context context, String fileName) throws IOException {
        File file = new File(getExternalStorageDir(context), fileName);
        
        if (!file.exists()) {
        	file.getParentFile().mkdirs();
        }
        
        return file;
    }
    
    /**
     * Retrieves the total length of the specified stream by reading through its contents.
     * 
     * @param is InputStream to calculate length for
     * @return Length of the stream, in bytes
     * @throws IOException if {@link InputStream#read(byte[])} fails
     */
    public static long getLengthFromFileInputStream(InputStream is) throws IOException {
    	long j = 0;
    	byte[] b = new byte[MAX_BUFFER_SIZE];
    	
    	// Reads up to the end of the stream, which skip can pass or stop short of. The stream is
    	// consumed.
    	for (int k = is.read(b); k != -1;) {
    		j += k;
    		k = is.read(b);
    	}
    	
    	return j;
    }
    
    /**
     * Reads a file in its entirety to a String.  Note that this is only suitable for smaller text files.
     * @param fin
     * @return String - the text contents of the given File object
     * @throws IOException
     */
    public static String readEntireFile(File fin) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(fin), MAX_BUFFER_SIZE);
		String s = readEntireFile(in, MAX_BUFFER_SIZE);
		
		in.close();
		
		return s;
	}
    
    /**
     * Reads an entire input stream into a String.  See {@link #readEntireFile(File)} for usage
     * and a note about filesize.
     * @param in InputStream
     * @param bufferSize Buffer size to use in the read
     * @return String - the text contents of the given InputStream
     * @throws IOException
     */
    public static String readEntireFile(InputStream in, int bufferSize) throws IOException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		byte[] b = new byte[bufferSize];
		
		for (int k = in.read(b); k != -1;) {
			// The bytes are gathered and decoded once, so a multi-byte character split across reads
			// stays whole.
			sb.write(b, 0, k);
			k = in.read(b);
		}
		
		return sb.toString();
	}
    
    /**
     * Reads a file in its entirety to a List of Strings.  See {@link #readEntireFile(File)} for usage details.
     * @param fin
     * @return List - the text contents of the given File object
     * @throws IOException
     */
    public static List<String> readEntireFileAsList(File fin) throws IOException {
		List<String> list = new ArrayList<String>();
		char[] b = new char[MAX_BUFFER_SIZE];
		Reader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(fin), MAX_BUFFER_SIZE));
		
		for (int k = in.read(b); k != -1;) {
			// Each list entry is one read chunk, not one line; the reader keeps a multi-byte
			// character split across reads whole.
			list.add(new String(b, 0, k));
			k = in.read(b);
		}
		
		in.close();
		
		return list;
	}
    
    /**
     * @param context Calling context
     * @param name Name of the private file to read
     * @return An array of bytes representing the file's contents
     * @throws IOException on read error
     */
    public static final byte[] readFromAppFile(Context context, String name) throws IOException {
		FileInputStream fis = context.openFileInput(name);
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		byte[] b = new byte[MAX_BUFFER_SIZE];
		
		for (int j = fis.read(b);j != -1;) {
			sb.write(b, 0, j);
			j = fis.read(b);
		}
		
		fis.close();
		
		return sb.toByteArray();
	}
    
    /**
     * Intended to set the permissions for the given file; currently does nothing.
     * 
     * @param dest File
     * @param mode Permission bits
     */
    public static void setMode(File dest, int mode) {
    }
    
    /**
     * Writes the byte array to a file in the application subdirectory on non-volatile storage.
     * Synchronized to protect read operations.
     * 
     * @param context Calling Context
     * @param name Name of the private file to write to
     * @param bytes byte array (text content, for example)
     * @param mode Permission level of the private file
     * @throws IOException on write error
     */
    public static final synchronized void writeToAppFile(Context context, String name, byte[] bytes, int mode) throws IOException {
    	OutputStream fos = context.openFileOutput(name, mode);
		int j = bytes.length, k = 0;
		
		while (j > 0) {
			final int l = Math.min(j, MAX_BUFFER_SIZE);
			fos.write(bytes, k, l);
			j -= l;
			// Same chunking as appendToFile: full-size steps until the final partial chunk.
			k += MAX_BUFFER_SIZE;
		}
		
		fos.close();
    }
    
    /**
     * Downloads a given Bitmap from the provided URL.  
     * 
     * @param imageUrl A URL for a Bitmap file.  
     * @return The decoded bitmap, or null if there was an exception on or resulting from decode.
     * @throws IOException 
     */
	public static Bitmap DownloadBitmap(String imageUrl) throws IOException {
		URL worker = null;
		InputStream in = null;
		Bitmap bitmap = null;
		
		try {
			/* download the bitmap */
			worker = new URL(imageUrl);
			in = (InputStream) worker.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			bitmap = null;
		}
		
		return bitmap;
	}
}
