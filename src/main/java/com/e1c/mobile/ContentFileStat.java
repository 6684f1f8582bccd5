/*
 * Walks media store rows for native code as a cursor-backed iterator. createContentLibrary picks a
 * content URI from a numeric content type and runs one query, or two for picture+video, then
 * records column indices. Callers step through the rows with getFirst and getNext and read the
 * current row through the getters, getThumbnail included. State shared across calls is the current
 * cursor slot and the current row id. In bucket mode it also holds the last folder id and the list
 * of folder ids already returned, so each folder is reported once, even across the two cursors.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContentFileStat
{
	/**
	 * Media id of the current row. In bucket mode it is the id of the first row of the current
	 * folder, which getThumbnail uses.
	 */
	public long id;
	/**
	 * Column indices, -1 when a column is absent or unused. They are read from the first cursor
	 * and reused for the second, which works because both queries share one projection.
	 */
	public int dateAddedColumn, sizeColumn, idColumn, displayNameColumn, mimeColumn,
		dateModifiedColumn, dataColumn, albumNameColumn, albumIdColumn;
	public int mediaType;
	public Uri uri;

	/**
	 * Two slots: the main query and, only for type 5, the video query. A null slot is skipped
	 * while iterating.
	 */
	public Cursor[] cursors;	
	public int cursorIndex;

	/**
	 * Set for an unfiltered, non-flat listing. The ids returned are then folder ids rather than
	 * item ids.
	 */
	public boolean bucketMode;
	public long lastId;
	/**
	 * Folder ids already returned, narrowed to int. getFirst clears them.
	 */
	public List<Integer> seenIds;
		
	@Keep
	public static ContentFileStat createContentLibrary(int contentType, String folder, String path, boolean flat, String trashPath)
	{
		Uri contentUri;
		Uri secondContentUri = null;
		
		// Types 1 to 5 select media store tables. Type 6 queries the given trashPath URI with path
		// appended. Any other type gives null.
		switch (contentType)
		{
		case 1: // type audio
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
			break;
		case 2: // type picture
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
			break;
		case 3: // type video
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
			break;	
		case 4: // type other
			contentUri = MediaStore.Files.getContentUri("external");
			break;
		case 5: // type picture+video
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			secondContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		case 6:
			contentUri = Uri.parse(trashPath);
			break;

		default:
			return null;
		}
						
		try {
			// Audio groups by album, the other tables by bucket.
			String folderColumn = contentType == 1 ? "album_id" : "bucket_id";
			String[] projection;
			Cursor cur;
			Cursor cur2 = null;
			boolean doGroup = false;
			// Type 6 reads only id, name and size, so its date, mime and folder indices are set to
			// -1 further down.
			if (contentType == 6)
			{
				projection = new String[]{
					MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.SIZE};
				Uri uri = Uri.parse(Uri.withAppendedPath(contentUri, path).toString());
				cur = App.sActivity.getContentResolver().query(uri, projection, null, null, null);
			}
			else
			{
				projection = new String[] {
					MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATE_ADDED,
					MediaStore.MediaColumns.DATE_MODIFIED,
					MediaStore.MediaColumns.MIME_TYPE,
					contentType == 1 ? "album_id" : "bucket_id",
					contentType == 1 ? "album" : "bucket_display_name",
					MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
				// For type 4 an empty path lists files whose mime type is set and is neither image
				// nor video, newest first. Otherwise path is taken as a single _id.
				if (contentType == 4)
				{
					if (path.isEmpty())
						cur = App.sActivity.getContentResolver().query(contentUri, projection,
							"mime_type<>'' AND NOT mime_type LIKE 'image/%' AND NOT mime_type LIKE 'video/%'",
							null, "date_added DESC");
					else
					{
						String[] args = new String[]{path};
						cur = App.sActivity.getContentResolver().query(contentUri, projection, "_id=?", args, null);
					}
				}
				else if (folder.isEmpty() && path.isEmpty())
				{
					String sort = null;
					// Sorting by folder id keeps each folder's rows together, which getNext relies
					// on to skip repeats.
					if (!flat)
					{
						sort = folderColumn + " ASC";
						doGroup = true;
					}
					if (secondContentUri != null)
					{
						cur = App.sActivity.getContentResolver().query(contentUri, projection,
							null, null, sort);
						cur2 = App.sActivity.getContentResolver().query(secondContentUri, projection,
							null, null, sort);
					}
					else
						cur = App.sActivity.getContentResolver().query(contentUri, projection, null, null, sort);
				}
				else if (!path.isEmpty())
				{
					String[] args = new String[]{path};
					cur = App.sActivity.getContentResolver().query(contentUri, projection, "_id=?", args, null);
					if (secondContentUri != null)
						cur2 = App.sActivity.getContentResolver().query(secondContentUri, projection, "_id=?",
							args, null);
				}
				else 
				{
					String selection = folderColumn + "=?";
					String[] args = new String[]{folder};
					cur = App.sActivity.getContentResolver().query(contentUri, projection, selection, args, null);
					if (secondContentUri != null)
						cur2 = App.sActivity.getContentResolver().query(secondContentUri, projection, selection, args, null);
				}
			}
			// If only the second query gave a cursor, it moves into slot 0, so slot 0 holds a
			// cursor in every returned result.
			if (cur == null && cur2 == null)
				return null;
			if (cur == null)
			{
				cur = cur2;
				cur2 = null;
			}

			ContentFileStat result = new ContentFileStat();
			result.bucketMode = doGroup;
			result.mediaType = contentType;
			result.cursors = new Cursor[]{cur, cur2};
			result.seenIds = new ArrayList<Integer>();
			if (contentType != 6)
			{
				result.idColumn = cur.getColumnIndex(MediaStore.MediaColumns._ID);
				result.dateAddedColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
				result.dateModifiedColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
				result.mimeColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
				result.sizeColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
				if (contentType == 1)
				{
					result.albumIdColumn = cur.getColumnIndex("album_id");
					result.albumNameColumn = cur.getColumnIndex("album");
				}
				else
				{
					result.albumIdColumn = cur.getColumnIndex("bucket_id");
					result.albumNameColumn = cur.getColumnIndex("bucket_display_name");
				}
				
				if (!result.bucketMode)
				{
					result.displayNameColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
					result.dataColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				}
				else
				{
					// In bucket mode the shown name is the folder name and there is no file path,
					// so getData returns the folder name.
					result.displayNameColumn = result.albumNameColumn;
					result.dataColumn = -1;
				}
			}
			else
			{
				result.idColumn = cur.getColumnIndex(MediaStore.MediaColumns._ID);
				result.dateAddedColumn = -1;
				result.dateModifiedColumn = -1;
				result.mimeColumn = -1;
				result.sizeColumn = cur.getColumnIndex(MediaStore.MediaColumns.SIZE);
				result.albumIdColumn = -1;
				result.albumNameColumn = -1;
				result.displayNameColumn = cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				result.dataColumn = -1;
			}
			// uri is only set for a single-item lookup. The image decoding fallback in
			// getThumbnail reads from it.
			if (!path.isEmpty())
			    result.uri = Uri.withAppendedPath(contentUri, path);
			
			return result;
		}
		catch (Exception e) {
		}
		
		return null;
	}

	@Keep
	public void close()
	{
		for (int i = 0; i < cursors.length; i++)
		{
			if (cursors[i] != null)
			{
				cursors[i].close();
				cursors[i] = null;
			}
		}
	}
	
	@Keep
	public long getCreatedDate()
	{
		return cursors[cursorIndex] != null && dateAddedColumn != -1 ? cursors[cursorIndex].getLong(dateAddedColumn) : 0;
	}
	
	@Keep
	public String getData()
	{
		if (cursors[cursorIndex] == null)
			return null;
		// Prefers the file path column and falls back to the display name: the folder name in
		// bucket mode, the file name for type 6.
		int index = dataColumn != -1 ? dataColumn : displayNameColumn;
		return index == -1 ? null : cursors[cursorIndex].getString(index);
	}

	@Keep
	public String getFirst()
	{
		seenIds.clear();
		if (mediaType == 6)
			return cursors[0].moveToFirst() ? "0" : null;
		// Slot 0 is tried before slot 1, so for type 5 images come first.
		for (int i = 0; i < cursors.length; i++)
		{
			String firstId = readId(cursors[i]);
			if (firstId != null)
			{
				// With two cursors the first folder id is recorded here, so the video cursor does
				// not report it again.
				if (mediaType == 5)
					seenIds.add((int)lastId);
				cursorIndex = i;
				return firstId;
			}
		}
		// An empty listing releases the cursors at once.
		close();
		return null;
	}

	@Keep
	public Bitmap getThumbnail()
	{
		Bitmap result = null;
		ContentResolver cr = App.sActivity.getContentResolver();
		
		String mime = getMime();
		boolean isVideo = mime != null && mime.startsWith("video/");

		// Video rows try the media store thumbnail by id, then build one from the file path. Other
		// rows try the image thumbnail, then decode uri directly. Every failure is swallowed, so
		// the result is null when nothing works.
		if (isVideo)
		{
			try
			{
				result = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
			catch (Throwable e)
			{
			}
			if (result == null)
			{
				try
				{
					result = ThumbnailUtils.createVideoThumbnail(getData(), MediaStore.Video.Thumbnails.MINI_KIND);
				}
				catch (Throwable e)
				{
				}
			}
		}
		else
		{
			try
			{
				result = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			catch (Throwable e)
			{
			}
			if (result == null)
			{
				int maxSize = 320;
				InputStream is = null;
	
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// The first pass only reads the image size. That consumes the stream, so it is
					// reopened for the real decode.
					options.inJustDecodeBounds = true;
					
					is = cr.openInputStream(uri);
					BitmapFactory.decodeStream(is, null, options);
					is.close();
	
					is = cr.openInputStream(uri);
	
					boolean sampled = false;
					if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1)
					{
						// The sample size is the smaller side-to-320 ratio, rounded down to an
						// even number. For 4000x3000 that is min(12, 9) = 9, then 8, which decodes
						// 500x375. A ratio below 2 decodes at full size.
						int scaleDivider = Math.min(options.outWidth / maxSize, options.outHeight / maxSize);
						scaleDivider -= scaleDivider % 2;
						if (scaleDivider >= 2)
						{
							options.inSampleSize = scaleDivider;
							options.inJustDecodeBounds = false;
							options.inDither = false;
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							result = BitmapFactory.decodeStream(is, null, options);
							sampled = true;
						}
					}
					if (!sampled)
					{
						result = BitmapFactory.decodeStream(is);
					}
					is.close();
					if (result != null)
					{						
						// Scales so the image fits within 320 on both sides with its aspect kept.
						// 500x375 uses min(0.64, 0.853) = 0.64 and gives 320x240. Smaller images
						// are scaled up, so 100x50 becomes 320x160.
						float scaleFactor = maxSize;
						float scale = Math.min(scaleFactor / result.getWidth(), scaleFactor / result.getHeight());
							result = Bitmap.createScaledBitmap(result,
								Math.round(result.getWidth() * scale),
								Math.round(result.getHeight() * scale),
								true);
					}
				}
				catch (Throwable e)
				{
					result = null;
				}
				finally
				{
					if (is != null)
						try
						{
							is.close();
						}
						catch (IOException e)
						{
						}
				}
			}
		}
		return result;	
	}
	
	@Keep
	public String getMime()
	{
		return cursors[cursorIndex] == null || mimeColumn == -1 ? null : cursors[cursorIndex].getString(mimeColumn);
	}

	@Keep
	public long getModifiedDate()
	{
		return cursors[cursorIndex] != null && dateModifiedColumn != -1 ? cursors[cursorIndex].getLong(dateModifiedColumn) : 0;
	}

	@Keep
	public String getNext()
	{
		if (cursors[cursorIndex] == null || idColumn == -1)
			return null;
		// A cursor not yet positioned means iteration has not started, so getNext acts as
		// getFirst.
		if (cursors[cursorIndex].getPosition() < 0)
			return getFirst();

		// Type 6 never has more than one entry.
		if (mediaType == 6)
			return null;

		while (true)
		{
			// In bucket mode every album/bucket id is returned only once
			if (bucketMode)
			{
				do
				{
					if (!cursors[cursorIndex].moveToNext())
						break;
					
					// Rows of one folder are adjacent, so a folder is returned when its id differs
					// from the previous row's. seenIds catches folders the other cursor already
					// reported. Images in buckets A, A, B and videos in B, C give A, B, C.
					int val = cursors[cursorIndex].getInt(albumIdColumn);
					if (lastId != val)
					{
						lastId = val;
						if (!seenIds.contains(val))
						{
							seenIds.add(val);
							// The folder's first row gives its thumbnail, as readId does.
							id = cursors[cursorIndex].getLong(idColumn);
							return Long.toString(lastId);
						}
					}
				} while (true);
			}
			else if (cursors[cursorIndex].moveToNext())
			{
				id = cursors[cursorIndex].getLong(idColumn);
				return Long.toString(id);
			}

			// The current cursor is used up, so move to the next slot and return its first row, or
			// null once both slots are done.
			do
			{
				if (++cursorIndex == cursors.length)
					return null;
				String firstId = readId(cursors[cursorIndex]);
				if (firstId != null)
				{
					if (bucketMode)
					{
						// If the new cursor's first folder was already reported, breaking out
						// resumes the scan in the outer loop from that row. Its folder id is now
						// lastId, so its remaining rows are skipped.
						if (seenIds.contains((int)lastId))
							break;
						seenIds.add((int)lastId);
						return Long.toString(lastId); 
					}
					return firstId;
				}
			} while (true);
		}
	}
	
	@Keep
	public long getSize()
	{
		return cursors[cursorIndex] == null ? 0 : cursors[cursorIndex].getLong(sizeColumn);
	}
	
	public final String readId(Cursor c)
	{		
		// Moves c to its first row. Returns null for a null or empty cursor, or when there is no
		// id column.
		if (c == null || c.getCount() == 0 || !c.moveToFirst() || idColumn == -1)
			return null;
		
		id = c.getLong(idColumn);
		if (bucketMode)
		{
			// In bucket mode the folder id is returned and kept in lastId, which getNext compares
			// against to detect a folder change.
			lastId = c.getLong(albumIdColumn);
			
			return Long.toString(lastId);
		}
		return Long.toString(id);
	}
}
