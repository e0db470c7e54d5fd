/*
 * Each intent runs on IntentService's worker thread, one at a time, so the network reads and the
 * copy stay off the main thread. onHandleIntent picks the source stream by the item's kind and
 * hands it to copyToMediaStore, which closes it on every path it handles. The content URI that
 * comes back becomes the default sound for the requested type. The outcome goes back as a single
 * local broadcast.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset, a
 * file or a track on the network) to external storage, adds the copy to the media store and sets
 * it, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.drasaren.Media.aghani.zaman.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both results go out through LocalBroadcastManager, so only receivers registered with it in
     * this process hear them.
     */
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getParcelableExtra gives null when the extra is absent; the null then fails inside the
        // try as a NullPointerException and ends in ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Replaced by success only after the default has been set, so a failure at any earlier
        // step leaves ERROR.
        String result = BROADCAST_ERROR;
        try {
            // A track on the network is copied from its URL.
            Uri source = Uri.parse(item.uri);
            boolean remote = !item.isAsset() && (source.getScheme() != null) && !"file".equals(source.getScheme());
            String path = item.isAsset() ? item.uri : source.getPath();
            InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, path)) :
                remote ? new URL(item.uri).openStream() : new FileInputStream(path);
            Uri uri = copyToMediaStore(in, new File(path).getName(), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent outside the try, so success and a caught failure each get an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    // The copy goes to the public folder for its type, under the track's own file name.
    private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException {
        // Only NOTIFICATION and ALARM get their own folders; TYPE_RINGTONE and any other value
        // fall to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
            (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // guessContentTypeFromName answers null for an extension its table doesn't know, and then
        // audio/mpeg is stored.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // At most one of the three flags is true, the one matching type; a type that matches none
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        try {
            // API 29 brought scoped storage and the RELATIVE_PATH and DISPLAY_NAME columns used in
            // this branch.
            if (Build.VERSION.SDK_INT >= 29) {
                // With scoped storage the media store makes the file and the copy is written
                // through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder still can't be made, the
                // FileOutputStream below throws FileNotFoundException, an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                // Before API 29 the media store learns where the file lives from the DATA column.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException | RuntimeException e) {
            // Nothing has taken the source stream yet, so it is closed here before the error goes
            // up to onHandleIntent.
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read answers -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when a read or write throws; that IOException then
            // reaches onHandleIntent's catch.
            in.close();
            out.close();
        }
        return uri;
    }
}
