package games.my.mrgs.internal

/**
 * Reflection calls into optional libraries (Firebase Analytics) that the app may not ship.
 */
internal object ReflectUtils {
    fun isClassAvailable(clazz: String): Boolean = ReflectionHelper.classExists(clazz)

    fun invokeStaticMethod(clazz: String, methodName: String, methodTypes: Array<Class<*>>, methodParams: Array<Any?>): Any? =
        ReflectionHelper.invokeStatic(clazz, methodName, methodTypes, methodParams)

    fun invokeMethod(`object`: Any?, methodName: String, methodTypes: Array<Class<*>>, methodParams: Array<Any?>): Any? =
        requireNotNull(`object`) { "no object to call $methodName on" }
            .javaClass.getMethod(methodName, *methodTypes).invoke(`object`, *methodParams)

    fun getEnumValue(clazz: String, value: String): Any? =
        Class.forName(clazz).enumConstants?.firstOrNull { (it as Enum<*>).name == value }
}
