/*
 * Adapts an asset descriptor to the shared tag reader: read opens a stream over the descriptor's
 * bytes and passes it to MetadataTask.readTags, and deliver forwards the result to the listener
 * given at construction.
 */
package com.sydetia.DJsodasweet;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file shipped in the assets, from the bytes of its descriptor, as
 * MetadataTask reads a remote file's. The descriptor is closed once read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataTask.JSoupTaskListener listener;

    public AssetInfoTask(MetadataTask.JSoupTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata read(AssetFileDescriptor descriptor) throws IOException {
        // The stream is closed even when readTags throws, and the IOException goes on to the
        // caller.
        try (InputStream in = descriptor.createInputStream()) {
            return MetadataTask.readTags(in);
        }
    }

    @Override
    protected void deliver(TrackMetadata metadata) {
        listener.onGotMetadata(metadata);
    }
}
