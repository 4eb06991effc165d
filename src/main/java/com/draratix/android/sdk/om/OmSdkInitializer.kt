/*
 * Loads the OMSDK JS on the manager's IO dispatcher and stores the result, null on failure, in
 * omSdkJs.
 */
package com.draratix.android.sdk.om

import kotlinx.coroutines.withContext

internal class OmSdkInitializer(
    private val manager: OmSessionManager
) {
    suspend fun initialize() {
        manager.omSdkJs = withContext(manager.ioDispatcher) {
            OmSdkJsLoader(manager.omSdkUrl, manager, manager.context).load()
        }
    }
}
