/*
 * Turns a background feature-adoption reporter on or off according to a stored JSON config, and
 * records single adoption events while that reporter runs. init is the one decision point. In
 * multi-tenant mode it does nothing; otherwise it starts or stops the reporter through
 * MetricsHelper under the name jfac. init runs when the config-ready event arrives, and again
 * whenever a platform config update targets the adoption key. The helper's running state guards
 * start and stop and also gates trackAdoption. The scheduler created on start is kept so that stop
 * can hand it back.
 */
package org.jalrenor.access.server.service.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.sysconf.SysConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.TrackingSchema;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@SuppressWarnings({"PMD.DoNotUseThreads"})
@Deprecated(forRemoval = true)
public class FeatureAdoptionServiceImpl
    implements FeatureAdoptionService, ApplicationListener<JFConfigReadyEvent>, Ordered {
  // Named logger handed to the helper when the reporter starts.
  private static final Logger USAGE_METRICS_LOGGER =
      LoggerFactory.getLogger("USAGE_METRICS");
  private static final String ACCESS_FEATUREADOPTION_INTERVAL = "access.featureAdoption.intervalSecs";
  private static final String FEATURE_ADOPTION_KEY = "adoption.config";
  private static final Long DEFAULT_INTERVAL = 60L; // 60 seconds
  // Reporting interval in seconds, read once at construction; later sysconf changes are not picked
  // up here.
  private final Long featureAdoptionServiceInterval;
  private final FeatureAdoptionProvider featureAdoptionProvider;
  private final JFConfigService jfConfigService;
  private final MetricsHelper helper;
  // Created on each start and cleared on stop, so start and stop share it.
  private ScheduledExecutorService scheduledExecutorService;
  private MultiTenantService multiTenantService;
  
  @Autowired
  public FeatureAdoptionServiceImpl(
      InternalAccessHome accessHome,
      FeatureAdoptionProvider featureAdoptionProvider,
      JFConfigService jfConfigService,
      MultiTenantService multiTenantService) {
    this.featureAdoptionServiceInterval = getFeatureAdoptionServiceInterval(accessHome.getSysConf());
    this.featureAdoptionProvider = featureAdoptionProvider;
    this.jfConfigService = jfConfigService;
    this.multiTenantService = multiTenantService;
    // The helper begins with empty lists and holds the running state for jfac that every check in
    // this class reads.
    this.helper = new MetricsHelper(new ArrayList<>(), new ArrayList<>());
  }

  // In multi-tenant mode the reporter is never started or stopped, whatever the config says.
  public void init() {
    // adoption is disabled for multi-tenant setup
    if (multiTenantService.isEnabled()) {
      return;
    }
    if (isFeatureAdoptionEnabled()) {
      startFeatureAdoptionMetrics();
    } else {
      stopFeatureAdoptionMetrics();
    }
  }

  @EventListener(PlatformConfigUpdate.class)
  public void platformConfigupdateEventListener(PlatformConfigUpdate configUpdate) {
    // Only an UPDATE of the adoption key re-runs init, and the key match ignores case.
    if (FEATURE_ADOPTION_KEY.equalsIgnoreCase(configUpdate.getConfigKey()) && PlatformConfigUpdateType.UPDATE.equals(configUpdate.getType())) {
        init();
     
      }
  }

  private boolean isFeatureAdoptionEnabled() {
    Optional<ConfigModel> optional = jfConfigService.getConfigOptional(FEATURE_ADOPTION_KEY);
    try {
      // Enabled only when the config exists and its disabled field reads false, so {"disabled":
      // false} gives true. A missing config or a missing field gives false, because JsonNode.get
      // returns null and Optional.map turns that into empty.
      return optional.map(ConfigModel::getConfig)
              .map(JsonUtils.getInstance()::readTree)
              .map(tree -> tree.get("disabled"))
              .map(node -> !node.asBoolean())
              .orElse(false);
    } catch (JsonSensitiveDataException ex) {
        log.warn("Error on deserializing feature adoption config, so defaulting to false");
        log.debug("Error on deserializing feature adoption config", ex);
        return false;
    }
  }

  private long getFeatureAdoptionServiceInterval(SysConfig sysConfig) {
    // A value that cannot be parsed falls back to the 60-second default instead of failing
    // construction.
    try {
      return sysConfig.getLong(ACCESS_FEATUREADOPTION_INTERVAL, DEFAULT_INTERVAL);
    } catch (NumberFormatException e) {
      log.warn(
          MessageFormat.format(
              "Unable to parse featureAdoption Service interval, using the default value ''{0}''",
              DEFAULT_INTERVAL));
      log.debug(
          MessageFormat.format(
              "Unable to parse featureAdoption Service interval, using the default value ''{0}''",
              DEFAULT_INTERVAL),
          e);
      return DEFAULT_INTERVAL;
    }
  }

  /**
   * Handle the tracking of the metric based on TrackFeatureAdoption
   *
   * @param feature          The feature that is being tracked.
   * @param action           The action wanting to be tracked.
   * @param labels           The optional additional labels.
   */
  @Override
  public void trackAdoption(String feature, String action, boolean success, Map<String, String> labels) {
    // Events are dropped unless the helper reports that the reporter is running.
    if (!helper.isAdoptionEnabled("jfac")) {
      log.debug("Feature adoption is disable trackIncrease will not be called");
      return;
    }
    try {
      log.debug("Going to call trackIncrease for Access feature adoption ");
      // Every event counts as one increase in the adoption domain; provider failures are logged,
      // not thrown.
      TrackingSchema trackingSample = new TrackingSchema(feature, FeatureAdoptionConstant.DOMAIN_ADOPTION, action, 1.0, success, labels);
      featureAdoptionProvider.trackIncrease(trackingSample);
    } catch (Exception e) {
      log.info("Unable to track feature {} adoption for action {}", feature, action, e);
    }
  }

  private void startFeatureAdoptionMetrics() {
    // Start is idempotent: a running reporter is left alone and no second scheduler is made.
    if (helper.isAdoptionEnabled("jfac")) {
      log.info("FeatureAdoption Framework Service is already running");
    } else {
      ThreadFactory featureAdoptionThreadFactory = new ThreadFactoryBuilder().setNameFormat("feature-adoption-thread-%d").build();
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(featureAdoptionThreadFactory);
      // If startAdoption throws, the error is logged and the new scheduler stays assigned.
      try {
          this.helper.startAdoption(USAGE_METRICS_LOGGER, "jfac", featureAdoptionProvider, featureAdoptionServiceInterval, scheduledExecutorService);
          log.info("FeatureAdoption Framework service is started and is running in background...");
      } catch (Exception e) {
          log.warn("Unable to start FeatureAdoption Framework service, continuing without this framework", e);
      }
    }
  }

  private void stopFeatureAdoptionMetrics() {
    if (!this.helper.isAdoptionEnabled("jfac")) {
      log.info("FeatureAdoption Framework Service is already disabled");
    } else {
      // The same scheduler made on start is passed back for stopping, then dropped.
      this.helper.stopAdoption("jfac", this.scheduledExecutorService);
      this.scheduledExecutorService = null;
      log.info("FeatureAdoption Framework Service is disabled");
    }
  }
  // Runs init once the stored config is ready to be read.
  @Override
  public void onApplicationEvent(JFConfigReadyEvent event) {
    init();
  }

  // Places this listener in the OTHERS slot among the JFConfigReadyEvent handlers.
  @Override
  public int getOrder() {
    return JFConfigEventOrder.OTHERS.getOrder();
  }
}
