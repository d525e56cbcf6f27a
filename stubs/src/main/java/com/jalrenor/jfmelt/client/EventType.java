// Stand-in for the telemetry (JFMelt) client: the kind of analytics event.
package com.jalrenor.jfmelt.client;

public enum EventType {
    SNOWPLOW
}
