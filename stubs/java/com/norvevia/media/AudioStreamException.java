package com.norvevia.media;

/**
 * Stand-in for the vendor's audio SDK: an audio stream failed to start, stop or play.
 */
public class AudioStreamException extends Exception {

    public AudioStreamException(String message) {
        super(message);
    }

    public AudioStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
