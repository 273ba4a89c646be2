/*
 * Turns an incoming Android intent into a local file, wrapped in a PathWrapper, that can be
 * printed. buildTransformer first works out a URI and a file name, either from the EXTRA_STREAM
 * extra or from the intent's data URI and MIME type. It then picks one way to get a file: use a
 * file-scheme path as it is, copy a content stream into a temp directory, copy the stream into app
 * storage, or, as a last resort, write the extras out as text. The helpers share the context and
 * intent held by the base class. The copy helpers return null when they fail, and exceptions
 * thrown while choosing or copying are logged and leave the result null.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.CursorLoader;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.ContentResolverWrappers;
import com.valmelix.transformer.wrapper.FileCreator;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.utils.FileStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentFileReader  extends IntentTransformerTask{
	private static final String TAG = FPReflect.getSimpleName(IntentFileReader.class);
	
	public IntentFileReader(Context context, Intent intent) {
		super(context, intent);
	}

	/**
	 * Returns null when the intent is null, when no branch below matches, or when the copy step
	 * fails.
	 */
	@Override
	public PathWrapper buildTransformer() {
		PathWrapper pathWrapper = null;
        
        if (null != intent) { 
        	String fileName = null;
	        Uri intentUri = null;
	        String mimeType = null;
	        String extension = null;

	        if(intent.hasExtra(Intent.EXTRA_STREAM)) {
	        	Bundle extra = intent.getExtras();
	        	String stream = extra.get(Intent.EXTRA_STREAM).toString();
	        				
	            intentUri = Uri.parse(stream);
	            
	            if(hasExtension(stream)) {
	            	fileName = stream.substring(stream.lastIndexOf("/") + 1);
	            }
	            else {
	            	fileName = getFileNameFromUri(intentUri);
	            }
	            
	            Logger.i(TAG, "DataParser: extra fileName=" + fileName);
	        }
	        else {
	            // With no stream extra, the data URI is used. If no name can be resolved but the
	            // MIME type maps to an extension, the name becomes the untitled string plus that
	            // extension.
	            mimeType = getMimeType();
	            intentUri = FPIntent.getDataUri(intent);
	        	extension = AppServices.getExtensionFromMimeType(mimeType); 
	        	fileName = getFileNameFromUri(FPIntent.getDataUri(intent));
	        	
	        	if(fileName == null && extension != null)
	        		fileName = context.getString(R.string.SDE_UNTITLED2) + "." + extension;
	        	
	        	Logger.i(TAG, "DataParser: fileName=" + fileName);
	        }
	        
	        try {
				// File-scheme URIs are used in place and nothing is copied.
				if ((intentUri != null) && intentUri.getScheme().equalsIgnoreCase("file")) {
					pathWrapper = new PathWrapper(intentUri.getPath());
				}
				else if ((intentUri != null) && intent.hasExtra(Intent.EXTRA_STREAM)) {
					if(intentUri.getScheme().equalsIgnoreCase("content")) { 
						String[] projection = new String[] {
		        		OpenableColumns.DISPLAY_NAME,
		        		OpenableColumns.SIZE };
		
						 Cursor cursor = ContentResolverWrappers.query(context.getContentResolver(),
								 intentUri, projection, null, null, null);
						 try {
						 final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						 cursor.moveToFirst();
						
						 pathWrapper = saveToTempFile(
								 AppStorage.openInputStream(context.getContentResolver(), intentUri),
								 fileName == null ? cursor.getString(nameIndex) : fileName);
						 } finally {
							 if (cursor != null) cursor.close();
						 }
					}
					else {
						pathWrapper = new PathWrapper(intentUri.getPath());
					}
				}		
			    else if((fileName != null) && (intentUri != null) && (intentUri.getScheme() != null)) {
		        	if (AppServices.isStorageAvailable()) {
		        		pathWrapper = saveToStorage(AppStorage.openInputStream(context.getContentResolver(), intentUri), fileName);
		        	}
		        	else {
		        		AppServices.showMessage(context, context.getString(R.string.SDE_NO_STORAGE_CARD));
		        	}
		        }          						
		        else if ((intent.getExtras() != null) && (fileName != null)) {
		        	pathWrapper = saveToStorage(bundleToStream(intent.getExtras()), fileName);
		        }
	        }
	        catch(Exception e) {
	        	Logger.e(TAG, "getFile", e); 
	        }
        }

        return pathWrapper;
	}
	
	/**
	 * True only when the last path segment has a dot after its first character: "a/b.txt" is true,
	 * but "a/.hidden" is false because the dot is at index 0.
	 */
	private boolean hasExtension(String str) {
		String relURI = str.substring(str.lastIndexOf("/") + 1);
		return relURI.lastIndexOf(".") > 0;
	}

    /**
     * Writes each entry as "key : value" with no separator between entries, encoded in the
     * platform's default charset.
     */
    private InputStream bundleToStream(Bundle b) {
        StringBuilder sb = new StringBuilder();

        for (String k : b.keySet()) {
            String s = String.format("%s : %s", k, b.get(k));
            sb.append(s);
        }

        byte[] bb = sb.toString().getBytes();
        return new ByteArrayInputStream(bb);
    }
    
	/**
	 * For file URIs this returns the full path, and baseName strips it later. For content URIs it
	 * queries the media TITLE, MIME_TYPE and DISPLAY_NAME columns. When the title and MIME type
	 * are both present, it returns the title plus the extension AppServices maps the type to;
	 * otherwise it returns DISPLAY_NAME. Errors are logged and whatever was found so far is
	 * returned.
	 */
	private String getFileNameFromUri(Uri uri) {
    	String fileStr = null;
       
        try {
        	if((uri != null) && (uri.getScheme() != null)) {
        		Logger.d(TAG, "url schema :" + uri.getScheme());
	            if (uri.getScheme().equalsIgnoreCase("file")) {
	                fileStr = uri.getPath();
	            } else if (uri.getScheme().equalsIgnoreCase("content")) {
	                fileStr = null;
	                String[] projection = { MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME };
	                CursorLoader cl = new CursorLoader(context, uri, projection, null, null, null);
	                // loadInBackground runs the query right away on the calling thread.
	                Cursor cur = cl.loadInBackground();
	
	                if (cur != null) {
	                	try {
	                	final int nameIndex = cur.getColumnIndex(MediaStore.Images.Media.TITLE);
						cur.moveToFirst();
         
						if(nameIndex != -1) {
							fileStr = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.TITLE));
	                		String mimeType = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
	                		                	
	                		if((null != fileStr) && (fileStr.length() > 0) && (null != mimeType)) {
	                			String extension = AppServices.getExtensionFromMimeType(mimeType);	
	                			 
	                			if (extension != null) {
		                			fileStr = String.format("%s.%s", fileStr, extension);
							 	}
	                			
	                			return fileStr;
		                	}
	                		else {
		    					fileStr = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
		                	}
	                	}
	                	else {
	    					fileStr = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
	                	}
	                	} finally {
	                		cur.close();
	                	}
	                }
	            }
        	}
        } catch (Throwable e) {
        	Logger.e(TAG, "getFileName", e);
        }

        return fileStr;
	}
	
	/**
	 * Copies the stream into the temp_storage_dir folder under the app storage root. Any existing
	 * file with the same name is deleted first, and missing parent folders are created. Both
	 * streams are closed in every case, and the path is returned only if the read loop reached end
	 * of stream.
	 */
	private PathWrapper saveToTempFile(InputStream inStream, String fileName) {
		OutputStream out = null;
    	PathWrapper pathWrapper = new PathWrapper(AppStorage.getStorageDirectory().getPath() + "/" + context.getString(R.string.temp_storage_dir), baseName(fileName));
    
    	if (pathWrapper.exists()) {
    		pathWrapper.delete();
    	}
    	pathWrapper.getParentFile().mkdirs();

    	try {
    		out = new FileCreator.WrappedFileOutputStream(pathWrapper);
    	} catch (Exception e) {
    		Logger.printStackTrace(e);
    	} 

    	// Copies in 1024-byte chunks until read returns -1.
    	byte[] buffer = new byte[1024];
    	int len;
    	boolean copied = false;
    	
    	try {
    		while ((len = inStream.read(buffer)) != -1) {
    			out.write(buffer, 0, len);
    		}
    		copied = true;
    	} catch (Exception e) {
    		Logger.printStackTrace(e);
    	} finally {
    		try{
	    		if(inStream != null)
	    			inStream.close();
    		}
    		catch (IOException e) {
    			Logger.printStackTrace(e);
            }
	        
	        if(out != null) {
	        	try {
	        		out.close();
	        	} catch (IOException e) {
	                Logger.printStackTrace(e);
	            }
	        }
    	}
  
    	return copied ? pathWrapper : null;
    }
	
    /**
     * Writes into the AppServices storage directory and first deletes any older file with the same
     * name. Returns null when FileStorage.writeStream reports failure.
     */
    private PathWrapper saveToStorage(InputStream is, String fileName)
    {
    	PathWrapper pathWrapper = new PathWrapper(AppServices.getStorageDirPath(), baseName(fileName));
    	
    	if (pathWrapper.exists()) {
    		pathWrapper.delete();
    	}
    	
    	if (!FileStorage.writeStream(is, pathWrapper.getPath())) {
    		pathWrapper = null;
    	}
    	
    	return pathWrapper;
    }
    
    /**
     * Keeps only the text after the last slash, so "../../x.pdf" becomes "x.pdf". An empty result,
     * ".", or ".." is replaced by the untitled string; for example "dir/" ends up untitled.
     */
    private String baseName(String fileName) {
    	if (fileName == null) {
    		return null;
    	}
    	String name = fileName.substring(fileName.lastIndexOf('/') + 1);
    	if (name.length() == 0 || name.equals(".") || name.equals("..")) {
    		name = context.getString(R.string.SDE_UNTITLED2);
    	}
    	return name;
    }
    
   	/**
   	 * Prefers the type declared on the intent. When there is none, it asks the content resolver
   	 * for the data URI's type; a failure there is logged and null is returned.
   	 */
   	private String getMimeType () {
    	String type = intent.getType();

		if (type == null) {
			try {
				Uri uri = FPIntent.getDataUri(intent);
    			type = AppStorage.getType(context.getContentResolver(), uri);
    		} catch (Throwable e) {
    			Logger.w(TAG, "get type fail", e);
    		}
        }
				
		return type;
   	}
}
