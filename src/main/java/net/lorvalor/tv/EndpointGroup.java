/*
 * Collects the endpoints found for one host along with a free-form note; describeEndpoints()
 * labels them by count.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class EndpointGroup {
        public final String host;
        public final ArrayList endpoints = new ArrayList();
        public String note = "";
        public EndpointGroup(String host) {
            this.host = host == null ? "" : host;
        }
        public final String describeEndpoints() {
            if (endpoints.isEmpty()) return "nessun endpoint IP";
            // With exactly one endpoint the element is cast to CastGroup and its own description
            // is returned.
            if (endpoints.size() == 1) return ((CastGroup) endpoints.get(0)).describe();
            return endpoints.size() + " endpoint IP";
        }
    }
