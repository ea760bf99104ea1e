/*
 * Plays one live stream through a single MediaPlayer that lives from the first start command until
 * the service is destroyed. onStartCommand builds the player and prepares it asynchronously.
 * isPlaying reads that player for clients that reach the service through MyBinder. onDestroy
 * releases the player and clears the field, so a later start builds a new one.
 */
package com.zalrelin.ecofm.services

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

/**
 * Plays the station's live stream while started; binding only gives access to its state.
 */
class RadioService : Service() {

    private val binder = MyBinder()
    private var mediaPlayer: MediaPlayer? = null

    inner class MyBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while the stream is already on keeps the same player.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                setDataSource(STREAM_URL)
                // Playback begins only when preparation finishes, so isPlaying stays false between
                // the start command and this callback.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }
        // Not sticky: if the system kills the process, the service is not recreated, and the
        // stream stays off until something starts it again.
        return START_NOT_STICKY
    }

    fun isPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }

    companion object {
        const val STREAM_URL = "http://station.example/live"
    }
}
