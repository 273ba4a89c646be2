/*
 * Converts an image file to PDF on a background thread, handing the mode and color matrix
 * unchanged to ImagePdfConverter.imageFileToPdf. The listener gets onWriteStart before the work
 * starts and onFileWritten with the converter's result afterwards.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.manager.ImagePdfConverter;

public class ImageTransformTask extends AsyncTask
{
    float[] colorMatrix = null;
    private PathWrapper source = null;
    private PathWrapper target = null;
    int mode;
    private ResultListener listener = null;


    public interface ResultListener
    {
        void onWriteStart();
        void onFileWritten(PathWrapper f);
    }

    @Override
    protected Object doInBackground(Object... arg0)
    {
        return transformImage((Void[])arg0);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((PathWrapper)result);
    }

    public ImageTransformTask(PathWrapper source, PathWrapper target, int mode, float[] colorMatrix, ResultListener l)
    {
        this.source = source;
        this.target = target;
        this.mode = mode;
        this.listener = l;
        this.colorMatrix = colorMatrix;
    }

    @Override
    protected void onPreExecute()
    {
        if(listener!=null)
            listener.onWriteStart();
    }

    protected PathWrapper transformImage(Void... ignore)
    {
        PathWrapper result = null;
        // If either path is null, no conversion runs and the listener receives null.
        if(source!=null && target!=null)
         result = ImagePdfConverter.imageFileToPdf(source, target, mode, colorMatrix);
        return result;
    }

    protected void deliverResult(PathWrapper f)
    {
        // Let the caller know that the task is accomplished.
        if(listener!=null)
            listener.onFileWritten(f);
    }
}
