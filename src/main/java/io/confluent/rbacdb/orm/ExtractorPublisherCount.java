package io.confluent.rbacdb.orm;

/**
 * What a publisher reports: how many role bindings it was given and how many it published.
 */
public class ExtractorPublisherCount {
  final int extractedCount;
  final int publishedCount;

  public ExtractorPublisherCount(int extractedCount, int publishedCount) {
    this.extractedCount = extractedCount;
    this.publishedCount = publishedCount;
  }
}
