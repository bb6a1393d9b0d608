/*
 * Handles one request at a time. It finds the item's audio and copies it under a readable name
 * into the shared folder for the chosen kind of sound. Then it records the copy in the media store
 * and makes it that kind's default. The outcome goes out as a broadcast: RINGTONE_SET with the new
 * content address and type, or ERROR with a message. Bad parameters, an unreadable cache file, a
 * failed insert, and I/O or permission failures all end in ERROR.
 */
package com.mivorio.dev459376.app683979;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies an item's audio to the shared ringtones, notifications or alarms folder,
 * adds it to the media store and makes it the default sound of that kind.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev459376.app683979.SetRingtoneService.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev459376.app683979.extra.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_URI = EXTRA_PREFIX + "URI";
    /**
     * Distinct from EXTRA_RINGTONE_TYPE: that key carries the request, this one the answer.
     */
    public static final String EXTRA_TYPE = EXTRA_PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // Any type other than ringtone, notification or alarm maps to null and is rejected below,
        // including the default of 0 for a missing extra.
        String dirType = directoryForType(type);
        if (item == null || dirType == null) {
            sendErrorBroadcast(getString(R.string.error_invalid_parameters));
            return;
        }
        String source = item.uri;
        if (item.isAsset()) {
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Asset paths are relative to the asset root, so the playlist's folder is prepended.
            if (folder != null && folder.length() > 0) source = folder + "/" + source;
        } else if (!item.isDownloaded()) {
            // a remote item's audio is its download in the audio cache
            source = new AudioCacheMap().createPath(item.uri);
            // createPath depends only on the address, so a fresh map finds the download without
            // loading the saved cache. An absent or unreadable file fails here.
            if (!new File(source).canRead()) {
                sendErrorBroadcast(getString(R.string.error_unable_to_access_cache));
                return;
            }
        }
        String segment = source.substring(source.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // dot > 0 skips a leading dot. For example, "ep1.mp3" gives ext "mp3" and base "ep1",
        // while ".mp3" and "ep1" give no extension.
        String ext = dot > 0 ? segment.substring(dot + 1) : "";
        String title = item.title != null && item.title.length() > 0 ? item.title : (dot > 0 ? segment.substring(0, dot) : segment);
        // Characters not allowed in file names become "_". For example, the title "News: 1/2" with
        // ext "mp3" gives "News_ 1_2.mp3".
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (ext.length() > 0 ? "." + ext : "");
        try {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // The result of mkdirs is not checked; a missing folder shows up as an IOException
            // when the file is opened, and a file of the same name is overwritten.
            dir.mkdirs();
            File file = new File(dir, name);
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            String path = file.getAbsolutePath();
            String mimeType = ext.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US)) : null;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            // Removing any row already at this path keeps repeated settings from adding duplicate
            // media entries.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri newUri = resolver.insert(contentUri, values);
            if (newUri == null) {
                sendErrorBroadcast(getString(R.string.error_message, path));
                return;
            }
            // Setting the system default can throw SecurityException without permission to write
            // settings; the catch below handles it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            Intent i = new Intent();
            i.setAction(BROADCAST_RINGTONE_SET);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_URI, newUri.toString());
            i.putExtra(EXTRA_TYPE, type);
            sendBroadcast(i);
        } catch (IOException | SecurityException ex) {
            ex.printStackTrace();
            // getMessage may be null, so the error broadcast can carry no message.
            sendErrorBroadcast(ex.getMessage());
        }
    }

    /** The shared folder for a RingtoneManager type, null for an unknown type */
    private static String directoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private void sendErrorBroadcast(String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }
}
