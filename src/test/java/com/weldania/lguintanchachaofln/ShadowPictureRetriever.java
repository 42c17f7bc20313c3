package com.weldania.lguintanchachaofln;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's MediaMetadataRetriever with embedded pictures, which its own shadow lacks: a test
 * or run tells it a source's picture, as a device's media framework would read it.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowPictureRetriever extends ShadowMediaMetadataRetriever {
    static final Map<String, byte[]> PICTURES = new HashMap<>();
    private String source;

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        super.setDataSource(uri, headers);
        source = uri;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return PICTURES.get(source);
    }
}
