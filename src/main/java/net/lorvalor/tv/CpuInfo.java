package net.lorvalor.tv;

/**
 * What CpuCryptoDiagnostics found about the CPU, its crypto extensions and the native libraries.
 */
public final class CpuInfo {
    public final String abi;
    public final String supportedAbis;
    public final boolean is64BitProcess;
    public final boolean arm;
    public final boolean arm64;
    public final boolean armV8Family;
    public final boolean x86Family;
    public final boolean hasNeon;
    public final boolean hasAesHardware;
    public final boolean hasPmull;
    public final boolean sha1;
    public final boolean sha2;
    public final int sdk;
    public final String manufacturer;
    public final String model;
    public final boolean androidTv;
    public final boolean fireOs;
    public final String nativeLibDir;
    public final boolean tdlibSoExtracted;
    public final boolean cryptoxSoExtracted;

    public CpuInfo(String abi, String supportedAbis, boolean is64BitProcess, boolean arm, boolean arm64,
            boolean armV8Family, boolean x86Family, boolean hasNeon, boolean hasAesHardware, boolean hasPmull,
            boolean sha1, boolean sha2, int sdk, String manufacturer, String model, boolean androidTv,
            boolean fireOs, String nativeLibDir, boolean tdlibSoExtracted, boolean cryptoxSoExtracted) {
        this.abi = abi;
        this.supportedAbis = supportedAbis;
        this.is64BitProcess = is64BitProcess;
        this.arm = arm;
        this.arm64 = arm64;
        this.armV8Family = armV8Family;
        this.x86Family = x86Family;
        this.hasNeon = hasNeon;
        this.hasAesHardware = hasAesHardware;
        this.hasPmull = hasPmull;
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.sdk = sdk;
        this.manufacturer = manufacturer;
        this.model = model;
        this.androidTv = androidTv;
        this.fireOs = fireOs;
        this.nativeLibDir = nativeLibDir;
        this.tdlibSoExtracted = tdlibSoExtracted;
        this.cryptoxSoExtracted = cryptoxSoExtracted;
    }
}
