// Stand-in for the platform event library: the domain an event belongs to (e.g. users).
package org.jalrenor.jfevent.event;

public record DomainId(String name) {
}
