/*
 * Collects playlist header fields and entries on behalf of a PlaylistParser.
 */
package com.torvevio.morocco16;

import java.util.ArrayList;
import java.util.List;

final class PlaylistBuilder
{
  String title;
  String artist;
  String album;
  String url;
  List items;
  final PlaylistParser parser;

  private PlaylistBuilder(PlaylistParser a_parser)
  {
    // All string fields start empty rather than null, and items starts as an empty list.
    this.parser = a_parser; this.title = ""; this.artist = ""; this.album = ""; this.url = ""; this.items = new ArrayList();
  }

  PlaylistBuilder(PlaylistParser a_parser, byte a_unused)
  {
    this(a_parser);
  }
}
