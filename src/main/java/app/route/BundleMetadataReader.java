/*
 * Copies the "groupableTitle" and "transferableTitle" strings from a Bundle onto the owning
 * BenchmarkCache, which gets null for any key the Bundle lacks.
 */
package app.route;

import android.os.Bundle;

public final class BundleMetadataReader {

   public final BenchmarkCache owner;

   public BundleMetadataReader(BenchmarkCache owner) {
      this.owner = owner;
   }

   public final void applyTitles(Bundle bundle) {
      String groupableTitle = bundle.getString("groupableTitle");
      this.owner.groupableTitle = groupableTitle;
      String transferableTitle = bundle.getString("transferableTitle");
      this.owner.transferableTitle = transferableTitle;
   }
}
