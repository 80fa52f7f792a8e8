package app.init

import app.cloud.control.CloudConfigCtrl
import app.common.Logger
import app.monitor.AlarmCenter
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The part of initialization that runs off the caller's thread: it builds the cloud config client,
 * registers it on the center and asks for its configs.
 */
class HeyCenterInitTask(
    private val heyConfig: HeyConfig,
    private val heyCenter: HeyCenter,
    alarmCenter: AlarmCenter,
    private val logger: Logger
) : Runnable {

    override fun run() {
        // When no cloud client can be built, nothing is registered and no configs are asked for.
        val cloudClient = HttpDnsInitializer.createCloudClient(heyCenter, heyConfig) ?: return
        heyCenter.regComponent(CloudConfigCtrl::class.java, cloudClient)
        logger.d("HeyTap init", "cloud config of ${cloudClient.productId} ready")
        // The client is registered on the center before its first update check starts.
        cloudClient.checkUpdate()
    }
}
