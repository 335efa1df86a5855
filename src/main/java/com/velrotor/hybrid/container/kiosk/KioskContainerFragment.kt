/*
 * Binds a kiosk container to a configured environment and keeps its selected region in sync with
 * that environment's data source. On attach it resolves the environment id and source, picks a
 * starting region, and switches to it. A region switch holds the navigation lock and opens a
 * container reload until a source monitor reports success or failure. On success it persists the
 * region; on failure it restores the previous one. Paths of the form "Region.<titles>" select a
 * region, and pull-to-refresh also refreshes the whole environment.
 */
package com.velrotor.hybrid.container.kiosk

import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.DataVerseCore
import com.velrotor.core.Region
import com.velrotor.core.ToastInfo
import com.velrotor.hybrid.container.ContainerFragment

class KioskContainerFragment : ContainerFragment(), ApplicationCoreContainerUXInterface {

    /**
     * Empty until a valid environment is found. It serves as the configuration id and as the
     * prefix of the container keys "<id>.currentRegion" and "<id>.regions".
     */
    lateinit var kioskEnvironmentId: String
    /**
     * Assigned only when the environment's configuration exists, and always before
     * kioskEnvironmentId gets a non-empty value.
     */
    private lateinit var source: String

    override fun attached() {
        // Reset first so that a missing property or configuration leaves the id empty and leads to
        // the early return below.
        kioskEnvironmentId = ""
        (container.getProperty("environment") as? String)?.let { environmentId ->
            Core.configurationCore.configurationWithId(environmentId)?.let { configuration ->
                source = configuration["source"] as? String ?: ""
                kioskEnvironmentId = environmentId
            }
        }
        // Short-circuit order matters: source is read only once the id is non-empty, and by then
        // it is initialized.
        if (kioskEnvironmentId == "" || source == "") {
            Core.errorLog("KioskContainer $containerId does not have a valid environment configured")
            // Returning here also skips the region setup, push registration and super.attached().
            return
        }
        Core.log("KioskContainer attached with $kioskEnvironmentId $source")
        val currentRegion = container.getProperty("$kioskEnvironmentId.currentRegion")?.let { Region.mapToRegion(it) }
        val regions = container.getList("$kioskEnvironmentId.regions").mapNotNull { Region.mapToRegion(it) }
        // Example: with regions [A, B, C] and stored current B, B is chosen. If nothing is stored
        // or the stored region is not listed, A is chosen. An empty list gives null.
        val defaultRegion = (regions.firstOrNull { region ->
            region == currentRegion // already selected
        } ?: regions.firstOrNull()) // otherwise fall back to the first configured region
        if (defaultRegion != null) {
            changeRegion(defaultRegion)
        } else {
            Core.errorLog("KioskContainer $containerId regions is not configured")
        }
        // When appToken is null, the missing token is logged instead of requesting registration.
        Core.applicationBuild.appToken?.let { token -> Core.notificationCore.requestAppRegistration(token) } // to update push
                ?: Core.errorLog("Application Token is not set - cannot update push")
        super.attached()
    }

    override fun doNavigateToPath(localPath: String): Boolean {
        return when {
            // The parent handles the path first. Every branch returns true, so every path counts
            // as handled.
            super.doNavigateToPath(localPath) -> true

            localPath.substringBefore('.') == "Region" -> {
                // Example: "Region.North.East" gives titles "North.East", since only the first dot
                // splits. If no region matches, nothing changes.
                val titles = localPath.substringAfter('.')
                val regions = container.getList("$kioskEnvironmentId.regions").mapNotNull { Region.mapToRegion(it) }
                regions.firstOrNull { it.titles == titles }?.let { region ->
                    changeRegion(region)
                }
                true
            }

            else -> true
        }
    }

    /**
     * Must be called only after attached() has set the environment id and source.
     */
    private fun changeRegion(region: Region) {
        Core.applicationCore.withNavigationLock()
        val currentRegion = container.getProperty("$kioskEnvironmentId.currentRegion")?.let { Region.mapToRegion(it) }
        // No toast is shown when no region was stored before, as on the first selection.
        var showMessage = currentRegion != null
        Core.log("KioskContainer changeRegion: $region from $currentRegion")
        if (currentRegion == region) { // region not changed - just refresh source
            Core.applicationCore.refreshSource(source)
            Core.applicationCore.releaseNavigationLock()
        } else {
            val regionChanged = (region != currentRegion)
            container.reloadBegin()
            // Registered before the new currentRegion is written below. Only FAILED and SUCCEEDED
            // are acted on, and each ends the reload and releases the lock taken above.
            Core.applicationCore.setSourceMonitor(source) { _, status ->
                if (status == DataVerseCore.SourceMonitorStatus.FAILED) {
                    Core.log("KioskContainer $containerId refresh on $source failed")
                    // Writes back the previous region, or null if there was none, so the
                    // configuration does not keep the region that failed to load.
                    Core.configurationCore.updateConfigurationAtId(kioskEnvironmentId, mapOf("currentRegion" to currentRegion?.toConfiguration())) {
                        Core.configurationCore.runOnIdle {
                            container.reloadEnd()
                            Core.applicationCore.releaseNavigationLock()
                            Core.toastCore.addToastToQueue(ToastInfo("${Core.translate("Failed to open")} ${region.name}", iconId = "error"))
                            Core.applicationCore.navigateTo("Application:showDisplay()")
                            Core.applicationCore.navigateTo("Application:layoutTopBar()")
                        }
                    }
                }
                if (status == DataVerseCore.SourceMonitorStatus.SUCCEEDED) {
                    Core.log("KioskContainer $containerId refresh $source succeeded")
                    container.revertToStaticConfiguration {
                        Core.configurationCore.runOnIdle {
                            container.reloadEnd()
                            Core.applicationCore.releaseNavigationLock()
                            // The region is persisted only here, after a successful refresh; the
                            // failure path never persists it.
                            Core.configurationCore.setPersistentState(kioskEnvironmentId, "currentRegion", region.toConfiguration())
                            Core.applicationCore.navigateTo("Application:showDisplay()")
                            Core.applicationCore.navigateTo("Application:layoutTopBar()")
                            if (regionChanged && showMessage) {
                                Core.toastCore.addToastToQueue(ToastInfo("${Core.translate("New region:")} ${region.name}", iconId = "region"))
                            }
                            Core.log("KioskContainer $containerId refresh $source succeeded DONE")
                        }
                    }
                }
            }
            Core.log("KioskContainer set new current region: ${region.toConfiguration()}")
            // Runs right after the monitor is set, before any status arrives.
            Core.configurationCore.updateConfigurationAtId(kioskEnvironmentId, mapOf("currentRegion" to region.toConfiguration()))
        }
    }

    override fun pullToRefresh() {
        // Runs the parent refresh, then refreshes everything under the environment id.
        super.pullToRefresh()
        // refresh all in environment
        Core.dataVerseCore.refreshAllFromId(kioskEnvironmentId)
    }


}
