/*
 * Keeps the local cache of cloud config data for one product and one set of conditions. Payloads
 * are stored as files, directories or SQLite databases named "<id>@<version>", and versions and
 * flags go into a SharedPreferences file. The names of the data folder, the databases and the
 * prefs file all contain a hash of the conditions, so each condition set gets its own storage, and
 * clearOtherConditions removes the storage of the other sets. listConfigs scans every source,
 * keeps the newest version of each id and deletes the older ones through the paths that
 * buildConfigPath builds.
 */
package app.update.check

import android.content.Context
import app.cloud.control.Env
import sdk.core.cloud.config.api.DataSource
import app.core.config.cloud.util.AppInfo
import app.core.config.cloud.util.ConfigHasher
import app.common.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import sdk.core.cloud.config.NetworkType
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LocalConfigStore(
  private val context: Context,
  env: Env,
  val productId: String,
  configRootDir: String,
  conditions: String,
  private val logger: Logger?,
  private val debug: Boolean
) : DataSource {
  /**
   * Changing the conditions changes this key, so dataDir, filePrefix and spName all point to fresh
   * storage.
   */
  private val conditionKey = "Nearx${ConfigHasher.hash(conditions)}"

  /**
   * For example, productId "p1", app name "demo" in a test env gives "p1_demo_test". A null app
   * name becomes "app".
   */
  private val productKey: String =
    "${productId}_${AppInfo.getAppName(context) ?: "app"}${if (env.isTestEnv()) "_test" else ""}"

  /**
   * Database names are this prefix plus "id@version", such as
   * "Nearx_p1_demo_test_<conditionKey>_cfg@3".
   */
  private val filePrefix = "Nearx_${productKey}_${conditionKey}_"

  private val spName = "CloudConfig@Nearx_${ConfigHasher.hash(productKey)}_$conditionKey"

  private val prefs by lazy { context.getSharedPreferences(spName, Context.MODE_PRIVATE) }

  private val sharedPrefsDir by lazy {
    // This is null when the folder is missing, and clearOtherConditions then skips the prefs
    // cleanup.
    File(context.applicationInfo.dataDir, "shared_prefs").takeIf { it.exists() }
  }

  private val configDir by lazy {
    File("$configRootDir${File.separator}Config${File.separator}$productKey")
  }

  private val rootDir by lazy {
    File("${context.applicationInfo.dataDir}${File.separator}CloudConfig/Config/$productKey")
  }

  private val dataDir by lazy {
    File(rootDir, conditionKey)
  }

  private val lazyTempDir by lazy {
    ensureTempDir()
  }

  var dimen: Int = -1

  /**
   * Files and directories (types 2 and 3) are scanned before databases (type 1). A database entry
   * is therefore compared against any file entry already listed for the same id.
   */
  fun listConfigs(): List<ConfigInfo> {
    val fileConfigs = CopyOnWriteArrayList<ConfigInfo>()
    val configVersions = mutableListOf<File>()
    // listFiles returns null when dataDir does not exist, which leaves the list empty.
    dataDir.listFiles(FileFilter { namePattern.matches(it.name) })?.apply {
      configVersions.addAll(this)
    }

    configVersions.forEach {
      log(">> local cached fileConfig is $it")
      addConfigFile(if (it.isFile) 2 else 3, fileConfigs, it)
    }
    val databases = context.databaseList().filter { Regex("^$filePrefix\\S+@\\d+$").containsMatchIn(it) }
    databases.forEach {
      log(">> find local config database is [$it]")
      // Only the name is meaningful here, because deleteConfigFile uses just the name for type 1.
      val dbFile = File(it)
      addConfigFile(1, fileConfigs, dbFile)
    }
    // addConfigFile can leave a stale entry behind, and the newer entry comes first, so this keeps
    // the newest one for each id.
    return fileConfigs.distinctBy { it.configId }
  }

  fun getProductVersion(): Int {
    return prefs.getInt("ProductVersion", 0)
  }

  fun setProductVersion(version: Int) {
    prefs.edit().putInt("ProductVersion", version).apply()
    log("update product version. {ProductVersion -> $version}", "DataSource")
  }

  /**
   * Returns the given version when nothing is stored for the id.
   */
  fun getConfigVersion(configId: String, version: Int = 0): Int {
    return prefs.getInt(configId, version)
  }

  /**
   * For types other than 1, this deletes every version of the id in the same folder. For type 1,
   * it deletes every matching database of this condition set.
   */
  fun removeConfig(configId: String, type: Int, configFile: File) {
    if (type != 1) {
      configFile.parentFile?.listFiles(FilenameFilter { _, name -> name.startsWith("Nearx_$configId@") })?.forEach {
        it.delete()
        log("delete old data source($type): $it")
      }
    } else {
      val databases = context.databaseList().filter {
        Regex("^$filePrefix$configId@\\d+$").containsMatchIn(
          it
        )
      }
      databases.forEach {
        context.deleteDatabase(it)
        log("delete old data source($type): $it")
      }
    }
    prefs.edit().remove(configId).apply()
  }

  fun getConditionsDimen(): Int {
    return prefs.getInt("ConditionsDimen", 0)
  }

  fun setConfigVersion(configId: String, version: Int) {
    prefs.edit().putInt(configId, version).apply()
  }

  /**
   * The key is "<id>_<version>", so marking cfg version 3 done stores "cfg_3" = true.
   */
  fun markConfigDone(configId: String, version: Int) {
    prefs.edit().putBoolean("${configId}_$version", true).apply()
  }

  fun isConfigDone(configId: String, version: Int): Boolean {
    return prefs.getBoolean("${configId}_$version", false)
  }

  fun clearOtherConditions() {
    // 删除其他同级目录的配置
    configDir.listFiles()?.filter {
      // Sibling folders whose name starts with "Nearx" are removed, but the one named after the
      // current condition key is kept.
      it.name.startsWith("Nearx") && it.name != conditionKey
    }?.forEach {
      log("delete other conditions file source: $it")
      deleteRecursively(it)
    }
    // 删除其他 conditions 对应的 db 集合
    context.databaseList().filter {
      // This matches databases of this product that were created under any other condition prefix.
      Regex("Nearx_${productKey}_\\S+@\\d+$").containsMatchIn(
        it
          ) && !Regex("^$filePrefix\\S+@\\d+$").containsMatchIn(it)
    }.forEach {
      log("delete other conditions data source: $it")
      context.deleteDatabase(it)
    }
    // 删除其他 conditions 对应的 prefs 集合
    sharedPrefsDir?.listFiles(FilenameFilter { _, name ->
      name.startsWith("CloudConfig@Nearx_${ConfigHasher.hash(productKey)}_") && !name.startsWith(spName)
    })?.forEach {
      log("delete other conditions sharedPreference: $it")
      // The prefs are cleared through an editor first, so an instance already loaded in memory is
      // emptied as well as the file.
      clearPrefs(it.nameWithoutExtension)
      it.delete()
    }
  }

  /** 1: the last downloads failed for want of Wi-Fi, 0: for other reasons, -1: they succeeded. */
  fun getNetworkFailState(): Int = prefs.getInt("NetworkFailState", -1)

  fun setNetworkFailState(state: Int) {
    prefs.edit().putInt("NetworkFailState", state).apply()
  }

  /** A Wi-Fi-only download waits while the device is not on Wi-Fi. */
  fun isWaitingForNetwork(): Boolean = NetworkType.current(context) != "WIFI"

  fun saveCheckTime() {
    prefs.edit().putLong("CheckTime", System.currentTimeMillis()).apply()
  }

  fun getDebug(): Boolean {
    return debug
  }

  /**
   * For example, "Nearx_cfg@3" of type 2 gives "cfg@3" and then ("cfg", 3). A version that is not
   * numeric becomes 0.
   */
  private fun parseConfigFile(type: Int, configFile: File): Pair<String, Int> {
    // file (2) and dir (3) sources only carry the "Nearx_" prefix, databases the full file prefix
    val fullName = configFile.name.substring(if (type == 2 || type == 3) "Nearx_".length else filePrefix.length)

    val split = fullName.split("@")
    return Pair(split.first(), split.last().toIntOrNull() ?: 0)
  }

  /**
   * Each id keeps one entry. The first version found is added, a higher one replaces it, and an
   * equal or lower one is deleted.
   */
  private fun addConfigFile(type: Int, fileConfigs: MutableList<ConfigInfo>, configFile: File) {
    val (id, version) = parseConfigFile(type, configFile)
    val cache = fileConfigs.firstOrNull { it.configId == id }

    if (cache == null) {
      fileConfigs.add(ConfigInfo(id, type, version))
    } else if (cache.version < version) {
      // The newer version replaces the cached entry, and the older one is deleted through the path
      // rebuilt from the cached version and type. The stale ConfigInfo stays in the
      // list, and distinctBy later keeps the first entry for the id, which is the newer one
      // inserted at index 0.
      File(buildConfigPath(id, cache.version, cache.type)).also {
        deleteConfigFile(cache.type, it)
        log("delete old data source(${cache.type}): $it")
      }.also {
        fileConfigs.add(0, ConfigInfo(id, type, version))
      }
    } else {
      // Suppose the file cfg@5 is cached and the database cfg@3 comes next. Then the database is
      // deleted.
      log("delete old data source($type): $cache")
      deleteConfigFile(type, configFile)
    }
  }

  private fun ensureTempDir(): File {
    val tempDir = File("$rootDir${File.separator}temp")
    if (!tempDir.exists()) {
      tempDir.mkdirs()
    }
    return tempDir
  }

  /**
   * @param type the type of dataSource: 1 database, 2 file, 3 dir, anything else a temp file.
   * @param configId the identifier of this module.
   * @param version the version of this module.
   * @param endfix the suffix of the temp file name, only used for temp files.
   */
  override fun buildConfigPath(
    configId: String,
    version: Int,
    type: Int,
    endfix: String
  ): String {
    val configName = "$configId@$version"
    val path = StringBuilder()
    when (type) {
      2 -> {
        // With a dataDir of ".../Config/p1_demo/<key>", this gives ".../<key>/Nearx_cfg@3".
        path.append("$dataDir${File.separator}Nearx_$configName")
      }
      3 -> {
        path.append("$dataDir${File.separator}${File.separator}Nearx_$configName")
      }
      1 -> {
        // The database lives in the app's database folder, not in dataDir, so listConfigs finds it
        // through databaseList.
        val databasePath = context.getDatabasePath("$filePrefix$configName")
        return databasePath.absolutePath
      }
      else -> {
        // The random UUID keeps two temp files for the same id and version from using the same
        // name.
        path.append("${ensureTempDir()}${File.separator}Nearx_${configName}_${UUID.randomUUID()}_$endfix")
      }
    }
    return path.toString()
  }

  private fun deleteConfigFile(type: Int, configFile: File) {
    if (type == 1) {
      context.deleteDatabase(configFile.name)
    } else {
      deleteRecursively(configFile)
    }
  }

  /**
   * Children are deleted first, because File.delete fails on a directory that is not empty.
   */
  private fun deleteRecursively(file: File) {
    if (file.isDirectory) {
      file.listFiles()?.forEach {
        deleteRecursively(it)
      }
    }
    file.delete()
  }

  private fun clearPrefs(spName: String) {
    val tempEditor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
    tempEditor.clear()
    // commit writes synchronously, so the prefs are empty before the caller deletes their file.
    tempEditor.commit()
  }

  private fun log(msg: String, tag: String = "DirData") {
    logger?.d(tag, msg)
  }

  companion object {
    /**
     * Ids may contain only letters, digits, "_" and "-", so a name has exactly one "@", followed
     * by a numeric version.
     */
    private val namePattern = "^Nearx_[A-Za-z0-9_-]+@\\d+$".toRegex()
  }

}
