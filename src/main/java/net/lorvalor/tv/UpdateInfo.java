/*
 * Describes an update package by id, file, size, version code, label and SHA-256 digest, and
 * formats it for display and for cache keys. label and sha256 are never null. The digest is
 * trimmed and lower-cased with Locale.ROOT, so "AB12 " and "ab12" are stored the same on every
 * device locale.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.Locale;

public final class UpdateInfo {
        public final int id;
        public final String fileName;
        public final long fileId;
        public final long fileSize;
        public final int versionCode;
        public final String label;
        public final String sha256;

        public UpdateInfo(int id, String fileName, long fileId, long fileSize, int versionCode, String label, String sha256) {
            this.id = id;
            this.fileName = fileName;
            this.fileId = fileId;
            this.fileSize = fileSize;
            this.versionCode = versionCode;
            this.label = label == null ? "" : label;
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        }

        /**
         * The digest appears only as present or missing. fileName has no null guard, so a null
         * name prints as "null".
         */
        public final String toDetailText() {
            StringBuilder builder = new StringBuilder();
            builder.append("version_code ").append(this.versionCode);
            if (!TextUtils.isEmpty((CharSequence)this.label)) {
                builder.append(" (").append(this.label).append(")");
            }
            builder.append("\nfile: ").append(this.fileName);
            builder.append("\nsize: ").append(AppSession.formatBytes(this.fileSize));
            builder.append("\nsha256: ").append(TextUtils.isEmpty((CharSequence)this.sha256) ? "mancante" : "presente");
            return builder.toString();
        }

        /**
         * Joins a fixed prefix with fileId, fileName, fileSize and versionCode, separated by "|",
         * so a change in any of these four gives a new key; id, label and sha256 are not part of
         * it.
         */
        public final String cacheKey() {
            return "-1004398994416|" + this.fileId + "|" + this.fileName + "|" + this.fileSize + "|" + this.versionCode;
        }
    }
