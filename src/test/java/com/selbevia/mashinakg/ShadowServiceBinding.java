package com.selbevia.mashinakg;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part, registered for every run in robolectric.properties: a device binds only a service that the manifest
 * declares, Robolectric binds any and hands it no binder. Firebase Sessions binds its lifecycle service, which this
 * manifest does not declare, from a background thread at a time of its own: it is refused at once, as on a device,
 * instead of failing on the missing binder in whichever test runs then.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if (service.getComponent() != null && context.getPackageManager().resolveService(service, 0) == null) return false;
        return super.bindService(service, connection, flags);
    }
}
