#!/usr/bin/env python3
"""Stand-in: makes the sample library package (.tdapkg) that the local Telegram account's library bot
(@lorvalor_library_bot, chat 800000001 in stubs/account/account.json) has posted in its chat, in place
of the packages a real library bot generates ("Guarda su App"). The app imports it into its catalogue
(MainActivity.importLibraryPackage): a package is an SQLite database with catalogue tables whose rows
are merged into lorvalor_media.db.

Content: one library of the bot with one film, "Sample Clip", whose file sits in a channel the account
cannot open (-1009000000001), so the app asks the bot for it: /file tditem:101, answered with the sample
clip and the marker TDLIB:101:1:1.

usage: make_sample_package.py [OUT.tdapkg]   (default stubs/account/packages/lorvalor_library_sample.tdapkg)
"""
import os
import sqlite3
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BOT = "lorvalor_library_bot"
CHANNEL = "-1009000000001"
NOW = "2025-01-02 12:00:00"
CLIP = os.path.join(ROOT, "stubs", "account", "media", "sample_clip.mp4")


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "stubs", "account", "packages", "lorvalor_library_sample.tdapkg")
    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    if os.path.exists(out):
        os.remove(out)
    size = os.path.getsize(CLIP)
    db = sqlite3.connect(out)
    db.executescript("""
        CREATE TABLE media_libraries (id INTEGER PRIMARY KEY, name TEXT, type TEXT, enabled INTEGER DEFAULT 1,
            source_type TEXT, responsible_bot_username TEXT);
        CREATE TABLE media_items (id INTEGER PRIMARY KEY, library_id INTEGER NOT NULL, parent_id INTEGER, type TEXT NOT NULL,
            title TEXT, original_title TEXT, sort_title TEXT, year INTEGER, path TEXT, file_name TEXT, mime_type TEXT,
            file_channel_id TEXT, file_message_id TEXT, file_id TEXT, size INTEGER, duration REAL, series_key TEXT,
            season_number INTEGER, episode_number INTEGER, created_at TEXT, updated_at TEXT,
            responsible_bot_username TEXT, source_media_item_id INTEGER);
        CREATE TABLE media_item_parts (id INTEGER PRIMARY KEY, item_id INTEGER NOT NULL, part_index INTEGER NOT NULL DEFAULT 0,
            channel_id TEXT, message_id TEXT, file_id TEXT, file_name TEXT, mime_type TEXT, size INTEGER);
    """)
    db.execute("INSERT INTO media_libraries VALUES (?, ?, ?, 1, ?, ?)",
               (900, "Libreria del bot (@" + BOT + ")", "movie", "app_package", BOT))
    db.execute("INSERT INTO media_items VALUES (?, ?, NULL, 'movie', ?, ?, ?, ?, ?, ?, ?, ?, ?, '', ?, ?, NULL, NULL, NULL, ?, ?, ?, ?)",
               (900001, 900, "Sample Clip", "Sample Clip", "sample clip", 2024, "Sample Clip (2024)",
                "Sample Clip (2024).mp4", "video/mp4", CHANNEL, str(1 << 20), size, 2.0, NOW, NOW, BOT, 101))
    db.execute("INSERT INTO media_item_parts VALUES (?, ?, 0, ?, ?, '', ?, ?, ?)",
               (900001, 900001, CHANNEL, str(1 << 20), "Sample Clip (2024).mp4", "video/mp4", size))
    db.commit()
    db.close()


if __name__ == "__main__":
    main()
