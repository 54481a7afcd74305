package io.confluent.rbacdb.orm;

/**
 * What started a publish: the periodic extractor or a manual request.
 */
public enum PublishAttributes {
  PERIODIC,
  MANUAL
}
