package org.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Collects the migration log as an .xlsx workbook: a header row, then one row per logged entry.
 * Nothing is written to disk until close(). Not thread-safe: callers synchronize on it.
 */
public class ExcelLogger {

    private final String path;
    private final Workbook workbook = new XSSFWorkbook();
    private final Sheet sheet = workbook.createSheet("Migration Log");

    public ExcelLogger(String path) {
        this.path = path;
        addRow("Record ID", "Metadata Status", "Error Message");
    }

    public void log(LogEntry entry) {
        addRow(entry.recordId(), entry.metadataStatus(), entry.errorMessage());
    }

    /**
     * Saves the workbook to the path given at construction and releases it.
     */
    public void close() throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            workbook.write(out);
        }
        workbook.close();
    }

    private void addRow(String... values) {
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
