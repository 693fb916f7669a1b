/*
 * Exposes device orientation changes to Dart as an event stream. On attach it creates an event
 * channel and installs an OrientationStreamHandler built from the application context. On detach
 * it removes that handler. No method channel is created in this class.
 */
package com.example.meego_device_real_orientation

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** DeviceOrientationPlugin */
class DeviceOrientationPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var eventChannel: EventChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    val binaryMessenger: BinaryMessenger = flutterPluginBinding.binaryMessenger
    eventChannel = EventChannel(binaryMessenger,"device_orientation_plugin/device_orientations")

    val applicationContext: Context = flutterPluginBinding.applicationContext
    eventChannel.setStreamHandler(OrientationStreamHandler(applicationContext))
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    TODO("Not yet implemented")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the stream handler stops later listen and cancel requests from reaching the
    // OrientationStreamHandler.
    eventChannel.setStreamHandler(null)
  }
}
