package com.selbevia.mashinakg;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.InvocationTargetException;

import apiserver.ApiServer;

/**
 * Robolectric as the app's host, pointed at the local API replacement: one server per test JVM, started on a
 * free loopback port before the app's BuildConfig is read, and shared with the tests (package apiserver is
 * loaded outside Robolectric's sandbox, and so is this class, so that the tests and the runner see the same
 * server and not a second one started by a sandbox copy of this class; org.json, plain Java, is shared too, so that
 * the server's JSON values can be handed to the tests). Every test runs between TestBounds.start and TestBounds.end
 * (called in the sandbox), so that nothing it leaves running reaches the next one.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public static final ApiServer SERVER;

    static {
        // Crashlytics chains each uncaught exception to the default handler it found, and calls System.exit when
        // there was none: a background failure of the host (Firebase Sessions cannot bind its service under
        // Robolectric) would end the whole test JVM. With a default handler the failure is printed instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught in " + thread.getName() + ":");
            e.printStackTrace();
        });
        try {
            SERVER = ApiServer.start(0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        String host = "http://127.0.0.1:" + SERVER.port();
        System.setProperty("api.server.url", SERVER.baseUrl());
        System.setProperty("api.server.url2", SERVER.baseUrl());
        System.setProperty("mbank.oauth.url", host + "/api/mbank-proxy/v1/");
        System.setProperty("site.url", host);
        System.setProperty("site.mobile.url", host);
        System.setProperty("socket.url", SERVER.socketUrl());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
        return new RobolectricTestRunner.HelperTestRunner(bootstrappedTestClass) {
            @Override
            protected Statement methodBlock(FrameworkMethod method) {
                Statement test = super.methodBlock(method);
                return new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        Class<?> bounds = Class.forName("com.selbevia.mashinakg.TestBounds", true, bootstrappedTestClass.getClassLoader());
                        Throwable failure = null;
                        try {
                            bounds.getMethod("start").invoke(null);
                            test.evaluate();
                        } catch (InvocationTargetException e) {
                            failure = e.getCause();
                        } catch (Throwable e) {
                            failure = e;
                        }
                        try {
                            bounds.getMethod("end").invoke(null);
                        } catch (InvocationTargetException e) {
                            if (failure == null) failure = e.getCause();
                            else failure.addSuppressed(e.getCause());
                        }
                        if (failure != null) throw failure;
                    }
                };
            }
        };
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class.getName())
                .doNotAcquirePackage("apiserver")
                .doNotAcquirePackage("org.json")
                .build();
    }
}
