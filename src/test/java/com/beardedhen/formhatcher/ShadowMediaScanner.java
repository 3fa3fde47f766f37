package com.beardedhen.formhatcher;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

/**
 * Stand-in for the system media scanner, which Robolectric, the host here, doesn't have. For an app
 * that targets an SDK below 30, Android hands a file:// camera output to the scanner when the camera
 * is started; the scanner answers with the URI the camera app writes to. Here that is the file's own
 * URI. Listed under {@code shadows=} in robolectric.properties; Robolectric's own MediaStore shadow
 * keeps its other methods.
 */
@Implements(MediaStore.class)
public class ShadowMediaScanner extends ShadowMediaStore {

    /**
     * Robolectric runs this body in place of MediaStore.scanFile. The resolver is ignored, and the
     * result is Uri.fromFile of the same file whether or not the file exists.
     */
    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
