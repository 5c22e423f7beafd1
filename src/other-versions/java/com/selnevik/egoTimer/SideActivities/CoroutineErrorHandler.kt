/*
 * Prints the stack trace of any exception that a coroutine using this context element leaves
 * unhandled, and does nothing else; the element is registered under whatever key its caller passes
 * in.
 */
package com.selnevik.egoTimer.SideActivities

import kotlinx.coroutines.CoroutineExceptionHandler

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineErrorHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
	override fun handleException(context: CoroutineContext, exception: Throwable) {
		exception.printStackTrace()
	}
}
