package org.vd.dragon;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/** The host device's secure settings, with the ANDROID_ID every real device has (Robolectric's has none). */
@Implements(Settings.Secure.class)
public class DeviceSecureSettings extends ShadowSettings.ShadowSecure {
  @Implementation
  protected static String getString(ContentResolver resolver, String name) {
    // A value the shadow already holds is kept; only a missing ANDROID_ID is filled in.
    String value = ShadowSettings.ShadowSecure.getString(resolver, name);
    // Fixed, so anything derived from the device id is the same on every run.
    return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "5e1f0a7c93d2b648" : value;
  }
}
