#!/usr/bin/env python3
"""Stand-in: makes the small sample catalogue database that the local Telegram account (stubs/account)
posts in its catalogue channel, in place of the one the app downloads from Telegram. Schema:
src/main/assets/catalog_schema.sql. Every playable item points at a message of the account's media
channel -1001000000002 (see /work/notes/catalog.md); file names, MIME types, sizes and durations are
read from stubs/account/account.json and the files it names. Content: two films, a series with one
season and two episodes, and an album of two tracks by one artist. Items 101 (film) and 102 (track)
are the ones the account's library bot delivers (/file tditem:101, /file tditem:102).
The catalogue is version 1 (PRAGMA user_version). Next to the default output the script also writes
the channel's update to version 2 (MainActivity.checkRemoteDatabaseVersion): the incremental patch
lorvalor_catalog_patch_1_2.db.gz, a gzip SQLite database with the rows version 2 adds (a third film,
item 104, on media message 7), and the manifest lorvalor_media_index.manifest.json.gz (latest
version, snapshot and patch, with their catalogue channel message ids and SHA-256).

usage: make_sample_catalog.py [OUT.db]   (default stubs/account/catalog/lorvalor_media_index.db)
"""
import gzip
import hashlib
import json
import os
import sqlite3
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ACCOUNT = os.path.join(ROOT, "stubs", "account")
SCHEMA = os.path.join(ROOT, "src", "main", "assets", "catalog_schema.sql")
CHANNEL = -1001000000002
BOT = "lorvalor_library_bot"
NOW = "2025-01-01 12:00:00"

# id, library, parent, type, title, year, path, media channel server message id, series key, season, episode
ITEMS = [
    (101, 1, None, "movie", "Sample Film One", 2024, "Sample Film One (2024)", 1, None, None, None),
    (103, 1, None, "movie", "Sample Film Two", 2021, "Sample Film Two (2021)", 3, None, None, None),
    (110, 2, None, "series", "Sample Series", 2022, "Sample Series", None, "sample series", None, None),
    (111, 2, 110, "season", "Season 1", 2022, "Sample Series/Season 1", None, "sample series", 1, None),
    (112, 2, 111, "episode", "Sample Series S01E01", 2022, "Sample Series/Season 1", 4, "sample series", 1, 1),
    (113, 2, 111, "episode", "Sample Series S01E02", 2022, "Sample Series/Season 1", 5, "sample series", 1, 2),
    (120, 3, None, "album", "Sample Album", 2024, "Sample Artist/Sample Album", None, None, None, None),
    (102, 3, 120, "track", "Sample Tone", 2024, "Sample Artist/Sample Album", 2, None, None, None),
    (121, 3, 120, "track", "Sample Tone Two", 2024, "Sample Artist/Sample Album", 6, None, None, None),
]
# The rows catalogue version 2 adds: the patch.
PATCH_ITEMS = [
    (104, 1, None, "movie", "Sample Film Three", 2025, "Sample Film Three (2025)", 7, None, None, None),
]


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ACCOUNT, "catalog", "lorvalor_media_index.db")
    with open(os.path.join(ACCOUNT, "account.json"), encoding="utf-8") as f:
        account = json.load(f)
    channel = next(c for c in account["chats"] if c["id"] == CHANNEL)
    messages = {m["id"]: m for m in channel["messages"]}

    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    if os.path.exists(out):
        os.remove(out)
    db = sqlite3.connect(out)
    with open(SCHEMA, encoding="utf-8") as f:
        db.executescript(f.read())

    db.executemany("INSERT INTO media_libraries(id, name, type, enabled, responsible_bot_username) VALUES (?, ?, ?, 1, ?)",
                   [(1, "Film", "movie", BOT), (2, "Serie TV", "series", None), (3, "Musica", "music", BOT)])

    files = insert_items(db, ITEMS, messages)

    db.executemany("INSERT INTO media_metadata(item_id, provider, overview, genres_json, studios_json, people_json,"
                   " rating, runtime) VALUES (?, 'local', ?, ?, '[]', '[]', ?, 1)",
                   [(101, "A two-second sample clip.", '["Documentary"]', 7.0),
                    (103, "Another short sample film.", '["Comedy"]', 6.5),
                    (110, "A sample series with one season.", '["Drama"]', 7.5)])

    db.executemany("INSERT INTO media_external_ids(item_id, provider, provider_id) VALUES (?, 'tmdb', ?)",
                   [(101, "900001"), (103, "900002"), (110, "900010")])

    db.execute("INSERT INTO music_artists(id, library_id, name, sort_name, normalized_name)"
               " VALUES (1, 3, 'Sample Artist', 'Sample Artist', 'sample artist')")
    db.execute("INSERT INTO music_albums(id, library_id, item_id, artist_id, title, sort_title, artist_name, year,"
               " track_count, duration, source, created_at, updated_at)"
               " VALUES (1, 3, 120, 1, 'Sample Album', 'Sample Album', 'Sample Artist', 2024, 2, ?, 'telegram', ?, ?)",
               (files[102][5] + files[121][5], NOW, NOW))
    for track_id, item_id, number, title in [(1, 102, 1, "Sample Tone"), (2, 121, 2, "Sample Tone Two")]:
        chat, message_id, name, mime, size, duration = files[item_id]
        db.execute("INSERT INTO music_tracks(id, library_id, album_id, item_id, title, normalized_title, artist_name,"
                   " year, path, file_name, file_channel_id, file_message_id, file_id, size, duration, disc_number,"
                   " track_number, format, codec, updated_at)"
                   " VALUES (?, 3, 1, ?, ?, ?, 'Sample Artist', 2024, ?, ?, ?, ?, '', ?, ?, 1, ?, 'MP3', 'mp3', ?)",
                   (track_id, item_id, title, title.lower(), "Sample Artist/Sample Album/" + name, name, chat,
                    message_id, size, duration, number, NOW))
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.close()
    print(out)
    if len(sys.argv) <= 1:
        make_update(out, messages, account)


def insert_items(db, items, messages):
    files = {}
    for item_id, library, parent, kind, title, year, path, server_id, series_key, season, episode in items:
        name = mime = size = duration = chat = message_id = None
        if server_id:
            message = messages[server_id]
            name, mime, duration = message["name"], message["mime"], message.get("duration")
            size = os.path.getsize(os.path.join(ACCOUNT, message["file"]))
            chat, message_id = str(CHANNEL), str(server_id << 20)
            if kind != "episode":  # an episode's path is its season folder
                path = path + "/" + name
            files[item_id] = (chat, message_id, name, mime, size, duration)
        db.execute("INSERT INTO media_items(id, library_id, parent_id, type, title, sort_title, year, path, file_name,"
                   " mime_type, file_channel_id, file_message_id, file_id, size, duration, series_key, season_number,"
                   " episode_number, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, ?, ?)",
                   (item_id, library, parent, kind, title, title, year, path, name, mime, chat, message_id, size,
                    duration, series_key, season, episode, NOW, NOW))
        if server_id:
            db.execute("INSERT INTO media_item_parts(item_id, part_index, channel_id, message_id, file_id, file_name,"
                       " mime_type, size) VALUES (?, 0, ?, ?, '', ?, ?, ?)", (item_id, chat, message_id, name, mime, size))
    return files


def make_update(snapshot, messages, account):
    """The patch from version 1 to 2 and the manifest, for the catalogue channel's messages 3 and 4."""
    folder = os.path.dirname(snapshot)
    catalogue = next(c for c in account["chats"] if c["id"] == -1001000000001)
    posts = {m.get("name"): m["id"] << 20 for m in catalogue["messages"]}
    plain = os.path.join(folder, "lorvalor_catalog_patch_1_2.db")
    if os.path.exists(plain):
        os.remove(plain)
    db = sqlite3.connect(plain)
    with open(SCHEMA, encoding="utf-8") as f:
        db.executescript(f.read())
    insert_items(db, PATCH_ITEMS, messages)
    # The new part rows follow the ids of version 1, as in the full version 2.
    base = sqlite3.connect(snapshot).execute("SELECT MAX(id) FROM media_item_parts").fetchone()[0]
    db.execute("UPDATE media_item_parts SET id = id + ?", (base,))
    db.commit()
    db.close()
    patch = plain + ".gz"
    with open(plain, "rb") as f, gzip.GzipFile(patch, "wb", mtime=0) as g:
        g.write(f.read())
    os.remove(plain)
    manifest = {
        "latest_version": "2",
        "variant": "full",
        "snapshot": {"file_name": "lorvalor_media_index.db", "message_id": posts["lorvalor_media_index.db"],
                     "sha256": sha256(snapshot)},
        "patches": [{"from_version": "1", "to_version": "2", "file_name": os.path.basename(patch),
                     "message_id": posts[os.path.basename(patch)], "sha256": sha256(patch)}],
    }
    with gzip.GzipFile(os.path.join(folder, "lorvalor_media_index.manifest.json.gz"), "wb", mtime=0) as g:
        g.write(json.dumps(manifest, indent=2).encode("utf-8"))
    print(patch)


def sha256(path):
    with open(path, "rb") as f:
        return hashlib.sha256(f.read()).hexdigest()


if __name__ == "__main__":
    main()
