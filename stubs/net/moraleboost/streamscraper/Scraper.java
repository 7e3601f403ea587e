// Stand-in for the streamscraper library's Scraper, which no package registry serves.
package net.moraleboost.streamscraper;

import java.net.URI;
import java.util.List;

public interface Scraper {

	List<Stream> scrape(URI uri) throws ScrapeException;
}
