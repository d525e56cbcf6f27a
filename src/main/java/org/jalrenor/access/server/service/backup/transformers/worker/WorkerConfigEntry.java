package org.jalrenor.access.server.service.backup.transformers.worker;

import java.util.List;

/**
 * Represents the worker configuration entry stored in platform config.
 * This includes secrets that need to be encrypted/decrypted during import/export.
 */
record WorkerConfigEntry(List<Secret> secrets) {
}
