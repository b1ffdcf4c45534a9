package com.alrivel.sigamobile

import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * The device and JS around the app under Robolectric, for the tests and the start (AppLauncher):
 * it starts MainActivity from the launcher intent, calls the modules that MainApplication
 * registers as JS does, and does what Robolectric doesn't do by itself: it runs the services that
 * were started, reports GPS fixes, pairs a printer and sends the boot broadcast.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val bonded = HashSet<BluetoothDevice>()
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    init {
        // A fresh device: the databases are opened again in this application's files.
        SigaLocationDb.close()
        SigaDeliveryDb.close()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85)
    }

    val modules get() = activity.reactActivityDelegate.nativeModules

    /**
     * Calls a @ReactMethod as JS does, with the arguments taken to its parameter types and a
     * promise added where it takes one; returns what it resolved (Unit without a promise) or throws
     * [Rejected]. Then runs the services as the device would.
     */
    fun call(module: String, method: String, vararg args: Any?): Any? {
        val target = modules[module] ?: throw IllegalArgumentException("no module $module")
        val m = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: throw IllegalArgumentException("no method $module.$method")
        val types = m.parameterTypes
        val promise = if (types.lastOrNull() == Promise::class.java) HostPromise() else null
        val count = types.size - (if (promise != null) 1 else 0)
        require(args.size == count) { "$module.$method takes $count arguments" }
        val values = args.mapIndexed { i, arg -> convert(arg, types[i]) } + listOfNotNull(promise)
        try {
            m.invoke(target, *values.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val result = if (promise != null) promise.await() else Unit
        runServices()
        return result
    }

    private fun convert(arg: Any?, type: Class<*>): Any? = when {
        arg == null -> null
        type == String::class.java -> arg as String
        type == Double::class.javaPrimitiveType -> (arg as Number).toDouble()
        type == Int::class.javaPrimitiveType -> (arg as Number).toInt()
        type == Boolean::class.javaPrimitiveType -> arg as Boolean
        type == ReadableArray::class.java -> (arg as List<*>).let { list ->
            object : ReadableArray {
                override fun size() = list.size
                override fun getInt(index: Int) = (list[index] as Number).toInt()
            }
        }
        else -> throw IllegalArgumentException("can't pass $arg as ${type.simpleName}")
    }

    /** What runServices did, for the start to print. */
    val events = ArrayList<String>()

    /** Creates and starts the services that were started, and destroys those that were stopped. */
    fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val name = shadowApp.nextStartedService?.component?.className ?: break
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
            controller.startCommand(0, ++startId)
            events += "started ${name.substringAfterLast('.')}"
        }
        while (true) {
            val name = shadowApp.nextStoppedService?.component?.className ?: break
            services.remove(name)?.destroy() ?: continue
            events += "stopped ${name.substringAfterLast('.')}"
        }
        services.entries.removeIf { (name, controller) ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf
            if (stopped) {
                controller.destroy()
                events += "${name.substringAfterLast('.')} stopped itself"
            }
            stopped
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Service> running(service: Class<T>): T? = services[service.name]?.let { service.cast(it.get()) }

    /** A GPS fix reported by the device. */
    fun fix(lat: Double, lng: Double, accuracy: Float, speed: Float) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            this.speed = speed
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Bluetooth on, with the device bonded. */
    fun pair(name: String, address: String) {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        bonded += device
        shadowOf(adapter).setBondedDevices(bonded)
    }

    fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    /**
     * The clock moves on by [ms]: Robolectric's, which the looper and the location requests
     * follow, and the real one, which System.currentTimeMillis reads and background sends use.
     */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
        runServices()
    }

    class Rejected(val code: String, message: String?) : Exception(message)

    private class HostPromise : Promise {
        private val done = CountDownLatch(1)
        @Volatile private var value: Any? = null
        @Volatile private var error: Rejected? = null

        override fun resolve(value: Any?) { this.value = value; done.countDown() }
        override fun reject(code: String, message: String?) { error = Rejected(code, message); done.countDown() }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

        fun await(): Any? {
            check(done.await(30, TimeUnit.SECONDS)) { "the promise was never settled" }
            error?.let { throw it }
            return value
        }
    }
}

/**
 * Robolectric shadows createRfcommSocketToServiceRecord but not the insecure variant that
 * BtDevicesModule calls first; this hands it on, and keeps what the printer receives.
 */
@Implements(BluetoothDevice::class)
class PrinterShadow : ShadowBluetoothDevice() {
    @field:RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = createRfcommSocketToServiceRecord(uuid)
        // Robolectric's socket has no remote device, which the print methods log.
        ReflectionHelpers.setField(socket, "mDevice", device)
        val sink = shadowOf(socket).outputStreamSink
        if (sink === pipe) return socket
        // The sink is a pipe with a 1 KB buffer: it is read as it fills.
        Thread {
            val buffer = ByteArray(4096)
            while (true) {
                val n = try { sink.read(buffer) } catch (_: Exception) { -1 }
                if (n < 0) break
                synchronized(received) { received.write(buffer, 0, n) }
            }
        }.apply { isDaemon = true }.start()
        synchronized(received) { received.reset() }
        pipe = sink
        return socket
    }

    companion object {
        private val received = ByteArrayOutputStream()
        private var pipe: PipedInputStream? = null

        /** What the printer has received since the last connection, once the pipe is drained. */
        fun received(): ByteArray {
            val pipe = pipe ?: return ByteArray(0)
            var size = -1
            while (true) {
                Thread.sleep(50)
                val now = synchronized(received) { received.size() }
                if (now == size && pipe.available() == 0) break
                size = now
            }
            return synchronized(received) { received.toByteArray() }
        }
    }
}
