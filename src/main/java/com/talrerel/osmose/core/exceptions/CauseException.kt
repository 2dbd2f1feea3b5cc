/*
 * Unchecked exception, built either bare or with a message and cause.
 */
package com.talrerel.osmose.core.exceptions

class CauseException : RuntimeException {
    constructor() : super()
    constructor(message: String, cause: Throwable) : super(message, cause)
}
