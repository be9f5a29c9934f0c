/*
 * Shows a screen for a PDF: once content is initialized, it hides the downloading indicator and
 * shows a launch button. A click hands the fixed file download.pdf in the download directory to an
 * external PDF viewer, through a FileProvider content URI with read permission granted. If no
 * installed app can handle it, an error message is shown and the hosting activity is finished.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.PathEncoder;
import com.lanmetra.util.SessionUtil;

import java.io.File;


public class PDFFragment extends HandlerFragment {

	private static final String TAG = "PDFActivity";

	public static final String MIME_TYPE_PDF = "application/pdf";

	public PDFFragment() {}

	@SuppressLint("ValidFragment")
	public PDFFragment(PDFHandler handler) {
		super(handler);
	}

	private View.OnClickListener createPdfButtonListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File directory = PathEncoder.getDownloadDirectory();
				PDFHandler handler = (PDFHandler) PDFFragment.this.handler;
				// The file name is fixed and does not depend on the handler, and the file is not
				// checked for existence before the viewer is launched.
				File file = new File(directory, "download.pdf");

				// Create intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// setFlags replaces any earlier flags; FLAG_GRANT_READ_URI_PERMISSION is what lets
				// the receiving app open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

				String authorityName = String.format("%s.provider", "com.example.sampleapp");
				// The authority must match a FileProvider declared by the app, and getUriForFile
				// throws IllegalArgumentException for a file outside that provider's configured
				// paths.
				Uri uriForFile = FileProvider.getUriForFile(PDFFragment.this.getActivity(), authorityName, file);
				intent.setDataAndType(uriForFile, MIME_TYPE_PDF);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					SessionUtil.showMessage(PDFFragment.this.getActivity(), getString(R.string.error_cannot_handle_pdf));
					Log.e(TAG, e.toString(), e);
					PDFFragment.this.getActivity().finish();
				}
			}
		};
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pdf;
	}

	@Override
	public void initializeContent() {
		// The title is set before the view check, so it is applied even when the view has not been
		// created yet.
		if (handler == null) return;

		setTitle(handler.getFeedUri().toString());

		if (getView() == null) return;

		getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);
		Button button = getView().findViewById(R.id.pdf_launch);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(createPdfButtonListener());

		showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The leading ff is the alpha byte, so the background is fully opaque.
		int lightGray = Color.parseColor("#ffD9D9D9");
		v.setBackgroundColor(lightGray);

		return v;
	}

}
