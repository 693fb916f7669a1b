/*
 * Abstract template for managing bundles of type E. Subclasses supply the verifier, installer and
 * downloader, plus the bundle-specific loading, install, rollback and path lookups. init() runs
 * these steps in a fixed order.
 */
package com.bytedance.flutter.vessel.dynamic.pkg;

/**
 * 管理 Apk 下各个 Bundle 的基类
 * 包括：下载模块、安装模块、Bundle 升级、回滚等
 *
 */

public abstract class BaseBundleManager<E> {

    protected IBundleDownloader<E> mDownloader;
    protected IBundleInstaller<E> mInstaller;
    protected IBundleVerifier<E> mVerifier;
    /**
     * The flag is static, so it is shared by every subclass and instance: once any manager
     * completes init(), a later init() call on any of them does nothing.
     */
    private static volatile boolean sInited = false;

    public BaseBundleManager() {
    }

    public IBundleDownloader<E> getDownloader() {
        return mDownloader;
    }

    public IBundleInstaller<E> getInstaller() {
        return mInstaller;
    }

    public IBundleVerifier<E> getVerifier() {
        return mVerifier;
    }

    public final void init() throws InstantiationException, IllegalAccessException {
        if(!sInited) {
            customInitAtBeginning();
            // The verifier, installer and downloader are created before local bundle info is
            // loaded, so loadLocalBundleInfo and installBundleIfNeed can already use them through
            // the fields.
            mVerifier = initVerifier();
            mInstaller = initInstaller();
            mDownloader = initDownloader();

            loadLocalBundleInfo();
            // The best candidate found after loading local info is installed with both the package
            // and the resource flags set.
            installBundleIfNeed(true, true, findBestCandidate());

            customInitAtEnding();
            // The flag is set only after every step finishes, so an exception thrown earlier
            // leaves it false and the next init() call repeats the whole sequence.
            sInited = true;
        }
    }

    protected void customInitAtBeginning() {
    }

    protected void customInitAtEnding() {
    }

    protected abstract IBundleVerifier<E> initVerifier() throws IllegalAccessException, InstantiationException;

    protected abstract IBundleInstaller<E> initInstaller() throws IllegalAccessException, InstantiationException;

    protected abstract IBundleDownloader<E> initDownloader() throws IllegalAccessException, InstantiationException;

    protected abstract void loadLocalBundleInfo();

    protected abstract void installBundleIfNeed(boolean installPkg, boolean installRes, E bundle);

    protected abstract void installBundleIfNeed(boolean installPkg, boolean installRes, E bundle, int unitId);

    protected abstract E findBestCandidate();

    public abstract E getInstalledBundle();

    public abstract E getOriginalBaseBundle();

    public abstract void updateOriginalBundle(E bundle);

    public abstract boolean checkIfBundleBaseVersionFileExist(E bundle, int pluginType);

    public abstract void rollbackBundleIfNeed(E bundle, boolean rollbackNative);

    public abstract boolean isBundleNeedDownload(E bundle, int pluginType);

    public abstract void onNewBundleDownload(E bundle, int pluginType);

    public abstract String getInstalledBundleCodePathByUnitId(int unitId);

    public abstract String getInstalledBundleResPathByUnitId(int unitId);
}
