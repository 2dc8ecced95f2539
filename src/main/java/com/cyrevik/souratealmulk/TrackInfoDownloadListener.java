/*
 * Passes shoutcast info for the item on to the owner. It keeps the HTML of a download in
 * owner.lastBadHtml only when the result code is -3 or -1.
 */
package com.cyrevik.souratealmulk;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio30931 owner;
	final AudioItem item;
	
	
	
	TrackInfoDownloadListener(final Audio30931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		owner.handleShoutcastInfo(item, shoutcastInfo);
	}



	@Override
	public final void onDownloadResult(final String html, final int resultCode) {
		switch (resultCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			// Any other result code leaves lastBadHtml as it was.
			default:
				break;
		}
	}

	
	
}
