// Stand-in for the streamscraper library's ShoutCastScraper, which no package registry serves: it
// reads the SHOUTcast v1 status page /7.html of the stream's host and port.
package net.moraleboost.streamscraper.scraper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;

public class ShoutCastScraper implements Scraper {

	@Override
	public List<Stream> scrape(URI uri) throws ScrapeException {
		try {
			HttpURLConnection connection = (HttpURLConnection) uri.resolve("/7.html").toURL()
					.openConnection();
			// A SHOUTcast server sends the audio itself, not the page, to a client that is no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				connection.disconnect();
			}
			// One line: listeners, status, peak, max, unique listeners, bitrate, song title (which may
			// hold commas).
			String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				throw new IllegalArgumentException("not a status line: " + body);
			}
			return Collections.singletonList(new Stream(Integer.parseInt(fields[0].trim()),
					"1".equals(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim()));
		} catch (Exception e) {
			throw new ScrapeException("cannot read the status page of " + uri, e);
		}
	}
}
