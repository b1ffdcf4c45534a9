// Stand-ins for React Native's bridge maps and arrays (react-android), whose native ones need
// Android native libraries that can't load on the JVM. They hold what is put in them, so that a
// caller can read back what JS would receive.
package com.facebook.react.bridge

object Arguments {
    fun createMap() = WritableMap()
    fun createArray() = WritableArray()
}

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

/** An array that JS passes in. */
interface ReadableArray {
    fun size(): Int
    fun getInt(index: Int): Int
}

class WritableArray : ReadableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getInt(index: Int) = (values[index] as Number).toInt()
    fun pushMap(map: WritableMap?) { values.add(map) }
    fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { if (it is WritableMap) it.toHashMap() else it })
}
