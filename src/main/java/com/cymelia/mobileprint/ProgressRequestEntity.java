/*
 * getContent and writeTo each open a new FileOpener stream over the PathWrapper, so the body can
 * be produced again; writeTo copies it in chunks and calls the listener after each one.
 */
package com.cymelia.mobileprint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

import com.valmelix.transformer.wrapper.FileOpener;
import com.valmelix.transformer.wrapper.PathWrapper;

/**
 * HTTP entity that streams its source and reports the upload progress
 * of the print job to a listener.
 */
public class ProgressRequestEntity extends AbstractHttpEntity {

	private PathWrapper source;
	private ProgressListener listener;
	private PrintJob jobInfo;

	public ProgressRequestEntity(PrintJob jobInfo, PathWrapper source, String contentType, ProgressListener listener) {
		super();
		this.jobInfo = jobInfo;
		this.source = source;
		this.listener = listener;
		this.setContentType(contentType);
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new FileOpener.WrappedFileInputStream(this.source);
	}

	@Override
	public long getContentLength() {
		return this.source.length();
	}

	/**
	 * True because each read reopens the source file rather than reusing a consumed stream.
	 */
	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("The Output Steam is null.");
		}
		InputStream instream = new FileOpener.WrappedFileInputStream(this.source);
		long transferred = 0;
		try {
			// 100 KB chunks (102,400 bytes): a 250,000-byte file read in full chunks reports
			// progress at 102,400, 204,800 and 250,000 bytes, each against the total from
			// source.length().
			byte[] tmp = new byte[1024*100];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				outstream.write(tmp, 0, l);
				transferred += l;

				if (this.listener != null) {
					this.listener.onProgress(jobInfo, transferred, this.source.length());
				}
			}
			outstream.flush();
		} finally {
			// Both streams are closed even on error, including the output stream the caller passed
			// in.
			instream.close();
			outstream.close();
		}
	}
}
