package org.jalrenor.access.server.service.backup;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Backupable whose content must be imported after the content of the given Backupable
 * classes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackupOrder {
    Class<? extends Backupable>[] importAfter();
}
