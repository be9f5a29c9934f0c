/*
 * Downloads the PDF at feedUrl and writes it as download.pdf in the download directory, tracking
 * progress in dataState. On success it asks the fragment to initialize its content. On failure it
 * sets DOWNLOAD_FAILED and replaces the downloading text with an error.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.PathEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import network.DownloadCallback;

/** A PDF at feedUrl: downloaded as download.pdf into the download directory, then offered to a viewer. */
public class PDFHandler extends NavigationHandler {

	@Expose
	public Uri feedUrl;

	@Override
	public Uri getFeedUri() {
		// Never null, so loadData can call toString on it.
		return feedUrl != null ? feedUrl : Uri.EMPTY;
	}

	@Override
	protected HandlerFragment createFragment() {
		return new PDFFragment(this);
	}

	@Override
	public boolean loadData() {
		// Set before the request starts, so the state reads DOWNLOADING until a callback changes
		// it.
		dataState = DataState.DOWNLOADING;
		AppManager.createDownloader(new DownloadCallback() {
			@Override
			public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
				// A missing body or any status of 400 or more counts as a failure, e.g. 404 goes
				// to onError.
				if (data == null || httpStatus >= 400) {
					onError(new Exception("PDF download failed with status " + httpStatus));
					return;
				}
				// Every download uses the same file name, so a new PDF overwrites the previous
				// one.
				try (FileOutputStream out = new FileOutputStream(new File(PathEncoder.getDownloadDirectory(), "download.pdf"))) {
					out.write(data);
				}
				catch (Exception e) {
					onError(e);
					return;
				}
				// The state turns complete only after the file is written, so the fragment finds
				// the file when it initializes.
				dataState = DataState.DOWNLOAD_COMPLETE;
				getFragment().initializeContent();
			}

			/** The downloading text becomes the error text. */
			@Override
			public void onError(Exception e) {
				dataState = DataState.DOWNLOAD_FAILED;
				View view = getFragment().getView();
				if (view != null) {
					((TextView) view.findViewById(R.id.pdf_downloading)).setText(R.string.error_pdf_download);
				}
			}
		}).download(getFeedUri().toString(), null, null);
		// Returns true once the download has started; the result arrives later through the
		// callback.
		return true;
	}

	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
}
