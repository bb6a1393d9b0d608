package com.mivorio.dev459376.app683979;

/**
 * The audio cache: per file (keyed by its address) a status, a play position and the path of its download.
 */
public interface AudioCache {

    interface Listener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    CacheItem getItem(String file);

    String getCacheFolder();

    void setListener(Listener listener);

    void setPosition(String file, int position);

    void setStatusAt(String file, int position, CacheItem.Status status);

    void setStatus(String file, CacheItem.Status status);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    boolean hasItem(String file);

    boolean isDownloaded(String file);

    int getPosition(String file);

    CacheItem.Status getStatus(String file);

    String getPath(String file);

    String getTempPath(String file);

    String createPath(String file);
}
