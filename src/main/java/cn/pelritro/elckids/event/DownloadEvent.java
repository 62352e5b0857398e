/*
 * Immutable event holding a download progress value, which CheckHelper's subscriber formats into
 * its progress dialog.
 */
package cn.pelritro.elckids.event;

public class DownloadEvent {
    private final int progress;

    public DownloadEvent(int progress) {
        this.progress = progress;
    }

    public static DownloadEvent create(int progress) {
        return new DownloadEvent(progress);
    }

    public int getProgress() {
        return progress;
    }
}
