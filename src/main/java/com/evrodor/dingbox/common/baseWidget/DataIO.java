/*
 * Declares a package-private generic interface that has no members.
 */
package com.evrodor.dingbox.common.baseWidget;

interface DataIO<T> {
}
