package com.cyretia.xbox360launcher

/**
 * Content type for an indexed item: the item is read but no type is given.
 */
public class WmpPluginScreenItemTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
  public override operator fun invoke(index: Int): Any? {
    // An index out of range still throws here.
    items[index]
    return null
  }
}
