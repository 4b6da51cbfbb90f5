/*
 * Fans router events out to every registered callback on the handler's thread. Each message's what
 * code names the event, obj carries the route, provider, params or RouteMessage, and arg1 carries
 * the reason. handleMessage first mirrors route changes into the manager's stream handle. It then
 * gathers the callback records of all live routers into a reusable list and passes each record
 * through dispatchToCallback, which filters route events and calls the matching RouterEvents
 * method.
 */
package app.route;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class EventHandler extends Handler {

   /**
    * Holds routes that arrived in code 264 messages, so a later system-route selection can remove
    * them from the stream handle again.
    */
   public final ArrayList addedRoutes;
   public final RouterManager router;
   /**
    * Scratch list that handleMessage reuses to snapshot callback records; it is empty between
    * messages.
    */
   public final ArrayList pendingCallbacks;

   public EventHandler(RouterManager router) {
      super();
      this.pendingCallbacks = new ArrayList();
      this.addedRoutes = new ArrayList();
      this.router = router;
   }

   /**
    * Maps one event code to one callback method on one record; unknown codes and codes outside the
    * three groups are ignored without error.
    */
   public static void dispatchToCallback(CallbackRecord record, int what, Object payload, int reason) {
      RouterSingleton owner = record.owner;
      RouterEvents callback = record.callback;
      // The high byte selects the event group: 0x100 routes, 0x200 providers, 0x300 router params.
      int category = what & 65280;
      if(category != 256) {
         if(category != 512) {
            if(category == 768 && what == 769) {
               callback.onRouterParamsChanged(owner, (RouterParams)payload);
            }
         } else {
            ProviderRecord provider = (ProviderRecord)payload;
            switch(what) {
            case 513:
               callback.onProviderAdded(owner, provider);
               break;
            case 514:
               callback.onProviderRemoved(owner, provider);
               break;
            case 515:
               callback.onProviderChanged(owner, provider);
            }
         }
      } else {
         NamedThreadFactory route;
         NamedThreadFactory previousRoute;
         // Codes 262 and 264 carry a RouteMessage with both the new and the previous route, 265
         // and 266 fail with ClassCastException, and the remaining codes carry the route itself
         // with no previous route.
         if(what != 264 && what != 262) {
            if(what == 265 || what == 266) {
               throw new ClassCastException();
            }

            route = (NamedThreadFactory)payload;
            previousRoute = null;
         } else {
            RouteMessage message = (RouteMessage)payload;
            route = message.toRoute;
            previousRoute = message.fromRoute;
         }

         if(route != null) {
            boolean deliver = true;
            // When flag bit 2 is clear and the route is outside the record's selector, delivery
            // happens only if params are enabled, the code is 262, the reason is 3, and a system
            // route replaces a non-system one. Example: code 262, reason 3 and a non-system
            // previous route give true, while reason 2 gives false.
            if((record.flags & 2) == 0 && !route.matchesSelector(record.router)) {
               RouterParams params = RouterSingleton.getInstance().params;
               boolean enabled = params == null ? false : params.enabled;
               deliver = enabled && route.isSystemRoute() && what == 262 && reason == 3 && previousRoute != null ? !previousRoute.isSystemRoute() : false;
            }

            if(deliver) {
               switch(what) {
               case 257:
                  callback.onRouteAdded(owner, route);
                  break;
               case 258:
                  callback.onRouteRemoved(owner, route);
                  break;
               case 259:
                  callback.onRouteChanged(owner, route);
                  break;
               case 260:
                  callback.onRouteVolumeChanged(owner, route);
                  break;
               case 261:
                  callback.onRoutePresentationDisplayChanged(owner, route);
                  break;
               case 262:
                  // Code 262 passes the selected route as both route arguments, while 264 passes
                  // the previous route as the last argument.
                  callback.onRouteSelected(owner, route, reason, route);
                  break;
               case 263:
                  callback.onRouteUnselected(owner, route, reason);
                  break;
               case 264:
                  callback.onRouteSelected(owner, route, reason, previousRoute);
                  break;
               case 265:
                  callback.onRouteConnected(owner, previousRoute, route);
                  break;
               case 266:
                  callback.onRouteDisconnected(owner, previousRoute, route, reason);
               }
            }
         }
      }

   }

   /**
    * Leaves arg1 at 0, so events sent this way reach callbacks with reason 0.
    */
   public final void postMessage(int what, Object payload) {
      this.obtainMessage(what, payload).sendToTarget();
   }

   @Override
   public final void handleMessage(Message message) {
      ArrayList callbacks = this.pendingCallbacks;
      int what = message.what;
      Object payload = message.obj;
      int reason = message.arg1;
      RouterManager manager = this.router;
      // A change to the currently selected route, matched by id, refreshes the selection before
      // any callback sees the event.
      if(what == 259 && manager.getSelectedRoute().id.equals(((NamedThreadFactory)payload).id)) {
         manager.refreshSelection(true);
      }

      ArrayList added = this.addedRoutes;
      if(what != 262) {
         if(what != 264) {
            switch(what) {
            case 257:
               manager.streamHandle.addRoute((NamedThreadFactory)payload);
               break;
            case 258:
               manager.streamHandle.removeRoute((NamedThreadFactory)payload);
               break;
            case 259:
               InternalStreamHandle streamHandle = manager.streamHandle;
               NamedThreadFactory changedRoute = (NamedThreadFactory)payload;
               // An entry is released only for a route the stream handle does not own, and only
               // when the handle lists that route.
               if(changedRoute.owner() != streamHandle) {
                  int index = streamHandle.indexOfRoute(changedRoute);
                  if(index >= 0) {
                     InternalStreamHandle.releaseEntry((RouteEntry)streamHandle.entries.get(index));
                  }
               }
            }
         } else {
            RouteMessage routeMessage = (RouteMessage)payload;
            NamedThreadFactory targetRoute = routeMessage.toRoute;
            // Recorded here so the system-route branch below can remove this route again.
            added.add(targetRoute);
            manager.streamHandle.addRoute(targetRoute);
            if(routeMessage.syncSelection) {
               manager.streamHandle.markSelected(targetRoute);
            }
         }
      } else {
         RouteMessage routeMessage = (RouteMessage)payload;
         NamedThreadFactory targetRoute = routeMessage.toRoute;
         if(routeMessage.syncSelection) {
            manager.streamHandle.markSelected(targetRoute);
         }

         // Removal happens only for system routes and only while currentGroup is set; selecting
         // any other route keeps the added routes.
         if(manager.currentGroup != null && targetRoute.isSystemRoute()) {
            Iterator addedIterator = added.iterator();

            while(addedIterator.hasNext()) {
               manager.streamHandle.removeRoute((NamedThreadFactory)addedIterator.next());
            }

            added.clear();
         }
      }

      try {
         int routerCount = manager.routers.size();

         // Walking backwards lets remove(index) drop routers whose weak reference was cleared
         // without shifting entries not yet visited, and the records of later routers end up first
         // in the list.
         for(int index = routerCount - 1; index >= 0; --index) {
            RouterSingleton routerInstance = (RouterSingleton)((WeakReference)manager.routers.get(index)).get();
            if(routerInstance == null) {
               manager.routers.remove(index);
            } else {
               callbacks.addAll(routerInstance.records);
            }
         }

         // Because the loop iterates the copied list, a callback that changes a router's records
         // does not disturb it.
         Iterator callbackIterator = callbacks.iterator();

         while(callbackIterator.hasNext()) {
            CallbackRecord record = (CallbackRecord)callbackIterator.next();
            dispatchToCallback(record, what, payload, reason);
         }

      } finally {
         // Clearing in finally keeps the list empty for the next message even when a callback
         // throws.
         callbacks.clear();
      }
   }
}
