/*
 * Resolves a typeface for a font family entry, either through a downloadable-font request or from
 * bundled font files. Any typeface those paths produce is cached in fontCache under
 * createFontCacheKey. Provider entries first try an installed system family, then
 * FontFetchWorker's cache. After that they fetch either blocking (inline, or on
 * FontFetchWorker.executor with a timeout) or in the background. In the background case,
 * concurrent requests for one key share a single fetch through FontFetchWorker.pending, guarded by
 * FontFetchWorker.lock. The static initializer picks the TypefaceImpl for file-based families from
 * the SDK level.
 */
package app.graphics;

import app.bridge.DelayedRunnable;

import app.bridge.MultiTypeCallback;

import app.collection.CompactArrayMap;

import app.credential.ActivityHolder;

import app.font.FamilyEntry;
import app.font.FilesFamilyEntry;
import app.font.ProviderFamilyEntry;

import app.fontrequest.DeliverRunnable;
import app.fontrequest.FetchCallback;
import app.fontrequest.FetchResult;
import app.fontrequest.FetchTask;
import app.fontrequest.FontFetchWorker;

import app.media.ByteRange;

import app.route.MemoryCache;

import app.typeface.TypefaceImpl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.k_2;

import com.google.common.util.concurrent.B_2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.lorvalor.tv.CandidatePick;

public abstract class TypefaceLoader {
    /**
     * Set once in the static initializer. Here only file-based families go through it.
     */
    public static TypefaceImpl implementation;
    /**
     * Receives only non-null results of createFromFontInfo. System-family matches return before
     * reaching the put.
     */
    public static final MemoryCache fontCache;

    public static Typeface createFromFontInfo(Context context, FamilyEntry fontFamily, Resources res, int id, String query, int resourceId, int callbackThread, ByteRange fontCallback, boolean isChecked) {
        Typeface typeface;
        boolean shouldHandleAsync;
        lookup: {
            if (fontFamily instanceof ProviderFamilyEntry) {
                ProviderFamilyEntry providerEntry = (ProviderFamilyEntry) fontFamily;
                String systemFamilyName = providerEntry.systemFontFamilyName;
                typeface = null;
                Typeface matchingSystemTypeface = null;
                // A family name that resolves to the same typeface as the default is treated as no
                // match, so the lookup goes on to fetch.
                if (systemFamilyName != null && !systemFamilyName.isEmpty() && (matchingSystemTypeface = Typeface.create(systemFamilyName, 0)) != null && matchingSystemTypeface.equals(Typeface.create(Typeface.DEFAULT, 0))) {
                    matchingSystemTypeface = null;
                }
                if (matchingSystemTypeface != null) {
                    if (fontCallback != null) {
                        new Handler(Looper.getMainLooper()).post(new k_2(fontCallback, matchingSystemTypeface, 11));
                    }
                    return matchingSystemTypeface;
                }
                // When isChecked is true, fetchStrategy 0 selects a blocking fetch. Otherwise a
                // blocking fetch is used only when there is no callback to receive a later result.
                if (isChecked) {
                    shouldHandleAsync = providerEntry.fetchStrategy == 0;
                } else {
                    shouldHandleAsync = fontCallback == null;
                }
                // -1 means no timeout. The fetch then runs inline on the calling thread instead of
                // on the executor.
                int timeoutMillis = isChecked ? providerEntry.timeout : -1;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                MultiTypeCallback callbackWrapper = new MultiTypeCallback(20);
                callbackWrapper.target = fontCallback;
                ActivityHolder request = providerEntry.request;
                CandidatePick resultCallback = new CandidatePick(callbackWrapper, mainHandler, 20);
                if (shouldHandleAsync) {
                    // The same query with a different callbackThread gets its own key: query "q"
                    // with 0 gives "q-0".
                    String bundleKey = (String) request.query + "-" + callbackThread;
                    Typeface matchingSystemTypeface2 = (Typeface) FontFetchWorker.cache.get(bundleKey);
                    if (matchingSystemTypeface2 == null) {
                        if (timeoutMillis == -1) {
                            FetchResult result = FontFetchWorker.fetch(bundleKey, context, request, callbackThread);
                            resultCallback.onTypefaceResult(result);
                            typeface = result.typeface;
                        } else {
                            FetchTask currentCallable = new FetchTask(bundleKey, context, request, callbackThread, 0);
                            try {
                                Future future = FontFetchWorker.executor.submit(currentCallable);
                                Object fetched;
                                try {
                                    // Blocks for at most timeoutMillis. A timeout is rethrown as
                                    // InterruptedException so it takes the failure path below,
                                    // while an ExecutionException escapes to the caller as a
                                    // RuntimeException.
                                    fetched = future.get((long) timeoutMillis, TimeUnit.MILLISECONDS);
                                } catch (ExecutionException er1) {
                                    throw new RuntimeException(er1);
                                } catch (InterruptedException er2) {
                                    throw er2;
                                } catch (TimeoutException er3) {
                                    throw new InterruptedException("timeout");
                                }
                                FetchResult result = (FetchResult) fetched;
                                resultCallback.onTypefaceResult(result);
                                typeface = result.typeface;
                            } catch (InterruptedException er4) {
                                // Failure goes through the same handler and callback as success,
                                // with code -3, and typeface stays null.
                                DelayedRunnable failure = new DelayedRunnable((MultiTypeCallback) resultCallback.callback, -3);
                                ((Handler) resultCallback.handler).post(failure);
                            }
                        }
                    } else {
                        // Even a cache hit is delivered by posting to the main looper rather than
                        // by a direct call.
                        mainHandler.post(new B_2(callbackWrapper, matchingSystemTypeface2, 13));
                        typeface = matchingSystemTypeface2;
                    }
                } else {
                    String bundleKey2 = (String) request.query + "-" + callbackThread;
                    Typeface matchingSystemTypeface3 = (Typeface) FontFetchWorker.cache.get(bundleKey2);
                    if (matchingSystemTypeface3 != null) {
                        mainHandler.post(new B_2(callbackWrapper, matchingSystemTypeface3, 13));
                        typeface = matchingSystemTypeface3;
                    } else {
                        // In this non-blocking path the method returns null, and the result
                        // reaches the callback later.
                        FetchCallback createRecord = new FetchCallback(0, resultCallback);
                        Object lock = FontFetchWorker.lock;
                        // Checking and inserting into pending under one lock means only the first
                        // caller for a key starts a fetch. Later callers join its waiting list.
                        synchronized (lock) {
                            CompactArrayMap pending = FontFetchWorker.pending;
                            ArrayList waiting = (ArrayList) pending.getOrDefault(bundleKey2, null);
                            if (waiting != null) {
                                // A fetch for this key is already running; just wait for its result.
                                waiting.add(createRecord);
                                // Leaving the labeled block with typeface still null skips the
                                // cache put and returns null.
                                break lookup;
                            }
                            ArrayList callbacks = new ArrayList<>();
                            callbacks.add(createRecord);
                            pending.put(bundleKey2, callbacks);
                        }
                        FetchTask currentCallable2 = new FetchTask(bundleKey2, context, request, callbackThread, 1);
                        ThreadPoolExecutor executorService = FontFetchWorker.executor;
                        FetchCallback keyCallback = new FetchCallback(1, bundleKey2);
                        // The DeliverRunnable gets a handler on the caller's looper when the
                        // thread has one, otherwise on the main looper.
                        Handler handler2 = Looper.myLooper() == null ? new Handler(Looper.getMainLooper()) : new Handler();
                        DeliverRunnable fontRequest = new DeliverRunnable();
                        fontRequest.task = currentCallable2;
                        fontRequest.consumer = keyCallback;
                        fontRequest.handler = handler2;
                        executorService.execute(fontRequest);
                    }
                }
            } else {
                typeface = implementation.createFromFamilyFiles(context, (FilesFamilyEntry) fontFamily, res, callbackThread);
                if (fontCallback != null) {
                    if (typeface != null) {
                        new Handler(Looper.getMainLooper()).post(new k_2(fontCallback, typeface, 11));
                    } else {
                        // Failure is reported directly on the calling thread, while success is
                        // posted to the main looper.
                        fontCallback.onFailure();
                    }
                }
            }
        }
        if (typeface != null) {
            String cacheKey = createFontCacheKey(res, id, query, resourceId, callbackThread);
            fontCache.put(cacheKey, typeface);
        }
        return typeface;
    }

    /**
     * Joins the package name of id, fontUri, weight, id and italicSetting with dashes: package
     * "p", URI "f", weight 400, id 7 and italic 1 give "p-f-400-7-1". createFromFontInfo passes
     * resourceId as weight and callbackThread as italicSetting.
     */
    public static String createFontCacheKey(Resources resources, int id, String fontUri, int weight, int italicSetting) {
        return resources.getResourcePackageName(id) + "-" + fontUri + "-" + weight + "-" + id + "-" + italicSetting;
    }

    static {
        if (Build.VERSION.SDK_INT >= 29) {
            implementation = new Api29TypefaceImpl();
        } else if (Build.VERSION.SDK_INT >= 28) {
            implementation = new Api28TypefaceImpl();
        } else if (Build.VERSION.SDK_INT >= 26) {
            implementation = new Api26TypefaceImpl();
        } else {
            // Below API 26, the Api24 implementation is used only if its reflective method lookup
            // succeeded. Otherwise the base one is used and a warning is logged.
            Method privateMethod = Api24TypefaceImpl.privateMethod;
            if (privateMethod == null) {
                Log.w("TypefaceCompatApi24Impl",
                        "Unable to collect necessary private methods.Fallback to legacy implementation.");
            }
            if (privateMethod != null) {
                implementation = new Api24TypefaceImpl();
            } else {
                implementation = new BaseTypefaceImpl();
            }
        }
        fontCache = new MemoryCache(16);
    }
}
