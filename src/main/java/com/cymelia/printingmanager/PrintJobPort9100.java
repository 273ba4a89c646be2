/*
 * Sends one document straight to a printer's raw socket on port 9100 as a background task.
 * doInBackground wraps the job's file descriptor in a buffered stream and hands it to writeToHost.
 * writeToHost checks Wi-Fi and reachability, writes the optional header text, then copies the
 * document bytes. The boolean result reaches onPostExecute, which reports it with the job through
 * the Callback.
 */
package com.cymelia.printingmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FileDescriptorInputStream;
import com.cymelia.printingmanager.datatypes.XeroxPrintJob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

public class PrintJobPort9100 extends AsyncTask<Void, Void, Boolean> {
	private final static int BUFFER_SIZE = 8192;
	/**
	 * Used only as the reachability probe limit in milliseconds; the socket itself gets no
	 * timeout.
	 */
	private final static int TIMEOUT = 2 * 1000; // 2 seconds

	private final Context mContext;
	private final String mHostName;
	private final XeroxPrintJob mPrintJob;
	private final ParcelFileDescriptor mFileDescriptor;
	private final StringWriter mWriter;
	private final Callback mCaller;

	public PrintJobPort9100(Context context, String hostname,
			XeroxPrintJob printJob, StringWriter writer, Callback caller) {
		mContext = context;
		mHostName = hostname;
		mPrintJob = printJob;
		mFileDescriptor = printJob.documentToPrint;
		mWriter = writer;
		mCaller = caller;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		InputStream input = new BufferedInputStream(
				new FileDescriptorInputStream.Stream(
						mFileDescriptor.getFileDescriptor()));

		return writeToHost(input);
	}

	public boolean writeToHost(InputStream input) {
		Socket socket = null;
		BufferedOutputStream output = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) LockSmithWrapper
					.getSystemServiceCompat(mContext,
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			InetAddress hostAddress = InetAddress.getByName(mHostName);

			// If either check fails, the job ends with false before any socket is opened; the
			// input is closed here because the finally blocks below are not reached on this path.
			if ((!activeNetwork.isConnected())
					|| (!hostAddress.isReachable(TIMEOUT))) {
				closeQuietly(input);
				return false;
			}

			try {
				int port = 9100;
				socket = new Socket(hostAddress, port);

				byte[] buffer = new byte[BUFFER_SIZE];
				output = new BufferedOutputStream(
						socket.getOutputStream());

				// The writer's text, the job header, goes out ahead of the document bytes;
				// getBytes uses the platform default charset.
				if (mWriter != null) {
					byte[] byteString = mWriter.toString().getBytes();
					output.write(byteString, 0, byteString.length);
				}
				while (true) {
					final int n = input.read(buffer);
					// Stops at end of stream (-1); a zero-byte read also ends the copy.
					if (n <= 0) {
						break;
					}

					output.write(buffer, 0, n);
				}
			} finally {
				// The nested finally blocks flush and close the output, then the input, then the
				// socket, so each one is closed even if closing the one before it throws.
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
				} finally {
					try {
						if (input != null) {
							input.close();
						}
					} finally {
						if (socket != null) {
							socket.close();
						}
					}
				}
			}

			return true;
		} catch (Exception e) {
			Logger.e(mContext.toString(), "ERROR: ", e);
			closeQuietly(input);
		}

		return false;
	}

	private static void closeQuietly(InputStream input) {
		if (input == null) {
			return;
		}
		try {
			input.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCaller != null) {
			mCaller.setPrintStatus(mPrintJob, result);
		}
	}

	public interface Callback {
		public void setPrintStatus(XeroxPrintJob printJob, boolean status);
	}
}
