// Stand-in for the Atlassian Crowd client library: incremental-sync event batch, named only in the
// client interface's signatures.
package com.atlassian.crowd.event;

public class Events {
}
