/*
 * Unchecked exception, built either bare or with only a message.
 */
package com.talrerel.osmose.core.exceptions

class ErrorException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
