package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.os.CancellationSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowFilePicker.class, NativeCalls.ShadowPrintAdapter.class,
    FilesTest.ShadowPdfDocument.class})
public class FilesTest {
  /** The host has no PDF writer: pages are drawn on bitmaps and the document lists them. */
  @Implements(PdfDocument.class)
  public static class ShadowPdfDocument {
    final StringBuilder written = new StringBuilder("%PDF");

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
      Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
      return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
          ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(bitmap)),
          ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
      written.append(" page ").append(page.getInfo().getPageNumber());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
      out.write(written.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void close() {
    }
  }

  App app;

  @Before
  public void start() throws Exception {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup().get();
    // The system picker, with the filters Android's documents UI declares.
    ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
    IntentFilter content = new IntentFilter(Intent.ACTION_GET_CONTENT);
    content.addCategory(Intent.CATEGORY_DEFAULT);
    content.addCategory(Intent.CATEGORY_OPENABLE);
    content.addDataType("*/*");
    IntentFilter tree = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
    tree.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, content);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, tree);
  }

  /** Plays the picker: answers the activity that FilePicker started with the given result. */
  void answerPicker(int requestCode, int resultCode, Intent data) {
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(requestCode, started.requestCode);
    shadowOf(app).receiveResult(started.intent, resultCode, data);
  }

  @Test
  public void pickedFileAndMultiPickReachNativeThenTheResult() {
    FilePicker.show(21, "", false, 0);
    answerPicker(7000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));

    FilePicker.show(22, "image/*;video/*", true, 0);
    Intent many = new Intent();
    many.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/2")));
    many.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/3")));
    answerPicker(7000, Activity.RESULT_OK, many);

    assertEquals(Arrays.asList("NativeAddPickedFile(21, content://docs/1)", "NativeOnResult(21, 0)",
        "NativeAddPickedFile(22, content://docs/2)", "NativeAddPickedFile(22, content://docs/3)",
        "NativeOnResult(22, 0)"), NativeCalls.calls);
  }

  @Test
  public void pickedFolderReachesNativeAndACancelReportsCancel() {
    FilePicker.show(31, "", false, 1);
    answerPicker(8000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/4")));

    FilePicker.show(32, "", false, 0);
    answerPicker(7000, Activity.RESULT_CANCELED, null);

    assertEquals(Arrays.asList("NativeSetPickedDirectory(31, content://docs/tree/4)", "NativeOnResult(31, 0)",
        "NativeOnResult(32, 1)"), NativeCalls.calls);
  }

  @Test
  public void exchangeFileIsServedAsAContentUriAndDeleted() throws Exception {
    File file = new File(Utils.getExchangeDirectory(), "order.txt");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "Order 42".getBytes(StandardCharsets.UTF_8));

    Uri uri = ExFileProvider.toShareableUri(app, file.getPath());

    assertEquals("content://com.e1c.mobile.orders.fileprovider/docs/order.txt", uri.toString());
    ContentResolver resolver = app.getContentResolver();
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals("Order 42", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("text/plain", resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("order.txt", cursor.getString(cursor.getColumnIndex("_display_name")));
      assertEquals(8, cursor.getLong(cursor.getColumnIndex("_size")));
    }
    assertEquals(1, resolver.delete(uri, null, null));
    assertFalse(file.exists());

    // Android starts the process for another app's request, with no activity yet.
    App.sActivity = null;
    ExFileProvider.authority = null;
    ExFileProvider provider = Robolectric.buildContentProvider(ExFileProvider.class).create().get();
    assertEquals("text/plain", provider.getType(Uri.parse("content://com.e1c.mobile.orders.fileprovider/docs/order.txt")));
  }

  /** Plays the print framework's layout on A4 of a document of the given pages. */
  MobilePrintDocumentAdapter laidOut(int pages, long callback) {
    NativeCalls.ShadowPrintAdapter.pages = pages;
    MobilePrintDocumentAdapter adapter = new MobilePrintDocumentAdapter(app, callback);
    PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {}, null);
    return adapter;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void twoPagePrintWritesAPdfAndCompletesOnce() throws Exception {
    File pdf = File.createTempFile("print", ".pdf");

    // The test plays the print framework: layout, write, finish.
    MobilePrintDocumentAdapter adapter = laidOut(2, 77);
    try (ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
          new PrintDocumentAdapter.WriteResultCallback() {});
    }
    adapter.onFinish();
    adapter.onFinish();

    assertEquals(Arrays.asList("nativeOnPaginatePage(595, 841, 72, 77)", "nativeOnDrawPage(1, 77)",
        "nativeOnDrawPage(2, 77)", "nativeOnComplete(77)"), NativeCalls.calls);
    assertEquals("%PDF page 0 page 1", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void previewThenSeparateRangesAreEachWritten() throws Exception {
    MobilePrintDocumentAdapter adapter = laidOut(3, 78);

    // The framework writes the preview, then the pages chosen to print, with no layout between.
    File pdf = File.createTempFile("print", ".pdf");
    for (PageRange[] pages : new PageRange[][] {{PageRange.ALL_PAGES}, {new PageRange(0, 0), new PageRange(2, 2)}})
      try (ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
        adapter.onWrite(pages, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
      }

    assertEquals("%PDF page 0 page 2", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII));
  }
}
