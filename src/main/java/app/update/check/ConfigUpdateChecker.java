/*
 * Checks a batch of config codes against the update server and applies the answer. requestUpdate
 * queues a CheckUpdateTask, which leads into checkUpdate. checkUpdate claims codes in pendingIds,
 * sends the request, releases them, and validates the response with verifyResponse.
 * handleConfigItems then sorts each returned item by comparing the server version with the local
 * one, and calls downloadConfig for newer items; that method picks a saver by config type.
 * Outcomes reach callers only through stateListener callbacks, and are persisted in dirConfig
 * (product version, network fail state, check time) and in retryPolicy. The shared state is
 * pendingIds, resultCodes and configIds, which is guarded by lock.
 */
package app.update.check;

import app.common.Logger;
import sdk.core.cloud.http.HttpClient;
import sdk.core.cloud.config.NetworkType;
import sdk.core.cloud.config.api.AreaHost;
import sdk.core.cloud.config.api.ConfigStateListener;
import sdk.core.cloud.config.api.DataSource;
import sdk.core.cloud.config.task.TaskRunner;
import sdk.core.cloud.config.retry.RetryPolicy;
import sdk.core.cloud.config.download.DownloadState;

import android.content.Context;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse;
import com.heytap.nearx.cloudconfig.bean.ConfigInfo;
import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

public final class ConfigUpdateChecker {

    private final LocalConfigStore dirConfig;
    private final Logger logger;
    private final ConfigStateListener stateListener;
    private final HttpClient httpClient;
    private final AreaHost areaHost;
    private final RetryPolicy retryPolicy;
    private final CheckUpdateRequest checkUpdateRequest;
    private final String signatureKey;
    private final ConfigLogic iLogic;



    /**
     * Codes whose download has been started by handleConfigItems. Entries are added there and
     * removed by releaseConfigId, both while holding lock.
     */
    private final CopyOnWriteArrayList<String> configIds = new CopyOnWriteArrayList<>();

    /**
     * Zero-length array used only as the monitor for adding to and removing from configIds.
     */
    private final byte[] lock = new byte[0];

    /**
     * Config codes whose update check is currently in progress.
     */
    private final CopyOnWriteArraySet<String> pendingIds = new CopyOnWriteArraySet<>();

    /**
     * Network hints gathered by downloadConfig during one round: 1 for a WIFI-only item that could
     * not be loaded under the current network, 0 for a failure while the network type is
     * "UNKNOWN". checkUpdate clears the list before each round and reads it afterwards to choose
     * the network fail state.
     */
    private final CopyOnWriteArrayList<Integer> resultCodes = new CopyOnWriteArrayList<>();



    /**
     * Only stores the collaborators; no work starts until requestUpdate or checkUpdate is called.
     */
    public ConfigUpdateChecker(@NotNull LocalConfigStore dirConfig, @NotNull Logger logger,
                               @NotNull ConfigStateListener stateListener, @NotNull HttpClient httpClient, @NotNull AreaHost areaHost,
                               @NotNull RetryPolicy iRetryPolicy, @NotNull CheckUpdateRequest checkUpdateRequest,
                               @NotNull String signatureKey, @NotNull ConfigLogic iLogic) {
        this.dirConfig = dirConfig;
        this.logger = logger;
        this.stateListener = stateListener;
        this.httpClient = httpClient;
        this.areaHost = areaHost;
        this.retryPolicy = iRetryPolicy;
        this.checkUpdateRequest = checkUpdateRequest;
        this.signatureKey = signatureKey;
        this.iLogic = iLogic;
    }


    /**
     * Always returns true, because the check runs later on TaskRunner; its real result surfaces
     * only through stateListener callbacks and dirConfig.
     */
    public final boolean requestUpdate(@NotNull Context context, @NotNull List<String> keyList) {
        TaskRunner.Companion.execute(new CheckUpdateTask(this,keyList,context));
        return true;
    }

    /**
     * Any exception here, including one thrown by the request itself, is logged and passed to
     * iLogic.onError with its message, or an empty string when the message is null.
     */
    final void checkUpdate(Context context, final List<ConfigRequestItem> requestItem) {
        final List<ConfigRequestItem> requestItems;
        try {
            // Filtering and claiming happen under one monitor, so two concurrent checks cannot
            // both send the same code. For example, with A already pending and A, B requested,
            // only B is sent.
            synchronized (pendingIds) {
                requestItems = new ArrayList<>();
                for (ConfigRequestItem possibleConfig : requestItem) {
                    if (!pendingIds.contains(possibleConfig.getConfigCode())) {
                        requestItems.add(possibleConfig);
                    }
                }
                // When every requested code is already in flight, the method returns without any
                // callback or request.
                if (requestItems.isEmpty()) {
                    return;
                }
                List<String> cfgKeys = new ArrayList<>(requestItems.size());
                for (ConfigRequestItem possibleConfig : requestItems) {
                    String cfgKey = possibleConfig.getConfigCode();
                    stateListener.onConfigChecking(cfgKey);
                    cfgKeys.add(cfgKey);
                }
                pendingIds.addAll(cfgKeys);
            }
            logDebug("will checking " + requestItems, "Request");
            CheckUpdateResponse response;
            try {
                response = checkUpdateRequest.request(this.areaHost.getHost(), requestItems, dirConfig.getProductId());
            } finally {
                // Pending codes are cleared before the response is judged, and also when the
                // request throws, so a later check can retry them whatever this one's outcome.
                synchronized (pendingIds) {
                    List<String> cfgKeys = new ArrayList<>(requestItems.size());
                    for (ConfigRequestItem possibleConfig : requestItems) {
                        cfgKeys.add(possibleConfig.getConfigCode());
                    }
                    pendingIds.removeAll(cfgKeys);
                }
            }
            if (verifyResponse(requestItems, response)) {
                Integer errorCode = response.getCode();
                // A null code or any code other than 200 marks every requested code as failed
                // through reportFailedRequest, which also records a fail time.
                if (errorCode == null || errorCode != 200){
                    logDebug("request failed, errorCode is " + response.getCode() + ". please check network , request params or server response", "Request");

                    reportFailedRequest(requestItems);
                } else if (response.getItems() == null || response.getItems().isEmpty()) {

                    // A 200 response with no items is still reported as a failure for each code.
                    // Even so, a positive maxVersion is stored so the product version advances.
                    logDebug("config update list is empty, need not to pull new configs", "Request");

                    reportFailedRequest(requestItems);

                    Integer maxVersion = response.getMaxVersion();
                    if (maxVersion != null && maxVersion > 0) {
                        dirConfig.setProductVersion(maxVersion);
                    }
                } else if (response.getMaxVersion() == null || response.getMaxVersion() <= 0) {
                     // Items arrived but maxVersion is missing or not positive. Only items whose
                     // own version is not positive are reported as illegal; the rest are skipped,
                     // and neither the product version nor the check time is saved.
                     logDebug("unavailable checkUpdate Request, maxVersion is 0", "Request");

                    List<ConfigItem> illegalItems = new ArrayList<>();
                    for (ConfigItem configItem : response.getItems()) {
                        if (configItem.getVersion() <= 0) {
                            illegalItems.add(configItem);
                        }
                    }
                    for (ConfigItem item : illegalItems) {
                        reportIllegalConfig(item.getConfigCode(), item.getConfigType());
                    }
                } else {

                    // Cleared first so the contains(1) test below sees only downloads from this
                    // round.
                    resultCodes.clear();
                    // The result is false only if an attempted download failed. Items that need no
                    // download, such as ones that already exist or are deleted, do not lower it.
                    boolean handleConfigResult = handleConfigItems(context, response.getItems());

                    if (handleConfigResult) {

                        // Full success: the new maxVersion is stored, the fail state is set to -1,
                        // and the retry policy is reset.
                        dirConfig.setProductVersion(response.getMaxVersion());
                        dirConfig.setNetworkFailState(-1);

                        retryPolicy.reset();


                    } else {

                        // resultCodes holds only this round's downloads, so a 1 picks state 1.
                        if (resultCodes.contains(1)) {

                            dirConfig.setNetworkFailState(1);
                        } else {

                            dirConfig.setNetworkFailState(0);
                        }

                        // A fail time is recorded unless the state is 1 and the store is waiting
                        // for network. For example, resultCodes [1] with waiting true records
                        // nothing, while resultCodes [0] always records.
                        if (dirConfig.getNetworkFailState() != 1 || !dirConfig.isWaitingForNetwork()) {

                            retryPolicy.recordFailTime(String.valueOf(System.currentTimeMillis()));
                        }
                    }

                    // The check time is saved after both the success and the failure branch, but
                    // only in this last branch of the response handling.
                    dirConfig.saveCheckTime();
                }
            }
        } catch (Exception e) {

            logDebug("checkUpdateRequest failed, reason is " + e, "Request");

            iLogic.onError(e.getMessage() == null ? "" : e.getMessage(), e);
        }
    }

    /**
     * Returns true only when downloadState reports success and no throwable escaped the download
     * or the save. The statistics are recorded for every attempt that passes the WIFI gate,
     * whether it succeeds or fails.
     */
    private final boolean downloadConfig(Context context, ConfigItem configItem) {
        boolean isDownloaded = false;

        // The network type is read once here for the WIFI gate, and read again after a failure.
        String netWorkType = NetworkType.Companion.current(context);

        DownloadState downloadState = iLogic.createDownloadState(configItem);

        StringBuilder netWorkLog = new StringBuilder();
        netWorkLog.append("检查网络状态: 当前为「");
        // A netType of 1 means the item may only be loaded when the current type is "WIFI"; null
        // or any other value allows any network.
        Integer networkMode = configItem.getNetType();
        netWorkLog.append((networkMode != null && networkMode == 1) ? "仅Wifi下载" : "有网络均可下载");
        netWorkLog.append('」');

        String tag = "Down[" + configItem.getConfigCode() + "]";

        logDebug(netWorkLog.toString(), tag);


        String TYPE_WIFI = "WIFI";
        // The condition reduces to netType 1 while the current type is not "WIFI". In that case
        // the method records hint 1, sets error -12, reports the failure and returns false before
        // any download, so no statistics are recorded for it.
        if ((networkMode != null && networkMode == 1) && !(networkMode == 1 && TYPE_WIFI.equals(netWorkType))) {

            resultCodes.add(1);

            downloadState.setErrorCode(-12);

            stateListener.onConfigLoadFailed(configItem.getConfigType(), configItem.getConfigCode(), downloadState.getErrorCode(), new IllegalStateException("当前设备网络类型 [" + netWorkType+ "] 与下载配置项：" + configItem.getConfigCode() + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络..."));


            return isDownloaded;
        }

        // only a download that ended without an exception counts as done
        boolean downloadFailed = false;
        try {

            // The retry limit from retryPolicy is cast to int and handed to the downloader.
            DownloadResult downloadResult = new ConfigDownloader(dirConfig, httpClient, downloadState, configItem, this.signatureKey, (int) retryPolicy.getRetryLimit()).download();

            if (downloadResult.isSuccess()) {

                ConfigInfo configInfo = downloadResult.getConfigInfo();
                logDebug("配置项 [" + (configInfo != null ? configInfo.getConfigCode() : null) + "]下载校验成功，文件目录为: " + downloadResult.getFilePath(), tag);

                Integer configType = configItem.getConfigType();
                // The saver is chosen by configType: 2 goes to ConfigUnzipper, 1 to ConfigDbSaver
                // and 3 to PluginConfigSaver. A null or other type is only logged, and success
                // then depends on what downloadState already reports.
                if (configType != null && configType == 2) {

                    ConfigInfo unzipInfo = downloadResult.getConfigInfo();
                    logDebug("解压配置项[" + (unzipInfo != null ? unzipInfo.getConfigCode() : null) + "] 并存放至文件目录"
                            , tag);

                    new ConfigUnzipper(dirConfig, downloadResult, downloadState).save();
                } else if (configType != null && configType == 1) {

                    ConfigInfo unzipInfo = downloadResult.getConfigInfo();
                    logDebug("解压配置项[" + (unzipInfo != null ? unzipInfo.getConfigCode() : null) + "] 并存放至 数据库"
                            , tag);

                    new ConfigDbSaver(dirConfig, downloadResult, downloadState).save();
                } else if (configType != null && configType == 3) {

                    ConfigInfo unzipInfo = downloadResult.getConfigInfo();
                    logDebug("解压配置项[" + (unzipInfo != null ? unzipInfo.getConfigCode() : null) + "] 存放至插件包目录"
                            , tag);

                    new PluginConfigSaver(dirConfig, downloadResult, downloadState).save();
                } else {

                    ConfigInfo unzipInfo = downloadResult.getConfigInfo();
                    logDebug("未知的配置项" + (unzipInfo != null ? unzipInfo.getConfigCode() : null) + "]，解压失败"
                            , tag);

                }

            } else {

                ConfigInfo configInfo = downloadResult.getConfigInfo();
                logDebug("配置项 [" + (configInfo != null ? configInfo.getConfigCode() : null) + "] 下载失败...", tag);

            }

        } catch (Throwable throwable) {

            // The throwable is kept on downloadState for the failure report. downloadFailed also
            // stops isDownloaded from becoming true even if the state still reads as success.
            downloadState.setError(throwable);
            downloadFailed = true;

        } finally {

            if (!downloadState.isSuccess()) {

                stateListener.onConfigLoadFailed(configItem.getConfigType(), configItem.getConfigCode(), downloadState.getErrorCode(), new IllegalStateException("下载失败异常配置项：" + configItem.getConfigCode() + ", 错误信息 ：message-> " + downloadState.getErrorMessage()));

                // The network is read again after the attempt, so the hints reflect the state at
                // the moment of failure, not the state at the start.
                String currentNetWorkType = NetworkType.Companion.current(context);


                logDebug("cloudConfig:[" + configItem.getConfigCode() + "].... 下载失败了,当前网络状态：" + currentNetWorkType, tag);

                // A single call adds at most one hint, since the type cannot be both "UNKNOWN" and
                // "WIFI". A failure on any other network type adds none.
                if ("UNKNOWN".equals(currentNetWorkType)) {

                    resultCodes.add(0);
                }

                if (TYPE_WIFI.equals(currentNetWorkType) && (networkMode != null && networkMode == 1)) {

                    resultCodes.add(1);
                }
            } else if (!downloadFailed) {

                isDownloaded = true;
            }

            // Runs in finally, so statistics go out after success, failure or a thrown error,
            // whenever the map is not null.
            Map<String, String> statMap = downloadState.getStatMap(context);
            if (statMap != null) {

                iLogic.recordStat(context, "10010", "10011",  statMap);

            }
        }


        return isDownloaded;
    }

    /**
     * Every item is handled even after a failed download. The signed server version selects the
     * action; values other than -1, -2 and 0 that are not positive fall through and nothing is
     * done for them.
     */
    private final boolean handleConfigItems(Context context, List<ConfigItem> items) {
        boolean downResult = true;

        for (ConfigItem configItem : items) {

            // A null version is read as 0, the disabled case.
            Integer version = configItem.getVersion();

            int serverVersion = version != null ? version : 0;

            String configCode = configItem.getConfigCode();

            // The local version is 0 when nothing is stored, so any positive server version
            // downloads a new code. For example, local 0 and server 5 starts a download.
            int localVersion = getLocalVersion(configCode);
            if (serverVersion > 0) {
                // A local version above the server's reports type 3 as disabled (-8) and every
                // other type as already existing (-5).
                if (localVersion == serverVersion) {
                    reportConfigExists(configItem);
                } else if (localVersion > serverVersion) {
                    Integer configType = configItem.getConfigType();
                    if (configType != null && configType == 3) {
                        reportDisabledConfig(configItem, localVersion);
                    } else {
                        reportConfigExists(configItem);
                    }

                } else {

                    logDebug("start download ConfigItem: " + configItem, "Down[" + configItem.getConfigCode() + "]");
                    stateListener.onConfigDownloading(configItem.getConfigType(), configCode, serverVersion);
                    // The code is registered in configIds before the download begins, under the
                    // same lock that releaseConfigId uses.
                    synchronized (lock) {
                        configIds.add(configCode);
                    }

                    //开始下载
                    boolean isDownLoadSuccess = downloadConfig(context, configItem);

                    // AND-ing keeps the loop going. For example, with three downloads where the
                    // second fails, the result is false but the third is still attempted.
                    downResult = downResult && isDownLoadSuccess;
                }
            } else if (serverVersion == -1) {
                Integer configType = configItem.getConfigType();
                if (configType != null && configType == 3) {
                    reportDisabledConfig(configItem, localVersion);

                } else {
                    // The path is built from the local version. If that directory exists it is
                    // removed and the deletion reported; otherwise the item is reported as
                    // disabled with version -1.
                    String discardConfigPath = dirConfig.buildConfigPath(configCode, getLocalVersion(configCode), configItem.getConfigType(), "");
                    File discardConfigDir = new File(discardConfigPath);
                    if (discardConfigDir.exists()) {

                        dirConfig.removeConfig(configCode, configItem.getConfigType(), discardConfigDir);

                        logDebug("start delete local ConfigItem: " + discardConfigDir, "Clean");
                        stateListener.onConfigDeleted(configItem.getConfigType(), configCode, serverVersion, discardConfigDir.getPath());

                    } else {
                        logDebug("unavailable module was found " + configCode, "Clean");
                        reportDisabledConfig(configItem, serverVersion);
                    }
                }
            } else if (serverVersion == -2) {
                reportIllegalConfig(configCode, configItem.getConfigType());
            } else if (serverVersion == 0) {
                String disableMsg = "后台已停用配置，配置项code [" + configItem.getConfigCode() + "]，请检查对应配置项是否正确！！";
                logger.w("DataSource", disableMsg);

                Integer configType = configItem.getConfigType();
                // A null config type is passed to the listener as 0, and the error code is -3.
                stateListener.onConfigLoadFailed(configType != null ? configType : 0, configCode, -3, new IllegalArgumentException(disableMsg));

            }
        }
        return downResult;
    }

    /**
     * Reports error -8. Callers pass either the local version or -1, and the message shows that
     * value.
     */
    private final void reportDisabledConfig(ConfigItem configItem, int localVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("后台已删除停用配置，配置项code [");
        String configCode = configItem.getConfigCode();
        sb.append(configCode);
        sb.append("]，配置项Version [");
        sb.append(localVersion);
        sb.append("]，请检查对应配置项是否正确！！");
        String disableMsg = sb.toString();
        int configType = configItem.getConfigType();
        stateListener.onConfigLoadFailed(configType, configCode, -8, new IllegalArgumentException(disableMsg));
    }

    /**
     * Reports error -5, used when the local copy is at least as new as the server's.
     */
    private final void reportConfigExists(ConfigItem configItem) {
        int configType = configItem.getConfigType();
        stateListener.onConfigLoadFailed(configType, configItem.getConfigCode(), -5, new IllegalArgumentException("配置项已存在。"));
    }

    /**
     * Callers compare this value directly with the server version, so the default of 0 counts as
     * "older than any real version".
     */
    final int getLocalVersion(@NotNull String configCode) {
        // Reads the local version of configCode, 0 when none is kept.
        return dirConfig.getConfigVersion(configCode, 0);
    }

    /**
     * Only checks when items are present; an empty or null list passes, and checkUpdate handles
     * it. Each requested code must appear among the response codes. The first missing one is
     * reported with type 0 and error -11, and the method returns false without reporting any later
     * missing codes. Extra codes in the response are not checked.
     */
    private final boolean verifyResponse(List<ConfigRequestItem> requestItems, CheckUpdateResponse response) {
        CopyOnWriteArrayList<String> responseCodes = new CopyOnWriteArrayList<>();

        List<ConfigItem> responseItems = response.getItems();
        if (responseItems != null && !responseItems.isEmpty()) {

            for (ConfigItem configItem : response.getItems()) {
                responseCodes.add(configItem.getConfigCode());
            }

            for (ConfigRequestItem requestItem : requestItems) {

                if (!responseCodes.contains(requestItem.getConfigCode())) {
                    stateListener.onConfigLoadFailed(0, requestItem.getConfigCode(), -11, new IllegalStateException("response config_code:" + responseCodes + " no match request config_code:" + requestItem.getConfigCode() + ", response data:" + response.getItems()));
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Removes configId from configIds while holding lock; the call has no effect when the id is
     * absent.
     */
    public final void releaseConfigId(@NotNull String configId, int serverVersion, int isLeaveUpdating) {
        synchronized (lock) {
            if (configIds.contains(configId)) {
                configIds.remove(configId);

            }
        }
    }

    /**
     * Converts the message with String.valueOf, so a non-String message is logged through its
     * toString.
     */
    private final void logDebug(@NotNull Object message, String tag) {

        logger.d(tag, String.valueOf(message));
    }



    /**
     * Records one fail time for the whole batch, then reports error -101 with type 0 for each
     * requested code.
     */
    private final void reportFailedRequest(List<ConfigRequestItem> requestItem) {

        retryPolicy.recordFailTime(String.valueOf(System.currentTimeMillis()));

        for (ConfigRequestItem item : requestItem) {

            String str = "配置项 ：" + item.getConfigCode() + " 请求检查更新出错.....";

            stateListener.onConfigLoadFailed(0, item.getConfigCode(), -101, new IllegalStateException(str));
        }
    }

    /**
     * Logs a warning, then reports error -2; a null type is passed to the listener as 0.
     */
    private final void reportIllegalConfig(String configCode, Integer configType) {
        String illegalMsg = "非法的产品id 或 配置项code [" + configCode + "]，请检查配置后台对应配置项是否正确！！";
        logger.w("DataSource", illegalMsg);
        stateListener.onConfigLoadFailed(configType != null ? configType : 0, configCode, -2, new IllegalArgumentException(illegalMsg));
    }
}
