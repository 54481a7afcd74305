/*
 * Stand-in for the broker's ConfluentAuthorizerServerInfo, which the broker that loads this
 * library provides. Written from this project's callers.
 */
package org.apache.kafka.server.authorizer.internals;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

/**
 * The broker's server information, with its metrics registry.
 */
public interface ConfluentAuthorizerServerInfo extends AuthorizerServerInfo {

  Metrics metrics();
}
