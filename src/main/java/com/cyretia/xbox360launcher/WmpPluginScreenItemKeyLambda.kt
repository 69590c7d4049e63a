/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package com.cyretia.xbox360launcher

public class WmpPluginScreenItemKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  public override operator fun invoke(index: Int): Any = key(index, items[index])
}
