package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a system content provider in tests over an in-memory SQLite database: the first path
 * segment of a uri that is not a row id (else its authority) names the table, which the test
 * creates. The files it
 * serves (such as display photos) are kept by uri path, with their length, as Android's
 * providers serve them.
 */
public class SqlProvider extends ContentProvider {
  public final SQLiteDatabase db = SQLiteDatabase.create(null);
  public final Map<String, byte[]> files = new HashMap<>();

  static String table(Uri uri) {
    for (String segment : uri.getPathSegments())
      if (!segment.matches("\\d+"))
        return segment;
    return uri.getAuthority();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return db.query(table(uri), projection, selection, args, null, null, sort);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return db.delete(table(uri), selection, args);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return db.update(table(uri), values, selection, args);
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    byte[] bytes = files.get(uri.getPath());
    if (bytes == null)
      throw new FileNotFoundException(uri.toString());
    try {
      File file = File.createTempFile("provider", null);
      Files.write(file.toPath(), bytes);
      return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
    } catch (IOException e) {
      throw new FileNotFoundException(e.toString());
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }
}
