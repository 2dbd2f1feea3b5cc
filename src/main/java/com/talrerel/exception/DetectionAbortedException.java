package com.talrerel.exception;

/** For aborting detection operation */
public class DetectionAbortedException extends RuntimeException
{

}
