package com.draviria.kendang.free;

/**
 * Implemented by the drum screens: receives the absolute path of the song picked in
 * AnyDiaglogFragmentForMusic.
 */
public interface AnyDialogListenerMusic {
    void onMusicFileName(String musicFile);
}
