/*
 * Maintains named locks in storage, each tied to an owner string. acquire first asks storage to
 * update an existing row, passing the stale duration along. It creates a new row only when no row
 * was updated, and a failed create surfaces as LockAlreadyAcquiredException. acquireWait repeats
 * acquire through ExecutionUtils.retry, attaching the tenant context to each attempt, and returns
 * a LockResult whose callback releases the lock. release deletes the row only when the stored
 * owner matches the caller.
 */
package org.jalrenor.access.server.service.lock;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.control.Try;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.db.AccessDistributedLockStorage;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DistributedLockServiceImpl implements DistributedLockService {
  public static final int TIMEOUT_FACTOR = 10; // Divisor applied to the max delay to derive the retry timeout
  private final AccessDistributedLockStorage lockStorage;
  private final TenantTaskWrapper taskWrapper;

  public DistributedLockServiceImpl(
      AccessDistributedLockStorage lockStorage, TenantContextService tenantContextService) {
    this.lockStorage = lockStorage;
    this.taskWrapper = new TenantTaskWrapper(tenantContextService);
  }

  @Override
  public LockResult acquireWait(
      String lockName, String owner, long lockStaleDuration, int maxDelay) {
    // The attempt count is (lockStaleDuration + maxDelay) / maxDelay in integer division. For
    // example, stale 5000 and maxDelay 1000 give 6 attempts, each with a timeout of 1000 / 10 =
    // 100. A maxDelay below 10 gives a timeout of 0, and a maxDelay of 0 throws
    // ArithmeticException.
    CompletableFuture<Object> locked =
        ExecutionUtils.retry(
            () -> {
              // A new entity is built on every attempt, so its modified time is that attempt's
              // clock reading.
              LockEntity lock =
                  LockEntity.builder()
                      .lockName(lockName)
                      .owner(owner)
                      .modified(System.currentTimeMillis())
                      .build();
              try {
                acquire(lock, lockStaleDuration);
              } catch (LockAlreadyAcquiredException e) {
                // Only the busy case becomes RetryException; any other exception from acquire
                // leaves the attempt unchanged.
                throw new RetryException("Lock is busy", e);
              }
              return null;
            },
            ExecutionUtils.RetryOptions.builder()
                .numberOfRetries((int) ((lockStaleDuration + maxDelay) / maxDelay))
                .timeout(maxDelay / TIMEOUT_FACTOR)
                .backoffMaxDelay(maxDelay)
                .build(),
            taskWrapper::addTenantContext);
    // Blocks until the retries finish. Any failure, including running out of attempts, is rethrown
    // as LockAlreadyAcquiredException with a message that names the current holder.
    Try.of(locked::get)
        .onFailure(
            e -> {
              throw new LockAlreadyAcquiredException(e, getExceptionMessage(lockName, owner));
            })
        .get();
    return new LockResult(() -> releaseLock(lockName, owner));
  }

  @Override
  public void acquire(LockEntity lockEntity, long lockStaleDurationMillis) {
    log.debug(
        "Attempting to acquire lock '{}' with owner '{}'",
        lockEntity.getLockName(),
        lockEntity.getOwner());
    // A count of one or more means storage accepted the update for this entity, so no insert is
    // needed.
    int updated = lockStorage.updateLock(lockEntity, lockStaleDurationMillis);
    if (updated >= 1) {
      return;
    }
    try {
      lockStorage.createLock(lockEntity);
    } catch (AccessStorageException e) {
      throw new LockAlreadyAcquiredException(
          e, getExceptionMessage(lockEntity.getLockName(), lockEntity.getOwner()));
    }
  }

  @Override
  public void release(String lockName, String owner) {
    log.debug("Attempting to release lock '{}' with owner '{}'", lockName, owner);
    Optional<LockEntity> lock = lockStorage.getLock(lockName);
    // Releasing a missing lock, or one held by another owner, is logged at debug level and returns
    // without error.
    if (lock.isEmpty() || !isLockAcquiredByMe(lock.get(), owner)) {
      String logMessage =
          lock.isEmpty()
              ? "attempted to release non-existing lock \"{}\""
              : "attempted to release lock owner by another process \"{}\"";
      log.debug(logMessage, lockName);
      return;
    }
    lockStorage.deleteLock(lockName, owner);
  }

  /**
   * Runs release through the retry helper with one retry and the tenant context, then blocks on
   * the result; a failure is rethrown from get.
   */
  private Void releaseLock(String lockName, String owner) {
    CompletableFuture<Void> lock =
        ExecutionUtils.retry(
            () -> Try.run(() -> this.release(lockName, owner)).get(),
            ExecutionUtils.RetryOptions.builder().numberOfRetries(1).build(),
            taskWrapper::addTenantContext);
    return Try.of(lock::get).get();
  }

  private boolean isLockAcquiredByMe(LockEntity existLock, String owner) {
    return existLock.getOwner().equals(owner);
  }

  protected String getExceptionMessage(String lockName, String owner) {
    String message = String.format("Attempt to acquire lock - %s failed, with owner %s.", lockName, owner);
    var lock = lockStorage.getLock(lockName);
    if (lock.isPresent()) {
      var lockEntity = lock.get();
      // The age is now minus the stored modified time, so a lock stamped 1500 ms ago reads "Lock
      // is held by - B, for 1500(ms)".
      message = message + String.format(" Lock is held by - %s, for %s(ms)", lockEntity.getOwner(),
          System.currentTimeMillis() - lockEntity.getModified());
    }
    return message;
  }
}
