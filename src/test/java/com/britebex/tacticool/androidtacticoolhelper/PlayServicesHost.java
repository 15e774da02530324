package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric lacks: Google Play services and the Play Store are installed,
 * and the advertising-ID service answers the real client library with the given ID.
 */
public final class PlayServicesHost {
    private static final String SERVICE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /** Play services report themselves available; used with @Config(shadows = ...). */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowGoogleApiAvailabilityLight {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return 0;
        }
    }

    public static void install(Application app, String advertisingId, boolean limitAdTracking) {
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Intent start = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface(SERVICE);
                        reply.writeNoException();
                        if (code == 1) {
                            reply.writeString(advertisingId);
                        } else {
                            reply.writeInt(limitAdTracking ? 1 : 0);
                        }
                        return true;
                    }
                });
    }
}
