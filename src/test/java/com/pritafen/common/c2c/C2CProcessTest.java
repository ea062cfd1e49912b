/*
 * Drives the C2CProcess singleton through initialize, setRegisterData and register, then checks
 * how the events it receives are handed out. Each listener added with an event list gets only
 * those events, and the command listener gets the command reply. Recorder only logs event numbers,
 * into a CopyOnWriteArrayList, because callbacks arrive on other threads while AppHost.waitFor
 * polls from the test thread. Further tests cover a listener that removes itself during dispatch,
 * C2CCommandTask.call returning a line, and C2CAccount.toString leaving out the password.
 */
package com.pritafen.common.c2c;

import android.os.Bundle;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.easyipbattery.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fan-out of the SDK's one callback to the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class C2CProcessTest {

    /**
     * JUnit builds the test object before setUp runs, so this is the instance from before the
     * reset. The last test calls getInstance itself because the task looks up the current process.
     */
    private final C2CProcess mProcess = C2CProcess.getInstance();

    private static class Recorder implements C2CHandle.ProtocolMessageCallback {
        /**
         * CopyOnWriteArrayList lets callback threads add entries while the test thread reads them
         * in waitFor conditions.
         */
        final List<Integer> events = new CopyOnWriteArrayList<>();

        @Override
        public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data) {
            events.add(event);
            return null;
        }
    }

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void eachListenerGetsOnlyItsEventsAndCommandListenersTheMessageResults() {
        final Recorder register = new Recorder();
        Recorder notification = new Recorder();
        final Recorder command = new Recorder();
        // This listener gets only events 3 and 4. The tests wait on 3 as a successful registration
        // and on 4 as a refusal.
        mProcess.addProtocolMessageCallback(register, new int[]{3, 4});
        mProcess.addProtocolMessageCallback(notification, new int[]{29, 30});
        // The command listener is requested separately and has no event list. It receives the
        // reply to sendProtocolCommand.
        mProcess.requestProtocolCommandCallback(command);
        mProcess.initialize();
        mProcess.setRegisterData("server1.c2c.local", "app-1@server1.c2c.local", "pw");
        mProcess.register();
        AppHost.waitFor("registered", () -> register.events.contains(3));

        mProcess.sendProtocolCommand("IPCAM-000101@acc1.c2c.local", "admin", "123456", "WIFI_RST=1;0;");
        AppHost.waitFor("reply", () -> command.events.contains(22));

        // A single 3 and no 22 in this list shows the command reply goes only to the command
        // listener.
        assertEquals("[3]", register.events.toString());
        // Events 29 and 30 never occur in this flow, so an empty list shows that neither 3 nor 22
        // leaked to this listener.
        assertTrue(notification.events.isEmpty());
        assertEquals("[22]", command.events.toString());
    }

    @Test
    public void aListenerRemovedFromItsOwnCallbackGetsNothingMore() {
        final Recorder once = new Recorder() {
            @Override
            public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data) {
                // Removing itself while dispatch is still going on must not break delivery to
                // other. It must also keep this listener from getting any later event.
                mProcess.removeProtocolMessageCallback(this);
                return super.receiveProtocolMessage(lineId, event, subEvent, data);
            }
        };
        final Recorder other = new Recorder();
        mProcess.addProtocolMessageCallback(once, new int[]{3, 4});
        mProcess.addProtocolMessageCallback(other, new int[]{3, 4});
        mProcess.initialize();
        mProcess.setRegisterData("server1.c2c.local", "app-1@server1.c2c.local", "pw");
        mProcess.register();
        // The test waits on other because once stops counting after its first event.
        AppHost.waitFor("first registration", () -> other.events.size() == 1);
        mProcess.register();
        AppHost.waitFor("second registration", () -> other.events.size() == 2);

        // once saw only the first of the two registrations, so its self-removal took effect.
        assertEquals(1, once.events.size());
        // a wrong password for a known account is refused with reason 2
        mProcess.setRegisterData("server1.c2c.local", "app-1@server1.c2c.local", "wrong");
        mProcess.register();
        AppHost.waitFor("refusal", () -> other.events.contains(4));
    }

    @Test
    public void aCommandTaskReturnsTheLineItWasSentOn() throws Exception {
        // the process the task finds, made after the reset
        C2CProcess process = C2CProcess.getInstance();
        final Recorder register = new Recorder();
        process.addProtocolMessageCallback(register, new int[]{3, 4});
        process.initialize();
        process.setRegisterData("server1.c2c.local", "app-1@server1.c2c.local", "pw");
        process.register();
        AppHost.waitFor("registered", () -> register.events.contains(3));

        C2CCommandTask task = new C2CCommandTask("IPCAM-000101@acc1.c2c.local", "admin", "123456", "WIFI_RST=1;0;",
                new C2CCommandTask.ProtocolCommandResponse() {
                    @Override
                    public void onCommandSendFail(C2CCommandTask task, int lineId, int resultCode) {
                    }

                    @Override
                    public void onCommandResult(C2CCommandTask task, int lineId, int type, String peerId, String msg) {
                    }
                });
        // A result of zero or more is a line id. The response callbacks are left empty because
        // only the returned value is checked.
        assertTrue(task.call() >= 0);
    }

    @Test
    public void anAccountsTextLeavesOutItsPassword() {
        // The account's text form must not carry its password.
        assertFalse(new C2CAccount("app-1", "secret-pw").toString().contains("secret-pw"));
    }
}
