package com.pritafen.easyipbattery.utils;

import com.pritafen.common.Peer;

/**
 * What ConnectPeerTask connects to: the peer, and for a recorded clip its path, file name and
 * option (an empty file name means live view), and whether the starting activity finishes once
 * the stream is shown.
 */
public class ConnectParam {

    private final Peer mPeer;
    private final String mPath;
    private final String mFilename;
    private final String mOption;
    private final boolean mFinish;

    public ConnectParam(Peer peer, String path, String filename, String option, boolean finish) {
        mPeer = peer;
        mPath = path;
        mFilename = filename;
        mOption = option;
        mFinish = finish;
    }

    public Peer getPeer() {
        return mPeer;
    }

    public String getPath() {
        return mPath;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getOption() {
        return mOption;
    }

    public boolean isFinish() {
        return mFinish;
    }
}
