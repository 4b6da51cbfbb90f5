package app.bridge;

import app.text.ProfileInstallListener;
// Left out with the library roles below:
// import app.text.Splitter;
// import app.text.SplitIterator;
// import app.text.Function2;
// import app.text.Joiner;

// import app.media.MediaTrackListener;

// import app.action.ActionListener;

// import app.route.RouteSelector;

import app.strings.StringFormatter;

// import app.service.GmsClient;
// import app.service.GmsCommon;
// import app.service.ServiceProxy;

// import app.binder.BaseProxy;
// import app.binder.Codec;

// import app.tasks.TaskSource;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.profileinstaller.ProfileInstallReceiver;

// import app.compat.MenuPresenter;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
// import com.google.android.gms.common.api.i_2;
// import com.google.android.gms.common.internal.s_2;
// import com.google.android.gms.internal.cast.Q_2;

// import app.menu.LibraryBotAccess;
// import app.menu.MenuBuilder;
// import app.menu.MenuCallback;
// import app.menu.MenuItemEntry;
// import app.menu.MenuItemImpl;
// import app.menu.MenuPresenterListener;
// import app.menu.MenuPresenterState;

// import app.widget.MenuHost;
// import app.widget.MenuItemCallbacks;
// import app.widget.MenuPresenterHolder;
// import app.widget.MenuViewHost;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.lorvalor.tv.PlayerActivity;
import net.lorvalor.tv.LorvalorSupport;
import net.lorvalor.tv.PlayerInfoHost;
import net.lorvalor.tv.CastHelper;

// Left out of the implements list, with their library methods below: MediaTrackListener,
// ActionListener, com.google.android.gms.common.internal.e_2, MenuItemCallbacks, MenuCallback,
// MenuPresenterListener, MenuViewHost, com.google.android.gms.common.api.internal.q_2.
/**
 * One object serves many unrelated callback interfaces, and each method casts target to the type
 * that interface needs. An instance must only be called through the interface matching its target,
 * or the cast throws ClassCastException.
 */
public final class MultiTypeCallback implements ProfileInstallListener, SessionManagerListener, PlayerInfoHost {
    public final int kind;
    public Object target;

    public MultiTypeCallback(int kind) {
        this.kind = kind;
    }

    public MultiTypeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Left out: kind 10 takes the obfuscated gms request type common.api.internal.A_2, which is
    // in no jar; it belongs to the gms remote call below.
    // public MultiTypeCallback(com.google.android.gms.common.api.internal.A_2 req) {
    //     super();
    //     // The request constructor always sets kind 10 and rejects a null request.
    //     this.kind = 10;
    //     Objects.requireNonNull(req);
    //     this.target = req;
    // }

    @Override
    public final void onProfileInstallResult(int code, Serializable data) {
        String resultCodeName;
        switch (code) {
            case 1:
                resultCodeName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultCodeName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultCodeName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultCodeName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultCodeName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultCodeName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultCodeName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultCodeName = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultCodeName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultCodeName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultCodeName = "";
                break;
        }
        // Only codes 6, 7 and 8 log, and for them data must be a Throwable or null. Unknown codes
        // map to "" but are never logged, and every code is still forwarded below.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", resultCodeName, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    // Left out: accept is a Play-services remote call through gms internals (GmsClient,
    // ServiceProxy/BaseProxy fields, Codec, and the obfuscated gms types i_2 and s_2, which are
    // in no jar). No app code uses it.
    // // Sends the payload to the remote service as a one-way transaction, then completes the task.
    // @Override
    // public final void accept(Object first, Object second) {
    //     try {
    //         TaskSource taskSource = (TaskSource) second;
    //         GmsClient gmsClient = (GmsClient) first;
    //         i_2 api = GmsCommon.API;
    //         BaseProxy proxy = (ServiceProxy) gmsClient.getService();
    //         Parcel parcel = Parcel.obtain();
    //         parcel.writeInterfaceToken(proxy.descriptor);
    //         int flags = Codec.DEFAULT_FLAGS;
    //         s_2 payload = (s_2) this.target;
    //         // The leading 0/1 marker tells the receiver whether a payload follows, so a null
    //         // payload is sent as the single int 0.
    //         if (payload == null) {
    //             parcel.writeInt(0);
    //         } else {
    //             parcel.writeInt(1);
    //             payload.writeToParcel(parcel, 0);
    //         }
    //         try {
    //             // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and the call does not
    //             // wait for the remote side. The finally block returns the parcel to the pool even
    //             // when transact throws.
    //             proxy.remote.transact(1, parcel, null, 1);
    //         } finally {
    //             parcel.recycle();
    //         }
    //         // This is reached only if transact did not throw. The task completes with null because
    //         // a one-way call yields no reply.
    //         taskSource.setResult(null);
    //     } catch (Throwable thrown) {
    //         // Checked exceptions such as RemoteException escape unwrapped through this
    //         // non-throwing signature.
    //         throw sneakyThrow(thrown);
    //     }
    // }

    // Left out: the following methods are library code. onMenuClosed, onSubMenuSelected,
    // dispatchMenuItemSelected and onMenuChanged are appcompat menu callbacks that read
    // ActionMenuView.B / .w and Toolbar.H, obfuscated names of appcompat 1.7.0's
    // non-public mOnMenuItemClickListener / mPresenter fields; split, transform and
    // appendEntries are Guava internals (the package-private Splitter.Strategy, SplittingIterator
    // and Maps.asEntryTransformer, Joiner's private separator and package-private toString);
    // buildSelector is mediarouter's MediaRouteSelector.Builder.build, which calls
    // the package-private MediaRouteSelector(Bundle, List) constructor. No app code uses them.
    // @Override
    // public final void onMenuClosed(MenuBuilder menu, boolean allClosed) {
    //     // Closing a submenu closes its whole root menu before the callback is told.
    //     if (menu instanceof LibraryBotAccess) {
    //         ((LibraryBotAccess) menu).parentMenu.getRootMenu().close(false);
    //     }
    //     MenuCallback local = ((MenuHost) this.target).presenterCallback;
    //     if (local != null) {
    //         local.onMenuClosed(menu, allClosed);
    //     }
    // }
    //
    // @Override
    // public final boolean onSubMenuSelected(LibraryBotAccess sub) {
    //     if (sub == null) {
    //         return false;
    //     }
    //     // The getClass calls are bare null checks. They throw NullPointerException on a null menu
    //     // item or host.
    //     sub.menuItem.getClass();
    //     MenuHost local = ((MenuHost) this.target);
    //     local.getClass();
    //     MenuCallback local2 = local.presenterCallback;
    //     return local2 != null ? local2.onSubMenuSelected(sub) : false;
    // }
    //
    // @Override
    // public final Iterator split(Splitter splitter, CharSequence input) {
    //     return new SplitIterator(this, splitter, input, 0);
    // }
    //
    // @Override
    // public final boolean dispatchMenuItemSelected(MenuBuilder builder, MenuItem item) {
    //     MenuViewHost inner = ((ActionMenuView) this.target).B;
    //     if (inner != null) {
    //         // This assumes the view's inner host is a MultiTypeCallback wrapping a Toolbar.
    //         Toolbar outer = (Toolbar) ((MultiTypeCallback) inner).target;
    //         MenuPresenterHolder presenter = outer.H;
    //         if (presenter != null) {
    //             if (((MenuPresenter) presenter).owner.windowCallback.wrapped.onMenuItemSelected(0, item)) {
    //                 return true;
    //             }
    //         }
    //     }
    //     return false;
    // }
    //
    // @Override
    // public final void onMenuChanged(MenuBuilder builder) {
    //     ActionMenuView view = (ActionMenuView) this.target;
    //     MenuPresenter presenter = view.w;
    //     if (presenter != null) {
    //         presenter.onMenuChanged(builder);
    //     }
    // }
    //
    // @Override
    // public final Object transform(Object from, Object discard) {
    //     // The first argument is ignored, and only the second reaches the function.
    //     return ((Function2) this.target).apply(discard);
    // }
    //
    // /**
    //  * Writes key=value pairs with the joiner's separator only between them. For example, {a=1,
    //  * b=2} with "&" gives "a=1&b=2". An empty iterator leaves sb unchanged.
    //  */
    // public final void appendEntries(StringBuilder sb, Iterator iterator) throws IOException {
    //     if (iterator.hasNext()) {
    //         Map.Entry entry = (Map.Entry) iterator.next();
    //         Joiner joiner = (Joiner) this.target;
    //         sb.append(Joiner.toCharSequence(entry.getKey()));
    //         sb.append("=");
    //         sb.append(Joiner.toCharSequence(entry.getValue()));
    //         while (iterator.hasNext()) {
    //             sb.append(joiner.separator);
    //             Map.Entry next = (Map.Entry) iterator.next();
    //             sb.append(Joiner.toCharSequence(next.getKey()));
    //             sb.append("=");
    //             sb.append(Joiner.toCharSequence(next.getValue()));
    //         }
    //     }
    // }
    //
    // public final RouteSelector buildSelector() {
    //     // A null category list yields the shared empty selector rather than an empty bundle.
    //     if ((ArrayList) this.target == null) {
    //         return RouteSelector.EMPTY;
    //     }
    //     Bundle bundle = new Bundle();
    //     bundle.putStringArrayList("controlCategories", (ArrayList) this.target);
    //     return new RouteSelector(bundle, (ArrayList) this.target);
    // }

    public final void onInfoPanelChanged(String line, String details) {
        StringBuilder sb = StringFormatter.concat(line, " source=");
        String[] candidates = new String[] {details, "unknown"};
        String formatted = ((PlayerActivity) this.target).playerStateLine(sb.append(((PlayerActivity) this.target).firstNonEmpty(candidates)).toString());
        LorvalorSupport.appendDebugLog((PlayerActivity) this.target, "player_info_panel", formatted, null);
    }

    // Left out: cancelPending and scheduleNext are appcompat's cascading-menu hover handler
    // (MenuItemHoverListener); they post gms-internal Q_2, a class in no jar, and read the
    // menu presenter's internal state. No app code uses them.
    // @Override
    // public final void cancelPending(MenuBuilder builder, MenuItemImpl item) {
    //     MenuPresenterState state = (MenuPresenterState) this.target;
    //     // Only callbacks posted with this builder as token are removed, matching the token used in
    //     // scheduleNext.
    //     state.handler.removeCallbacksAndMessages(builder);
    // }
    //
    // // Schedules handling for the entry following the given menu after a short delay.
    // @Override
    // public final void scheduleNext(MenuBuilder builder, MenuItemImpl item) {
    //     MenuPresenterState state = (MenuPresenterState) this.target;
    //     // A null token clears every pending callback and message on the handler, not just this
    //     // menu's.
    //     state.handler.removeCallbacksAndMessages(null);
    //
    //     ArrayList entries = state.menuEntries;
    //     int size = entries.size();
    //     int target = -1;
    //     int idx = 0;
    //     // Entries are matched by identity. If the builder is absent, nothing is rescheduled, but
    //     // the handler was already cleared above.
    //     while (idx < size) {
    //         idx++;
    //         if (builder == ((MenuItemEntry) entries.get(idx - 1)).menu) {
    //             target = idx - 1;
    //             break;
    //         }
    //     }
    //     if (target == -1) {
    //         return;
    //     }
    //     int nextIdx = target + 1;
    //     MenuItemEntry next = null;
    //     // next stays null when the builder's entry is the last one.
    //     if (nextIdx < entries.size()) {
    //         next = (MenuItemEntry) entries.get(nextIdx);
    //     }
    //     Q_2 mh = new Q_2(this, next, item, builder);
    //
    //     // The 200 ms delay is on the uptime clock, so wall-clock changes do not shift it. Posting
    //     // with the builder as token lets cancelPending remove it.
    //     long btime = SystemClock.uptimeMillis() + ((long)200);
    //     MenuPresenterState tmp = state;
    //     Handler h = tmp.handler;
    //     h.postAtTime(mh, builder, btime);
    // }

    @Override
    public final void onSessionEnded(Session session, final int error) {
        CastSession gs = (CastSession) session;
        String detail = StringFormatter.prefixed(error, "error=");
        LorvalorSupport.appendDebugLog((Activity) this.target, "google_cast_session_ended", detail, null);
    }

    @Override
    public final void onSessionEnding(Session session) {
    }

    @Override
    public final void onSessionResumeFailed(Session session, final int error) {
        CastSession gs = (CastSession) session;
        String detail = StringFormatter.prefixed(error, "error=");
        LorvalorSupport.appendDebugLog((Activity) this.target, "google_cast_session_resume_failed", detail, null);
    }

    @Override
    public final void onSessionResumed(Session session, boolean wasSuspended) {
        CastSession gs = (CastSession) session;
        CastHelper.loadMedia((Activity) this.target, gs);
    }

    @Override
    public final void onSessionResuming(Session session, String id) {
    }

    @Override
    public final void onSessionStartFailed(Session session, int e) {
        CastSession gs = (CastSession) session;
        int error = e;
        String detail = StringFormatter.prefixed(error, "error=");
        LorvalorSupport.appendDebugLog((Activity) this.target, "google_cast_session_start_failed", detail, null);
    }

    @Override
    public final void onSessionStarted(Session session, String sessionId) {
        CastSession castSession = (CastSession) session;
        CastHelper.loadMedia((Activity) this.target, castSession);
    }

    @Override
    public final void onSessionStarting(Session session) {
    }

    @Override
    public final void onSessionSuspended(Session session, final int reason) {
        CastSession gs = (CastSession) session;
        String detail = StringFormatter.prefixed(reason, "reason=");
        LorvalorSupport.appendDebugLog((Activity) this.target, "google_cast_session_suspended", detail, null);
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 4:
                // Only kind 4 has a custom form, and its target must be a ComponentName.
                return "ProviderMetadata{ componentName=" + ((ComponentName) this.target).flattenToShortString() + " }";
            default:
                return super.toString();
        }
    }

    // Rethrows checked exceptions (such as RemoteException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails and the method never returns
        // normally. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
