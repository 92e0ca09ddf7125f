package com.lorviren.converter;

import static org.junit.Assert.assertNotNull;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ActivatorIT {

    @Test
    public void startConfiguresLog4jFromTheBundleFolder() {
        assertNotNull("Activator not started", Activator.getDefault());
        // "console" is the appender that the bundle's log4j.properties gives the root logger.
        assertNotNull(Logger.getRootLogger().getAppender("console"));
    }
}
