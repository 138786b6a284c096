package ge.devtool.app.model

import app.ui.DeviceKind

enum class DevicePlatform { ANDROID, IOS }

/**
 * A device the tools report: an Android emulator or device (by serial) or an iOS simulator (by
 * UDID). [online] is false for an emulator that is not running or a simulator that is shut down.
 */
data class ConnectedDevice(
    val serial: String,
    val displayName: String,
    val platform: DevicePlatform,
    val kind: DeviceKind,
    val online: Boolean,
)

/** One app under test: its Android package and iOS bundle id, from the project's `apps.txt`. */
data class AppProfile(val name: String, val androidPackage: String, val iosBundleId: String)

/** A request a run reported, read from the device log. */
data class NetworkTransaction(val method: String, val url: String, val status: Int, val device: String)
