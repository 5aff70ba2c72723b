/*
 * Stand-in for androidx.core.content.FileProvider (no reachable registry serves androidx.core).
 * Serves the files under the roots of its paths xml (meta-data android.support.FILE_PROVIDER_PATHS)
 * as content://<authority>/<root name>/<relative path>.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No attachInfo check: the library refuses to attach when the provider is exported or lacks
 * grantUriPermissions, while this stub attaches either way.
 */
public class FileProvider extends ContentProvider {
    private static final String META_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            // Takes the first containing root in xml order; the library picks the longest matching
            // root.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                if (path.equals(rootPath) || path.startsWith(rootPath + "/")) {
                    String rel = path.substring(Math.min(path.length(), rootPath.length() + 1));
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey()).appendEncodedPath(Uri.encode(rel, "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /** Root name to directory, from the paths xml named in the provider's meta-data. */
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        Map<String, File> out = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_PATHS)) {
            if (xml == null) throw new IllegalArgumentException("Missing " + META_PATHS + " meta-data");
            for (int ev = xml.next(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                File base = base(context, xml.getName());
                if (base == null) continue;
                String sub = xml.getAttributeValue(null, "path");
                out.put(xml.getAttributeValue(null, "name"), sub == null ? base : new File(base, sub));
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return out;
    }

    /**
     * Knows four tags; the library also maps root-path, external-path and external-media-path,
     * which this stub skips.
     */
    private static File base(Context c, String tag) {
        switch (tag) {
            case "files-path": return c.getFilesDir();
            case "cache-path": return c.getCacheDir();
            case "external-files-path": return c.getExternalFilesDir(null);
            case "external-cache-path": return c.getExternalCacheDir();
            default: return null;
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
            if (root == null) throw new FileNotFoundException("No root for " + uri);
            String rel = uri.getEncodedPath().substring(uri.getPathSegments().get(0).length() + 2);
            File f = new File(root, Uri.decode(rel)).getCanonicalFile();
            if (!f.getPath().startsWith(root.getCanonicalPath())) throw new SecurityException("Outside root: " + uri);
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Always gives both columns whatever the projection; the library keeps only the requested
     * ones.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = fileFor(uri);
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Always octet-stream; the library derives the type from the file extension.
     */
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("No external updates"); }
    @Override public int delete(Uri uri, String s, String[] a) {
        try { return fileFor(uri).delete() ? 1 : 0; } catch (FileNotFoundException e) { return 0; }
    }
}
