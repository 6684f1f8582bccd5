package com.e1c.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// FileProvider, который дополнительно отдаёт зарегистрированные файлы (sharedFiles)
// и перенаправляет обёрнутые внешние uri (content://<authority>/external/...) их исходному провайдеру
public class ExFileProvider extends FileProvider
{
    // Преобразует file-путь в content-uri этого провайдера.
    // Файлы из каталогов files, cache и каталога обмена запоминаются в sharedFiles.
    public static Uri toShareableUri(Context context, String str)
    {
        Uri uri = Uri.parse(str);

        // Relative strings keep an empty scheme, so a bare path such as "/x/a.txt" is caught only
        // by the startsWith("/") test below.
        String scheme = "";
        if (uri.isAbsolute())
        {
            String originScheme = uri.getScheme();
            scheme = originScheme.toLowerCase(Locale.ROOT);
            if (!originScheme.equals(scheme))
                uri = uri.buildUpon().scheme(scheme).build();
        }

        if ("file".compareToIgnoreCase(scheme) == 0 || str.startsWith("/"))
        {
            String path = uri.getPath();

            String authority = getAuthority();
            try
            {
                // Canonical paths resolve symlinks and "..", so the prefix tests below compare
                // paths in the same form as pathOrigin.
                String pathPrivate = context.getFilesDir().getCanonicalPath();
                String pathCache   = context.getCacheDir().getCanonicalPath();
                String pathExchange = Utils.getExchangeDirectory();

                File originFile = new File(path);
                String pathOrigin = originFile.getCanonicalPath();

                String reducedPath = null;

                if (pathOrigin.startsWith(pathPrivate))
                    reducedPath = "files" + pathOrigin.substring(pathPrivate.length());
                else if (pathOrigin.startsWith(pathCache))
                    reducedPath = "cache" + pathOrigin.substring(pathCache.length());
                else if (Build.VERSION.SDK_INT >= 24 && pathExchange != null && pathOrigin.startsWith(pathExchange))
                    reducedPath = "docs" + pathOrigin.substring(pathExchange.length());

                if (reducedPath != null)
                {
                    uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(authority)
                        .path(reducedPath)
                        .build();

                    // The key is the built uri itself, so a later lookup in findSharedFile matches
                    // only a Uri with the same string form.
                    sharedFiles.put(uri, originFile);
                }
                else if (originFile.isFile() || originFile.isDirectory())
                {
                    uri = FileProvider.getUriForFile(context, authority, originFile);
                }
            }
            catch(IOException e)
            {
                // The checked IOException from getCanonicalPath is rethrown unchecked, so callers
                // get IllegalArgumentException and the cause is not kept.
                throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
            }
        }

        return uri;
    }

    public static String getAuthority()
    {
        // The authority is built lazily as "<package>.fileprovider", unless the provider has
        // already been attached; only then does the first call require App.sActivity.
        if (authority == null)
        {
            Activity activity = App.sActivity;
            String packageId = activity.getApplicationContext().getPackageName();
            authority = packageId + ".fileprovider";
        }
        return authority;
    }

    /**
     * Shared by every caller in the process; it is written by attachInfo and, when still null, by
     * getAuthority.
     */
    public static String authority;

    public static Uri toExternalUri(Context context, Uri uri)
    {
        // "content://<authority>/external/<имя файла>?o=<исходный uri>"
        String authority = getAuthority();

        String[] parts = uri.getPath().split("/");
        String filename = parts[parts.length-1];

        // appendPath and appendQueryParameter encode their values, so the original uri survives
        // intact in "o" and is decoded again by getQueryParameter.
        Uri result = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath("external")
                .appendPath(filename)
                .appendQueryParameter("o", uri.toString())
                .build();

        return result;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        // Rejects a manifest entry that is exported or that does not grant uri permissions, and
        // stops the provider from attaching.
        if (info.exported)
            throw new SecurityException("Provider must not be exported");
        if (!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
        // A process started for the provider has no activity to read the authority from.
        authority = info.authority;
    }

    // Возвращает исходный uri из обёртки toExternalUri или null, если uri не обёрнут
    public final Uri unwrapExternalUri(Uri wrapper)
    {
        if (!wrapper.getAuthority().equals(getAuthority()))
            return null;

        List<String> segments = wrapper.getPathSegments();
        // Only URIs of this authority whose first segment is "external" are treated as wrappers;
        // every other URI of this provider goes on to the sharedFiles lookup.
        if (!segments.get(0).equals("external"))
            return null;

        return Uri.parse(wrapper.getQueryParameter("o"));
    }

    public final File findSharedFile(Uri uri)
    {
        return sharedFiles.get(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        Uri external = unwrapExternalUri(uri);
        // Wrapped external URIs are never deleted here, and the call reports zero rows.
        if (external != null)
            return 0;

        File sharedFile = findSharedFile(uri);
        if (sharedFile == null)
            return super.delete(uri, selection, selectionArgs);

        // Reports one row when File.delete succeeds; the sharedFiles entry is kept either way.
        return sharedFile.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri)
    {
        Uri external = unwrapExternalUri(uri);
        if (external != null)
            return getContext().getContentResolver().getType(external);

        String type = null;

        File sharedFile = findSharedFile(uri);
        if (sharedFile != null)
        {
            // Only the text after the last dot is used, so "a.tar.gz" looks up "gz".
            int dotpos = sharedFile.getName().lastIndexOf('.');
            if (dotpos >= 0)
                type = sharedFile.getName().substring(dotpos + 1);
        }
        else
        {
            // When the URI is not a stored file, the extension comes from the URI path instead.
            String path = uri.getPath();
            int dotpos = path.lastIndexOf('.');
            if (dotpos >= 0)
                type = path.substring(dotpos + 1);
        }

        if (type != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(type);
            if (mimeType != null)
                return mimeType;
        }

        // Used when there is no extension or MimeTypeMap does not know it.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return super.update(uri, values, selection, selectionArgs);
    }

    /**
     * Used by query when the caller passes a null projection.
     */
    public static final String[] DEFAULT_PROJECTION = new String[]{ "_display_name", "_size" };

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Uri external = unwrapExternalUri(uri);
        if (external != null)
            return getContext().getContentResolver().query(external, projection, selection, selectionArgs, sortOrder);

        File sharedFile = findSharedFile(uri);
        if (sharedFile == null)
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        if (projection == null)
            projection = DEFAULT_PROJECTION;

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int j = 0;

        // Column names other than the two supported ones are dropped, so a projection of {"_size",
        // "mime", "_display_name"} gives j = 2 with columns "_size" and "_display_name" in that
        // order.
        for (String value : projection)
        {
            if ("_display_name".equals(value))
            {
                cols[j] = "_display_name";
                values[j++] = sharedFile.getName();
            }
            else if ("_size".equals(value))
            {
                cols[j] = "_size";
                values[j++] = sharedFile.length();
            }
        }

        // Trims both arrays to the j matched columns, so the cursor has no null column names.
        final String[] recols = new String[j];
        System.arraycopy(cols, 0, recols, 0, j);
        final Object[] revalues = new Object[j];
        System.arraycopy(values, 0, revalues, 0, j);

        MatrixCursor cursor = new MatrixCursor(recols, 1);
        cursor.addRow(revalues);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Uri external = unwrapExternalUri(uri);
        if (external != null)
            return getContext().getContentResolver().openFileDescriptor(external, mode);

        File sharedFile = findSharedFile(uri);
        if (sharedFile == null)
            return super.openFile(uri, mode);

        int modeBits;
        // Maps ContentResolver mode strings to ParcelFileDescriptor flags; "w" and "wt" both
        // truncate, and every write mode creates the file if it is missing.
        if ("r".equals(mode))
            modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(mode) || "wt".equals(mode))
            modeBits = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("wa".equals(mode))
            modeBits = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_APPEND;
        else if ("rw".equals(mode))
            modeBits = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        else if ("rwt".equals(mode))
            modeBits = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_TRUNCATE;
        else
            throw new IllegalArgumentException("Invalid mode: " + mode);

        return ParcelFileDescriptor.open(sharedFile, modeBits);
    }

    @Override
    public boolean onCreate()
    {
        // There is no setup to do here.
        return true;
    }

    /**
     * This map is static and process-wide, used by the app and by the provider's threads. Entries
     * are added only in toShareableUri, and nothing in this class removes them.
     */
    public static Map<Uri, File> sharedFiles = Collections.synchronizedMap(new HashMap<>());
}
