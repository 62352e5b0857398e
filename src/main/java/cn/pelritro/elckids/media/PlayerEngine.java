/*
 * Audio player contract: play a path, control playback and seeking, and report one of three coarse
 * states (STOPPED, PLAYING or PAUSED).
 */
package cn.pelritro.elckids.media;

public interface PlayerEngine {
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;

    public PlayerEngine play(String path);

    int getState();

    public void start();

    public void pause();

    public int getDuration();

    public void seekTo(int msec);

    public void stop();

    public void release();

}
