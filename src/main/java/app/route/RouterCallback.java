/*
 * Applies an updated route descriptor from a media group. For the pending group it builds a route
 * from the pending provider and selects it with reason 3; for the default group it refreshes the
 * selected route instead.
 */
package app.route;

import java.util.ArrayList;

public final class RouterCallback {

   public final RouterManager router;

   public RouterCallback(RouterManager router) {
      this.router = router;
   }

   public void updateSelection(MediaGroup group, RouteDescriptor descriptor, ArrayList routes) {
      RouterManager manager = this.router;
      if (group == manager.pendingGroup && descriptor != null) {
         ProviderRecord provider = manager.pendingSelection.provider;
         String descriptorId = descriptor.getId();
         String routeId = manager.buildRouteId(provider, descriptorId);
         NamedThreadFactory route = new RouteImpl(provider, descriptorId, routeId);
         route.bindCache(descriptor);
         if (manager.selectedRoute == route) {
            return;
         }

         // selectRoute reads pendingGroup and pendingSelection before both are cleared, so the
         // clearing has to come after this call.
         manager.selectRoute(manager, route, manager.pendingGroup, 3, true, manager.pendingSelection, routes);
         manager.pendingSelection = null;
         manager.pendingGroup = null;
      } else if (group == manager.defaultGroup) {
         if (descriptor != null) {
            manager.applyDescriptor(manager.selectedRoute, descriptor);
         }

         // The route list goes to the selected route only when that route has a RouteImpl form.
         RouteImpl selected = manager.selectedRoute.asImpl();
         if (selected != null) {
            selected.applyList(routes);
         }
      }
   }
}
