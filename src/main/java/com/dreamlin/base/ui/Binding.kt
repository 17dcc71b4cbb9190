package com.dreamlin.base.ui

import android.view.View
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Builds the binding named by the first type argument of the owner's base class around [root].
 */
@Suppress("UNCHECKED_CAST")
internal fun <B> Any.createBinding(root: View): B {
    var type: Type = javaClass.genericSuperclass
    // Skips non-generic subclasses until it reaches the generic base; the binding is that base's
    // first type argument.
    while (type !is ParameterizedType) {
        type = (type as Class<*>).genericSuperclass
    }
    val bindingClass = type.actualTypeArguments[0] as Class<*>
    // The binding class needs a public constructor that takes a single View.
    return bindingClass.getConstructor(View::class.java).newInstance(root) as B
}
