/*
 * Immutable holder for one account's name, code, token and active flag; a null name or code
 * becomes an empty string, while the token is kept as given.
 */
package net.lorvalor.tv;

public final class AccountInfo {
        public final boolean active;
        public final String name;
        public final String code;
        public final String token;

        public AccountInfo(String name, String code, String token, boolean active) {
            this.active = active;
            this.name = name == null ? "" : name;
            this.code = code == null ? "" : code;
            this.token = token;
        }
    }
