package com.sun.deploy.uitoolkit.impl.fx;

import com.sun.javafx.application.HostServicesDelegate;

import javafx.application.Application;

/**
 * Stand-in for the HostServicesFactory of the old Java runtime's deployment toolkit: hands on to
 * OpenJFX's HostServicesDelegate.
 */
public class HostServicesFactory {
    public static HostServicesDelegate getInstance(Application application) {
        return HostServicesDelegate.getInstance(application);
    }
}
