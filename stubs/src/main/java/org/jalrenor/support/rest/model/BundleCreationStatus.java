// Stand-in for the platform's support-bundle library: the state of a bundle written in its manifest.
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS
}
