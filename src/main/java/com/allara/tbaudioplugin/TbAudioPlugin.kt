/*
 * Connects Flutter's method and event channels to a native AudioPlugin and to the device proximity
 * sensor. Dart calls arrive on one method channel, and onMethodCall sends each one by name to an
 * AudioPlugin or SensorManager that is created on first use. It answers through result.success,
 * result.error or result.notImplemented. In the other direction, this object is the
 * AudioPlugin.Listener and the SensorEventListener, so their callbacks become maps with an "event"
 * key that are pushed through one of three stream handlers, each bound to its own event channel.
 * registerWith must run first because it creates the single instance and wires all four channels.
 * Events raised before Dart listens on a channel are dropped, since that handler's sink is still
 * null.
 */
package com.allara.tbaudioplugin

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.allara.teamwork.library.AudioPlugin

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import tb.audio.packet.TBTCPVoicePacket

class TbAudioPlugin(private val registrar: PluginRegistry.Registrar) : SensorEventListener, AudioPlugin.Listener, MethodChannel.MethodCallHandler {

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            // One instance serves the method channel and all three event channels, so the
            // audioPlugin and sensorManager fields are shared by every call and callback.
            val instance = TbAudioPlugin(registrar)
            val channel = MethodChannel(registrar.messenger(), "tb_audio_plugin.audioMethod")
            channel.setMethodCallHandler(instance)

            val recordingEventChannel = EventChannel(registrar.messenger(), "tb_audio_plugin.recordingEvent")
            recordingEventChannel.setStreamHandler(instance.recordingStreamHandler)

            val playbackEventChannel = EventChannel(registrar.messenger(), "tb_audio_plugin.playingEvent")
            playbackEventChannel.setStreamHandler(instance.playbackStreamHandler)

            val proximityEventChannel = EventChannel(registrar.messenger(), "tb_audio_plugin.proximityEvent")
            proximityEventChannel.setStreamHandler(instance.proximityStreamHandler)
        }
    }

    /**
     * Created lazily with this object as its listener, so every AudioPlugin callback lands in the
     * overrides at the bottom of this class.
     */
    private var audioPlugin: AudioPlugin? = null
    private var sensorManager: SensorManager? = null

    /**
     * Only the first call uses its context argument; later calls return the same instance whatever
     * context is passed.
     */
    private fun getAudioPlugin(context: Context) : AudioPlugin {
        if (audioPlugin == null) {
            audioPlugin = AudioPlugin(context, this)
        }
        return audioPlugin!!
    }

    /**
     * Created on first registerProximityListener call; unregisterProximityListener reads the field
     * directly and does nothing while it is still null.
     */
    private fun getSensorManager(context: Context) : SensorManager {
        if (sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        return sensorManager!!
    }

    /**
     * Each handler is installed as the stream handler of exactly one event channel in
     * registerWith.
     */
    var recordingStreamHandler = RecordingStreamHandler()
    var playbackStreamHandler = PlaybackStreamHandler()
    var proximityStreamHandler = ProximityStreamHandler()

    /**
     * Holds the recording channel's sink while Dart listens; didRecordData, recordingDidStart,
     * recordingDidStop and recordingDidError all go out through it.
     */
    class RecordingStreamHandler : EventChannel.StreamHandler {

        private var recordingEvents: EventChannel.EventSink? = null

        // Clearing the sink turns sendEvent into a no-op until Dart listens again.
        override fun onCancel(arguments: Any?) {
            recordingEvents = null
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            recordingEvents = events
        }

        // Builds a map with the event name under "event" and then copies data over it, so
        // sendEvent("recordingDidError", mapOf("errorMessage" to "x")) sends {"event":
        // "recordingDidError", "errorMessage": "x"}; an "event" key inside data would replace the
        // name.
        fun sendEvent(eventName: String, data: Map<String, Any>? = null) {
            val map = HashMap<String, Any>()
            map["event"] = eventName
            data?.apply {
                map.putAll(this)
            }
            // With no active listener the event is discarded, not queued.
            recordingEvents?.apply {
                success(map)
            }
        }
    }

    /**
     * Same pattern as RecordingStreamHandler, for playback events that each carry the playback
     * key.
     */
    class PlaybackStreamHandler : EventChannel.StreamHandler {

        private var playbackEvents: EventChannel.EventSink? = null

        override fun onCancel(arguments: Any?) {
            playbackEvents = null
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            playbackEvents = events
        }

        fun sendEvent(eventName: String, data: Map<String, Any>? = null) {
            val map = HashMap<String, Any>()
            map["event"] = eventName
            data?.apply {
                map.putAll(this)
            }
            playbackEvents?.apply {
                success(map)
            }
        }
    }

    /**
     * Same pattern again, for proximity readings from onSensorChanged.
     */
    class ProximityStreamHandler : EventChannel.StreamHandler {

        private var proximityEvents: EventChannel.EventSink? = null

        override fun onCancel(arguments: Any?) {
            proximityEvents = null
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            proximityEvents = events
        }

        fun sendEvent(eventName: String, data: Map<String, Any>? = null) {
            val map = HashMap<String, Any>()
            map["event"] = eventName
            data?.apply {
                map.putAll(this)
            }
            proximityEvents?.apply {
                success(map)
            }
        }
    }

    /**
     * Each recorded packet is serialised with toBytes and sent to Dart as the "audioData" field of
     * a recording event.
     */
    override fun didRecordData(audioData: TBTCPVoicePacket) {
        recordingStreamHandler.sendEvent(
                eventName = "didRecordData",
                data = mapOf(
                        "audioData" to audioData.toBytes()
                )
        )
    }

    /**
     * Accuracy changes are ignored; only value changes are reported.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The application context is used for assets, the sensor service and AudioPlugin creation.
        val context = registrar.activity().application.applicationContext
        // A call with a null method name returns from the handler without any reply.
        when(call.method ?: return) {
            "initAudioChannel" -> {
                // Only acknowledges the call; AudioPlugin is created later by the first call that
                // needs it.
                result.success(true)
            }
            "registerProximityListener" -> {
                try {
                    val sensorManager = getSensorManager(context)
                    // getDefaultSensor may return null on devices without a proximity sensor.
                    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                    // Dart receives registerListener's boolean, which is false when the sensor
                    // could not be enabled, rather than an error.
                    result.success(sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL))
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected registerProximityListener error - ${e.message}", null)
                }
            }
            "unregisterProximityListener" -> {
                try {
                    // Replies true even when no listener was ever registered.
                    sensorManager?.apply {
                        unregisterListener(this@TbAudioPlugin)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected unregisterProximityListener error - ${e.message}", null)
                }

            }
            "registerSystemSounds" -> {
                try {
                    // Expects a list of maps with "soundId" and "assetPath"; the cast is
                    // unchecked, so a wrong shape surfaces as an exception here or inside the loop
                    // and is reported by the outer catch.
                    val sounds = call.arguments as List<Map<String, String>>
                    val sysSounds = ArrayList<Map<String, Any>>()
                    try {
                    for (sound in sounds) {
                        val soundId = sound["soundId"] ?: throw Exception("[AudioSoundPool] registerSystemSounds() with soundId == null")
                        val assetPath = sound["assetPath"] ?: throw Exception("[AudioSoundPool] registerSystemSounds() with assetPath == null")
                        // lookupKeyForAsset turns the Flutter asset path into its key in the APK
                        // assets; openFd works only for assets stored uncompressed.
                        val afd = context.assets.openFd(registrar.lookupKeyForAsset(assetPath))
                        val sysSound = hashMapOf<String, Any>("soundId" to soundId, "afd" to afd)
                        sysSounds.add(sysSound)
                    }
                    } catch (e: Exception) {
                        // If any entry fails partway, the descriptors already opened are closed
                        // before rethrowing. For example, with three sounds where the second lacks
                        // assetPath, the first descriptor is closed, an error is returned, and
                        // AudioPlugin receives nothing.
                        for (s in sysSounds) (s["afd"] as AssetFileDescriptor).close()
                        throw e
                    }
                    // On success the open descriptors are handed to AudioPlugin, and this method
                    // does not close them.
                    getAudioPlugin(context).registerSystemSounds(sysSounds)
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected registerSystemSounds error - ${e.message}", null)
                }

            }
            "playSystemSound" -> {
                try {
                    // A missing soundId becomes an empty string rather than an error; Dart gets
                    // whatever playSystemSound returns.
                    val soundId = call.argument<String>("soundId") ?: ""
                    result.success(getAudioPlugin(context).playSystemSound(soundId))
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected playSystemSound error - ${e.message}", null)
                }
            }
            "playVibration" -> {
                try {
                    // The whole argument must be a String; anything else raises a
                    // ClassCastException, which is returned as an error.
                    getAudioPlugin(context).playVibration(call.arguments as String)
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected playVibration error - ${e.message}", null)
                }
            }
            "startVoiceRecording"-> {
                // A missing codec is passed on as an empty string.
                val codec = call.argument<String>("codec") ?: ""
                try {
                    getAudioPlugin(context).startVoiceRecording(codec)
                    result.success(true)
                } catch (e:Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected startVoiceRecording error", null)
                }
            }
            "isRecording" -> {
                try {
                    result.success(getAudioPlugin(context).isRecording())
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected isRecording error", null)
                }
            }
            "stopVoiceRecording" -> {
                try {
                    getAudioPlugin(context).stopVoiceRecording()
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected stopVoiceRecording error", null)
                }
            }
            "startPlayingVoiceWithFilepath" -> {
                try {
                    // Each missing argument becomes an empty string before being passed to
                    // AudioPlugin.
                    val key = call.argument<String>("key") ?: ""
                    val filepath = call.argument<String>("filepath") ?: ""
                    val outputChannel = call.argument<String>("outputChannel") ?: ""
                    getAudioPlugin(context).startPlayingVoiceWithFilePath(key, filepath, outputChannel)
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected startPlayingVoiceWithFilepath error", null)
                }
            }
            "startPlayingVoiceWithData" -> {
                // Answering notImplemented makes the Dart call fail with a MissingPluginException.
                result.notImplemented()
            }
            "isPlaying" -> {
                try {
                    result.success(getAudioPlugin(context).isPlaying())
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected isPlaying error", null)
                }

            }
            "pausePlaying" -> {
                try {
                    getAudioPlugin(context).pausePlaying()
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected pausePlaying error", null)
                }
            }
            "stopPlaying" -> {
                try {
                    getAudioPlugin(context).stopPlaying()
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("Recording Error", "unexpected stopPlaying error", null)
                }
            }
            else -> {
                // Unknown method names get the same notImplemented reply.
                result.notImplemented()
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // values[0] is the proximity distance reported by Android; it is sent as a Double under
        // "value".
        proximityStreamHandler.sendEvent(
            eventName = "proximityDidChange",
            data = mapOf(
                "value" to event.values[0].toDouble()
            )
        )
    }

    /**
     * Each playback callback forwards its key so Dart can tell which playback the event belongs
     * to; errors also carry the message.
     */
    override fun playbackDidError(key: String, message: String) {
        playbackStreamHandler.sendEvent(eventName = "playbackDidError", data = mapOf<String, Any>(
            "key" to key,
            "errorMessage" to message
        ))
    }

    override fun playbackDidFinish(key: String) {
        playbackStreamHandler.sendEvent(eventName = "playbackDidFinish", data = mapOf<String, Any>(
                "key" to key
        ))
    }

    override fun playbackDidPause(key: String) {
        playbackStreamHandler.sendEvent(eventName = "playbackDidPause", data = mapOf<String, Any>(
                "key" to key
        ))
    }

    override fun playbackDidStart(key: String) {
        playbackStreamHandler.sendEvent(eventName = "playbackDidStart", data = mapOf<String, Any>(
                "key" to key
        ))
    }

    override fun playbackDidStop(key: String) {
        playbackStreamHandler.sendEvent(eventName = "playbackDidStop", data = mapOf<String, Any>(
                "key" to key
        ))
    }

    override fun playbackInProgress(key: String, progress: Double) {
        // progress is forwarded unchanged, in whatever range AudioPlugin reports.
        playbackStreamHandler.sendEvent(
                eventName = "playbackInProgress",
                data = mapOf<String, Any>(
                    "key" to key,
                    "progress" to progress
                )
        )
    }

    override fun recordingDidError(message: String) {
        // Recording errors carry only the message, because recording events have no key.
        recordingStreamHandler.sendEvent(eventName = "recordingDidError", data = mapOf(
                "errorMessage" to message
        ))
    }

    override fun recordingDidStart() {
        // No data is attached, so the map sent holds only the "event" entry.
        recordingStreamHandler.sendEvent( eventName = "recordingDidStart")
    }

    override fun recordingDidStop() {
        recordingStreamHandler.sendEvent(eventName = "recordingDidStop")
    }
}
