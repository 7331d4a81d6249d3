// Stand-in for MediaPlayer-Extended (net.protyposis.android.mediaplayer, not served here): a media file on disk.
package net.protyposis.android.mediaplayer;

import java.io.File;

public class FileSource {
    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
