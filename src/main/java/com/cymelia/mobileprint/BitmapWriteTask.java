/*
 * Writes a Bitmap to a file on a background thread. If execute gets two size limits the bitmap
 * goes to PDF, and otherwise to PNG. The listener gets onWriteStart before the work and
 * onFileWritten after it, once the bitmap has been recycled. The path given at construction
 * supplies the parent folder and file name, and the converter's returned path then replaces it.
 */
package com.cymelia.mobileprint;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.manager.ImagePdfConverter;

public class BitmapWriteTask extends AsyncTask
{
    private Bitmap bitmap = null;
    private PathWrapper outputFile = null;
    private WriteListener listener = null;
    private boolean writeOption = false;

    public interface WriteListener
    {
        void onWriteStart();
        void onFileWritten(PathWrapper f);
    }

    public BitmapWriteTask(Bitmap bm, PathWrapper f, WriteListener l)
    {
        bitmap= bm;
        outputFile= f;
        listener= l;
    }
    
    /**
     * writeTrue is forwarded only to the PDF split; the three-argument constructor leaves it
     * false.
     */
    public BitmapWriteTask(Bitmap bm, PathWrapper f, WriteListener l, boolean writeTrue)
    {
    	bitmap= bm;
        outputFile= f;
        listener= l;
        writeOption= writeTrue;
    }

    @Override
    protected void onPreExecute()
    {
        if(listener!=null)
            listener.onWriteStart();
    }

    @Override
    protected Object doInBackground(Object... arg0)
    {
        // The execute arguments are copied into an Integer array so writeBitmap can read them as
        // sizes; a non-Integer argument makes the copy throw.
        return writeBitmap(java.util.Arrays.copyOf(arg0, arg0.length, Integer[].class));
    }

    @Override
    protected void onPostExecute(Object result)
    {
        finishWrite((PathWrapper)result);
    }

    protected PathWrapper writeBitmap(Integer... sizeParams)
    {
        if(bitmap==null)
            return null;

        // For example, execute(800, 1200) passes 800 as maxWidth and 1200 as maxHeight to the PDF
        // split, while execute() or execute(800) writes a PNG.
        if(sizeParams.length==2)
        {
            int maxWidth = sizeParams[0];
            int maxHeight = sizeParams[1];

            outputFile = ImagePdfConverter.splitBitmapToPdf(bitmap, maxWidth, maxHeight,
                outputFile.getParentFile(), outputFile.getName(), writeOption);
        }
        else
            outputFile = ImagePdfConverter.convertBitmapToPng(bitmap, outputFile.getParentFile(), outputFile.getName());
        return outputFile;
    }

    protected void finishWrite(PathWrapper result)
    {
        // Don't hold the bitmap in memory longer than we have to.
        if(bitmap!=null)
            bitmap.recycle();

        // Let the caller know that the task is accomplished.
        if(listener!=null)
            listener.onFileWritten(outputFile);
    }
}
