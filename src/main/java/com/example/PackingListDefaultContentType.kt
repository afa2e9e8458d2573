/*
 * Returns null as the content type for any item, whatever it is.
 */
package com.example

object PackingListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
