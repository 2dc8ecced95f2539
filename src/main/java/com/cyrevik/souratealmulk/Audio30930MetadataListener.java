/*
 * Listens to a TrackMetadataRetriever for one AudioItem: retrieved metadata is passed with that
 * item to Audio30930.access$3100 on the owner, and messages with code -1 or -3 are stored in
 * owner.metadataMessage.
 */
package com.cyrevik.souratealmulk;

final class Audio30930MetadataListener implements TrackMetadataRetriever.Listener {
    final Audio30930 owner;
    final AudioItem item;

    Audio30930MetadataListener( Audio30930 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved( TrackMetadata metadata ) {
        Audio30930.access$3100( this.owner, this.item, metadata );
        return;
    }

    @Override
    public final void onMessage( String message, int code ) {
        // Any other code is ignored, so metadataMessage keeps whatever value it held before.
        switch ( code ) {
            case -3:
            case -1: {
                this.owner.metadataMessage = message;
                break;
            }
        }
        return;
    }
}
