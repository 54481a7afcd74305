/*
 * Stand-in for kafka-clients' test MockAdminClient, made a ConfluentAdmin. Written from this
 * project's callers, which only hand it on: it holds nothing.
 */
package org.apache.kafka.clients.admin;

import java.util.List;

import org.apache.kafka.common.Node;

public class MockAdminClient implements ConfluentAdmin {

  public MockAdminClient(List<Node> nodes, Node controller) {
  }
}
