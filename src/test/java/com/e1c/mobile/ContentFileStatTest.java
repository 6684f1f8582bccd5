package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
  /** The media store's rows, sorted by folder, for images and videos. */
  public static class MediaRows extends ContentProvider {
    static final List<String> COLUMNS = Arrays.asList("_id", "date_added", "date_modified", "mime_type",
        "bucket_id", "bucket_display_name", "_display_name", "_data", "_size");
    static final Object[][] IMAGES = {
        {1, 100, 110, "image/jpeg", 7, "Camera", "a.jpg", "/sdcard/DCIM/a.jpg", 2048},
        {2, 200, 210, "image/png", 7, "Camera", "b.png", "/sdcard/DCIM/b.png", 4096},
        {3, 300, 310, "image/png", 8, "Screens", "c.png", "/sdcard/Screens/c.png", 512}};
    static final Object[][] VIDEOS = {
        {4, 400, 410, "video/mp4", 7, "Camera", "d.mp4", "/sdcard/DCIM/d.mp4", 9000},
        {5, 500, 510, "video/mp4", 9, "Clips", "e.mp4", "/sdcard/Clips/e.mp4", 7000}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Object[] row : uri.getPath().contains("video") ? VIDEOS : IMAGES) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
          values[i] = row[COLUMNS.indexOf(projection[i])];
        cursor.addRow(values);
      }
      return cursor;
    }

    /** The media store has no thumbnails here: it notes which one was asked for. */
    static Uri thumbnail;

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
      thumbnail = uri;
      throw new FileNotFoundException(uri.toString());
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Before
  public void start() {
    Robolectric.buildActivity(App.class).setup();
    Robolectric.buildContentProvider(MediaRows.class).create("media");
  }

  @Test
  public void flatPictureListingWalksEveryRowWithItsDetails() {
    ContentFileStat pictures = ContentFileStat.createContentLibrary(2, "", "", true, null);

    assertEquals("1", pictures.getFirst());
    assertEquals("/sdcard/DCIM/a.jpg", pictures.getData());
    assertEquals("image/jpeg", pictures.getMime());
    assertEquals(2048, pictures.getSize());
    assertEquals(100, pictures.getCreatedDate());
    assertEquals(110, pictures.getModifiedDate());
    assertEquals("2", pictures.getNext());
    assertEquals("3", pictures.getNext());
    assertNull(pictures.getNext());
    pictures.close();
    assertNull(pictures.cursors[0]);
  }

  @Test
  public void folderListingOfPicturesAndVideosNamesEachFolderOnce() {
    ContentFileStat folders = ContentFileStat.createContentLibrary(5, "", "", false, null);

    assertEquals("7", folders.getFirst());
    assertEquals("Camera", folders.getData());
    assertEquals("8", folders.getNext());
    folders.getThumbnail();
    assertEquals("3", MediaRows.thumbnail.getLastPathSegment());
    assertEquals("9", folders.getNext());
    assertEquals("Clips", folders.getData());
    assertNull(folders.getNext());
  }
}
