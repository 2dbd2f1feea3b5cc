package com.talrerel.osmose.core.util.marker;

import java.io.Serializable;

/** Empty serializable marker object. */
public final class Marker implements Serializable {}
