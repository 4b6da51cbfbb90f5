/*
 * Runs one background or UI action on the target object, chosen by kind. Kind 7 drains the offline
 * download queue, and kinds 8 and 9 run the accept loops of the HTTP range server and the local
 * stream server. Kinds 10 to 13 refresh views or switch the activity surface, and every other kind
 * finishes a session restart. Kind 7 shares the static removed, canceled and running state of
 * OfflineDownloader, and the default kind reads and changes the session's fields under its lock.
 */
package app.route;

// Left out with kinds 0 to 5 below:
// import MediaTracks.DeferredTask;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

// import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
// import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvalor.tv.ActivityState;
import net.lorvalor.tv.AppSession;
import net.lorvalor.tv.DownloadRecord;
import net.lorvalor.tv.HttpRangeServer;
import net.lorvalor.tv.InsufficientSpaceException;
import net.lorvalor.tv.LocalStreamServer;
import net.lorvalor.tv.MainActivity;
import net.lorvalor.tv.MediaDatabaseUtils;
import net.lorvalor.tv.MediaEntry;
import net.lorvalor.tv.LibraryRepository;
import net.lorvalor.tv.OfflineDownloader;
import net.lorvalor.tv.TraktException;
import net.lorvalor.tv.TraktLoginCallback;

// import tasks.SerialExecutor;
// import work.WorkDispatcher;

public final class TaskRunnable implements Runnable {

   /**
    * Selects the switch branch in run; target must have the type that branch casts it to.
    */
   public final int kind;
   public final Object target;

   public TaskRunnable(int kind, java.lang.Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         // Kinds 0 to 5 are library code and are left out. Kind 0 runs mediarouter's pending
         // router update (RouterManager is its package-private GlobalMediaRouter); kinds 1 and 2
         // act on CastEndpoint and Library, library classes that are in neither the tree nor a
         // jar; kinds 3 and 4 call media3's private DefaultAnalyticsCollector.releaseInternal and
         // a private AdsMediaSource method; kind 5 is datatransport's WorkInitializer lambda
         // (WorkDispatcher, SerialExecutor, DeferredTask), reached only from the datatransport
         // copy catalog.CatalogSingleton. No app code uses these kinds.
         // case 0:
         //    ((RouterManager)this.target).runPendingUpdate();
         //    return;
         // case 1:
         //    ((CastEndpoint)this.target).pendingIndex = -1;
         //    return;
         // case 2:
         //    ((Library)this.target).update();
         //    return;
         // case 3:
         //    DefaultAnalyticsCollector.R((DefaultAnalyticsCollector)this.target);
         //    return;
         // case 4:
         //    AdsMediaSource.d((AdsMediaSource)this.target);
         //    return;
         // case 5:
         //    WorkDispatcher dispatcher = (WorkDispatcher)this.target;
         //    // Wraps the dispatcher in a kind-15 DeferredTask and queues it on the dispatcher's
         //    // SerialExecutor, so it runs in order with other work queued there.
         //    DeferredTask task = new DeferredTask(15, dispatcher);
         //    ((SerialExecutor)dispatcher.executor).execute(task);
         //    return;
         // Kind 6 does nothing.
         case 6:
            return;
         case 7:
            OfflineDownloader downloader = (OfflineDownloader)this.target;
            Set removedIds = OfflineDownloader.removedIds;
            AtomicBoolean running = OfflineDownloader.running;

            try {
               // One repository serves the whole drain, and the loop ends only when nextQueued
               // returns null or when something outside the per-item try throws.
               LibraryRepository repository = new LibraryRepository(downloader.context);

               while(true) {
                  DownloadRecord record = downloader.nextQueued();
                  if(record == null) {
                     return;
                  }

                  // A removed item leaves the queue with no status update; removal is checked
                  // before cancellation, so removal takes precedence.
                  if(removedIds.contains(record.id)) {
                     downloader.remove(record.id);
                     continue;
                  }

                  String canceledMessage = "Download annullato.";
                  // A canceled item gets the status canceled with 0 and the default message, and
                  // is not downloaded.
                  if(OfflineDownloader.canceledIds.contains(record.id)) {
                     TextUtils.isEmpty(canceledMessage);
                     downloader.updateStatus(record, "canceled", 0, canceledMessage);
                     continue;
                  }

                  try {
                     MediaEntry entry = repository.getItem(record.id);
                     // A record whose id is no longer in the catalog is marked failed instead of
                     // downloaded.
                     if(entry == null) {
                        downloader.markFailed(record, "Contenuto non trovato nel catalogo. Aggiorna il DB e riprova.");
                        continue;
                     }

                     downloader.download(entry);
                  } catch (TraktException cancelError) {
                     if(!removedIds.contains(record.id)) {
                        String errorText = OfflineDownloader.errorMessage(cancelError);
                        if(!TextUtils.isEmpty(errorText)) {
                           canceledMessage = errorText;
                        }

                        downloader.updateStatus(record, "canceled", 0, canceledMessage);
                     }
                  } catch (InsufficientSpaceException spaceError) {
                     // The required and available sizes both pass through formatSize into one
                     // failure message that names the two values.
                     StringBuilder spaceMessage = new StringBuilder("Spazio insufficiente: servono ");
                     spaceMessage.append(OfflineDownloader.formatSize(spaceError.required));
                     spaceMessage.append(", liberi ");
                     spaceMessage.append(OfflineDownloader.formatSize(spaceError.available));
                     spaceMessage.append(".");
                     downloader.markFailed(record, spaceMessage.toString());
                  } catch (Exception failure) {
                     Log.w("LorvalorDownloads", "Queued download failed item=" + record.id, failure);
                     downloader.markFailed(record, OfflineDownloader.errorMessage(failure));
                  }
               }
            } finally {
               // The flag is cleared before the queue is checked again, so an item still queued
               // after the loop stopped is restarted through resumePending rather than left
               // waiting.
               running.set(false);
               if(downloader.nextQueued() != null) {
                  downloader.resumePending();
               }
            }
         case 8:
            HttpRangeServer rangeServer = (HttpRangeServer)this.target;

            // The serverSocket field is read again on every pass, so setting it to null or closing
            // it stops the loop once the current accept returns or throws.
            while(true) {
               ServerSocket serverSocket = rangeServer.serverSocket;
               if(serverSocket == null || serverSocket.isClosed()) {
                  break;
               }

               try {
                  Socket socket = rangeServer.serverSocket.accept();
                  // Each connection is handed to the server's executor, so this loop goes straight
                  // back to accept.
                  rangeServer.executor.execute(new ActivityState(rangeServer, socket, 3));
               } catch (Exception acceptError) {
                  ServerSocket currentSocket = rangeServer.serverSocket;
                  // Errors are reported only while the socket is still open; an accept that fails
                  // because the socket was closed ends the loop silently.
                  if(currentSocket != null && !currentSocket.isClosed()) {
                     String message = MediaDatabaseUtils.sanitizeLogText(acceptError.getMessage());
                     MediaDatabaseUtils.logWarnAndReport(rangeServer.context, "LORVALOR_HTTP_RANGE", "http_range_accept_failed", message, acceptError);
                  }
               }
            }
            break;
         case 9:
            LocalStreamServer streamServer = (LocalStreamServer)this.target;

            while(true) {
               ServerSocket serverSocket = streamServer.serverSocket;
               if(serverSocket == null || serverSocket.isClosed()) {
                  break;
               }

               try {
                  Socket socket = streamServer.serverSocket.accept();
                  // Works like the kind 8 accept loop, but failures are only logged instead of
                  // reported.
                  streamServer.executor.execute(new ActivityState(streamServer, socket, 4));
               } catch (Exception acceptError) {
                  ServerSocket currentSocket = streamServer.serverSocket;
                  if(currentSocket != null && !currentSocket.isClosed()) {
                     Log.w("LorvalorLocalStream", "accept failed", acceptError);
                  }
               }
            }
            break;
         case 10:
            MainActivity.refreshLabel((TextView)this.target);
            break;
         case 11:
            MainActivity.refreshButton((Button)this.target);
            break;
         case 12:
            ((android.widget.FrameLayout)this.target).requestApplyInsets();
            break;
         case 13:
            MainActivity activity = ((TraktLoginCallback)this.target).activity;
            // The settings surface is shown only when the activity's current surface value is 5;
            // otherwise the callback does nothing.
            if(activity.currentSurface == 5) {
               activity.showSettingsSurface();
            }
            break;
         default:
            AppSession session = (AppSession)this.target;
            Object lock = session.lock;
            boolean reconnect;
            // The restarting check, the reset of client and flags, and the capture of closing all
            // happen together under the session lock, so a second task for the same restart finds
            // restarting false and returns.
            synchronized(lock) {
               if(!session.restarting) {
                  return;
               }

               session.client = null;
               session.restarting = false;
               // closing is read before it is reset, and it decides below whether a reconnect is
               // scheduled.
               reconnect = session.closing;
               session.closing = false;
               session.statusMessage = "Riavvio Telegram";
            }

            // Listeners are notified and the reconnect is scheduled only after the lock is
            // released, so listener code does not run while the lock is held; the reconnect is
            // requested with a 350 millisecond delay.
            session.notifyStatusListeners();
            if(reconnect) {
               session.scheduleReconnect(350L);
            }
      }

   }
}
