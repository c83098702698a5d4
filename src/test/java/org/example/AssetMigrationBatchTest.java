package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through main, with the input path on System.in. The migration tests start the
 * stand-in Aprimo server (stubs/AprimoStandIn.java) on the port that the aprimo.tokenUrl and
 * aprimo.recordUrl properties, set in the pom, point at.
 */
class AssetMigrationBatchTest {

    private static final String TOKEN_URL = System.getProperty("aprimo.tokenUrl");
    private static final String RECORD_URL = System.getProperty("aprimo.recordUrl");
    private static final List<String> LOG_HEADER = List.of("Record ID", "Metadata Status", "Error Message");
    private static final ObjectMapper mapper = new ObjectMapper();

    @TempDir
    File dir;
    private Process standIn;

    @AfterEach
    void stopStandIn() throws InterruptedException {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    void missingRecordIdColumnIsReportedAndLogStillSaved() throws Exception {
        String console = runMain(write("in.csv", "id,Status\nrec-1,Approved\n"));

        assertTrue(console.contains("❌ Error processing CSV: ❌ Missing mandatory 'recordid' column."));
        assertEquals(List.of(LOG_HEADER), readLog());
    }

    @Test
    void rowsWithoutRecordIdAreSkipped() throws Exception {
        String console = runMain(write("in.csv", "recordid,Status\n,Approved\n  ,Draft\n"));

        assertTrue(console.contains("📊 Results: 0 applied, 0 failed, 2 skipped"));
        List<String> skipped = List.of("-", "Skipped", "Missing Record ID");
        assertEquals(List.of(LOG_HEADER, skipped, skipped), readLog());
    }

    @Test
    void csvRowsAreWrittenToTheRecordsTheTenantHolds() throws Exception {
        startStandIn("rec-1");

        runMain(write("in.csv", "recordid,Status,DisplayTitle,Related Files,Related Files DisplayTitle\n"
                + "rec-1,Approved,Spring Catalog,A|B,T1|\n"
                + "rec-9,Draft,Other,-,-\n"));

        assertEquals(mapper.readTree("""
                {"id": "rec-1", "fields": {
                  "4f0c26f4-c3ef-4c65-ab90-aecf00f113fa": [{"languageId": "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc", "value": "Approved"}],
                  "5832fd9b-2d7c-4cfc-8fe0-abc2011889db": [{"languageId": "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc", "value": "Spring Catalog"}],
                  "bee15ded-4be9-4d49-9285-b31c00a2cc4f": [{"languageId": "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc",
                      "links": [{"recordId": "A", "displayTitle": "T1"}, {"recordId": "B"}]}]}}
                """), fetchRecord("rec-1"));
        assertEquals(List.of(LOG_HEADER,
                List.of("rec-1", "Applied", "-"),
                List.of("rec-9", "Not Applied", "Record not found or inaccessible")), readLog());
    }

    @Test
    void xlsxInputIsConvertedThenMigrated() throws Exception {
        startStandIn("rec-1");

        runMain(writeWorkbook("in.xlsx", new Object[] {"recordid", "Status"}, new Object[] {"rec-1", "Approved"}));

        assertEquals("Approved", fetchRecord("rec-1").at("/fields/4f0c26f4-c3ef-4c65-ab90-aecf00f113fa/0/value").asText());
        assertEquals(List.of(LOG_HEADER, List.of("rec-1", "Applied", "-")), readLog());
    }

    @Test
    void updateRefusedWith429IsRetriedUntilApplied() throws Exception {
        // Two requests per 5 s: the token and the existence check pass, the first PUT gets 429,
        // and the retry comes 10 s later.
        startStandIn("--limit", "2/5000", "rec-1");

        String console = runMain(write("in.csv", "recordid,Status\nrec-1,Approved\n"));

        assertTrue(console.contains("Retry 1/5"));
        assertFalse(console.contains("Retry 2/5"));
        assertEquals(List.of(LOG_HEADER, List.of("rec-1", "Applied", "-")), readLog());
    }

    @Test
    void existenceCheckRefusedWith429IsRetriedUntilApplied() throws Exception {
        // Three requests per 6 s: the test's own token and read take two and the program's token
        // the third, so the existence check gets 429; 10 s later the check and the PUT pass.
        startStandIn("--limit", "3/6000", "rec-1");
        fetchRecord("rec-1");

        String console = runMain(write("in.csv", "recordid,Status\nrec-1,Approved\n"));

        assertTrue(console.contains("Retry 1/5"));
        assertEquals(List.of(LOG_HEADER, List.of("rec-1", "Applied", "-")), readLog());
    }

    @Test
    void excelNumbersKeepTheirDigits() throws Exception {
        File xlsx = writeWorkbook("in.xlsx", new Object[] {"a", "b", "c", "d", "e", "f"},
                new Object[] {12.7, 12.0, 1.0E10, "text", true, null});

        File csv = AssetMigrationBatch.convertExcelToCsv(xlsx);

        assertEquals(List.of("a,b,c,d,e,f", "12.7,12,10000000000,text,true,-"), Files.readAllLines(csv.toPath()));
        csv.delete();
    }

    private File write(String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private File writeWorkbook(String name, Object[]... rows) throws IOException {
        File file = new File(dir, name);
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object value = rows[r][c];
                    if (value instanceof String text) row.createCell(c).setCellValue(text);
                    if (value instanceof Double number) row.createCell(c).setCellValue(number);
                    if (value instanceof Boolean flag) row.createCell(c).setCellValue(flag);
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** Answers main's prompt with the file's path; returns what it printed, out and err together. */
    private String runMain(File input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(console, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream((input.getPath() + "\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(capture);
        System.setErr(capture);
        try {
            AssetMigrationBatch.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        String text = console.toString(StandardCharsets.UTF_8);
        out.println(text);
        return text;
    }

    private List<List<String>> readLog() throws IOException {
        File[] logs = dir.listFiles((folder, name) -> name.startsWith("MigrationLog_") && name.endsWith(".xlsx"));
        assertEquals(1, logs.length);
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(logs[0])) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) cells.add(cell.getStringCellValue());
                rows.add(cells);
            }
        }
        return rows;
    }

    private void startStandIn(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AprimoStandIn.java", String.valueOf(URI.create(RECORD_URL).getPort())));
        command.addAll(List.of(args));
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        // The first line says it is listening; the rest is copied to the test's output.
        System.out.println(output.readLine());
        Thread copier = new Thread(() -> output.lines().forEach(System.out::println));
        copier.setDaemon(true);
        copier.start();
    }

    /** Reads a record back from the stand-in with a token of its own. */
    private JsonNode fetchRecord(String recordId) throws Exception {
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(TOKEN_URL))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=test")).build(),
                HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> record = client.send(HttpRequest.newBuilder(URI.create(RECORD_URL + recordId))
                .header("Authorization", "Bearer " + mapper.readTree(token.body()).get("access_token").asText()).build(),
                HttpResponse.BodyHandlers.ofString());
        return mapper.readTree(record.body());
    }
}
