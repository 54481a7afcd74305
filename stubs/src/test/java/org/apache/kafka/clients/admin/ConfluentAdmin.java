/*
 * Stand-in for the broker's ConfluentAdmin client interface, which no registry here serves.
 * Written from this project's callers, which only hand it on.
 */
package org.apache.kafka.clients.admin;

public interface ConfluentAdmin {
}
