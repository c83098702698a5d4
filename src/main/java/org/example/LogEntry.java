package org.example;

/**
 * One row of the migration log: the record id ("-" when the row had none), the metadata status
 * and the error message ("-" when there was none).
 */
public record LogEntry(String recordId, String metadataStatus, String errorMessage) {
}
