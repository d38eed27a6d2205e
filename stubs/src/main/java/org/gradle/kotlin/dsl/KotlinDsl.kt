/*
 * Stand-in for the few functions of Gradle's Kotlin DSL library (org.gradle.kotlin.dsl) that the
 * plugins call; that library is not served outside a Gradle distribution.
 */
package org.gradle.kotlin.dsl

import kotlin.reflect.KProperty
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

/** Finds the element of that name as a [T] and configures it. */
inline fun <reified T : Any> NamedDomainObjectCollection<out Any>.getByName(name: String, noinline configure: T.() -> Unit): T =
    (getByName(name) as T).apply(configure)

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

/** `val x by getting`: the element named like the property. */
val <T : Any> NamedDomainObjectCollection<T>.getting: ExistingDomainObjectDelegateProvider<T>
    get() = getting {}

/** `val x by getting { … }`: the element named like the property, configured. */
fun <T : Any> NamedDomainObjectCollection<T>.getting(configuration: T.() -> Unit) =
    ExistingDomainObjectDelegateProvider(this, configuration)

class ExistingDomainObjectDelegateProvider<T : Any>(
    private val collection: NamedDomainObjectCollection<T>,
    private val configuration: T.() -> Unit
) {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): Lazy<T> =
        lazyOf(collection.getByName(property.name).apply(configuration))
}

operator fun <T : Any> NamedDomainObjectContainer<T>.invoke(configuration: NamedDomainObjectContainer<T>.() -> Unit) =
    apply(configuration)

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties
