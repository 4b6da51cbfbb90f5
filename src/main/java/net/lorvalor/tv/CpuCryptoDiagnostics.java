/*
 * Gathers CPU and crypto capabilities, logs them once per process and can run AES throughput
 * benchmarks. collectCpuInfo reads /proc/cpuinfo, Build constants and package-manager features
 * into a CpuInfo; logCryptoDiagnostics adds a native OpenSSL summary, reports one line and may
 * start a benchmark thread. Native libraries load lazily through loadNativeLibraries, whose
 * outcome is cached in static volatile fields that every native call checks first.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class CpuCryptoDiagnostics {
    private static final String CRYPTO_LOG_TAG = "CryptoDiag";
    /**
     * Set by the first logCryptoDiagnostics call so that later calls, for example from a recreated
     * activity, return at once.
     */
    public static volatile boolean initialized;
    /**
     * These fields cache the single native load attempt; volatile makes the outcome visible to the
     * benchmark thread and other callers.
     */
    public static volatile boolean nativeLoadAttempted;
    public static volatile boolean nativeLoaded;
    public static volatile String nativeError = "";

    /**
     * Builds a CpuInfo from three sources: the text of /proc/cpuinfo, the Build constants for
     * ABIs, SDK, manufacturer and model, and package-manager features plus the app's native
     * library folder. Feature flags are matched only on "features" or "flags" lines, while
     * architecture hints are searched in the whole text.
     */
    public static CpuInfo collectCpuInfo(Context context) {
        StringBuilder raw = new StringBuilder(8192);
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                raw.append(line).append('\n');
            }
        } catch (Exception ignored) {
            // /proc/cpuinfo puo non essere leggibile; si usa quanto letto fino all'errore.
        }

        String cpuinfo = raw.toString();
        StringBuilder flagsLines = new StringBuilder();
        if (!TextUtils.isEmpty(cpuinfo)) {
            // Keeps only the part after the colon of each "Features" or "flags" line, joined by
            // spaces; for example "Features : fp asimd aes pmull" contributes " fp asimd aes pmull
            // ".
            for (String line : cpuinfo.split("\\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("features") || lower.startsWith("flags")) {
                    int colon = line.indexOf(':');
                    flagsLines.append(colon >= 0 ? line.substring(colon + 1) : line).append(' ');
                }
            }
        }

        String lowerCpuinfo = cpuinfo.toLowerCase(Locale.ROOT);
        String lowerFlags = flagsLines.toString().toLowerCase(Locale.ROOT);
        String[] abis = Build.SUPPORTED_ABIS;
        String primaryAbi = abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
        int sdk = Build.VERSION.SDK_INT;
        boolean is64Process = android.os.Process.is64Bit();
        // Either source suffices: an armeabi-v7a process still gets arm64 true when cpuinfo
        // mentions aarch64, which is why process64 is logged separately.
        boolean arm64 = containsAnyIgnoreCase(primaryAbi, "arm64", "aarch64") || lowerCpuinfo.contains("aarch64");
        boolean arm = arm64 || containsAnyIgnoreCase(primaryAbi, "armeabi", "arm") || lowerCpuinfo.contains("armv7") || lowerCpuinfo.contains("armv8");
        boolean x86Family = containsAnyIgnoreCase(primaryAbi, "x86");
        boolean neon = containsToken(lowerFlags, "neon") || containsToken(lowerFlags, "asimd");
        boolean aes = containsToken(lowerFlags, "aes");
        boolean pmull = containsToken(lowerFlags, "pmull");
        boolean sha1 = containsToken(lowerFlags, "sha1");
        boolean sha2 = containsToken(lowerFlags, "sha2") || containsToken(lowerFlags, "sha256");
        // A chip counts as ARMv8 when it is arm64, when cpuinfo says armv8, or when a 32-bit ARM
        // CPU lists any v8 crypto extension; an armeabi process whose flags contain "aes" lands
        // here.
        boolean armV8Family = arm64 || lowerCpuinfo.contains("armv8") || (arm && (aes || pmull || sha1 || sha2));
        boolean androidTv = context.getPackageManager().hasSystemFeature("android.software.leanback")
                || context.getPackageManager().hasSystemFeature("android.hardware.type.television");
        boolean fireOs = containsAnyIgnoreCase(Build.MANUFACTURER, "amazon")
                || context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        String nativeLibDir = context.getApplicationInfo() == null ? "" : context.getApplicationInfo().nativeLibraryDir;
        // Only tests that the files are present in the native library folder; whether they
        // actually load is reported separately by loadNativeLibraries.
        boolean tdlibSoExtracted = new File(nativeLibDir, "libtdjni.so").exists();
        boolean cryptoxSoExtracted = new File(nativeLibDir, "libcryptox.so").exists();

        return new CpuInfo(primaryAbi, abis == null ? "" : TextUtils.join(",", abis), is64Process,
                arm, arm64, armV8Family, x86Family, neon, aes, pmull, sha1, sha2, sdk,
                Build.MANUFACTURER, Build.MODEL, androidTv, fireOs, nativeLibDir,
                tdlibSoExtracted, cryptoxSoExtracted);
    }

    /**
     * Case-insensitive substring test, true when any needle occurs, with a null value treated as
     * empty; note that "arm" also matches "arm64" and "x86" matches "x86_64".
     */
    public static boolean containsAnyIgnoreCase(String value, String... needles) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (normalized.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    // Cerca il flag come parola intera nella lista separata da spazi.
    public static boolean containsToken(String normalizedFlags, String token) {
        if (TextUtils.isEmpty(normalizedFlags) || TextUtils.isEmpty(token)) {
            return false;
        }
        // Spaces on both sides let the first and last flags match while blocking partial hits:
        // "aes pmull" becomes " aes pmull ", which contains " aes ", yet " sha2 " is not found in
        // " sha256 ". Only the token is lowercased, so callers pass lowercase flags.
        String normalized = " " + normalizedFlags.replace('\t', ' ') + " ";
        String needle = " " + token.toLowerCase(Locale.ROOT) + " ";
        return normalized.contains(needle);
    }

    /**
     * Only the first call tries to load. Later calls return the cached result, even after a
     * failure, until the process restarts. If cryptox fails to load, lorvalor_crypto_diag is never
     * tried.
     */
    public static synchronized boolean loadNativeLibraries() {
        if (nativeLoadAttempted) {
            return nativeLoaded;
        }
        // The flag is set before trying, so a thrown error is final too; synchronized stops two
        // threads from both attempting the load.
        nativeLoadAttempted = true;
        try {
            System.loadLibrary("cryptox");
            System.loadLibrary("lorvalor_crypto_diag");
            nativeLoaded = true;
        } catch (Throwable error) {
            nativeError = error.toString();
            nativeLoaded = false;
        }
        return nativeLoaded;
    }

    /**
     * Native entry points; calling one before a successful load throws UnsatisfiedLinkError, which
     * is why every caller checks loadNativeLibraries and catches Throwable.
     */
    private static native String nativeOpenSslSummary();

    private static native String nativeAesCbcDecryptBenchmark(int payloadMiB, int runs);

    private static native String nativeEvpAesBenchmark(int payloadMiB, int runs, int keyBits);

    // Registra una sola volta per processo le capacita CPU/crypto; avvia il benchmark se richiesto da intent o preferenza.
    public static void logCryptoDiagnostics(MainActivity activity) {
        if (initialized) {
            return;
        }
        initialized = true;

        CpuInfo cpu = collectCpuInfo(activity);
        String nativeSummary;
        // Whatever fails, nativeSummary ends up as text in the same nativeLoaded=false
        // nativeError="..." form, so the log line is still built.
        if (loadNativeLibraries()) {
            try {
                nativeSummary = nativeOpenSslSummary();
            } catch (Throwable error) {
                nativeSummary = "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(error.toString()) + "\"";
            }
        } else {
            nativeSummary = "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(nativeError) + "\"";
        }

        // Only states an expectation from the CPU flag; nothing here checks which path decryption
        // actually takes.
        String decryptPath = cpu.hasAesHardware ? "hardware_aes_expected" : "software_fallback_expected";
        String warning = "";
        // Warns only when the CPU advertises AES but the native load failed; a summary call that
        // threw after a good load leaves nativeLoaded true and gives no warning.
        if (cpu.hasAesHardware && !nativeLoaded) {
            warning = " cryptoWarning=native_openssl_diag_unavailable_on_aes_capable_cpu";
            Log.w(CRYPTO_LOG_TAG, "AES feature present but native OpenSSL diagnostic unavailable: " + nativeError);
        }

        String message = "primaryAbi=" + MediaDatabaseUtils.sanitizeLogText(cpu.abi)
                + " supportedAbis=" + MediaDatabaseUtils.sanitizeLogText(cpu.supportedAbis)
                + " process64=" + cpu.is64BitProcess
                + " arm=" + cpu.arm
                + " arm64=" + cpu.arm64
                + " armv8=" + cpu.armV8Family
                + " x86=" + cpu.x86Family
                + " neon=" + cpu.hasNeon
                + " aes=" + cpu.hasAesHardware
                + " pmull=" + cpu.hasPmull
                + " sha1=" + cpu.sha1
                + " sha2=" + cpu.sha2
                + " sdk=" + cpu.sdk
                + " manufacturer=" + MediaDatabaseUtils.sanitizeLogText(cpu.manufacturer)
                + " model=" + MediaDatabaseUtils.sanitizeLogText(cpu.model)
                + " androidTv=" + cpu.androidTv
                + " fireOs=" + cpu.fireOs
                + " nativeLibDir=" + MediaDatabaseUtils.sanitizeLogText(cpu.nativeLibDir)
                + " tdlibSoExtracted=" + cpu.tdlibSoExtracted
                + " cryptoxSoExtracted=" + cpu.cryptoxSoExtracted
                + " tdlibNative=libtdjni.so"
                + " cryptoBackend=OpenSSL/libcryptox.so"
                + " decryptPath=" + decryptPath
                + " " + nativeSummary
                + warning;
        MediaDatabaseUtils.logInfoAndReport(activity, "LORVALOR_TDLIB", "tdlib_crypto_startup", message);

        // Runs when the launching intent has crypto_benchmark true or the "lorvalor" preferences
        // enable crypto_diagnostic_benchmark_enabled; because the method returns early after its
        // first call, a later intent with the flag starts nothing.
        boolean crypthBenchmark = activity.getIntent() != null
                && activity.getIntent().getBooleanExtra("crypto_benchmark", false);
        SharedPreferences prefs = activity.getSharedPreferences("lorvalor", Context.MODE_PRIVATE);
        if (crypthBenchmark || prefs.getBoolean("crypto_diagnostic_benchmark_enabled", false)) {
            Context appContext = activity.getApplicationContext();
            // The thread gets the application context rather than the activity, so the background
            // run does not hold the activity after it is destroyed.
            new Thread(new ActivityState(appContext, cpu, 0), "lorvalor-crypto-bench").start();
        }
    }

    public static String runAesCbcDecryptBenchmark(int payloadMiB, int runs) {
        if (!loadNativeLibraries()) {
            return "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(nativeError) + "\"";
        }
        try {
            return nativeAesCbcDecryptBenchmark(payloadMiB, runs);
        } catch (Throwable error) {
            return "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(error.toString()) + "\"";
        }
    }

    public static String runEvpAesBenchmark(int payloadMiB, int runs, int keyBits) {
        if (!loadNativeLibraries()) {
            return "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(nativeError) + "\"";
        }
        try {
            return nativeEvpAesBenchmark(payloadMiB, runs, keyBits);
        } catch (Throwable error) {
            return "nativeLoaded=false nativeError=\"" + MediaDatabaseUtils.sanitizeLogText(error.toString()) + "\"";
        }
    }

    /**
     * AES-128-CBC decryption of a bytes-long buffer, runs times, through the platform Cipher
     * (the Java counterpart of the native low-level benchmark).
     */
    public static String aesCbcDecryptBenchmarkSummary(int bytes, int runs) {
        return cipherBenchmarkSummary("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, bytes, runs);
    }

    /**
     * mode 1 is AES-CTR, 2 AES-CBC encryption, any other value AES-CBC decryption.
     */
    public static String evpAesBenchmarkSummary(int mode, int bytes, int runs) {
        return cipherBenchmarkSummary(mode == 1 ? "AES/CTR/NoPadding" : "AES/CBC/NoPadding",
                mode == 1 || mode == 2 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, bytes, runs);
    }

    /**
     * Times runs updates of one bytes-long buffer and reports the throughput in MB/s (MiB). Like
     * the native benchmarks, a failure comes back as text instead of being thrown.
     */
    public static String cipherBenchmarkSummary(String transformation, int cipherMode, int bytes, int runs) {
        // Key and IV are fresh 16-byte arrays, so the cipher is AES-128; only the timing matters,
        // not the output.
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(cipherMode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
            byte[] input = new byte[bytes];
            byte[] output = new byte[bytes];
            long startedAt = System.nanoTime();
            for (int run = 0; run < runs; run++) {
                cipher.update(input, 0, bytes, output, 0);
            }
            // Elapsed time is clamped to at least 1 ns so the rate never divides by zero; for
            // example bytes=1048576, runs=10 and 0.5 s give elapsedMs=500 and mbps=20.00.
            double seconds = Math.max(1L, System.nanoTime() - startedAt) / 1e9d;
            return "cipher=" + transformation + " bytes=" + bytes + " runs=" + runs
                    + " elapsedMs=" + Math.round(seconds * 1000d)
                    + " mbps=" + String.format(Locale.US, "%.2f", (double) bytes * runs / 1048576d / seconds);
        } catch (Exception error) {
            // Any exception from getInstance, init or update, such as an unsupported
            // transformation, becomes an error="..." line instead of propagating.
            return "cipher=" + transformation + " error=\"" + MediaDatabaseUtils.sanitizeLogText(error.toString()) + "\"";
        }
    }
}
