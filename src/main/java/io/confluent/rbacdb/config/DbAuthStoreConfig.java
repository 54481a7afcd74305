/*
 * Defines the database auth store's settings and parses them with Kafka's AbstractConfig: creating
 * an instance checks the given properties against these definitions and converts them to typed
 * values, so readers then call the inherited getters with the property names below.
 */
package io.confluent.rbacdb.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the database auth store: where the role bindings are and how long authorization
 * decisions are cached.
 */
public class DbAuthStoreConfig extends AbstractConfig {
  /**
   * Every property name shares this prefix, e.g. DB_URL_PROP becomes
   * confluent.metadata.server.db.url.
   */
  private static final String PREFIX = "confluent.metadata.server.db.";
  public static final String DB_URL_PROP = PREFIX + "url";
  public static final String DB_USERNAME_PROP = PREFIX + "username";
  public static final String DB_PASSWORD_PROP = PREFIX + "password";
  public static final String AUTH_CACHE_MAX_SIZE_PROP = PREFIX + "auth.cache.max.size";
  public static final String AUTH_CACHE_TTL_MS_PROP = PREFIX + "auth.cache.ttl.ms";

  /**
   * The three database settings have no default, so properties lacking any of them are rejected;
   * the cache limits default to 0 and 1000 ms and reject negative values.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(DB_URL_PROP, Type.STRING, Importance.HIGH, "JDBC URL of the role binding database.")
      .define(DB_USERNAME_PROP, Type.STRING, Importance.HIGH, "Database login.")
      .define(DB_PASSWORD_PROP, Type.PASSWORD, Importance.HIGH, "Password of the login.")
      .define(AUTH_CACHE_MAX_SIZE_PROP, Type.LONG, 0L, ConfigDef.Range.atLeast(0),
          Importance.MEDIUM, "Most authorization decisions cached; 0 turns caching off.")
      .define(AUTH_CACHE_TTL_MS_PROP, Type.LONG, 1000L, ConfigDef.Range.atLeast(0),
          Importance.MEDIUM, "How long a cached authorization decision is used.");

  public DbAuthStoreConfig(Map<?, ?> props) {
    // Parsing and validation happen here, so a bad or missing value fails construction.
    super(CONFIG, props);
  }
}
