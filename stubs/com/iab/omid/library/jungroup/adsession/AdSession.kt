// Stand-in for the Open Measurement SDK (partner build, not served): the members that the
// project calls. It keeps each session's state (created, started, finished, ad view,
// obstructions), throws IllegalStateException / IllegalArgumentException for a wrong state or
// argument, and logs every call it takes under the tag "OMID".
package com.iab.omid.library.jungroup.adsession

import android.util.Log
import android.view.View
import android.webkit.WebView
import java.net.URL

internal fun omidLog(message: String) {
    Log.d("OMID", message)
}

enum class CreativeType { DEFINED_BY_JAVASCRIPT, VIDEO }

enum class ImpressionType { DEFINED_BY_JAVASCRIPT, BEGIN_TO_RENDER }

enum class Owner { JAVASCRIPT, NATIVE, NONE }

enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, OTHER }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        /**
         * The OM SDK rejects an empty name or version with IllegalArgumentException, while this
         * stub accepts any strings.
         */
        fun createPartner(name: String, version: String): Partner {
            omidLog("Partner.createPartner $name $version")
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(val vendorKey: String, val url: URL, val parameters: String?) {
    companion object {
        fun createVerificationScriptResourceWithParameters(vendorKey: String, url: URL, parameters: String?): VerificationScriptResource {
            omidLog("VerificationScriptResource $vendorKey $url")
            require(vendorKey.isNotBlank()) { "The vendor key is empty" }
            return VerificationScriptResource(vendorKey, url, parameters)
        }
    }
}

class AdSessionContext private constructor(val kind: String, val scripts: List<VerificationScriptResource>) {
    companion object {
        private const val MAX_CUSTOM_DATA = 256

        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, contentUrl: String?, customData: String?): AdSessionContext {
            omidLog("AdSessionContext.createHtmlAdSessionContext ${partner.name} customData=$customData")
            require((customData?.length ?: 0) <= MAX_CUSTOM_DATA) { "customData is too long" }
            return AdSessionContext("html", emptyList())
        }

        fun createNativeAdSessionContext(
            partner: Partner,
            omSdkJs: String,
            scripts: List<VerificationScriptResource>,
            contentUrl: String?,
            customData: String?
        ): AdSessionContext {
            omidLog("AdSessionContext.createNativeAdSessionContext ${partner.name} scripts=${scripts.map { it.vendorKey }} customData=$customData")
            require(omSdkJs.isNotBlank()) { "The OM SDK JS is empty" }
            require((customData?.length ?: 0) <= MAX_CUSTOM_DATA) { "customData is too long" }
            return AdSessionContext("native", scripts)
        }
    }
}

class AdSessionConfiguration private constructor(val creativeType: CreativeType, val mediaEventsOwner: Owner) {
    companion object {
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean
        ): AdSessionConfiguration {
            omidLog("AdSessionConfiguration $creativeType $impressionType $impressionOwner $mediaEventsOwner")
            return AdSessionConfiguration(creativeType, mediaEventsOwner)
        }
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set
    private val obstructions = mutableMapOf<View, FriendlyObstructionPurpose>()

    fun registerAdView(adView: View) {
        omidLog("AdSession.registerAdView ${adView.javaClass.simpleName}")
        this.adView = adView
    }

    fun start() {
        omidLog("AdSession.start ${context.kind}")
        isStarted = true
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        omidLog("AdSession.addFriendlyObstruction ${view.javaClass.simpleName} $purpose $detailedReason")
        require((detailedReason?.length ?: 0) <= 50) { "The detailed reason is too long" }
        obstructions[view] = purpose
    }

    fun removeFriendlyObstruction(view: View) {
        omidLog("AdSession.removeFriendlyObstruction ${view.javaClass.simpleName}")
        requireNotNull(obstructions.remove(view)) { "The view is no friendly obstruction" }
    }

    fun removeAllFriendlyObstructions() {
        omidLog("AdSession.removeAllFriendlyObstructions ${obstructions.size}")
        obstructions.clear()
    }

    fun finish() {
        omidLog("AdSession.finish ${context.kind}")
        isFinished = true
    }

    internal fun checkRunning() {
        check(isStarted && !isFinished) { "The ad session is not running" }
    }

    companion object {
        /**
         * The OM SDK throws IllegalStateException when a session is created before the SDK is
         * activated, while this stub creates one at any time.
         */
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            omidLog("AdSession.createAdSession ${configuration.creativeType} ${context.kind}")
            return AdSession(configuration, context)
        }
    }
}
