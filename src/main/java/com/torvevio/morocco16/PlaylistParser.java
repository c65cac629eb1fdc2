/*
 * Turns the text of a PLS or M3U playlist into a list of AudioItems in one pass over a
 * BufferedReader. parse skips leading blank lines and looks at the first line to choose the
 * format, then hands the reader to parsePls or parseM3u. Both fill the same PlaylistBuilder field
 * by field and call addEntry whenever an entry is complete; addEntry turns the builder into an
 * AudioItem and clears it for the next entry. The base URL, default title, description and stream
 * flag given to the constructor are applied to every entry.
 */
package com.torvevio.morocco16;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Reads the entries of a playlist file, PLS (a "[playlist]" section with FileN and TitleN keys)
 * or M3U (one location a line, with optional #EXTINF, #EXTART and #EXTALB lines before it), into
 * AudioItems. The entry being read is kept in a PlaylistBuilder.
 *
 * Relative locations are taken relative to the playlist file's URL. An entry without a title
 * gets the title of the track that named the playlist; every entry gets that track's
 * description, and is a live stream when that track's type says its entries are streams.
 */
final class PlaylistParser
{
	private final String baseUrl;
	private final String defaultTitle;
	private final String description;
	private final boolean streams;


	PlaylistParser(String baseUrl, String defaultTitle, String description, boolean streams)
	{
		this.baseUrl = baseUrl;
		this.defaultTitle = defaultTitle;
		this.description = description;
		this.streams = streams;
	}


	List<AudioItem> parse(BufferedReader reader) throws IOException
	{
		// One builder is used for the whole file; its items list is the result that parse returns.
		PlaylistBuilder builder = new PlaylistBuilder(this, (byte) 0);

		// Blank lines before the first real line are dropped, so a header that follows empty lines
		// is still recognised.
		String line = reader.readLine();
		while (line != null
			   && line.trim().length() == 0)
		{
			line = reader.readLine();
		}

		if (line != null)
		{
			// A byte order mark may start the file.
			if (line.startsWith("\uFEFF"))
				line = line.substring(1);

			// Any other first line is not lost: it is handed to parseM3u as the first M3U line.
			if ("[playlist]".equalsIgnoreCase(line.trim()))
				parsePls(reader, builder);
			else
				parseM3u(line, reader, builder);
		}

		// When the reader gave only blank lines, neither parser runs and the builder's list is
		// returned as it stands.
		return builder.items;
	}


	/**
	 * Keys come grouped by entry number (File1, Title1, Length1, File2, ...); a new number ends
	 * the entry before it.
	 */
	private void parsePls(BufferedReader reader, PlaylistBuilder builder) throws IOException
	{
		// At -1 no entry number matches, so the first numbered key always ends an entry before
		// anything has been read.
		int entry = -1;

		String line;
		while ((line = reader.readLine()) != null)
		{
			int equals = line.indexOf('=');
			// Lines with no '=' or with '=' first, such as section headers or empty keys, carry no
			// field and are skipped.
			if (equals <= 0)
				continue;

			String key = line.substring(0, equals).trim().toLowerCase(java.util.Locale.US);
			String value = line.substring(equals + 1).trim();

			String field;
			// Only FileN and TitleN are used; other keys such as LengthN or NumberOfEntries fall
			// through to continue.
			if (key.startsWith("file"))
				field = "file";
			else if (key.startsWith("title"))
				field = "title";
			else
				continue;

			int number;
			try
			{
				// For "file12" this parses "12". A key such as "filex" throws and is skipped.
				number = Integer.parseInt(key.substring(field.length()));
			}
			catch (NumberFormatException e)
			{
				continue;
			}

			// A key with a new number closes the entry before it. For File1, Title1, File2 the
			// entry is added when File2 arrives, and the last entry is added after the loop.
			if (number != entry)
			{
				addEntry(builder);
				entry = number;
			}

			if ("file".equals(field))
				builder.url = value;
			else
				builder.title = value;
		}

		addEntry(builder);
	}


	private void parseM3u(String firstLine, BufferedReader reader, PlaylistBuilder builder) throws IOException
	{
		// The line parse already read is handled first; every later line comes from the reader.
		String line = firstLine;
		while (line != null)
		{
			line = line.trim();

			if (line.startsWith("#EXTINF:"))
			{
				// #EXTINF:length,Artist - Title
				int comma = line.indexOf(',');
				// For "#EXTINF:215,Queen - Bohemian Rhapsody" the text is "Queen - Bohemian
				// Rhapsody", which splits at " - " into artist "Queen" and title "Bohemian
				// Rhapsody". Without a comma the text is "".
				String text = comma >= 0 ? line.substring(comma + 1).trim() : "";
				int dash = text.indexOf(" - ");
				if (dash > 0)
				{
					builder.artist = text.substring(0, dash).trim();
					builder.title = text.substring(dash + 3).trim();
				}
				else
				{
					builder.title = text;
				}
			}
			else if (line.startsWith("#EXTART:"))
			{
				// 8 is the length of "#EXTART:", so only the value after the tag is kept.
				builder.artist = line.substring(8).trim();
			}
			else if (line.startsWith("#EXTALB:"))
			{
				builder.album = line.substring(8).trim();
			}
			else if (line.length() > 0
					 && !line.startsWith("#"))
			{
				builder.url = line;
				addEntry(builder);
			}

			line = reader.readLine();
		}
	}


	/**
	 * Adds the entry read so far, if it has a location, and starts a new one.
	 */
	private void addEntry(PlaylistBuilder builder)
	{
		// A builder with title or tags but no location adds nothing; its fields are still cleared
		// below.
		if (builder.url.length() > 0)
		{
			String title = builder.title.length() > 0 ? builder.title : defaultTitle;

			builder.items.add(new AudioItem(resolve(builder.url),
											title,
											description,
											builder.artist,
											builder.album,
											"",
											streams));
		}

		// The fields are cleared even when nothing was added, so tags never carry over to the next
		// entry.
		builder.title = "";
		builder.artist = "";
		builder.album = "";
		builder.url = "";
	}


	private String resolve(String location)
	{
		// Without a base URL, locations are kept exactly as written.
		if (baseUrl == null)
			return location;

		try
		{
			return new URL(new URL(baseUrl), location).toString();
		}
		catch (MalformedURLException e)
		{
			return location;
		}
	}
}
