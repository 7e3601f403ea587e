// Stand-in for the streamscraper library's Stream, which no package registry serves: what a
// SHOUTcast status page tells of one stream.
package net.moraleboost.streamscraper;

import java.io.Serializable;

public class Stream implements Serializable {

	private final int currentListeners;
	private final boolean online;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String currentSong;

	public Stream(int currentListeners, boolean online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String currentSong) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	@Override
	public String toString() {
		return "Stream[currentSong=" + currentSong + ", online=" + online + ", bitrate=" + bitrate
				+ ", currentListeners=" + currentListeners + ", peakListeners=" + peakListeners
				+ ", maxListeners=" + maxListeners + ", uniqueListeners=" + uniqueListeners + "]";
	}
}
