package com.norvevia.c2c.csbc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;

import standin.StandIn;

/**
 * Stand-in for the native library behind CSBCHandle, the service-address broker: a Robolectric
 * shadow that answers a service with the address that standin.properties gives for it
 * (&lt;service&gt;.address, &lt;service&gt;.port; this machine), through the class's own callback on
 * a thread of its own, as the native library does.
 */
@Implements(CSBCHandle.class)
public class ShadowCSBCHandle {

    @RealObject
    private CSBCHandle mReal;

    @Implementation
    protected int _initialize() {
        return 0;
    }

    @Implementation
    protected void _deInitialize() {
    }

    @Implementation
    protected int _getServiceInfo(final String serviceName, final String userId, boolean token, String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CSBCHandle.InfoCB info = new CSBCHandle.InfoCB();
                info.serviceName = serviceName;
                info.userId = userId;
                String address = StandIn.setting(serviceName + ".address", null);
                if (address == null) {
                    info.callbackEvent = CSBCHandle.CBEvent.ERROR;
                    info.errorCode = CSBCHandle.CSBC_NOTFOUND_REQ;
                } else {
                    info.callbackEvent = CSBCHandle.CBEvent.REQ_DONE;
                    info.responseCode = 200;
                    info.address = new CSBCHandle.ServiceAddressGroup();
                    info.address.addressNumber = 1;
                    info.address.setAddress(0, address);
                    info.address.setPort(0, Integer.parseInt(StandIn.setting(serviceName + ".port", "0")));
                }
                try {
                    Method callback = CSBCHandle.class.getDeclaredMethod("callback", Object.class, Object.class);
                    callback.setAccessible(true);
                    callback.invoke(mReal, info, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        return 0;
    }
}
