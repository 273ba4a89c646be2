/*
 * Builds and runs the network tasks behind document preview, and decides what to do when the user
 * asks to print a local file. generatePreview and loadPreviewImage wrap the caller's callbacks in
 * listener objects that turn task events into callback calls, and pass the RestService client held
 * by RestServiceManager to the preview tasks. A downloaded preview image is decoded off the UI
 * thread by an inner AsyncTask and then placed into the given ImageView. handlePrintRequest is
 * static and independent of the client: it checks AppServices and then returns true to print now,
 * opens another app, starts PreviewActivity or shows a message.
 */
package com.cymelia.mobileprint.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.CodedText;
import com.cymelia.mobileprint.DownloadListener;
import com.cymelia.mobileprint.PageRange;
import com.cymelia.mobileprint.PreviewActivity;
import com.cymelia.mobileprint.PreviewCallback;
import com.cymelia.mobileprint.PreviewImageCallback;
import com.cymelia.mobileprint.PreviewImageTask;
import com.cymelia.mobileprint.PreviewJson;
import com.cymelia.mobileprint.PreviewTask;
import com.cymelia.mobileprint.PrintJobActivity;
import com.cymelia.mobileprint.ParamSetting;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.ValueListener;

import java.io.BufferedInputStream;
import java.io.IOException;

import xerox.cloudprint.RestService;

public class PrintActions extends RestServiceManager
{
    /**
     * Creates an instance of this class.
     * 
     * @param client The client to use.
     */
    public PrintActions(RestService client)
    {
        super(client);
    }

    /**
     * Only builds the task: it is returned without execute() being called here, unlike
     * loadPreviewImage, so the caller decides when it runs.
     */
    public PreviewTask generatePreview(String documentId, ParamSetting mimeType, final PreviewCallback callback)
    {
        ValueListener valueListener = new ValueListener()
        {
            @Override
            public void onTaskStart(TaskType taskType)
            {
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error)
            {
                // Failures of other task types are dropped, so the callback hears only about
                // preview generation failing.
                if (taskType == TaskType.GeneratePreview)
                {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onValue(CodedText codedText)
            {
                // A null codedText passes a null CodedText to the callback.
                callback.generatedPreview(toPreviewInfo(codedText));
            }
        };

        PreviewJson json = new PreviewJson();
        try
        {
            // The preview request takes the limit, text and index from the ParamSetting, plus a
            // copy of its page range or null when it has none.
            json.putPreviewInfo(mimeType.getLimit(), 
                                mimeType.getText(), 
                                mimeType.getIndex(), 
                                toPrintJobInfo(mimeType.getType()));
        }
        catch (Exception e)
        {
            // A failure while filling the JSON is only logged; the task is still built with
            // whatever json holds at that point.
            Logger.printStackTrace(e);
        }
        
        return new PreviewTask(client, documentId, json, valueListener);
    }

    public void loadPreviewImage(String fileId, String sessionId, int pageCount, final ImageView imageView, final PreviewImageCallback callback)
    {
        DownloadListener download = new DownloadListener()
        {
            @Override
            public void onTaskStart(TaskType taskType)
            {
                callback.onTaskStart();
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error)
            {
                // onTaskFinish is sent only for the image task type, but onCallFailed is sent for
                // every failure, so a failure of another type reaches the callback without a
                // finish event.
                if (taskType == TaskType.GetPreviewImage)
                {
                    callback.onTaskFinish();
                }

                callback.onCallFailed(new CallFailure(error));
            }

            @Override
            public void onDownloaded(BufferedInputStream bufferedInputStream)
            {
                // Finish is reported as soon as the bytes arrive, before decoding, so a later
                // decode failure produces no further callback.
                callback.onTaskFinish();               

                PreviewImageDecodeTask decodeTask = new PreviewImageDecodeTask(imageView);
                // Decoding runs on an AsyncTask worker thread, and the stream is handed to the
                // decode task, which closes it.
                decodeTask.execute(bufferedInputStream);
            }
        };

        PreviewImageTask imageTask = new PreviewImageTask(client, fileId, sessionId, pageCount, download);
        imageTask.execute();
    }

    /**
     * One instance is created per download. AsyncTask runs doInBackground on a worker thread and
     * onPostExecute on the UI thread, so the view is only touched on the UI thread.
     */
    private class PreviewImageDecodeTask extends AsyncTask<BufferedInputStream, Void, Bitmap>
    {
        private ImageView imageView = null;

        /**
         * Class constructor
         * 
         * @param imageView The view that shows the decoded image.
         */
        public PreviewImageDecodeTask(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(BufferedInputStream... params)
        {
            return decodeFirstStream(params);
        }

        protected Bitmap decodeFirstStream(BufferedInputStream... params)
        {
            Bitmap b = null;
            // No stream, or an empty array, yields null, which showBitmap ignores.
            if (params != null && params.length != 0)
                b = decodeStream(params[0]);

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap b)
        {
            showBitmap(b);
        }

        protected void showBitmap(final Bitmap b)
        {
            // A null bitmap leaves the view unchanged, so a failed decode keeps whatever image the
            // view showed before.
            if (imageView != null && b != null)
            {
                imageView.setImageBitmap(b);
                // Padding is in raw pixels, 10 on each side.
                imageView.setPadding(10, 10, 10, 10);
                imageView.setAdjustViewBounds(true);
            }
        }

        private Bitmap decodeStream(BufferedInputStream in)
        {
            Bitmap b = null;

            try
            {
                // Throwable is caught, so an OutOfMemoryError on a large image also ends in a null
                // bitmap.
                b = BitmapFactory.decodeStream(in);
            }
            catch (Throwable t)
            {/* ignore */
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        // Closed whether or not decoding succeeded.
                        in.close();
                    }
                    catch (IOException ie)
                    {/* ignore */
                    }
                }
            }

            return b;
        }
    }

    private CodedText toPreviewInfo(CodedText codedText)
    {
        CodedText previewData = null;

        if (codedText != null)
        {
            try
            {
                // The copy is created before the setters run, so an exception in them returns a
                // partly filled CodedText rather than null; only a null input gives null.
                previewData = new CodedText();
                previewData.setText(codedText.getText());
                previewData.setCode(codedText.getCode());
            }
            catch (Exception e)
            {/* ignore */
            }
        }

        return previewData;
    }

    private PageRange toPrintJobInfo(PageRange pt)
    {
        PageRange pageRange = null;
        
        // Copies just the from and to pages; a null range stays null.
        if (pt != null)
        {
            pageRange = new PageRange();
            pageRange.setPageFrom(pt.getPageFrom());
            pageRange.setPageTo(pt.getPageTo());
        }
        
        return pageRange;
    }

    public static boolean handlePrintRequest(Activity activity,
                                              String localPath,
                                              String fileName,
                                              boolean preview,
                                              PrintJobActivity.PrintJobMode printJobMode)
    {
        boolean printNow = false;

        // A null path returns false without showing anything.
        if (localPath != null)
        {
            boolean canFileBePrintWithNativeApplication =
                AppServices.canPrintWithNativeApplication(activity, localPath);
            if (!canFileBePrintWithNativeApplication)
            {
                // When no app can print the file, SimplyPrint mode with preview allowed falls back
                // to the in-app preview. The other cases only show one of two messages, chosen by
                // the preview flag.
                if (printJobMode == PrintJobActivity.PrintJobMode.SimplyPrint &&
                    preview)
                {
                    Intent previewIntent =
                        new FPIntent(activity, PreviewActivity.class);
                    previewIntent.putExtra("job_part_id", fileName);
                    // Started for a result, with request code 135.
                    LockSmithWrapper.startActivityForResultCompat(activity,
                                                         previewIntent,
                                                         135);
                }
                else if (preview)
                {
                    AppServices.showMessage(activity,
                                               R.string.SDE_NO_APPLICATIONS_FOUND1);
                }
                else
                {
                    AppServices.showMessage(activity,
                                               R.string.SDE_NO_APPLICATIONS_FOUND);
                }
            }
            else
            {
                boolean canPrintLocalFile = AppServices.canPrintLocalFile();
                if (canPrintLocalFile)
                {
                    // True is returned only on this path: a native app can print the file, local
                    // printing is allowed and the mode is SimplyPrint. The printing itself is left
                    // to the caller.
                    if (printJobMode == PrintJobActivity.PrintJobMode.SimplyPrint)
                    {
                        printNow = true;
                    }
                    else
                    {
                        // In other modes the file is handed to a native app instead, and false is
                        // returned.
                        AppServices.openWithNativeApplication( activity,
                                                    new PathWrapper(localPath) );
                    }
                }
                else
                {
                    AppServices.showMessage(activity,
                                               R.string.SDE_FILE_CANNOT_BE1);
                }
            }
        }

        return printNow;
    }

}
