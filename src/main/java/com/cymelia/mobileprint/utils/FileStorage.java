/*
 * Reads and writes app files: raw streams and byte arrays to a path or to the context's private
 * storage, whole text files into a string, and serialized Java objects in the app directory. Each
 * method opens its own streams and closes them in a finally block. On failure it logs the stack
 * trace and returns false or null instead of throwing. writeStream and writeBytesWithMode delete
 * the partly written file when a write fails.
 */
package com.cymelia.mobileprint.utils;

import android.content.Context;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.FileCreator;
import com.valmelix.transformer.wrapper.FileOpener;
import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage {

	/**
	 * Absolute path of the storage directory, resolved once when the class loads.
	 */
	public static final String baseDir = AppStorage.getStorageDirectory().getAbsolutePath();
	
	// Copies the stream into the file and closes both; a partly written file is removed on failure
	public static boolean writeStream(InputStream inStream, String toFileName) {
        FileOutputStream fileStream = null;
        
        try {            
        	fileStream = new FileCreator.WrappedFileOutputStream(toFileName);
	        
	        int bytesRead = -1;
	        byte[] buffer = new byte[1024 + 2];
	        
	        // read returns -1 only at end of stream, and each pass writes just the bytesRead bytes
	        // actually filled, so a final short read of 300 bytes writes 300, not the whole
	        // buffer.
	        while ((bytesRead = inStream.read(buffer)) != -1) {
	        	fileStream.write(buffer, 0, bytesRead);
	        }
	        fileStream.flush();	        
	        
        } catch (Exception ex) {
        	Logger.printStackTrace(ex);
        	new PathWrapper(toFileName).delete(); // cleanup file
        	return false;
        } finally {
        	// The caller's input stream is closed here even on success, so it cannot be read again
        	// afterwards.
        	if (inStream != null) try {inStream.close();} catch (IOException e) {}
        	if (fileStream != null) try {fileStream.close();} catch (IOException e) {}
        }
        return true;
	}
	
	public static boolean writeBytes(Context myContext, String fileName, byte[] byteArray) {
		return writeBytesWithMode(myContext, fileName, byteArray, Context.MODE_PRIVATE);
	}
	
	public static boolean writeBytesWithMode(Context myContext, String fileName, byte[] byteArray, int mode) {
		BufferedOutputStream fileStream = null;
		try {
			// With no context, fileName is treated as a file path; otherwise it names a file in
			// the context's private storage, opened with the given mode, which writeBytes passes
			// as MODE_PRIVATE.
			if (myContext == null) {
				fileStream = new BufferedOutputStream(new FileCreator.WrappedFileOutputStream(fileName));
			} else {
				fileStream = new BufferedOutputStream(myContext.openFileOutput(fileName, mode));
			}
			fileStream.write(byteArray);
	        fileStream.flush();	        
	        
        } catch (Exception ex) {
        	Logger.printStackTrace(ex);
        	// Cleanup matches how the file was opened: deleteFile for a private file, a path
        	// delete otherwise.
        	if (myContext != null) myContext.deleteFile(fileName); else new PathWrapper(fileName).delete(); // cleanup file
        	return false;
        } finally {
        	if (fileStream != null) try {fileStream.close();} catch (IOException e) {}
        }
        return true;
	}
	
	public static String readText(Context myContext, String fileName) {
		 return readString(myContext, fileName, null);	 
	}
	
	// Lines are joined without separators; returns null on failure
	public static String readString(Context myContext, String fileName, InputStream fileStream) {
		BufferedReader bufferedStream = null;
        try {	        	        
	        // The source is chosen in order: with a context, fileName is opened from private
	        // storage; else a non-null fileName is opened as a path; else the passed stream is
	        // read as is. With no context, no fileName and no stream, building the reader throws
	        // and null is returned.
	        if (myContext != null) {
	        	fileStream = myContext.openFileInput(fileName);
	        } else if (fileName != null) {
	        	fileStream = new FileOpener.WrappedFileInputStream(fileName);
	        }           
	        // The reader decodes bytes with the platform default charset.
	        bufferedStream = new BufferedReader(new InputStreamReader(fileStream));
	        
	        StringBuilder total = new StringBuilder();
	        String line;
	        while ((line = bufferedStream.readLine()) != null) {
	        	total.append(line);
	        }
	        return total.toString();
        } catch (Exception ex) {
        	Logger.printStackTrace(ex);
        	return null;
        } finally {
        	if (bufferedStream != null) try {bufferedStream.close();} catch (IOException e) {}
        	// Whichever stream was picked above is closed here, including one passed in by the
        	// caller.
        	if (fileStream != null) try {fileStream.close();} catch (IOException e) {}
        }


	}
	
	public static boolean writeObject(Context myContext, Object object, String fileName) {
		ObjectOutputStream fileStream = null;
		try {
			// The object is written to fileName inside the app directory for this context,
			// replacing any earlier file of that name.
			PathWrapper cacheFileLegacy = new PathWrapper(AppStorage.getAppDirectory(myContext), fileName);
			fileStream = new ObjectOutputStream(new BufferedOutputStream(new FileCreator.WrappedFileOutputStream(cacheFileLegacy)));
	        fileStream.writeObject(object);
	        fileStream.flush();
        } catch (Exception ex) {
        	Logger.printStackTrace(ex);
        	return false;
        } finally {
        	try {
        		// A failure on close is only logged; the method still returns true once
        		// writeObject and flush have succeeded.
        		if (fileStream != null) fileStream.close();
        	} catch (IOException ex) {
        		Logger.printStackTrace(ex);
        	}
        }
        return true;
	}

	public static Object readObject(Context myContext, String fileName) {
		ObjectInputStream fileStream = null;
		Object result = null;
		try {
			PathWrapper cacheFileLegacy = new PathWrapper(AppStorage.getAppDirectory(myContext), fileName);
			// A missing file returns null at once without logging, the same result the caller gets
			// from a failed read.
			if (!cacheFileLegacy.exists()) {
				return null;
			}
			fileStream = new ObjectInputStream(new BufferedInputStream(new FileOpener.WrappedFileInputStream(cacheFileLegacy)));
			result = fileStream.readObject();
        } catch (Exception ex) {
        	Logger.printStackTrace(ex);
        } finally {
        	try {
        		if (fileStream != null) fileStream.close();
        	} catch (IOException ex) {
        		Logger.printStackTrace(ex);
        	}
        }
        // null here also covers any exception while opening or deserializing, which is only
        // logged.
        return result;
	}

}
