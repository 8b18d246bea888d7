/*
 * Copies one audio track into public storage and makes it the default sound of the requested type,
 * on the IntentService worker thread. onHandleIntent reads the item, folder and type extras and
 * passes them to copy. copy names the file from the item's URI, reads the track from the app's
 * assets or over HTTP, and writes it into the media store. onHandleIntent then sets the returned
 * entry as the system default and reports the outcome as a local broadcast. A failed copy removes
 * any media store row it had already inserted.
 */
package com.ElreRio;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound: AUDIO_ITEM (an asset in AUDIO_FOLDER, or a
 * remote file) is copied to the public folder of RINGTONE_TYPE as a sound of that type in the media
 * store and made the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.ElreRio.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ElreRio.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ElreRio.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ElreRio.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ElreRio.SetRingtoneService.ERROR";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the request is treated as a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as success. Only an IOException or SecurityException from the copy or the
        // settings write switches the reply to ERROR.
        String action = BROADCAST_RINGTONE_SET;
        try
        {
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | SecurityException e)
        {
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of type as a sound of that type in the media store;
     * returns its media store entry. Before Android 10 the file is written by path and then entered,
     * in place of an earlier entry for it.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = item.uri;
        int index = name.indexOf('?');
        if (index >= 0)
            name = name.substring(0, index);
        name = name.substring(name.lastIndexOf('/') + 1);
        // The type is guessed from the file extension alone. An unknown extension falls back to
        // audio/mpeg below.
        String mimeType = URLConnection.guessContentTypeFromName(name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The flags mirror the requested type, so at most one of the three is true and the track
        // is never listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset())
        {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        else
        {
            URLConnection urlConnection = new URL(item.uri).openConnection();
            // Schemes without an HTTP connection are refused. HttpsURLConnection extends
            // HttpURLConnection, so https addresses pass.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an http address: " + item.uri);
            connection = (HttpURLConnection) urlConnection;
            // getResponseCode performs the request. Any status other than 200 releases the
            // connection and fails the copy.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                int code = connection.getResponseCode();
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + item.uri);
            }
            in = connection.getInputStream();
        }

        Uri uri = null;
        try
        {
            File file = null;
            OutputStream out;
            // From Android 10 the row is inserted first and written through the resolver. file
            // stays null, so the later registration step is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            }
            else
            {
                // A failed mkdirs shows up as the FileNotFoundException from FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            if (out == null)
                throw new IOException("The media store did not take " + name);

            try
            {
                byte[] buffer = new byte[16384];
                int n;
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            finally
            {
                // Closed before the row is written, so the media store sees the complete file.
                out.close();
            }

            if (file != null)
            {
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // Removes any earlier row for the same path, so setting the same track again does
                // not leave duplicates.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = resolver.insert(table, values);
                if (uri == null)
                    throw new IOException("The media store did not take " + path);
            }
            return uri;
        }
        catch (IOException | RuntimeException e)
        {
            // Only a row inserted on the Android 10 path can be non-null here. Before that, uri is
            // assigned only by the final insert, which is followed directly by the return.
            if (uri != null)
                resolver.delete(uri, null, null);
            throw e;
        }
        finally
        {
            // Runs on success and failure alike, closing the input and releasing any HTTP
            // connection.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }
}
