// Stand-in for the platform's eventing library: what happened to the entity of a bus message.
package org.jalrenor.eventing.messagebus;

public enum Operation {
    CREATE, UPDATE, DELETE
}
