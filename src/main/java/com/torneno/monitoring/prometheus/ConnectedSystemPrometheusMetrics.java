/*
 * Counts three connected-system failure kinds (root folder creation, root folder migration and
 * migration status update), each in its own unlabeled Prometheus counter. The counters are static
 * and registered at class load, so every instance shares them and the instance methods only
 * increment.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;

public class ConnectedSystemPrometheusMetrics {

  /**
   * Names are given whole rather than through namespace and subsystem, and the same string is
   * passed to the help suffix helper.
   */
  private static final Counter ERR_CS_RF_CREATION = Counter.build()
      .name("appian_cs_root_folder_creation_error_occurred").help("Metric to flag the connected system root "
          + "folder creation failed" + OldMetricsHandlerUtil.provideRenameSuffix("appian_cs_root_folder_creation_error_occurred"))
      .register();
  private static final Counter ERR_CS_MIGRATION = Counter.build()
        .name("appian_cs_root_folder_migration_error_occurred")
        .help("Metric to flag the connected system migration failed" + OldMetricsHandlerUtil.provideRenameSuffix("appian_cs_root_folder_migration_error_occurred"))
        .register();
  private static final Counter ERR_CS_MIGRATION_STATUS_UPDATE_FAIL = Counter.build()
      .name("appian_cs_migration_status_update_error_occurred")
      .help("Metric to flag the connected system migration status update failed" + OldMetricsHandlerUtil.provideRenameSuffix("appian_cs_migration_status_update_error_occurred"))
      .register();

  public ConnectedSystemPrometheusMetrics() {
  }

  public void alertCSRootFolderCreationFailure() {
    ERR_CS_RF_CREATION.inc();
  }

  public void alertMigrationFailure() {
    ERR_CS_MIGRATION.inc();
  }

  public void alertMigrationStatusUpdateFailure() {
    ERR_CS_MIGRATION_STATUS_UPDATE_FAIL.inc();
  }
}
