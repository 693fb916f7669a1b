/*
 * Integer event codes for the plugin lifecycle, grouped by phase into separate numeric bands:
 * config requests use 1–3, downloads 10000–12999, installs 20000–22999 and loads 30000–31001.
 * Within the download, install and load bands, x0000 means start, x1000 means success and higher
 * values mean failure. The download and install failures are declared as ranges, [12000, 12999)
 * and [22000, 22999). PluginReportManager relies on these bands to decide which fields an event
 * carries and to name each code.
 */
package com.bytedance.flutter.vessel.dynamic.reporter;

/**
 * Fields in these nested interfaces are implicitly public static final compile-time constants, so
 * they can serve as case labels in getEventName. A new code equal to an existing one can't get its
 * own label there, because duplicate labels don't compile. A new download code must stay below
 * DOWNLOAD_ERROR_END for its net type to be reported.
 */
public interface StatusCodes {
    /**
     * 动态化加载状态
     */
    interface LoadStatusCode {
        /**
         * 加载成功事件上报码（总体）
         */
        int LOAD_SUCCESS = 30000;
        /**
         * 加载成功事件上报码（SubBundle）
         */
        int LOAD_SUB_BUNDLE_SUCCESS = 30001;
        /**
         * 加载SubBundle事件上报码（SubBundle）
         */
        int LOAD_SUB_BUNDLE_START = 30002;
        /**
         * 加载失败事件上报码
         */
        int LOAD_FAILED = 31000;
        /**
         * SubBundle加载失败
         */
        int LOAD_SUB_BUNDLE_FAILED = 31001;
    }

    /**
     * 安装状态码
     */
    interface InstallStatusCode {
        /**
         * 安装开始
         */
        int INSTALL_START = 20000;
        /**
         * 安装失败
         */
        int INSTALL_ERROR = 22000;
        /**
         * 安装失败区域结束事件码，[INSTALL_ERROR,INSTALL_ERROR_END)范围内都为
         * 安装失败状态码
         */
        int INSTALL_ERROR_END = 22999;
        /**
         * 安装成功事件上报码
         */
        int INSTALL_SUCCESS = 21000;
        /**
         * 安装失败：客户端宿主版本不匹配
         */
        int INSTALL_CLIENT_VERSION_NOT_MATCH = 22001;
        /**
         * 安装失败：App版本不匹配
         */
        int INSTALL_APP_VERSION_NOT_MATCH = 22002;
        /**
         * 安装失败：依赖不匹配
         */
        int INSTALL_DEPENDENCIES_NOT_MATCH = 22003;
        /**
         * 安装失败：拷贝文件失败
         */
        int INSTALL_COPY_FILE_FAILED = 22004;
        /**
         * 安装失败：App比Host低
         */
        int INSTALL_OLDER_APP_THAN_HOST = 22005;
        /**
         * 安装失败：zip包校验失败
         */
        int INSTALL_BUNDLE_ZIP_VERIFY_FAIL = 22006;
        /**
         * 安装失败：基线版本不一致
         */
        int INSTALL_BASELINE_NOT_MATCH = 22007;
        /**
         * 安装失败：解压ZIP包失败
         */
        int INSTALL_BUNDLE_ZIP_DECOMPRESS_FAIL = 22008;
        /**
         * 安装失败：创建目录失败
         */
        int INSTALL_BUNDLE_MKDIR_FAIL = 22009;
        /**
         * 安装失败：merge ELF失败
         */
        int INSTALL_BUNDLE_MERGE_ELF_FAIL = 22010;
        /**
         * 安装失败：merge资源失败
         */
        int INSTALL_BUNDLE_MERGE_RESOURCE_FAIL = 22011;
        /**
         * 安装失败：App 的 bundle 目录不存在
         */
        int INSTALL_BUNDLE_TARGET_DIR_NOT_EXIST = 22012;
        /**
         * 安装失败：子 SO 库未找到
         */
        int INSTALL_BUNDLE_SUB_SO_NOT_FOUND = 22013;
        /**
         * 安装失败：子 SO 库合并失败
         */
        int INSTALL_BUNDLE_SUB_SO_MERGE_FAIL = 22014;
        /**
         * 安装失败：下载文件的时候发生错误
         */
        int INSTALL_BUNDLE_DOWNLOAD_FILE_ERROR = 22015;
        /**
         * 安装失败：解压文件的时候发生错误
         */
        int INSTALL_BUNDLE_EXTRACT_FAIL = 22016;
        /**
         * 安装失败：更新资源失败
         */
        int INSTALL_BUNDLE_UPDATE_RESOURCE_FAIL = 22017;
    }

    /**
     * 下载状态码
     */
    interface DownloadStatusCode {
        /**
         * 下载开始
         */
        int DOWNLOAD_START = 10000;
        /**
         * 下载成功事件上报码
         */
        int DOWNLOAD_SUCCESS = 11000;
        /**
         * 下载失败事件上报码
         */
        int DOWNLOAD_ERROR = 12000;
        /**
         * 下载错误码结束区域，[DOWNLOAD_ERROR,DOWNLOAD_ERROR_END)范围内均为
         * 下载错误区域
         */
        int DOWNLOAD_ERROR_END = 12999;
        /**
         * 下载失败：md5不匹配
         */
        int DOWNLOAD_MD5_NOT_MATCH = 12001;
    }

    /**
     * 请求配置状态码
     */
    interface ConfigStatusCode {
        /**
         * 请求配置开始
         */
        int REQUEST_CONFIG_START = 1;
        /**
         * 请求配置成功
         */
        int REQUEST_CONFIG_SUCCESS = 2;
        /**
         * 请求配置失败
         */
        int REQUEST_CONFIG_FAIL = 3;
    }
}
