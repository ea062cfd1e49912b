/*
 * Exercises the camera record Peer and its store PeerManager: equality and hashing by id
 * regardless of letter case, ordering by innerId rather than by id, a full Parcel round trip, and
 * PeerManager's insert, update and delete surviving a new instance that must reload from its
 * files. AppHost.reset before each test clears the singletons, so every test starts from an empty
 * store.
 */
package com.pritafen.common;

import android.os.Parcel;

import com.pritafen.easyipbattery.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The camera record and its store: equality, order, Parcel, and PeerManager's files. */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void peersAreEqualByIdIgnoringCaseAndOrderedByInsertion() {
        Peer a = new Peer("CAM-1@d", "admin", "1", "Door", "");
        // b matches a only in the id, with different case, and differs in every other field; equal
        // objects must also share a hashCode for hash-based collections.
        Peer b = new Peer("cam-1@D", "other", "2", "Gate", "ap");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        Peer later = new Peer("A-first-by-name@d", "admin", "1", "Yard", "");
        // Ordering follows innerId: 1 sorts before 2 even though "A-first-by-name" would come
        // first if ids were compared.
        a.innerId = 1;
        later.innerId = 2;
        assertTrue(a.compareTo(later) < 0);
        // same insert time: still two peers, told apart by id
        later.innerId = 1;
        assertTrue(a.compareTo(later) != 0);
    }

    @Test
    public void parcelKeepsEveryField() {
        // Every field gets a non-default value, so a field left out of the Parcel would show up as
        // a mismatch below.
        Peer peer = new Peer("CAM-1@d", "admin", "pw", "Door", "IPCAM-1").setAdded(1);
        peer.innerId = 42;
        peer.setThumbnail(new byte[]{1, 2, 3});
        peer.enableNotification(0);

        Parcel parcel = Parcel.obtain();
        peer.writeToParcel(parcel, 0);
        // The read must start from the beginning, so the Parcel is rewound after writing; without
        // it CREATOR would read past the data.
        parcel.setDataPosition(0);
        Peer copy = Peer.CREATOR.createFromParcel(parcel);

        assertEquals(42, copy.innerId);
        assertEquals("admin", copy.getAccount());
        assertEquals("pw", copy.getPassword());
        assertEquals("Door", copy.getDescription());
        assertEquals("IPCAM-1", copy.getTargetSsid());
        assertArrayEquals(new byte[]{1, 2, 3}, copy.getThumbnail());
        assertEquals(1, copy.isAdded());
        assertEquals(0, copy.isEnableNotification());
    }

    @Test
    public void peerManagerKeepsInsertUpdateAndDeleteOnDisk() {
        PeerManager manager = PeerManager.getInstance(AppHost.app());
        Peer door = new Peer("CAM-1@d", "admin", "1", "Door", "");
        Peer gate = new Peer("CAM-2@d", "admin", "1", "Gate", "");
        assertTrue(manager.insert(door));
        assertTrue(manager.insert(gate));
        assertFalse(manager.contain(new Peer("CAM-3@d", "", "", "", "")));
        assertTrue(manager.contain(new Peer("cam-2@D", "", "", "", "")));

        // a screen edits a copy that came through an Intent
        Parcel parcel = Parcel.obtain();
        door.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The edited Peer is a separate object built from the Parcel, so update has to find the
        // stored peer by its id.
        Peer edited = Peer.CREATOR.createFromParcel(parcel).setDescription("Front door");
        assertTrue(manager.update(edited));
        manager.delete(gate);

        // a new process reads the files back
        ReflectionHelpers.setStaticField(PeerManager.class, "mInstance", null);
        Peer[] peers = PeerManager.getInstance(AppHost.app()).getPeers();
        assertEquals(1, peers.length);
        assertEquals("Front door", peers[0].getDescription());
        // Matching innerId shows that updating through a copy kept the stored peer's insert
        // number.
        assertEquals(door.innerId, peers[0].innerId);
    }
}
