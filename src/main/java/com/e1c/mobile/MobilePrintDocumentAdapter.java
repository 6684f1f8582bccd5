/*
 * Renders a native document to PDF through Android's print framework. doPrint starts a print job
 * with this adapter. onLayout converts the chosen paper size and minimum margins from mils to
 * 72-dpi points, asks native code for the page count, and stores the attributes and content size.
 * onWrite then builds a PrintedPdfDocument from those attributes and has native code draw each
 * requested page onto its canvas. The active flag makes native completion happen once, through
 * onFinish or an exception; after it, layouts fail and writes are cancelled.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import androidx.annotation.Keep;

import java.io.FileOutputStream;
import java.io.IOException;

public class MobilePrintDocumentAdapter extends PrintDocumentAdapter {
	public Context context;
	public long nativeCallback;
	/**
	 * Used only inside a single onWrite, and cleared before that call returns normally.
	 */
	public PrintedPdfDocument pdfDocument;
	public PrintAttributes attributes;
	/**
	 * Set by the last onLayout, which the print framework calls before any onWrite.
	 */
	public int pageCount, contentWidth, contentHeight;
	public boolean active;

	public static native void nativeOnDrawPage(GraphicsImpl g, int page, long nativeCallback);
	public static native int nativeOnPaginatePage(int w, int h, int leftMargin, int topMargin, int res, long nativeCallback);
	public static native void nativeOnComplete(long nativeCallback);

	/**
	 * Calls nativeOnComplete at most once per adapter, so the native callback must not be used
	 * after it.
	 */
	public void complete()
	{
		if (active)
		{
			active = false;
			nativeOnComplete(nativeCallback);
		}
	}

	@Override
	public void onFinish()
	{
		complete();
	}

	public MobilePrintDocumentAdapter(Context context, long nativeCallback)
	{
		this.nativeCallback = nativeCallback;
		// The application context is kept, so the adapter does not hold on to the activity.
		this.context = context.getApplicationContext();
		active = true;
	}


	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
							  WriteResultCallback callback)
	{
		if (!active) {
			callback.onWriteCancelled();
			return;
		}

		try {
			// Each write, such as the preview's and then the printer's, gets a document of its own
			// in the last layout's attributes.
			pdfDocument = new PrintedPdfDocument(context, attributes);
			for (int i = 0; i < pageCount; i++) {
				// Every requested range is honoured, and range indexes are zero-based while native
				// page numbers start at 1.
				boolean requested = false;
				// For example, with pageCount 5 and the ranges 0-1 and 4-4, pages 0, 1 and 4 are
				// drawn as native pages 1, 2 and 5. PageRange.ALL_PAGES spans 0 to
				// Integer.MAX_VALUE, so it covers every page.
				for (PageRange range : pages)
					requested |= range.getStart() <= i && range.getEnd() >= i;
				if (requested) {
					PdfDocument.Page page = pdfDocument.startPage(i);

					// The page is started before the cancellation check, so it is finished before
					// the document is closed.
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
						pdfDocument.finishPage(page);
						pdfDocument.close();
						pdfDocument = null;
						return;
					}

					float scaleX = (float) pdfDocument.getPageContentRect().width() / contentWidth;
					float scaleY = (float) pdfDocument.getPageContentRect().height() / contentHeight;
					float scale = Math.min(scaleX, scaleY);
					Canvas c = page.getCanvas();
					System.out.println("/1C canvas scale=" + scale + " w=" + c.getWidth() + " " + c.getHeight());
					GraphicsImpl obj = GraphicsImpl.obtain(c);
					nativeOnDrawPage(obj, i + 1, nativeCallback);

					pdfDocument.finishPage(page);
				}
			}

			// The finally block closes and clears the document whether writing succeeds or fails,
			// and a failure returns before onWriteFinished.
			try {
				pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
			} catch (IOException e) {
				callback.onWriteFailed(e.toString());
				return;
			} finally {
				pdfDocument.close();
				pdfDocument = null;
			}

			callback.onWriteFinished(pages);
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
			complete();
			throw e;
		}
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
							   LayoutResultCallback callback, Bundle metadata)
	{
		if (!active)
		{
			callback.onLayoutFailed("Page count calculation failed.");
			return;
		}

		try {
			attributes = newAttributes;

			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}

			// Mils are thousandths of an inch, so multiplying by 72/1000 gives points, truncated:
			// an A4 width of 8268 mils becomes 595.
			int w = newAttributes.getMediaSize().getWidthMils()*72/1000;
			int h = newAttributes.getMediaSize().getHeightMils()*72/1000;
			System.out.println("/1C getMediaSize w=" + newAttributes.getMediaSize().getWidthMils() + " h=" + newAttributes.getMediaSize().getHeightMils());
			int ml = newAttributes.getMinMargins().getLeftMils()*72/1000;
			int mt = newAttributes.getMinMargins().getTopMils()*72/1000;
			int mr = newAttributes.getMinMargins().getRightMils()*72/1000;
			int mb = newAttributes.getMinMargins().getBottomMils()*72/1000;
			System.out.println("/1C getMinMargins l=" + newAttributes.getMinMargins().getLeftMils() + " t=" + newAttributes.getMinMargins().getTopMils());
			System.out.println("/1C getMinMargins r=" + newAttributes.getMinMargins().getRightMils() + " b=" + newAttributes.getMinMargins().getBottomMils());
			// The right and bottom margins only shrink the content area; native code receives only
			// the left and top margins, with 72 as the resolution.
			contentWidth = w - ml - mr;
			contentHeight = h - mt - mb;
			pageCount = nativeOnPaginatePage(w, h, ml, mt, 72, nativeCallback);

			if (pageCount > 0) {
				PrintDocumentInfo info = new PrintDocumentInfo
						.Builder("print_output.pdf")
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(pageCount)
						.build();

				// Passing true tells the framework the content changed, so it writes again.
				callback.onLayoutFinished(info, true);
			} else {
				// A page count of zero or less from native code fails the layout.
				callback.onLayoutFailed("Page count calculation failed.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
			complete();
			throw e;
		}
	}

	@Keep
	static public void doPrint(long nativeCallback, boolean landscape, boolean monochrome)
	{
		final PrintManager manager = (PrintManager) App.sActivity.getSystemService(Context.PRINT_SERVICE);
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		System.out.println("/1C landscape=" + landscape + " momochrome=" + monochrome);
		if (landscape)
			builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
		if (monochrome)
			builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
		// The job name is " Document", and a new adapter bound to nativeCallback is created for
		// each print.
		manager.print(" Document", new MobilePrintDocumentAdapter(App.sActivity, nativeCallback), builder.build());
	}
}
