// Stand-in for the streamscraper library's ScrapeException, which no package registry serves.
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {

	public ScrapeException(String message, Throwable cause) {
		super(message, cause);
	}
}
