// Stand-in for ARCore's Config (com.google.ar:core, a device SDK not served here): the default session configuration.
package com.google.ar.core;

public class Config {
    public Config(Session session) {
    }
}
