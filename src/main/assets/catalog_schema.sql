-- Catalogue database lorvalor_media.db: it arrives from Telegram as a file (lorvalor_media_index*.db)
-- and the app only reads it (MediaDatabaseUtils.getExistingMediaDb). These are the tables and columns
-- its queries need; the code checks for the optional ones (mtproto_* columns, td_app_* tables,
-- music_album_artists, media_library_bots, ...) before using them. responsible_bot_username is
-- optional too but kept: with it the app can ask the library bot for a file.
-- Telegram references: channel_id / file_channel_id is the chat id as text (-100...), message_id /
-- file_message_id the message id (server id or TDLib id = server id << 20), file_id the TDLib remote
-- file id (may be empty). Durations are seconds, media_metadata.runtime minutes, sizes bytes.

CREATE TABLE media_libraries (
    id INTEGER PRIMARY KEY,
    name TEXT,
    type TEXT,                  -- 'movie', 'series' or 'music'
    enabled INTEGER DEFAULT 1,
    responsible_bot_username TEXT  -- library bot that re-sends its files (/file tditem:<item id>)
);

CREATE TABLE media_items (
    id INTEGER PRIMARY KEY,
    library_id INTEGER NOT NULL,
    parent_id INTEGER,          -- season -> series, episode -> season
    type TEXT NOT NULL,         -- movie, series, season, episode, album, track, video
    title TEXT,
    original_title TEXT,
    sort_title TEXT,
    year INTEGER,
    path TEXT,
    file_name TEXT,
    mime_type TEXT,
    file_channel_id TEXT,
    file_message_id TEXT,
    file_id TEXT,
    size INTEGER,
    duration REAL,
    series_key TEXT,
    season_number INTEGER,
    episode_number INTEGER,
    responsible_bot_username TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE media_item_parts (
    id INTEGER PRIMARY KEY,
    item_id INTEGER NOT NULL,
    part_index INTEGER NOT NULL DEFAULT 0,
    channel_id TEXT,
    message_id TEXT,
    file_id TEXT,
    file_name TEXT,
    mime_type TEXT,
    size INTEGER
);

CREATE TABLE media_images (
    id INTEGER PRIMARY KEY,
    item_id INTEGER NOT NULL,
    type TEXT,                  -- poster, backdrop, logo
    selected INTEGER DEFAULT 1,
    url_original TEXT,
    remote_url TEXT,
    local_path TEXT
);

CREATE TABLE media_metadata (
    id INTEGER PRIMARY KEY,
    item_id INTEGER NOT NULL,
    provider TEXT,
    provider_id TEXT,
    overview TEXT,
    genres_json TEXT,
    studios_json TEXT,
    people_json TEXT,
    rating REAL,
    runtime INTEGER
);

CREATE TABLE media_external_ids (
    id INTEGER PRIMARY KEY,
    item_id INTEGER NOT NULL,
    provider TEXT,              -- 'tmdb'
    provider_id TEXT
);

CREATE TABLE music_artists (
    id INTEGER PRIMARY KEY,
    library_id INTEGER NOT NULL,
    name TEXT,
    sort_name TEXT,
    normalized_name TEXT
);

CREATE TABLE music_albums (
    id INTEGER PRIMARY KEY,
    library_id INTEGER NOT NULL,
    item_id INTEGER,            -- media_items row of type 'album' (its poster is the cover)
    artist_id INTEGER,
    title TEXT,
    sort_title TEXT,
    artist_name TEXT,
    year INTEGER,
    track_count INTEGER,
    duration REAL,
    label TEXT,
    tidal_url TEXT,
    source TEXT,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE music_tracks (
    id INTEGER PRIMARY KEY,
    library_id INTEGER NOT NULL,
    album_id INTEGER NOT NULL,
    item_id INTEGER,            -- media_items row of type 'track'
    title TEXT,
    normalized_title TEXT,
    artist_name TEXT,
    year INTEGER,
    path TEXT,
    file_name TEXT,
    file_channel_id TEXT,
    file_message_id TEXT,
    file_id TEXT,
    size INTEGER,
    duration REAL,
    disc_number INTEGER,
    track_number INTEGER,
    format TEXT,
    codec TEXT,
    updated_at TEXT
);
