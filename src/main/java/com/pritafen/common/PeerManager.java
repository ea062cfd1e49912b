/*
 * Keeps an in-memory sorted set of Peer objects and mirrors it to one serialized file per peer in
 * a peers directory under the app's internal files directory. The single instance loads every file
 * into the set when it is first created. After that, insert, delete, update and clear change the
 * set and the files together under the instance lock. Files are named after the peer id, and
 * insert removes the set entry again when the write fails. The contain lookups scan a snapshot
 * array from getPeers rather than querying the set.
 */
package com.pritafen.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeSet;

public class PeerManager {

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static PeerManager mInstance;
    private static final String TAG = PeerManager.class.getSimpleName();
    private static final String PEER_DIR = "peers";
    private Context mContext;
    /**
     * A TreeSet orders and de-duplicates by Peer's natural ordering, so whether two peers count as
     * the same entry depends on Peer.compareTo, not on equals.
     */
    private TreeSet<Peer> mPeerSet;

    private PeerManager(Context context) {
        mContext = context;
        mPeerSet = new TreeSet<Peer>();

        // read all Peer objects from internal storage
        for (String fileName : getPeersDir().list()) {
            ObjectInputStream oin = null;
            // Each file is read on its own; a file that fails to open or deserialize is logged and
            // skipped, and loading goes on with the rest.
            try {
                oin = new ObjectInputStream(new FileInputStream(new File(getPeersDir(), fileName)));
                mPeerSet.add((Peer) oin.readObject());
            } catch(Exception exception) {
                Log.w(TAG, "read peers from stroage fail");
                exception.printStackTrace();
            } finally {
                if(oin != null) {
                    try {
                        oin.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close intput stream fail");
                    }
                }
            }
        }
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static PeerManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new PeerManager(context);
        }

        return mInstance;
    }

    public int getPeerCount() {
        return mPeerSet.size();
    }

    /**
     * Creates the directory on demand, so callers never need a separate setup step before listing
     * or writing files.
     */
    private File getPeersDir() {
        File d = new File(mContext.getFilesDir(), PEER_DIR);
        if(!d.exists()) {
            d.mkdirs();
        }

        return d;
    }

    private void checkPeerNull(Peer peer) {
        if(peer == null) {
            throw new NullPointerException("Peer is null");
        }
    }

    /**
     * Stamps the peer with the current time in milliseconds as its inner id, replacing any inner
     * id it already had.
     */
    public synchronized boolean insert(Peer peer) {
        return insert(peer, System.currentTimeMillis());
    }

    private synchronized boolean insert(Peer peer, long innerId) {
        checkPeerNull(peer);
        // update passes the old entry's inner id here so that the replacement keeps it.
        peer.innerId = innerId;

        // / it will be failed, if peer is duplicate.
        boolean result = mPeerSet.add(peer);

        // The file is written only for a newly added peer and is named by the peer id, so two
        // peers with the same id would share one file.
        if(result) { // peer is not exists
            ObjectOutputStream oos = null;
            try {
                File dir = getPeersDir();
                File file = new File(dir, String.valueOf(peer.getPeerId()));
                Log.d(TAG, "save file = " + file);
                oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(peer);
                oos.flush();
            } catch (Exception exception) {
                Log.w(TAG, "write peer to stroage fail, peerId = " + peer.getPeerId());
                // Undo the in-memory add so that the set does not keep a peer whose file was never
                // written.
                mPeerSet.remove(peer);
                result = false;
            } finally {
                if(oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close output stream fail");
                    }
                }
            }
        } else {
            Log.w(TAG, "could not insert Peer, maybe duplicate");
        }

        return result;
    }

    /**
     * The file is touched only when the set actually held the peer; the outcome is only logged and
     * never returned to the caller.
     */
    public synchronized void delete(Peer peer) {
        checkPeerNull(peer);
        boolean result = mPeerSet.remove(peer);
        if(result) {
            File file = new File(getPeersDir(), peer.getPeerId());
            result = file.delete();
            if(result) {
                Log.d(TAG, "the peer (" + peer.getPeerId() + ") was deleted");
            } else {
                Log.w(TAG, "the peer (" + peer.getPeerId() + ") delete fail");
            }
        } else {
            Log.w(TAG, "delete peer fail");
        }
    }

    /**
     * Matches by inner id, not by peer id, so the caller must pass a peer that carries the stored
     * entry's inner id. For example, a stored entry with id 1000 is deleted and the new peer is
     * inserted again with id 1000. Returning right after delete leaves the loop before the set's
     * iterator is used again. Returns false when no inner id matches.
     */
    public synchronized boolean update(Peer peer) {
        checkPeerNull(peer);
        for(Peer p : mPeerSet) {
            if(p.innerId == peer.innerId) {
                delete(p);
                return insert(peer, p.innerId);
            }
        }

        Log.w(TAG, "not found peer to update ("+peer.getPeerId()+")");

        return false;
    }

    /**
     * Files are removed first and then the set is emptied; the directory itself stays.
     */
    public synchronized void clear() {
        // delete all files
        File dir = getPeersDir();
        for(String name : dir.list()) {
            new File(dir, name).delete();
        }

        // clear memory list
        mPeerSet.clear();

        Log.v(TAG, "all peer are deleted");
    }

    /**
     * Returns a new array in the set's sorted order; changing the array does not change the set.
     */
    public Peer[] getPeers() {
        return mPeerSet.toArray(new Peer[mPeerSet.size()]);
    }

    /**
     * The comparison ignores case, so "abc" matches a stored "ABC"; a null id gives false.
     */
    public synchronized boolean contain(String peerId) {
        boolean result = false;
        if(peerId != null) {
            for(Peer peer : getPeers()) {
                if(peer.getPeerId().equalsIgnoreCase(peerId)){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check the Peer object is exists. If exist, the result will be true.
     */
    public synchronized boolean contain(Peer peer) {
        boolean result = false;
        if(peer != null) {
            Peer[] peers = getPeers();
            for (Peer p : peers) {
                // Uses Peer.equals rather than the compareTo-based lookup the set itself would
                // use.
                if(p.equals(peer)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check the Peer object which is not {@code exclude} Peer and is same to {@code peer} Peer.
     *
     * @param peer    {@link Peer} object to found
     * @param exclude {@link Peer} object to be excluded.
     * @return true if a stored Peer other than {@code exclude} equals {@code peer}.
     */
    public synchronized boolean contain(Peer peer, Peer exclude) {
        boolean result = false;
        if(peer != null) {
            Peer[] peers = getPeers();
            for (Peer p : peers) {
                // An entry equal to exclude is skipped even if it also equals peer, so passing the
                // same peer as both arguments gives false when it is the only match.
                if(!p.equals(exclude) && p.equals(peer)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
