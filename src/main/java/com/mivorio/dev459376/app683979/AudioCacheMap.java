/*
 * Keeps the audio cache as a map from file address to a mutable CacheItem, created on the first
 * write for that file. It also turns the map into a flat binary record for files and parcels.
 * Reading an unknown file doesn't add it: the read sees the shared empty item, so hasItem tells a
 * stored item from the default. The listener hears only real status changes. It is neither written
 * nor parcelled, so a loaded or unparcelled map starts without one.
 */
package com.mivorio.dev459376.app683979;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory; AudioCacheSaver and AudioCacheLoader write it to a file and read it back.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A shared instance; anything set on it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());
    private AudioCache.Listener listener;

    /**
     * Gets or creates under the map's lock, so two threads asking for the same new file share one
     * item.
     */
    private CacheItem obtain(String file) {
        synchronized (items) {
            CacheItem item = items.get(file);
            if (item == null) {
                item = new CacheItem();
                items.put(file, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String file) {
        CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder on external storage */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    @Override
    public void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String file, int position) {
        obtain(file).position = position;
    }

    @Override
    public void setStatusAt(String file, int position, CacheItem.Status status) {
        setPosition(file, position);
        setStatus(file, status);
    }

    @Override
    public void setStatus(String file, CacheItem.Status status) {
        CacheItem item = obtain(file);
        // Setting the same status again is silent. The listener runs on the caller's thread.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    }

    @Override
    public void setPath(String file, String path) {
        obtain(file).path = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        obtain(file).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isDownloaded(String file) {
        return getItem(file).downloaded;
    }

    @Override
    public int getPosition(String file) {
        // Returns -1 for a file with no item, since 0 is a valid saved position.
        return hasItem(file) ? getItem(file).position : -1;
    }

    @Override
    public CacheItem.Status getStatus(String file) {
        return getItem(file).status;
    }

    @Override
    public String getPath(String file) {
        return getItem(file).path;
    }

    @Override
    public String getTempPath(String file) {
        // The download's own name plus ".tmp", e.g. <hex>_ep1.mp3.tmp, in the same folder.
        return createPath(file) + ".tmp";
    }

    /** A path in the cache folder named after the file's address */
    @Override
    public String createPath(String file) {
        String name = Uri.parse(file).getLastPathSegment();
        return new File(getCacheFolder(), Integer.toHexString(file.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    /** Writes every item: its file, status, position, path and downloaded flag */
    void write(DataOutputStream os) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Copies the entries under the lock so that other threads' writes can't disturb the
        // iteration.
        synchronized (items) {
            entries = new ArrayList<>(items.entrySet());
        }
        // Record layout: an int count, then for each item the file and status name as UTF, an int
        // position, the path as UTF and a boolean downloaded flag. read must follow the same
        // order. writeUTF rejects null, so path must stay non-null.
        os.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            os.writeUTF(entry.getKey());
            os.writeUTF(item.status.name());
            os.writeInt(item.position);
            os.writeUTF(item.path);
            os.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream is) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map, and a repeated file overwrites its earlier
        // fields. valueOf throws IllegalArgumentException for an unknown status name.
        for (int n = is.readInt(); n > 0; n--) {
            CacheItem item = map.obtain(is.readUTF());
            item.status = CacheItem.Status.valueOf(is.readUTF());
            item.position = is.readInt();
            item.path = is.readUTF();
            item.downloaded = is.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcels the items as write gives them */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to memory raises no real IOException, so any that occurs is turned into an
            // unchecked error.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
