/*
 * Unchecked exception whose single constructor requires a message string.
 */
package com.talrerel.osmose.core.exceptions

class MessageException(message: String) : RuntimeException(message)
