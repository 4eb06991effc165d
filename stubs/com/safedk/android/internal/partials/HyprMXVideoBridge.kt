// Stand-in for the video bridge that the controller imports (not served): each call goes
// straight on to the VideoView or MediaPlayer.
package com.safedk.android.internal.partials

import android.media.MediaPlayer
import android.widget.VideoView

object HyprMXVideoBridge {

    fun VideoViewStop(videoView: VideoView) = videoView.stopPlayback()

    fun VideoViewPlay(videoView: VideoView) = videoView.start()

    fun VideoViewSetVideoPath(videoView: VideoView, path: String?) = videoView.setVideoPath(path)

    fun MediaPlayerStart(mediaPlayer: MediaPlayer) = mediaPlayer.start()
}
