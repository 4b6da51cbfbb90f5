#!/usr/bin/env python3
"""Stand-in: makes a small sample catalogue database (lorvalor_media.db) in place of the one the app
downloads from Telegram. Schema: src/main/assets/catalog_schema.sql. Every playable item points at a
message of the media channel of the local Telegram account (stubs/account, see /work/notes/catalog.md):
two films, a series with one season and two episodes, and a music album with two tracks by one artist.

usage: make_sample_catalog.py [OUT.db] [--media-dir DIR] [--size FILE_NAME=BYTES ...]
The size of each file is read from DIR (default stubs/account/media) when the file is there.
"""
import argparse
import os
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SCHEMA = os.path.join(ROOT, "src", "main", "assets", "catalog_schema.sql")
CHANNEL = "-1001000000001"
NOW = "2024-01-01 12:00:00"


def msg(server_id):
    # TDLib message id of a channel message: server id << 20.
    return str(server_id << 20)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("out", nargs="?", default="lorvalor_media.db")
    parser.add_argument("--media-dir", default=os.path.join(ROOT, "stubs", "account", "media"))
    parser.add_argument("--size", action="append", default=[])
    args = parser.parse_args()
    given = dict(s.split("=", 1) for s in args.size)

    def size(name):
        path = os.path.join(args.media_dir, name)
        if os.path.isfile(path):
            return os.path.getsize(path)
        return int(given.get(name, 0))

    if os.path.exists(args.out):
        os.remove(args.out)
    db = sqlite3.connect(args.out)
    with open(SCHEMA, encoding="utf-8") as f:
        db.executescript(f.read())

    db.executemany("INSERT INTO media_libraries(id, name, type, enabled) VALUES (?, ?, ?, 1)",
                   [(1, "Film", "movie"), (2, "Serie TV", "series"), (3, "Musica", "music")])

    items = [
        # id, library, parent, type, title, year, path, file, mime, server msg id, series key, season, episode
        (1, 1, None, "movie", "Sample Film One", 2020, "Sample Film One (2020)/sample_video.mp4",
         "sample_video.mp4", "video/mp4", 1, None, None, None),
        (2, 1, None, "movie", "Sample Film Two", 2021, "Sample Film Two (2021)/sample_video_2.mp4",
         "sample_video_2.mp4", "video/mp4", 3, None, None, None),
        (10, 2, None, "series", "Sample Series", 2022, "Sample Series", None, None, None, "sample series", None, None),
        (11, 2, 10, "season", "Season 1", 2022, "Sample Series/Season 1", None, None, None, "sample series", 1, None),
        (12, 2, 11, "episode", "Sample Series S01E01", 2022, "Sample Series/Season 1/sample_episode_s01e01.mp4",
         "sample_episode_s01e01.mp4", "video/mp4", 4, "sample series", 1, 1),
        (13, 2, 11, "episode", "Sample Series S01E02", 2022, "Sample Series/Season 1/sample_episode_s01e02.mp4",
         "sample_episode_s01e02.mp4", "video/mp4", 5, "sample series", 1, 2),
        (20, 3, None, "album", "Sample Album", 2023, "Sample Artist/Sample Album", None, None, None, None, None, None),
        (21, 3, 20, "track", "Sample Track One", 2023, "Sample Artist/Sample Album/sample_audio.mp3",
         "sample_audio.mp3", "audio/mpeg", 2, None, None, None),
        (22, 3, 20, "track", "Sample Track Two", 2023, "Sample Artist/Sample Album/sample_audio_2.mp3",
         "sample_audio_2.mp3", "audio/mpeg", 6, None, None, None),
    ]
    for (item_id, library, parent, kind, title, year, path, name, mime, server_id, series_key, season,
         episode) in items:
        channel = CHANNEL if server_id else None
        message = msg(server_id) if server_id else None
        db.execute("INSERT INTO media_items(id, library_id, parent_id, type, title, sort_title, year, path,"
                   " file_name, mime_type, file_channel_id, file_message_id, file_id, size, series_key,"
                   " season_number, episode_number, created_at, updated_at)"
                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, ?)",
                   (item_id, library, parent, kind, title, title, year, path, name, mime, channel, message,
                    size(name) if name else None, series_key, season, episode, NOW, NOW))
        if server_id:
            db.execute("INSERT INTO media_item_parts(item_id, part_index, channel_id, message_id, file_id,"
                       " file_name, mime_type, size) VALUES (?, 0, ?, ?, '', ?, ?, ?)",
                       (item_id, channel, message, name, mime, size(name)))

    db.executemany("INSERT INTO media_metadata(item_id, provider, overview, genres_json, studios_json,"
                   " people_json, rating, runtime) VALUES (?, 'local', ?, ?, '[]', '[]', ?, ?)",
                   [(1, "A short sample film.", '["Drama"]', 7.0, 1),
                    (2, "Another short sample film.", '["Comedy"]', 6.5, 1),
                    (10, "A sample series with one season.", '["Drama"]', 7.5, 1)])

    db.execute("INSERT INTO music_artists(id, library_id, name, sort_name, normalized_name)"
               " VALUES (1, 3, 'Sample Artist', 'Sample Artist', 'sample artist')")
    db.execute("INSERT INTO music_albums(id, library_id, item_id, artist_id, title, sort_title, artist_name,"
               " year, track_count, source, created_at, updated_at)"
               " VALUES (1, 3, 20, 1, 'Sample Album', 'Sample Album', 'Sample Artist', 2023, 2, 'telegram', ?, ?)",
               (NOW, NOW))
    for track_id, item_id, number, title, name, server_id in [
            (1, 21, 1, "Sample Track One", "sample_audio.mp3", 2),
            (2, 22, 2, "Sample Track Two", "sample_audio_2.mp3", 6)]:
        db.execute("INSERT INTO music_tracks(id, library_id, album_id, item_id, title, normalized_title,"
                   " artist_name, year, path, file_name, file_channel_id, file_message_id, file_id, size,"
                   " disc_number, track_number, format, codec, updated_at)"
                   " VALUES (?, 3, 1, ?, ?, ?, 'Sample Artist', 2023, ?, ?, ?, ?, '', ?, 1, ?, 'MP3', 'mp3', ?)",
                   (track_id, item_id, title, title.lower(), "Sample Artist/Sample Album/" + name, name,
                    CHANNEL, msg(server_id), size(name), number, NOW))
    db.commit()
    db.close()
    print(args.out)


if __name__ == "__main__":
    main()
