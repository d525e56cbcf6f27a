/*
 * Immutable value holding user search criteria: a status, custom-data key/value pairs, an
 * exact-key-match flag and a pair of millisecond values. Lombok @Value makes the fields private
 * final and adds getters, equals and hashCode.
 */
package org.jalrenor.access.server.service.db;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Value;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.user.FindUsersFilter;

/** Specifies a list of criteria to filter free form users search. Immutable. */
@Value
public class UserFilter {

  UserStatus status;
  Map<String, String> customData;
  boolean exactKeyMatch;
  Pair<Long, Long> notifyAndConfigExpiredMillis;

  /**
   * Copies the first three criteria from the search spec; the millisecond pair comes in
   * separately.
   */
  public UserFilter(FindUsersFilter spec, Pair<Long, Long> notifyAndConfigExpiredMillis) {
    status = spec.getStatus();
    customData = spec.getCustomData();
    exactKeyMatch = spec.isExactKeyMatch();
    this.notifyAndConfigExpiredMillis = notifyAndConfigExpiredMillis;
  }

  /**
   * Parameter names are listed in declaration order so tools that bind by name can use this
   * constructor.
   */
  @ConstructorProperties({"status", "customData", "exactKeyMatch", "notifyAndConfigExpiredMillis"})
  public UserFilter(
      UserStatus status,
      Map<String, String> customData,
      boolean exactKeyMatch,
      Pair<Long, Long> notifyAndConfigExpiredMillis) {
    this.status = status;
    this.customData = customData;
    this.exactKeyMatch = exactKeyMatch;
    this.notifyAndConfigExpiredMillis = notifyAndConfigExpiredMillis;
  }
}
