/*
 * Caches a MimeTypeInfo object in a private app file using Java object serialization, so it can be
 * read back after a restart. Saving replaces the file wholesale and reports success as a boolean.
 * Loading returns the object or null, and deletes the file whenever it cannot be read back. Both
 * methods share only the Context given to the constructor and the fixed file name.
 */
package com.cymelia.mobileprint.manager;

import android.content.Context;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.MimeTypeInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MimeTypeStore
{
    private static final String TAG = FPReflect.getSimpleName(MimeTypeStore.class);

    private Context context = null;

    /**
     * @param context The context to use.
     */
    public MimeTypeStore(Context context)
    {
        this.context = context;
    }

    /**
     * Saves the supported mime types locally.
     * 
     * @param mimeTypeInfo The supported mime types.
     * @return True if the mime types were saved locally, otherwise false.
     */
    public boolean saveMimeTypeInfo(MimeTypeInfo mimeTypeInfo)
    {
        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;
        boolean result = false;

        try
        {
            // The old file is removed before writing. A file left partly written by a failed save
            // is later caught by loadMimeTypeInfo, which deletes it when deserialization fails.
            AppStorage.deleteFile(context, "mimetype_info");
            fileOut = context.openFileOutput("mimetype_info", Context.MODE_PRIVATE);
            objOut = new ObjectOutputStream(fileOut);
            // MimeTypeInfo and everything it references must be Serializable; otherwise this
            // throws and false is returned.
            objOut.writeObject(mimeTypeInfo);
            // Set only after writeObject succeeds. A failure while closing afterwards returns
            // false.
            result= true;
        }
        catch(Exception e)
        {
            Logger.e(TAG, "StoreMimeTypeInformation: ", e);
        }
        finally
        {
            try
            {
                if(objOut != null)
                {
                    // Closing the object stream also closes fileOut, so the second close below
                    // acts on an already closed stream and does nothing.
                    objOut.close();
                }
                if(fileOut != null)
                {
                    fileOut.close();
                }
            }
            catch (Exception e)
            {
                Logger.e(TAG, "StoreMimeTypeInformation: ", e);
                result = false;
            }        
        }

        return result;
    }

    /**
     * Loads the mime types that were saved locally.
     * 
     * @return The mime types that were saved locally.
     */
    public MimeTypeInfo loadMimeTypeInfo()
    {
        MimeTypeInfo mimeTypeInfo = null;
        FileInputStream inputStream = null;
        ObjectInputStream objectInput = null;

        try
        {
            inputStream = context.openFileInput("mimetype_info");     
            objectInput = new ObjectInputStream(inputStream);
            Object object = objectInput.readObject();
            // A missing file, an incompatible serialized class or an object of the wrong type all
            // end in the catch below.
            mimeTypeInfo = (MimeTypeInfo)object;
        }

        catch(Exception ex)
        {
            Logger.printStackTrace(ex);
            // Deleting the unreadable file lets the next save start clean and stops every later
            // load from failing the same way.
            AppStorage.deleteFile(context, "mimetype_info");
        }
        finally
        {
            try
            {
                if(objectInput != null)
                {
                    objectInput.close();
                }
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Null when no file existed or when it could not be read as a MimeTypeInfo.
        return mimeTypeInfo;
    }
}
