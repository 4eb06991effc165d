// Stand-in for the Open Measurement SDK's media events (see adsession/AdSession.kt): each event
// is logged under "OMID" and needs a started, unfinished session.
package com.iab.omid.library.jungroup.adsession.media

import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.omidLog

enum class InteractionType { CLICK }

class MediaEvents private constructor(private val adSession: AdSession) {

    fun start(duration: Float, mediaPlayerVolume: Float) {
        event("start $duration $mediaPlayerVolume")
        require(duration > 0) { "The duration must be positive" }
        require(mediaPlayerVolume in 0f..1f) { "The volume must lie between 0 and 1" }
    }

    fun firstQuartile() = event("firstQuartile")

    fun midpoint() = event("midpoint")

    fun thirdQuartile() = event("thirdQuartile")

    fun complete() = event("complete")

    fun pause() = event("pause")

    fun resume() = event("resume")

    fun skipped() = event("skipped")

    fun adUserInteraction(interactionType: InteractionType) = event("adUserInteraction $interactionType")

    private fun event(name: String) {
        omidLog("MediaEvents.$name")
        adSession.checkRunning()
    }

    companion object {
        /**
         * The OM SDK throws when the session's media events owner is not NATIVE, while this stub
         * creates media events for any session.
         */
        fun createMediaEvents(adSession: AdSession): MediaEvents {
            omidLog("MediaEvents.createMediaEvents")
            return MediaEvents(adSession)
        }
    }
}
