/*
 * Forwards the outcome of a ShoutcastInfoFetcher download for one audio item to the enclosing
 * activity. Received info is handed with the item to a synthetic accessor, and the raw response
 * text is stored in lastHtml only for result codes -3 and -1.
 */
package com.cyrevik.souratealmulk;

final class Audio30932$16 implements ShoutcastInfoFetcher.DownloadListener {
    final Audio30932 this$0;
    final AudioItem val$a;

    Audio30932$16(Audio30932 audio30932, AudioItem audioItem) {
        this.this$0 = audio30932;
        this.val$a = audioItem;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        Audio30932.access$3100(this.this$0, this.val$a, info);
    }

    @Override
    public void onResponse(String html, int code) {
        switch(code) {
            // keep the raw response for these result codes
            case -3:
            case -1: {
                this.this$0.lastHtml = html;
                return;
            }
            default: {
                return;
            }
        }
    }
}
