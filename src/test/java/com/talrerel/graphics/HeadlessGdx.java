/*
 * Starts libGDX headless once per JVM and puts a dynamic proxy in Gdx.gl and Gdx.gl20, so that
 * model code in unit tests can make GL calls that have no effect.
 */
package com.talrerel.graphics;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.lang.reflect.Proxy;

/** libGDX for tests: headless files and natives, and a GL20 whose calls do nothing and return 0. */
public final class HeadlessGdx {
    /**
     * Set only after a full start, and read under the class lock, so later calls return at once.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        // Constructed only so that it sets the Gdx globals; the instance itself is not kept.
        new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // Assigned after the application is built, so this proxy is the one left in Gdx.gl and
        // Gdx.gl20.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
            (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == String.class) return "";
                if (type == float.class) return 0f;
                // Void methods and methods that return objects get null.
                return type == int.class ? 0 : null;
            });
        started = true;
    }
}
