package com.valsafen.android.api.source

import java.lang.reflect.Modifier

/**
 * The values of all instance fields of [obj], its superclasses' included. The open source and DRM
 * classes compare and hash by these, so that two objects of one subclass with the same values are
 * equal.
 */
internal fun fieldValues(obj: Any): List<Any?> =
    generateSequence<Class<*>>(obj.javaClass) { it.superclass }
        .takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filterNot { Modifier.isStatic(it.modifiers) }
        .map { it.isAccessible = true; it.get(obj) }
        .toList()

internal fun fieldsEqual(obj: Any, other: Any?): Boolean =
    other != null && other.javaClass == obj.javaClass && fieldValues(obj) == fieldValues(other)
