package com.normerel.zalsalix.viewer5;

/**
 * The output that a chain of audio nodes ends at. A source is heard only when
 * its panner is connected to one. The platform hands it in with the
 * {@link AudioContext}; what plays the sound is the platform's
 * {@link com.normerel.zalsalix.viewer5.gl.AudioExtension}.
 */
public interface AudioDestination {
}
