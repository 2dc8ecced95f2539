/*
 * Listens to a Shoutcast download for one item, passing received info to showTrackInfo on the
 * outer activity.
 */
package com.cyrevik.souratealmulk;

final class Audio30925$16 implements Shoutcast.DownloadListener {
    final Audio30925 outer;
    final AudioItem item;
    
Audio30925$16(
	    Audio30925 outer,
	    AudioItem item
	    ) {
this.outer = outer;
this.item = item;
}

/** {@inheritDoc} */
@Override
public final void onShoutcastInfo(ShoutcastInfo si) {
outer.showTrackInfo(item,
	    si
	    );
}

/** {@inheritDoc} */
@Override
public final void onError(String msg, int type) {
// Only error types -3 and -1 store the message in lastBad7Html; any other type is ignored.
switch (type
	) {
case -3 :
    /* fall through */
case -1 : {
	outer.lastBad7Html
	    	= msg
	    	;
	}
}
}
}
