/*
 * Immutable account record whose five string fields are never null, because the constructor turns
 * each null argument into "", so callers can test them with isEmpty alone.
 */
package net.lorvalor.tv;

public final class Account {
        public final String key;
        public final String name;
        public final String username;
        public final String phone;
        public final String email;

        public Account(String key, String name, String username, String phone, String email) {
            this.key = key == null ? "" : key;
            this.name = name == null ? "" : name;
            this.username = username == null ? "" : username;
            this.phone = phone == null ? "" : phone;
            this.email = email == null ? "" : email;
        }

        public final String displayName() {
            if (!this.name.isEmpty()) {
                return this.name;
            }
            if (!this.username.isEmpty()) {
                return "@" + this.username;
            }
            if (!this.phone.isEmpty()) {
                return "+" + this.phone;
            }
            return "Account Telegram";
        }
    }
