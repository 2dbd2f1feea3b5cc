/*
 * Unchecked exception without a message; methods may throw it undeclared.
 */
package com.talrerel.exception;

public final class DetectionFailedException extends RuntimeException
{

}
