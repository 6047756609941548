/*
 * Holds the audio output route, volume and music-playing state as a value, with equality and hash
 * over all three fields.
 */
package com.talvario.drivewell.service.tuple;

public class AudioTuple extends Tuple {

    public enum AudioRoute {
        HEADPHONES,
        DEFAULT,
        SPEAKERPHONE,
        BLUETOOTHA_2DP,
        BLUETOOTH_HEADSET,
        OTHER,
    }

    private AudioRoute audioRoute;
    private int outputVolume;
    private boolean musicPlaying;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioTuple that = (AudioTuple) o;

        if (outputVolume != that.outputVolume) return false;
        if (musicPlaying != that.musicPlaying) return false;
        return audioRoute == that.audioRoute;

    }

    @Override
    public int hashCode() {
        // A null route hashes as 0, matching equals, which treats two null routes as equal.
        int result = audioRoute != null ? audioRoute.hashCode() : 0;
        result = 31 * result + outputVolume;
        result = 31 * result + (musicPlaying ? 1 : 0);
        return result;
    }

    public AudioTuple(AudioRoute audioRoute, int outputVolume, boolean musicPlaying) {

        this.audioRoute = audioRoute;
        this.outputVolume = outputVolume;
        this.musicPlaying = musicPlaying;
    }

    @Override
    public String toString() {
        return "AudioTuple [audioRoute=" + audioRoute + ", outputVolume=" + outputVolume + ", musicPlaying=" + musicPlaying + "]";
    }

}
