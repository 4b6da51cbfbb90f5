/*
 * Runs one deferred action chosen by kind. Kinds 0 and 1 apply the stored index as the volume or
 * the presentation display of the router manager's selected route, and any other kind hands the
 * target and index to EventDispatcher.k.
 */
package app.route;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import routing.RouterBinding;

public final class DispatchRunnable implements Runnable {

   public final int index;
   public final int kind;
   public final Object target;

   public DispatchRunnable(Object target, int index, int kind) {
      this.kind = kind;
      this.target = target;
      this.index = index;
   }

   @Override
   public final void run() {
      Object holder = this.target;
      int value = this.index;
      // For kinds 0 and 1, target must be a DispatchHolder whose source is a RouterBinding holding
      // the manager; nothing happens when no route is selected.
      switch (this.kind) {
         case 0:
            RouterManager volumeManager = (RouterManager)((RouterBinding)((DispatchHolder)holder).source).manager;
            NamedThreadFactory volumeRoute = volumeManager.selectedRoute;
            if(volumeRoute != null) {
               volumeRoute.setVolume(value);
            }
            break;

         case 1:
            RouterManager displayManager = (RouterManager)((RouterBinding)((DispatchHolder)holder).source).manager;
            NamedThreadFactory displayRoute = displayManager.selectedRoute;
            if(displayRoute != null) {
               displayRoute.setPresentationDisplay(value);
            }
            break;

         default:
            AudioRendererEventListener.EventDispatcher.k((AudioRendererEventListener.EventDispatcher)holder, value);
      }

   }
}
