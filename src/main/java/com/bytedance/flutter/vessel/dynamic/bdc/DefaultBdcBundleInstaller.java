/*
 * Installs downloaded dynamic bundles described by a BundleInfo. Each package is unzipped into a
 * per-bundle directory under files/.dc_installed, and its native library and resources are then
 * rebuilt, either there or in a standalone directory under files/.dc_sub_module.
 * installBundlesFromEntity selects the bundle for a part id and runs an InstallTask on the
 * adapter's worker executor. The task always extracts first and merges only after that succeeds.
 * It patches against a base version when that version's files exist; otherwise it moves a sub
 * bundle's full files into place. The public path helpers compute the same output locations the
 * task writes to, and a static set of extracted package paths is shared by every task.
 */
package com.bytedance.flutter.vessel.dynamic.bdc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.Bundle;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.BundleInfo;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.merge.BsPatch;
import com.bytedance.flutter.vessel.dynamic.pkg.IBundleInstaller;
import com.bytedance.flutter.vessel.dynamic.reporter.PluginReportManager;
import com.bytedance.flutter.vessel.dynamic.util.StreamUtils;
import com.bytedance.flutter.vessel.dynamic.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * bdc包安装器：解压下载的bundle到 .dc_installed 下，合并lib和资源patch，
 * 分包的输出放在 .dc_sub_module/版本号/组件名 下。
 */
public class DefaultBdcBundleInstaller implements IBundleInstaller<BundleInfo> {

  // bundle 中 lib 的目录
  private static final String BUNDLE_LIBS_DIR = "libs";
  // bundle 中 resource 的目录
  private static final String BUNDLE_RESOURCE_DIR = "dc_assets";
  //分包lib、resource的目录
  private static final String DEFERRED_BUNDLE_LIBS_DIR = "deferred_libs";
  private static final String DEFERRED_BUNDLE_ASSETS_DIR = "deferred_assets";
  //安装目录名字
  private static final String INSTALLED_BUNDLE_DIR = ".dc_installed";
  //sub bundle落地化的目录名字
  private static final String SUB_BUNDLE_STAND_ALONE = ".dc_sub_module";
  //lib文件名
  public static final String BASE_ELF_FILE_NAME = "libapp.so";
  /**
   * Format for a sub bundle's full library, filled with the part or loading-unit id; id 3 gives
   * "libapp.so-3.part.so".
   */
  public static final String SUB_ELF_FILE_NAME = "libapp.so-%d.part.so";
  //lib diff文件名
  public static final String BASE_ELF_PATCH_NAME = "libapp.patch";
  /**
   * Same numbering as the full library name; id 3 gives "libapp.so-3.part.patch", looked up in the
   * bundle's install directory.
   */
  public static final String SUB_ELF_PATCH_NAME = "libapp.so-%d.part.patch";
  //资源diff文件名
  public static final String RESOURCE_PATCH_NAME = "resource.patch";

  /**
   * Must equal the first 32-bit value read from resource.patch; any other value makes the resource
   * decode return false before any file is written.
   */
  public static final int MAGIC_NUMBER = 539099424;

  /**
   * Static, so the set of extracted package paths is shared by all installer instances and all
   * tasks in the process; it is keyed by the absolute path of the download file.
   */
  protected static final Set<String> mCheckedFile = new HashSet<>();
  /**
   * Resource's diff type of both two states(old and target):
   *
   * <pre>
   * type1:add    -- old: nan     -- target:      -- extra action: need copy the file to target
   * type2:rm     -- old: yes     -- target: nan  -- extra action: need delete the old file
   * type3:same   -- old: yes     -- target: yes  -- extra action: nan
   * type4:patch  -- old: yes     -- target: yes  -- extra action: need apply patch
   * </pre>
   */
  private enum  ResourceDiffType {
    /**
     * The ordinals are the type codes stored in resource.patch (add is 0, patch is 3), so
     * reordering these constants changes how existing patch files are read; the decoder rejects rm
     * and same entries.
     */
    add,
    rm,
    same,
    patch
  }

  /**
   * Checked only in debug builds and matched against the last path component of each resource
   * entry; a matching entry is still read and md5-verified, so the stream stays aligned, but
   * nothing is written for it.
   */
  private static final String[] SKIP_ASSETS = new String[]{
      "host_package_dependencies.json",
      "host_manifest.json",
      "FontManifest.json",
      "AssetManifest.json"
  };

  private static final String TAG = "vessel-" + DefaultBdcBundleManager.class.getSimpleName();


  /**
   * Creates the directory on each call if it is absent, so every path built on it has an existing
   * parent root.
   */
  private File getInstalledDir() {
    File dir = new File(VesselDynamic.getContext().getFilesDir(), INSTALLED_BUNDLE_DIR);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Root for standalone sub-bundle output, laid out as <version code>/<component name> beneath it;
   * created on demand like the installed dir.
   */
  private File getStandAloneSubBundleDir() {
    File dir = new File(VesselDynamic.getContext().getFilesDir(), SUB_BUNDLE_STAND_ALONE);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
   * The separator is appended so that "/x/res" does not accept "/x/resX/a" as inside; "/x/res/a"
   * passes.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * One directory per BundleInfo; each bundle's install directory, and the base bundle's dc_assets
   * resource output, are created inside it.
   */
  private File getBundleInfoInstallDir(BundleInfo entity) {
    return new File(getInstalledDir(), entity.generateBundleInfoName());
  }

  private File getBundleInstallDir(Bundle bundle) {
    //bundle的安装目录在所属bundleInfo的安装目录下
    return new File(getBundleInfoInstallDir(bundle.getBundleInfo()), bundle.generateBundleName());
  }

  /**
   * Only BundleInfo-driven installs are supported; callers must use installBundlesFromEntity.
   */
  @Override
  public void installBundlesFromDir(String path, OnInstallCallback onInstallCallback) {
    throw new UnsupportedOperationException("Bdc Installer don't support install from dir");
  }

  /**
   * A part id with no matching bundle starts no task and never calls the listener.
   */
  private void installBundlesFromEntityInternal(BundleInfo info, int partId, OnInstallCallback listener) {
    Bundle bundle = info.getBundleByPartId(partId);
    if (bundle != null) {
      new InstallTask(bundle, listener).executeOnExecutor(VesselDynamic.getAdapter().getWorkerExecutor());
    }
  }

  /**
   * State 3 or 101 installs only the base bundle's part id. State 2 with more than one bundle
   * throws. State 100 installs any part id. Every other combination, including state 3 with a
   * non-base part id, only logs an error and leaves the listener uncalled.
   */
  @Override
  public void installBundlesFromEntity(BundleInfo entity, int partId, OnInstallCallback listener) {
    if (partId == entity.getBaseBundleId() &&
        (entity.getState() == 3 ||
            entity.getState() == 101)) {
      installBundlesFromEntityInternal(entity, partId, listener);
    } else if (entity.getState() == 2 &&
        entity.getBundles().size() > 1) {
      //当前不预安装
      throw new UnsupportedOperationException("Not support pre install all bundles now");
    } else if (entity.getState() == 100) {
      installBundlesFromEntityInternal(entity, partId, listener);
    } else {
      DynamicLogger.e(TAG, String.format("installBundlesFromEntity fail, entity(%s), partId(%d):", entity, partId));
    }
  }

  /**
   * 异步安装单个bundle
   */
  public class InstallTask extends AsyncTask<Void, String, Boolean> {
    private Bundle mBundle;
    private OnInstallCallback mCallback;
    /**
     * 是否资源和bundle的文件使用diff合并的方式，false 为 合并总包
     */
    private boolean mUseDiffPatch;

    /**
     * The patch mode is fixed here, when the task is created, by whether the base-version file for
     * this bundle exists; files appearing later do not switch the task to diff mode.
     */
    InstallTask(Bundle bundle, OnInstallCallback callback) {
      mCallback = callback;
      mBundle = bundle;
      mUseDiffPatch = VesselDynamic.getBundleManager()
          .checkIfBundleBaseVersionFileExist(bundle.getBundleInfo(), bundle.getBundleId());
    }

    /**
     * Merging reads the files produced by extraction, so the order matters; the first failing step
     * ends the install and has already reported its own error code.
     */
    boolean installSingleBundle() {
      if (!extractToInstallDir()) {
        return false;
      }
      //合并并输出到目标目录
      if (!updateBundle()) {
        return false;
      }
      return true;
    }

    /**
     * Runs on the worker executor, so the callback and the dynamic listener are called off the
     * main thread. The callback fires before the success or failure events are reported.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
      long time = System.currentTimeMillis();
      PluginReportManager.getInstance().notifyPluginEvent(20000, mBundle);
      boolean result = installSingleBundle();
      if (mCallback != null) {
        mCallback.onInstallFinished(result);
      }
      if (result) {
        PluginReportManager.getInstance().notifyPluginSuccessEvent(21000,
            mBundle, System.currentTimeMillis() - time);
        VesselDynamic.getAdapter().getDynamicListener().onBundleInstallSuccess(mBundle);
        if (VesselDynamic.isDebug()) {
          // Toast needs a looper thread, so debug notices are posted to the main looper instead of
          // being shown from the worker thread.
          new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(VesselDynamic.getContext(),
              String.format("Bundle(%s) installed", mBundle.generateBundleName()), Toast.LENGTH_SHORT).show());
        }
      } else {
        PluginReportManager.getInstance().notifyPluginErrorEvent(22000,
            mBundle, null);
        VesselDynamic.getAdapter().getDynamicListener().onBundleInstallFail(mBundle);
        if (VesselDynamic.isDebug()) {
          new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(VesselDynamic.getContext(),
              String.format("Bundle(%s) install fail", mBundle.generateBundleName()), Toast.LENGTH_SHORT).show());
        }
      }
      // Runs after both outcomes, so the installed-bundle report reflects every attempt.
      PluginReportManager.getInstance().reportInstalledBundle();
      return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      // Only the first string of a progress update is forwarded to the error info notifier.
      VesselDynamic.getAdapter().getErrorInfoNotifier().onErrorInfo(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
    }

    /**
     * 把下载的bundle解压到安装目录，最多尝试3次。
     * @param bundle：Bundle 分包对象
     * @return 是否成功
     */
    private boolean extractInternal(Bundle bundle) {
      try {
        // The zip is looked up by generateBundleName inside the bundle's download directory and
        // unpacked into its install directory.
        File pkg = new File(VesselDynamic.getBundleManager().getDownloader()
            .getBundleDownloadDirPath(bundle.getBundleInfo(), bundle.getBundleId()), bundle.generateBundleName());
        File installDir = getBundleInstallDir(bundle);
        DynamicLogger.d(TAG, String.format("Ready to extract file from %s -> %s", pkg.getAbsolutePath(),
            installDir.getAbsolutePath()));
        boolean success = false;
        int MAX_TRY_COUNT = 3;
        // An attempt counts only if decompression reports success and the directory ends up
        // non-empty. A failed attempt clears the directory so the next attempt starts empty, for
        // at most 3 attempts.
        for (int i = 0; i < MAX_TRY_COUNT; i++) {
          if (ZipUtils.decompressZipFile(pkg, installDir) && installDir.exists()
              && installDir.listFiles().length > 0) {
            success = true;
            break;
          } else {
            IOUtils.clearPath(installDir.getAbsolutePath());
            success = false;
          }
        }
        // After three failures the partial directory is removed, and the thrown exception is
        // caught below so the error is reported as 22008 and the method returns false.
        if (!success) {
          DynamicLogger.e(TAG, "Bundle: " + bundle.generateBundleName() + " decompress fail");
          IOUtils.deletePath(installDir.getAbsolutePath());
          throw new Exception("Bundle: " + bundle.generateBundleName() + " decompress fail");
        }
      } catch (Exception e) {
        DynamicLogger.e(TAG, "extractInternal exception:", e);
        reportFailEvent(22008, e);
        return false;
      }
      return true;
    }

    private boolean extractToInstallDir() {
      //Extract file
      File bundleFile = new File(VesselDynamic.getBundleManager()
          .getDownloader().getBundleDownloadFilePath(mBundle.getBundleInfo(), mBundle.getBundleId()));
      // Existence is checked on the download file path rather than on the zip path used in
      // extractInternal; a missing file reports 22015.
      if (!bundleFile.exists()) {
        reportFailEvent(22015, null);
        return false;
      }
      //该path是目录
      String installPath = getBundleInstallDir(mBundle).getAbsolutePath();
      // Delete the dir first。
      IOUtils.deletePath(installPath);
      // Its files are gone, so the bundle has to be extracted again.
      mCheckedFile.remove(bundleFile.getAbsolutePath());
      // Make directory
      if (!IOUtils.mkdir(installPath)) {
        reportFailEvent(22009, null);
        return false;
      }
      //此包还没有校验过时，解压缩
      if (!mCheckedFile.contains(bundleFile.getAbsolutePath())) {
        // Because the path was removed from mCheckedFile just above, this check always passes here
        // and extraction runs on every install. A failure adds 22016 on top of the 22008 reported
        // inside extractInternal.
        if (!extractInternal(mBundle)) {
          reportFailEvent(22016, null);
          return false;
        }
        // Recorded only after a successful extraction, so a failed package is not marked as
        // checked.
        mCheckedFile.add(bundleFile.getAbsolutePath());
      }
      return true;
    }

    /**
     * 单个资源更新：
     *
     * @param type:ResourceDiffType：资源的类型
     * @param data：byte []：资源的修改或者新增的bytes
     * @param oldFilePath：当类型为add的时候为空
     * @param outputResourceFile：更新后的资源
     * @return 是否成功
     */
    private boolean updateSingleResource(ResourceDiffType type, byte[] data, String oldFilePath, File outputResourceFile) {
      try {
        // Opening the stream creates or truncates the output file before the type is examined. It
        // is closed in the outer finally on every path, including an early return after a patch
        // failure.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputResourceFile));
        File parentDir = outputResourceFile.getParentFile();
        DynamicLogger.d(TAG, String.format("updateSingleResource(%s): type:%d, %s -> %s", mBundle.generateBundleName(),
                type.ordinal(), oldFilePath, outputResourceFile.getAbsolutePath()));
        try {
          //ResourceDiffType.add
          if (type == ResourceDiffType.add) {
            //新增的文件直接copy到目标目录下面
            outputStream.write(data);
          } else if (type == ResourceDiffType.patch) {
            //base包的旧资源从assets读取，分包的旧资源从文件读取
            BufferedInputStream
                patchInputStream = new BufferedInputStream(new ByteArrayInputStream(data));
            // A base bundle's old resource is read from the app's packaged assets by its relative
            // path; a sub bundle's old resource is the file at the absolute path in the
            // base-version standalone directory.
            BufferedInputStream
                oldResourceInputStream =
                mBundle.isBaseBundle() ? new BufferedInputStream(VesselDynamic.getContext().getAssets().open(oldFilePath)) :
                    new BufferedInputStream(new FileInputStream(oldFilePath));
            // BsPatch reads the old data through a RandomAccessFile, so an asset, which has no
            // file path, is first copied into "<name>.temporary" beside the output; a sub bundle
            // patches its old file in place.
            File oldFile = mBundle.isBaseBundle() ? new File(parentDir, outputResourceFile.getName() + ".temporary") : new File(oldFilePath);
            // Any leftover temporary copy is deleted before copying, so the patch never reads a
            // stale asset copy.
            if (mBundle.isBaseBundle()) {
              //oldFile是assets资源的copy
              IOUtils.deleteFile(oldFile.getAbsolutePath());
              BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(oldFile));
              try {
                byte[] buffer = new byte[4096];
                int readBytes = 0;
                while ((readBytes = oldResourceInputStream.read(buffer)) != -1) {
                  os.write(buffer, 0, readBytes);
                }
              } finally {
                os.close();
              }
            }
            // The finally below deletes oldFile whether or not patching succeeds: for the base
            // bundle that is the temporary copy, and for a sub bundle it is the resource in the
            // base-version standalone directory.
            try {
              BsPatch.applyPatch(new RandomAccessFile(oldFile, "r"), outputStream, patchInputStream);
              if (VesselDynamic.isDebug()) {
                DynamicLogger.d(TAG, String.format("res %s ok, origin:%s, output:%s",
                    oldFilePath, DigestUtils.md5Hex(oldFile), DigestUtils.md5Hex(outputResourceFile)));
              }
            } catch (Exception e) {
              // Patch failures report 22011 and return false after the cleanup in the finally has
              // run.
              DynamicLogger.e(TAG, "applyPatch exception:", e);
              reportFailEvent(22011, e);
              return false;
            } finally {
              //无论成功与否都删除旧文件
              IOUtils.deleteFile(oldFile.getAbsolutePath());
              patchInputStream.close();
              oldResourceInputStream.close();
            }

          }
        } catch (Exception e) {
          // Rethrown so the outer catch logs it and returns false, once the finally has closed the
          // output stream.
          throw e;
        } finally {
          outputStream.close();
        }
        // Reached for add and patch entries; any other type writes nothing and still returns true
        // with an empty output file.
        return true;
      } catch (Exception e) {
        DynamicLogger.e(TAG, "updateSingleResource exception:", e);
      }
      return false;
    }

    /**
     * resource.patch layout, all integers read through StreamUtils: six ints (magic, total byte
     * size, count, old total, new total, entry count), then per entry one type byte, an int path
     * length plus path, an int md5 length plus md5, and an int content size plus content. Every
     * byte consumed is added to totalSize and checked against the declared size at the end.
     */
    private boolean decodeAndUpdateResource() {
      BufferedInputStream inputStream = null;
      try {
        // Always reads resource.patch from the bundle's install directory, whichever file caused
        // the call.
        File resourcePatchFile = new File(getBundleInstallDir(mBundle), RESOURCE_PATCH_NAME);
        if (!IOUtils.exists(resourcePatchFile.getAbsolutePath())) {
          DynamicLogger.d(TAG, "resource patch is missing:" + resourcePatchFile.getAbsolutePath());
          return false;
        }
        inputStream = new BufferedInputStream(new FileInputStream(resourcePatchFile));

        //read MAGIC_NUMBER
        int magic = StreamUtils.readByteAsInt32(inputStream);
        if (magic != MAGIC_NUMBER) {
          return false;
        }

        //read total size of the resource patch
        int offset = StreamUtils.readByteAsInt32(inputStream);
        // The declared size is only range-checked here; it is compared with the bytes actually
        // consumed after the entries.
        if (offset < 0) {
          return false;
        }

        //read resource patch count
        int count = StreamUtils.readByteAsInt32(inputStream);
        // count must be positive for the patch to be accepted, but the entry loop is driven by the
        // entry count read three ints later.
        if (count <= 0) {
          return false;
        }

        //read old total count
        int oldTotalCount = StreamUtils.readByteAsInt32(inputStream);

        //read new total count
        int newTotalCount = StreamUtils.readByteAsInt32(inputStream);

        //read entry count
        int deleteCount = StreamUtils.readByteAsInt32(inputStream);

        //read bytes size：24
        int totalSize = 6 * 4;
        // An entry count of zero returns success without creating the output directory or running
        // the final size check.
        if (deleteCount == 0) {
          return true;
        } else if (deleteCount < 0) {
          return false;
        }

        // For the base bundle this is the BundleInfo's dc_assets directory; for a sub bundle it is
        // deferred_assets under the target-version standalone directory.
        File outputResourceDir = getOutputResourceDir(mBundle);
        if (!IOUtils.exists(outputResourceDir.getAbsolutePath())) {
          if (!IOUtils.mkdir(outputResourceDir.getAbsolutePath())) {
            return false;
          }
        }

        // Entries are applied one at a time as they are read, so a failure part way leaves earlier
        // entries already written.
        for (int i = 0; i < deleteCount; i++) {
          //read file type，只支持add和patch
          int type = StreamUtils.readSingleByte(inputStream);
          totalSize += 1;

          // Only add (0) and patch (3) are accepted; a type of 1 or 2 makes the whole decode
          // return false.
          if (type != ResourceDiffType.add.ordinal() && type != ResourceDiffType.patch.ordinal()) {
            return false;
          }

          //read file path size
          int pathLength = StreamUtils.readByteAsInt32(inputStream);
          totalSize += 4;

          //read file path
          String filePath = StreamUtils.readByteByLengthToUtf8(inputStream, pathLength);
          totalSize += pathLength;

          //read md5 string size
          int md5Length = StreamUtils.readByteAsInt32(inputStream);
          totalSize += 4;

          String md5 = StreamUtils.readByteByLengthToUtf8(inputStream, md5Length);
          totalSize += md5Length;

          int contentSize = StreamUtils.readByteAsInt32(inputStream);
          totalSize += 4;

          byte[] contentBuffer = StreamUtils.readByteByLengthToBytes(inputStream, contentSize);
          totalSize += contentSize;
          //对contentBuffer进行md5和md5对比， 校验数据完整性
          String bufferMD5 = DigestUtils.md5Hex(contentBuffer);
          // The lowercase hex md5 of the content must equal the stored md5 string exactly, or the
          // entire resource update fails.
          if (!bufferMD5.equals(md5)) {
            return false;
          }
          //debug下跳过SKIP_ASSETS中的资源
          int skipAssetCount = 0;
          // In release builds no entries are skipped.
          if (VesselDynamic.isDebug()) {
            for (String name : SKIP_ASSETS) {
              if (new File(filePath).getName().equals(name)) {
                skipAssetCount += 1;
                break;
              }
            }
          }

          if (skipAssetCount == 0) {
            File outputFile = new File(outputResourceDir, filePath);
            // Rejects entry paths that resolve outside the output directory, for example "../x".
            if (!isInsideDir(outputResourceDir, outputFile)) {
              return false;
            }

            if (!IOUtils.exists(outputFile.getParent())) {
              if (!IOUtils.mkdir(outputFile.getParent())) {
                return false;
              }
            }
            String oldFilePath = filePath;

            //base包时旧资源路径即assets路径，分包时为基准版本落地化目录下的资源
            if (!mBundle.isBaseBundle()) {
              // A sub bundle's old resource is taken from the standalone directory of the base
              // version code (isCurrent true), and its path is held to that directory the same
              // way.
              File oldResourceDir = getStandaloneSubBundleOutputResourceDir(mBundle, true);
              File oldResourceFile = new File(oldResourceDir, filePath);
              if (!isInsideDir(oldResourceDir, oldResourceFile)) {
                return false;
              }
              oldFilePath = oldResourceFile.getAbsolutePath();
            }

            // The previous output is removed first, so an add or patch always produces a fresh
            // file.
            IOUtils.deleteFile(outputFile.getAbsolutePath());
            ResourceDiffType resourceDiffType = type == ResourceDiffType.add.ordinal()
                ? ResourceDiffType.add : ResourceDiffType.patch; //只处理add和patch两种类型，由于前面做过校验， 此处else为patch类型
            // Add entries get an empty old path, since only patch entries read old data.
            oldFilePath = type == ResourceDiffType.patch.ordinal() ? oldFilePath : "";
            // A failed entry fails the whole resource update.
            if (!updateSingleResource(resourceDiffType, contentBuffer, oldFilePath, outputFile)) {
              return false;
            }
          }
        }

        // Worked example: one entry with a 10-byte path, a 32-character md5 and 100 bytes of
        // content gives 24 + 1 + 4 + 10 + 4 + 32 + 4 + 100 = 179, which must equal the declared
        // size or the method fails after all files have been written.
        if (totalSize != offset) {
          throw new Exception("Read bytes is not match with the patch size");
        }
        DynamicLogger.d(TAG, "Resource patch ok");
      } catch (Exception e) {
        DynamicLogger.e(TAG, "decodeAndUpdateResource exception:", e);
        return false;
      } finally {
        // A close failure is only logged and does not change the result.
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            DynamicLogger.e(TAG, "close resource patch exception:", e);
          }
        }
      }
      return true;
    }


    /**
     * Used when no base-version file exists. It moves the full part libraries into the
     * target-version standalone directory and applies resource.patch on its own, so the base
     * bundle is refused here.
     */
    private boolean installTotalBundleInternal() {
      if (mBundle.isBaseBundle()) {
        DynamicLogger.d(TAG, "Total installation is not for the base bundle");
        return false;
      }
      //首先删掉目标总包的输出目录
      File outputFile = getStandaloneSubBundleOutputDir(mBundle, false);
      // Clears the whole target-version component directory, so no files from an earlier install
      // of the same version remain.
      IOUtils.deletePath(outputFile.getAbsolutePath());

      File outPutBundleSoDir = getStandaloneSubBundleOutputLibWithAbiDir(mBundle, false);
      File outPutResourceDir = getStandaloneSubBundleOutputResourceDir(mBundle, false);
      // Both the ABI lib directory and the resource directory must exist before files are moved or
      // written into them; failure reports 22009.
      if (!IOUtils.mkdir(outPutBundleSoDir.getAbsolutePath()) || !IOUtils.mkdir(outPutResourceDir.getAbsolutePath())) {
        reportFailEvent(22009, null);
        return false;
      }
      //遍历总包的目录，拿出基于arch的总包的so文件，以及resource patch文件
      File bundleOutputDir = getBundleInstallDir(mBundle);
      // Only the top level of the install directory is scanned; subdirectories are ignored.
      for (File file : bundleOutputDir.listFiles()) {
        if (file.isFile()) {
          // Every .so file is moved into deferred_libs/<preferred ABI>.
          if (file.getName().endsWith(".so")) {
            IOUtils.renameFile(file.getAbsolutePath(),
                new File(outPutBundleSoDir, file.getName()).getAbsolutePath());
            DynamicLogger.d(TAG, "Rename total so:" +  DigestUtils.md5Hex(new File(outPutBundleSoDir, file.getName()).getAbsolutePath()));
          } else if (file.getName().endsWith(".patch")) {
            DynamicLogger.d(TAG, "Rename total resource patch:" + DigestUtils.md5Hex(new File(bundleOutputDir, file.getName()).getAbsolutePath()));
            // Each .patch file found triggers a full decode of resource.patch, so two .patch files
            // apply the resources twice.
            if (!decodeAndUpdateResource()) {
              reportFailEvent(22017, null);
              return false;
            }
          } else {
            DynamicLogger.d(TAG, "Skip file:" + file.getAbsolutePath());
          }
        }
      }
      return true;
    }

    /**
     * Diff mode. Step 1 rebuilds the code library with BsPatch: the base bundle patches the APK's
     * libapp.so, and a sub bundle patches each loading unit's library from the base-version
     * standalone directory. Step 2 applies resource.patch if present. A missing code patch is not
     * an error.
     */
    private boolean updateDiffBundleInternal() throws IOException {
      BufferedOutputStream outputStream = null;
      //构造输出文件目录
      File outputDir = getOutputLibDir(mBundle);
      // The output lib directory is emptied before patching, so a partly written library from an
      // earlier attempt is not reused.
      IOUtils.deletePath(outputDir.getAbsolutePath());
      if (!IOUtils.mkdir(outputDir.getAbsolutePath())) {
        reportFailEvent(22009, null);
        return false;
      }
      //bundle的安装目录
      File bundleInstallDir = getBundleInstallDir(mBundle);

      //////////////////////////////  两部分的操作：一部分是合并lib，一部分是资源合并如下/////////////////////////////////
      //step 1.
      if (mBundle.isBaseBundle()) {
        //首先判断libapp.patch是否存在
        File libPatchFile = new File(bundleInstallDir, BASE_ELF_PATCH_NAME);
        // Without libapp.patch the base bundle keeps no rebuilt library and goes straight to the
        // resource step.
        if (!libPatchFile.exists()) {
          DynamicLogger.d(TAG, String.format("Base bundle(%s) without code patch: %s",
              mBundle.generateBundleName(), BASE_ELF_PATCH_NAME));
        } else {
          //获取apk目录下的整包so
          String libsDir = VesselDynamic.getContext().getApplicationInfo().nativeLibraryDir;
          // The old library for the base bundle is the libapp.so installed with the app in its
          // native library directory.
          File libFile = new File(libsDir, BASE_ELF_FILE_NAME);
          //首先确定基准包是存在的
          if (!IOUtils.exists(libFile.getAbsolutePath())) {
            reportFailEvent(22012, null);
            return false;
          }

          //debug下校验基准so的md5
          if (VesselDynamic.isDebug()
              && !TextUtils.isEmpty(mBundle.getCodePatchOldMd5())
              && !TextUtils.equals(mBundle.getCodePatchOldMd5(), DigestUtils.md5Hex(libFile))) {
            // Only debug builds verify the old library's md5, and only when the bundle declares an
            // expected value; release builds patch without this check.
            DynamicLogger.d(TAG, String.format("Base pkg's md5 is not match, current:%s, patch expect: %s",
                DigestUtils.md5Hex(libFile), mBundle.getCodePatchOldMd5()));
            return false;
          }

          // The rebuilt base library goes to libs/libapp.so inside the bundle's install directory.
          File outputFile = new File(outputDir, BASE_ELF_FILE_NAME);
          IOUtils.deleteFile(outputFile.getAbsolutePath());
          outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
          BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(libPatchFile));
          try {
            // The RandomAccessFile gives BsPatch random access to the old library while the output
            // and patch are streamed.
            BsPatch.applyPatch(new RandomAccessFile(libFile, "r"), outputStream, inputStream);
            if (VesselDynamic.isDebug()) {
              DynamicLogger.d(TAG, String.format("Base pkg ok, origin:%s, patch:%s, output:%s",
                  DigestUtils.md5Hex(libFile), DigestUtils.md5Hex(libPatchFile), DigestUtils.md5Hex(outputFile)));
              if (!TextUtils.isEmpty(mBundle.getCodePatchNewMd5())
                  && !TextUtils.equals(DigestUtils.md5Hex(outputFile), mBundle.getCodePatchNewMd5())) {
                DynamicLogger.d(TAG, String.format("Target pkg's md5 is not match, current:%s, patch expect: %s",
                    DigestUtils.md5Hex(outputFile), mBundle.getCodePatchNewMd5()));
                return false;
              }
            }
          } catch (Exception e) {
            DynamicLogger.e(TAG, "Base applyPatch fail:", e);
            reportFailEvent(22010, e);
            // A code patch failure reports 22010 and ends the install before resources are
            // touched.
            return false;//放弃patch合并
          } finally {
            outputStream.close();
            inputStream.close();
          }
        }
      } else {
        // A sub bundle without loading-unit ids skips the code step and goes on to the resource
        // step.
        List<Integer> integers = mBundle.getLoadingUnitIds();
        if (integers == null || integers.isEmpty()) {
          DynamicLogger.d(TAG, String.format("Sub bundle(%s) without loadingUnit.",
              mBundle.generateBundleName(), BASE_ELF_PATCH_NAME));
        } else {
          //落地化的方式，补丁合并输出到落地化目录
          File outputFile = getStandaloneSubBundleOutputDir(mBundle, false);
          //先清空sub bundle目录
          IOUtils.deletePath(outputFile.getAbsolutePath());
          // The deletion just above also removed the lib dir created at the start of this method,
          // so both output directories are created again here.
          IOUtils.mkdir(getStandaloneSubBundleOutputLibDir(mBundle, false).getAbsolutePath());
          IOUtils.mkdir(getStandaloneSubBundleOutputResourceDir(mBundle, false).getAbsolutePath());
          // Every loading unit must be satisfied, or the whole install fails and reports 22014 or
          // 22009.
          for (int id : integers) {
            //安装目录中分包lib的patch文件
            File libPatchFile = getSubBundleInstallLibPatchFile(mBundle, id);
            //准备合并的基准lib，基准版本落地化目录下的分包
            File libFile = getStandaloneSubBundleOutputLibFile(mBundle, id, true);
            //安装目录中的完整lib，没有patch时直接rename
            File providerLibFile = getSubBundleInstallLibFile(mBundle, id);
            // Patching needs both the unit's patch file in the install dir and its old library in
            // the base-version standalone dir; if either is missing, the full library path is
            // tried instead.
            if (IOUtils.exists(libPatchFile.getAbsolutePath()) && IOUtils.exists(libFile.getAbsolutePath())) {
              //debug下校验基准so的md5
              if (VesselDynamic.isDebug()
                  && !TextUtils.isEmpty(mBundle.getCodePatchOldMd5())
                  && !TextUtils.equals(mBundle.getCodePatchOldMd5(), DigestUtils.md5Hex(libFile))) {
                DynamicLogger.d(TAG, String.format("Sub Base pkg's md5 is not match, current:%s, patch expect: %s",
                    DigestUtils.md5Hex(libFile), mBundle.getCodePatchOldMd5()));
                return false;
              }
              //创建#abi目录
              if (!IOUtils.mkdir(getStandaloneSubBundleOutputLibWithAbiDir(mBundle, false).getAbsolutePath())) {
                reportFailEvent(22009, null);
                return false;
              }
              // Output goes to deferred_libs/<abi>/libapp.so-<id>.part.so under the target-version
              // standalone directory.
              File targetLibFile = getStandaloneSubBundleOutputLibFile(mBundle, id, false);
              outputStream = new BufferedOutputStream(new FileOutputStream(targetLibFile));
              BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(libPatchFile));
              try {
                BsPatch.applyPatch(new RandomAccessFile(libFile, "r"), outputStream, inputStream);
                if (VesselDynamic.isDebug()) {
                  DynamicLogger.d(TAG, String.format("Sub bundle(%d) pkg %s ok, origin:%s, patch:%s, output:%s",
                      id, libFile, DigestUtils.md5Hex(libFile), DigestUtils.md5Hex(libPatchFile), DigestUtils.md5Hex(targetLibFile)));
                  if (!TextUtils.isEmpty(mBundle.getCodePatchNewMd5())
                      && !TextUtils.equals(DigestUtils.md5Hex(targetLibFile), mBundle.getCodePatchNewMd5())) {
                    DynamicLogger.d(TAG, String.format("Sub Target pkg's md5 is not match, current:%s, patch expect: %s",
                        DigestUtils.md5Hex(targetLibFile), mBundle.getCodePatchNewMd5()));
                    return false;
                  }
                }
              } catch (Exception e) {
                DynamicLogger.e(TAG, "Sub applyPatch fail:", e);
                reportFailEvent(22014, e);
                return false;//放弃patch合并
              } finally {
                outputStream.close();
                inputStream.close();
              }
            } else if (IOUtils.exists(providerLibFile.getAbsolutePath())) {
              // With no usable patch, the full library shipped in the bundle is moved into the
              // target ABI directory; a failed mkdir or rename reports 22009.
              if (!IOUtils.mkdir(getStandaloneSubBundleOutputLibWithAbiDir(mBundle, false).getAbsolutePath())
                  || !providerLibFile.renameTo(getStandaloneSubBundleOutputLibFile(mBundle, id, false))) {
                reportFailEvent(22009, null);
                return false;
              }
            } else {
              // Neither a patchable pair nor a full library exists for this unit.
              DynamicLogger.d(TAG, String.format("Sub bundle(%s) install failed.", mBundle.generateBundleName()));
              reportFailEvent(22014, null);
              return false;
            }
          }
        }
      }


      //step 2.resource 合并
      File resourcePatch = new File(bundleInstallDir, RESOURCE_PATCH_NAME);
      // The resource step runs only when the code step succeeded; its absence is not an error.
      if (resourcePatch.exists()) {
        if (!decodeAndUpdateResource()) {
          reportFailEvent(22017, null);
          return false;
        }
      } else {
        DynamicLogger.d(TAG, String.format("Bundle(%s) without resource patch", mBundle.generateBundleName()));
      }
      return true;
    }

    /**
     * Reports only an error code and an optional cause, and leaves the task's result to the
     * caller.
     */
    private void reportFailEvent(int code, Throwable throwable) {
      PluginReportManager.getInstance().notifyPluginErrorEvent(code, mBundle, throwable);
    }

    /**
     * 把解压后的bundle合并并输出到目标目录
     * @return 是否成功
     */
    private boolean updateBundle() {
      try {
        File bundleOutputDir = getBundleInstallDir(mBundle);//总包chunk输出的目录
        //基准目录可用
        if (!bundleOutputDir.exists() || bundleOutputDir.listFiles().length == 0) {
          // Extraction must have left files in the install directory before either merge mode
          // runs.
          return false;
        }

        // The mode was chosen in the constructor from whether the base-version file exists.
        if (mUseDiffPatch) {//diff合并
          if (!updateDiffBundleInternal()) {
            return false;
          }
        } else {//总包合并
          if (!installTotalBundleInternal()) {
            return false;
          }
        }
        return true;
      } catch (Exception e) {
        DynamicLogger.e(TAG, "updateBundle exception:", e);
        return false;
      }
    }

  }


  /**
   * Maps a unit id to the library readers should load. With a BundleInfo, the base bundle resolves
   * to libs/libapp.so in its install dir and a sub bundle to the target-version standalone file.
   * Without one, ids other than 1 fall back to the original base BundleInfo. Ids below 1 give
   * null.
   */
  public File getOutputLibFile(BundleInfo bundleInfo, int partId) {
    if (partId < 1) {
      return null;
    }
    if (bundleInfo != null) {
      Bundle bundle = bundleInfo.getBundleByUnitId(partId);
      if (bundle.isBaseBundle()) {
        return new File(getOutputLibDir(bundle), BASE_ELF_FILE_NAME);
      } else {
        return getStandaloneSubBundleOutputLibFile(bundle, partId, false);
      }
    } else {
      if (partId == 1) {//1是base
        return null;
      }
      // The original BundleInfo supplies the sub bundle when no newer BundleInfo is passed; a
      // missing one gives null.
      BundleInfo nowBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
      if (nowBundleInfo != null && nowBundleInfo.getBundleByPartId(partId) != null) {
        return getStandaloneSubBundleOutputLibFile(nowBundleInfo.getBundleByUnitId(partId), partId, false);
      }
      //原bundleInfo缺失
      DynamicLogger.d(TAG, "Original bundleInfo is missing");
      return null;
    }
  }

  /**
   * Builds <files>/.dc_sub_module/<version>/<component>. isCurrent picks the base version code,
   * otherwise the target version code; with base 100, target 101 and component "foo", false gives
   * .../101/foo. The base bundle has no standalone directory, so null is returned.
   */
  public File getStandaloneSubBundleOutputDir(Bundle bundle, boolean isCurrent) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    String path = String.format("%s/%d/%s", getStandAloneSubBundleDir(), isCurrent ?
        bundle.getBundleInfo().getBaseVersionCode() : bundle.getBundleInfo().getTargetVersionCode(), bundle.getComponentName());
    File file = new File(path);
    return file;
  }

  public File getStandaloneSubBundleOutputLibDir(Bundle bundle, boolean isCurrent) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    return new File(getStandaloneSubBundleOutputDir(bundle, isCurrent), DEFERRED_BUNDLE_LIBS_DIR);
  }

  /**
   * ABI subdirectory of deferred_libs, named by the bundle's preferred ABI, where the part
   * libraries are placed.
   */
  public File getStandaloneSubBundleOutputLibWithAbiDir(Bundle bundle, boolean isCurrent) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    return new File(getStandaloneSubBundleOutputLibDir(bundle, isCurrent), bundle.getPreferredAbi());
  }

  /**
   * isOld true points at the base-version copy used as the patch source, false at the
   * target-version output; the name comes from SUB_ELF_FILE_NAME with partId.
   */
  public File getStandaloneSubBundleOutputLibFile(Bundle bundle, int partId, boolean isOld) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    String soName = String.format(SUB_ELF_FILE_NAME, partId);
    return new File(new File(getStandaloneSubBundleOutputLibDir(bundle, isOld), bundle.getPreferredAbi()), soName);
  }

  /**
   * Full part library as it sits right after extraction, before being moved into the standalone
   * directory.
   */
  public File getSubBundleInstallLibFile(Bundle bundle, int partId) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    String soName = String.format(SUB_ELF_FILE_NAME, partId);
    return new File(getBundleInstallDir(bundle), soName);
  }

  /**
   * Part patch file as it sits right after extraction; diff mode looks for it first.
   */
  public File getSubBundleInstallLibPatchFile(Bundle bundle, int partId) {
    if (bundle.isBaseBundle()) {
      return null;
    }
    String soName = String.format(SUB_ELF_PATCH_NAME, partId);
    return new File(getBundleInstallDir(bundle), soName);
  }

  /**
   * Base bundles keep their rebuilt library inside the install dir; sub bundles use the
   * target-version standalone deferred_libs directory.
   */
  private File getOutputLibDir(Bundle bundle) {
    if (bundle.isBaseBundle()) {
      return new File(getBundleInstallDir(bundle), BUNDLE_LIBS_DIR);
    } else {
      return getStandaloneSubBundleOutputLibDir(bundle, false);
    }
  }

  /**
   * Same choice as the lib dir: the base bundle shares the BundleInfo's dc_assets, and a sub
   * bundle uses its target-version deferred_assets.
   */
  public File getOutputResourceDir(Bundle bundle) {
    if (bundle.isBaseBundle()) {
      return new File(getBundleInfoInstallDir(bundle.getBundleInfo()), BUNDLE_RESOURCE_DIR);
    } else {
      return getStandaloneSubBundleOutputResourceDir(bundle, false);
    }
  }

  /**
   * Mirrors getOutputLibFile's lookup rules for unit ids, the null BundleInfo fallback and id 1,
   * but returns the resource directory.
   */
  public File getOutputResourceDir(BundleInfo bundleInfo, int partId) {
    if (partId < 1) {
      return null;
    }
    if (bundleInfo != null) {
      Bundle bundle = bundleInfo.getBundleByUnitId(partId);
      if (bundle.isBaseBundle()) {
        return new File(getBundleInfoInstallDir(bundleInfo), BUNDLE_RESOURCE_DIR);
      } else {
        return getStandaloneSubBundleOutputResourceDir(bundle, false);
      }
    } else {
      if (partId == 1) {//1是base
        return null;
      }
      BundleInfo nowBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getOriginalBaseBundle();
      if (nowBundleInfo != null && nowBundleInfo.getBundleByPartId(partId) != null) {
        return getStandaloneSubBundleOutputResourceDir(nowBundleInfo.getBundleByUnitId(partId), false);
      }
      //原bundleInfo缺失
      DynamicLogger.d(TAG, "Original bundleInfo is missing");
      return null;
    }
  }

  /**
   * Resource directory beside deferred_libs in the chosen version's standalone directory.
   */
  public File getStandaloneSubBundleOutputResourceDir(Bundle bundle, boolean isCurrent) {
    return new File(getStandaloneSubBundleOutputDir(bundle, isCurrent), DEFERRED_BUNDLE_ASSETS_DIR);
  }

  public void deleteSubBundle(Bundle bundle) {
    //删除bundle落盘文件
    File subBundleDir =  getBundleInstallDir(bundle);
    // Targets the bundle's extracted install directory, not its standalone output.
    IOUtils.deleteFile(subBundleDir.getAbsolutePath());
  }

  @Override
  public void deleteBundle(BundleInfo entity, int partId) {
    // The base part removes the whole BundleInfo directory, including every bundle's install dir
    // and the shared dc_assets; other parts remove only their own install dir.
    if (partId == entity.getBaseBundleId()) {
      //删除整个bundleInfo的安装目录
      IOUtils.deleteFile(getBundleInfoInstallDir(entity).getAbsolutePath());
    } else {
      Bundle bundle = entity.getBundleByPartId(partId);
      deleteSubBundle(bundle);
    }
  }

  @Override
  public boolean isBundleFileValid(BundleInfo entity, int fromAppVersion, boolean isOld) {
    // The base part is valid when the BundleInfo is the original one or its install directory is
    // non-empty. Other parts need a non-empty standalone directory for the base or target version,
    // selected by isOld; an unknown part id is invalid.
    if (fromAppVersion == entity.getBaseBundleId()) {
      if (entity.isOriginalBundle()) {
        return true;
      }
      File bundleInfoInstallDir = getBundleInfoInstallDir(entity);
      if (!IOUtils.exists(bundleInfoInstallDir.getAbsolutePath())
          || bundleInfoInstallDir.listFiles().length == 0) {
        return false;
      }
    } else {
      Bundle bundle = entity.getBundleByPartId(fromAppVersion);
      if (bundle == null) {
        return false;
      }
      File bundleDir = getStandaloneSubBundleOutputDir(bundle, isOld);
      if (!IOUtils.exists(bundleDir.getAbsolutePath())||
          bundleDir.listFiles().length == 0) {
        return false;
      }
    }
    return true;
  }
}
