/*
 * Plain data holder whose public fields and nested entities describe a recording request: the app
 * user, the audio format and the evaluation request, with coreProvideType defaulting to "cloud".
 */
package cn.pelritro.elckids;

public class Recorder {
    public String coreProvideType = "cloud";

    public Recorder.AppEntity app;
    public Recorder.AudioEntity audio;
    public Recorder.RequestEntity request;

    public static class AppEntity {
        public String userId;
    }

    public static class AudioEntity {
        public String audioType;
        public int channel;
        public int sampleBytes;
        public int sampleRate;
    }

    public static class RequestEntity {
        public String coreType;
        public int attachAudioUrl;
        public String refText;
        public int rank;
    }
}
