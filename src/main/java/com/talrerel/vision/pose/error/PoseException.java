package com.talrerel.vision.pose.error;

/**
 * Runtime exception for pose computation failures.
 */
public final class PoseException extends RuntimeException {

}
