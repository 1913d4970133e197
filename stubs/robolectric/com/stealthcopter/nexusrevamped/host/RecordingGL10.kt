// Stand-in for the device's OpenGL ES 1.0 driver, which Robolectric lacks: a GL10 that draws
// nothing and keeps each call made on it (its name and arguments) for tests to read.
package com.stealthcopter.nexusrevamped.host

import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

class GLCall(val name: String, val args: List<Any?>)

class RecordingGL10 {
    val calls = mutableListOf<GLCall>()

    val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, args ->
        calls.add(GLCall(method.name, args?.toList() ?: emptyList()))
        when (method.returnType) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    } as GL10
}
