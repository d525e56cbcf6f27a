/*
 * Lists the two secret engine types a configured mount can declare.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

public enum HashicorpSecretEngineEnum {
    KV1, KV2
}
