package com.mivorio.dev459376.app683979;

/**
 * How the episode screen plays a remote episode: streamed, or downloaded first and then played from the file.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
