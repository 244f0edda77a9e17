// Stand-in for React Native's bridge types (the real bridge needs native libraries that a JVM can't
// load). Arrays and maps hold what is pushed, so the host side can read it.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

/** The app's context; jsModules holds the JavaScript modules that the host has registered. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    val jsModules = HashMap<Class<*>, Any>()

    fun <T> getJSModule(moduleInterface: Class<T>): T? = moduleInterface.cast(jsModules[moduleInterface])
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

fun interface Callback {
    fun invoke(vararg args: Any?)
}

interface WritableArray {
    fun pushString(value: String?)
    fun pushMap(map: WritableMap?)
    fun pushArray(array: WritableArray?)
}

class WritableNativeArray : ArrayList<Any?>(), WritableArray {
    override fun pushString(value: String?) { add(value) }
    override fun pushMap(map: WritableMap?) { add(map) }
    override fun pushArray(array: WritableArray?) { add(array) }
}

interface WritableMap {
    fun putArray(key: String, value: WritableArray?)
}

class WritableNativeMap : LinkedHashMap<String, Any?>(), WritableMap {
    override fun putArray(key: String, value: WritableArray?) { put(key, value) }
}
