/*
 * Reads a CSV or .xlsx sheet of record ids and field values from a path typed on standard input.
 * It sends each row's fields to a remote record API as at most one JSON PUT per record, and writes
 * each outcome to a timestamped .xlsx log beside the input. main hands the path to processCsv,
 * which parses every row into memory, queues one task per row on a single worker thread and prints
 * progress from a second, scheduled thread. Each task takes a token from the shared token manager,
 * then runs updateFieldWithRetry, updateField, verifyRecordExists and sendUpdateRequest, which
 * pass results back as strings that are "Applied" or begin with "Not Applied: ". Atomic counters
 * shared by the worker and the ticker feed both the progress line and the final summary.
 */
package org.example;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.LoggerFactory;

public class AssetMigrationBatch {

    // The system properties aprimo.tokenUrl and aprimo.recordUrl point the program at another
    // server, such as the stand-in in stubs/.
    private static final String APRIMO_TOKEN_URL = System.getProperty("aprimo.tokenUrl",
            "https://tenant.aprimo.example/login/connect/token");
    private static final String APRIMO_RECORD_URL = System.getProperty("aprimo.recordUrl",
            "https://tenant.dam.aprimo.example/api/core/record/");
    private static final String APRIMO_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String APRIMO_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * One permit, held by a task from before its pause until its update finishes, so the requests
     * of two records never run at the same time, whatever the pool size.
     */
    private static final Semaphore aprimoRateLimiter = new Semaphore(1);
    /**
     * Milliseconds each record waits while holding the permit, so records start at least 3 seconds
     * apart; at that pace 1,000 records need at least 50 minutes.
     */
    private static final long MIN_REQUEST_INTERVAL = 3000;
    /**
     * A 429 answer is retried at most this many times, so one record gets up to 6 attempts.
     */
    private static final int MAX_429_RETRIES = 5;
    private static final long BASE_429_RETRY_DELAY = 10000; // 10 seconds base
    /**
     * Each retry doubles the wait, so delays run 10, 20, 40, 80 and 160 seconds; the token refresh
     * uses the same curve for its 429 answers.
     */
    private static final double RETRY_BACKOFF_FACTOR = 2.0;

    /**
     * Maps a CSV column header to the remote field id it updates. A column is sent only if its
     * header matches a key exactly, case included, and names containing PDF, Files or Archive are
     * treated as link fields by updateField.
     */
    private static final Map<String, String> FIELD_IDS = new HashMap<>();
    static {
        FIELD_IDS.put("Status", "4f0c26f4-c3ef-4c65-ab90-aecf00f113fa");
        FIELD_IDS.put("Swatch PDF", "bb1c7c36-c5f2-4fe6-bba4-b31a00a863a6");
        FIELD_IDS.put("Print Specs PDF", "a99a2981-f622-48a1-8956-b31a00a8c88a");
        FIELD_IDS.put("Related Files", "bee15ded-4be9-4d49-9285-b31c00a2cc4f");
        FIELD_IDS.put("Related Archive", "fcd153a1-1db7-4272-ae13-b31b00d5283d");
        FIELD_IDS.put("DisplayTitle", "5832fd9b-2d7c-4cfc-8fe0-abc2011889db");
    }

    /**
     * Prompts for one path, runs the whole migration and then closes the log; processCsv catches
     * its own errors, so the close still runs when the CSV cannot be parsed.
     */
    public static void main(String[] args) throws Exception {
        // Suppress Apache POI logging
        ((Logger) LoggerFactory.getLogger("org.apache.poi"))
                .setLevel(Level.WARN);

        Scanner scanner = new Scanner(System.in);
        System.out.println("Enter CSV path:");
        // Strips one leading and one trailing quote, single or double, as left by pasting a quoted
        // path, so "in.csv" with its quotes becomes in.csv.
        String csvPath = scanner.nextLine().trim().replaceAll("^['\"]|['\"]$", "");
        File csvFile = new File(csvPath);
        if (!csvFile.exists()) throw new FileNotFoundException("CSV not found: " + csvPath);

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The log goes into the input's folder, named from the yyyyMMdd_HHmmss pattern; for a bare
        // file name getParent is null, and the File constructor then resolves the log against the
        // working directory.
        File logFile = new File(csvFile.getParent(), "MigrationLog_" + timestamp + ".xlsx");
        ExcelLogger logger = new ExcelLogger(logFile.getAbsolutePath());

        AprimoTokenManager tokenManager = new AprimoTokenManager();
        processCsv(csvFile, tokenManager, logger);

        logger.close();
        System.out.println("Migration completed. Log saved: " + logFile.getAbsolutePath());
    }

    /**
     * Converts the input if needed, parses it, submits every row, waits for all of them and prints
     * the totals. Any exception, including a missing recordid column, is printed rather than
     * thrown, so main goes on to close the log.
     */
    private static void processCsv(File localCsv, AprimoTokenManager tokenManager, ExcelLogger logger) {
        // Single thread executor
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // Filled by processBatch as tasks are submitted, and drained only after every row has been
        // queued.
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger applied = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        AtomicInteger skipped = new AtomicInteger(0);
        AtomicInteger totalRecords = new AtomicInteger(0);
        // Written by the worker thread and read by the progress thread; the atomics make each
        // value visible across the two threads without locking.
        AtomicReference<String> currentProcessingRecord = new AtomicReference<>("-");
        AtomicBoolean processingStarted = new AtomicBoolean(false);

        ScheduledExecutorService progressExecutor = Executors.newSingleThreadScheduledExecutor();
        // The ticker stays silent until the first record with an id starts. It overwrites one
        // console line using \r. The percentage counts applied, failed and skipped as done: 100
        // total with 90 applied and 10 skipped shows 100.00%.
        progressExecutor.scheduleAtFixedRate(() -> {
            if (!processingStarted.get()) return;
            int done = applied.get();
            int fail = failed.get();
            int skip = skipped.get();
            // Example: 250 total with 40 applied, 5 failed and 5 skipped leaves 200 pending and
            // shows 20.00%.
            int pending = totalRecords.get() - (done + fail + skip);
            System.out.print(String.format(
                    "\r⬆️ Processing [%s] %.2f%% | %d Applied, %d Failed, %d Pending (%d Skipped), %d Total",
                    currentProcessingRecord.get(),
                    (done + fail + skip) * 100.0 / (totalRecords.get() == 0 ? 1 : totalRecords.get()),
                    done, fail, pending, skip, totalRecords.get()));
        }, 0, 2, TimeUnit.SECONDS);

        File convertedCsv = null;
        try {
            // An .xlsx input is turned into a temporary CSV so both inputs go through the same
            // parser. The temp file is deleted in the finally block, on the error path too.
            if (localCsv.getName().toLowerCase().endsWith(".xlsx")) {
                convertedCsv = convertExcelToCsv(localCsv);
                localCsv = convertedCsv;
            }

            // All rows are read into memory before any is submitted, so the header check below
            // runs before the first request.
            List<CSVRecord> records = new ArrayList<>();
            Set<String> headers = new HashSet<>();

            try (Reader reader = Files.newBufferedReader(localCsv.toPath(), StandardCharsets.UTF_8);
                 CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                         .withIgnoreSurroundingSpaces()
                         .withTrim()
                         .withDelimiter(',')
                         .withIgnoreEmptyLines()
                         .parse(reader)) {

                headers.addAll(parser.getHeaderMap().keySet());

                for (CSVRecord record : parser) {
                    records.add(record);
                }
            }

            // The header lookup is case-sensitive, so a column spelled RecordID fails this check.
            if (!headers.contains("recordid")) {
                throw new IllegalArgumentException("❌ Missing mandatory 'recordid' column.");
            }

            System.out.println("📊 Found " + records.size() + " records to process");
            System.out.println("📋 Available columns: " + String.join(", ", headers));

            // Submission returns at once; the tasks then run one by one on the single worker, in
            // row order.
            processInBatches(records, tokenManager, logger, applied, failed, skipped,
                    totalRecords, currentProcessingRecord, processingStarted,
                    executor, futures);

            // Waits for every queued record, however long the run takes, before the summary
            // prints and the log is closed.
            for (Future<?> future : futures) future.get();
            // Every future has already completed by this point, so the one-hour wait normally
            // returns at once.
            executor.shutdown();
            if (!executor.awaitTermination(1, TimeUnit.HOURS)) {
                System.err.println("⚠️ Some tasks did not complete within timeout");
            }
            progressExecutor.shutdown();

            System.out.println("\n✅ All metadata updates completed.");
            System.out.println("📊 Results: " + applied.get() + " applied, " + failed.get() + " failed, " + skipped.get() + " skipped");

        } catch (Exception e) {
            System.err.println("❌ Error processing CSV: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Stops the ticker on both paths; without this, its non-daemon thread would keep the
            // JVM running after main returns.
            progressExecutor.shutdownNow();
            if (convertedCsv != null && convertedCsv.exists()) convertedCsv.delete();
        }
    }

    /**
     * Process records in batches
     */
    private static void processInBatches(List<CSVRecord> records, AprimoTokenManager tokenManager,
                                         ExcelLogger logger, AtomicInteger applied, AtomicInteger failed,
                                         AtomicInteger skipped, AtomicInteger totalRecords,
                                         AtomicReference<String> currentProcessingRecord,
                                         AtomicBoolean processingStarted, ExecutorService executor,
                                         List<Future<?>> futures) {

        // Batches only group the console messages: each batch is submitted without waiting for the
        // one before, so all rows are queued almost at once. 250 rows give batches of 100, 100 and
        // 50, shown as 1/3 to 3/3, since (250 + 99) / 100 is 3.
        int batchSize = 100; // Process 100 records at a time
        for (int i = 0; i < records.size(); i += batchSize) {
            int end = Math.min(i + batchSize, records.size());
            List<CSVRecord> batch = records.subList(i, end);

            System.out.println("\n📦 Processing batch " + (i/batchSize + 1) + "/" +
                    ((records.size() + batchSize - 1) / batchSize) +
                    " (" + batch.size() + " records)");

            processBatch(batch, tokenManager, logger, applied, failed, skipped,
                    totalRecords, currentProcessingRecord, processingStarted,
                    executor, futures);
        }
    }

    /**
     * Counts and queues one task per row. Each task logs one entry and bumps exactly one of
     * applied, failed or skipped, so those three add up to totalRecords once every task has
     * finished.
     */
    private static void processBatch(List<CSVRecord> batch, AprimoTokenManager tokenManager,
                                    ExcelLogger logger, AtomicInteger applied, AtomicInteger failed,
                                    AtomicInteger skipped, AtomicInteger totalRecords,
                                    AtomicReference<String> currentProcessingRecord,
                                    AtomicBoolean processingStarted, ExecutorService executor,
                                    List<Future<?>> futures) {

        for (CSVRecord record : batch) {
            totalRecords.incrementAndGet();
            futures.add(executor.submit(() -> {
                String recordId = record.isMapped("recordid") ? record.get("recordid").trim() : "";
                String metadataStatus = "Not Applied";
                String errorMessage = "-";

                // A blank id is counted as skipped and logged with '-' as its id, with no request
                // sent and no change to the ticker.
                if (recordId.isEmpty()) {
                    skipped.incrementAndGet();
                    synchronized (logger) {
                        logger.log(new LogEntry("-", "Skipped", "Missing Record ID"));
                    }
                    return null;
                }

                // The first record with an id switches the ticker on, and the name shown is the
                // record now waiting on or holding the permit.
                currentProcessingRecord.set(recordId);
                processingStarted.set(true);

                // The pause happens while the permit is held, so the 3 seconds separate one
                // record's requests from the next record's. The inner finally releases the permit
                // even when the token fetch or the update throws, and the outer catch then counts
                // the record as failed.
                try {
                    // Acquire rate limiter permit
                    aprimoRateLimiter.acquire();
                    try {
                        // Delay between requests
                        Thread.sleep(MIN_REQUEST_INTERVAL);

                        // The token is fetched for each record. If a refresh fails on every
                        // attempt, the IOException marks only this record as failed, and the next
                        // record tries the refresh again.
                        String token = tokenManager.getValidToken();
                        String updateResult = updateFieldWithRetry(token, recordId, record);

                        if (updateResult.equals("Applied")) {
                            metadataStatus = "Applied";
                            applied.incrementAndGet();
                            System.out.println("\n✅ Successfully updated record: " + recordId);
                        } else {
                            metadataStatus = "Not Applied";
                            // Only the prefix is removed for the log, so "Not Applied: HTTP 404 -
                            // body" is logged as "HTTP 404 - body".
                            errorMessage = updateResult.replace("Not Applied: ", "");
                            failed.incrementAndGet();
                            System.err.println("\n❌ Failed to update record " + recordId + ": " + errorMessage);
                        }
                    } finally {
                        aprimoRateLimiter.release();
                    }
                } catch (Exception e) {
                    metadataStatus = "Not Applied";
                    errorMessage = "Exception: " + e.getMessage();
                    failed.incrementAndGet();
                    System.err.println("\n❌ Exception updating record " + recordId + ": " + e.getMessage());
                }

                // Every record that passed the id check logs here exactly once, with the status
                // and message set above.
                synchronized (logger) {
                    logger.log(new LogEntry(recordId, metadataStatus, errorMessage));
                }

                return null;
            }));
        }
    }

    /**
     * Writes the first sheet to a new temp CSV and returns it; the caller must delete it. The
     * first row fixes the column count, so later rows are cut to that width and their missing
     * cells are padded with '-'.
     */
    public static File convertExcelToCsv(File excelFile) throws IOException {
        Workbook workbook = WorkbookFactory.create(excelFile);
        Sheet sheet = workbook.getSheetAt(0);
        File tempCsv = File.createTempFile("converted-", ".csv");

        // Listing the workbook as a resource closes it together with the writer, on success and on
        // failure.
        try (workbook; BufferedWriter writer = new BufferedWriter(new FileWriter(tempCsv, StandardCharsets.UTF_8));
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            // getLastCellNum is one past the last cell index, so a header filling columns A to D
            // gives 4.
            int columnCount = sheet.getRow(0).getLastCellNum();
            for (Row row : sheet) {
                List<String> rowData = new ArrayList<>();
                for (int col = 0; col < columnCount; col++) {
                    // Blank and absent cells both come back null and become '-', which updateField
                    // treats as no value, so that field is not sent.
                    Cell cell = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                    if (cell == null) {
                        rowData.add("-");
                    } else {
                        switch (cell.getCellType()) {
                            case STRING -> rowData.add(cell.getStringCellValue().trim());
                            case NUMERIC -> {
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    // Dates are written with Date.toString in the JVM's default
                                    // time zone, not in the cell's display format.
                                    rowData.add(cell.getDateCellValue().toString());
                                } else {
                                    // Numbers keep their fraction digits, so 12.7 stays "12.7",
                                    // while 12.0 becomes "12" and 1.0E10 becomes "10000000000"
                                    // rather than scientific notation.
                                    rowData.add(BigDecimal.valueOf(cell.getNumericCellValue())
                                            .stripTrailingZeros().toPlainString());
                                }
                            }
                            case BOOLEAN -> rowData.add(String.valueOf(cell.getBooleanCellValue()));
                            // Formula, error and other cell types become '-' rather than their
                            // cached results.
                            default -> rowData.add("-");
                        }
                    }
                }
                csvPrinter.printRecord(rowData);
            }
            csvPrinter.flush();
        } catch (Exception e) {
            // A failed conversion removes the half-written temp file before the exception goes on
            // to processCsv.
            tempCsv.delete();
            throw e;
        }
        return tempCsv;
    }

    /**
     * Calls updateField again while its result mentions HTTP 429 and retries remain, then returns
     * the last result. Any other "Not Applied" string is returned at once with no retry, and the
     * same token is reused for every attempt.
     */
    public static String updateFieldWithRetry(String aprimoToken, String recordId, CSVRecord currentRecord)
            throws IOException {
        int retryCount = 0;
        while (retryCount <= MAX_429_RETRIES) {
            try {
                String result = updateField(aprimoToken, recordId, currentRecord);

                // If we got a 429, retry with exponential backoff
                if (result.contains("HTTP 429")) {
                    // On the sixth 429 in a row, the 429 result itself is returned, and the caller
                    // logs it as a failure.
                    if (retryCount == MAX_429_RETRIES) {
                        return result;
                    }

                    // retryCount is read before it is incremented, so the first wait is 10000 ×
                    // 2^0 = 10 s and the fifth is 10000 × 2^4 = 160 s; the five waits total 310 s.
                    long delay = (long)(BASE_429_RETRY_DELAY * Math.pow(RETRY_BACKOFF_FACTOR, retryCount));
                    retryCount++;
                    System.out.println("\n⚠️ Rate limit exceeded (429) for record " + recordId +
                            ". Retry " + retryCount + "/" + MAX_429_RETRIES +
                            " after " + (delay/1000) + " seconds...");

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the worker thread; the record then
                        // counts as failed with this message.
                        Thread.currentThread().interrupt();
                        return "Not Applied: Interrupted during 429 retry";
                    }
                } else {
                    return result;
                }
            } catch (Exception e) {
                return "Not Applied: Exception - " + e.getMessage();
            }
        }
        return "Not Applied: Unexpected error in retry logic";
    }

    /**
     * Sends one PUT for the record after a GET finds it. The body has the shape
     * {fields:{addOrUpdate:[...]}}, with one entry for each mapped column that holds a value.
     */
    public static String updateField(String aprimoToken, String recordId, CSVRecord currentRecord)
            throws IOException {

        // First, verify the record exists. A 429 from the check is returned as a result holding
        // "HTTP 429", so updateFieldWithRetry retries it like a 429 from the PUT.
        try {
            // False comes from any status other than 200 or from a network error, and it ends the
            // record here without a retry.
            if (!verifyRecordExists(aprimoToken, recordId)) {
                return "Not Applied: Record not found or inaccessible";
            }
        } catch (IOException e) {
            return "Not Applied: " + e.getMessage();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode root = objectMapper.createObjectNode();
        ObjectNode fields = root.putObject("fields");
        ArrayNode addOrUpdate = fields.putArray("addOrUpdate");

        boolean hasUpdates = false;

        // HashMap order is unspecified, so entries appear in the body in no fixed order; each
        // field id still appears at most once.
        for (String fieldName : FIELD_IDS.keySet()) {
            if (!currentRecord.isMapped(fieldName)) continue;

            String fieldValue = currentRecord.get(fieldName).trim();
            // Blank, '-' and 'null' in any letter case all mean the field is left out of the body,
            // so its current value is not cleared.
            if (fieldValue.isEmpty() || fieldValue.equals("-") || fieldValue.equalsIgnoreCase("null")) {
                System.out.println("ℹ️ Skipping empty field: " + fieldName + " for record " + recordId);
                continue;
            }

            String fieldId = FIELD_IDS.get(fieldName);

            ObjectNode fieldNode = objectMapper.createObjectNode();
            fieldNode.put("id", fieldId);
            ArrayNode localizedValues = fieldNode.putArray("localizedValues");
            ObjectNode valueNode = localizedValues.addObject();
            // Every value is sent under this one fixed language id.
            valueNode.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");

            // Status and DisplayTitle get a plain value; the two PDF fields, Related Files and
            // Related Archive get a list of links to other records instead.
            if (fieldName.contains("PDF") || fieldName.contains("Files") ||
                    fieldName.contains("Archive")) {
                ArrayNode linksArray = valueNode.putArray("links");
                boolean hasValidLinks = false;

                // Link titles come from a companion column named after the field plus "
                // DisplayTitle", such as "Related Files DisplayTitle", and pair with the ids by
                // position.
                String displayTitleColumn = fieldName + " DisplayTitle";
                String displayTitleValue = currentRecord.isMapped(displayTitleColumn) ?
                        currentRecord.get(displayTitleColumn).trim() : "";

                String[] recordIds = fieldValue.split("\\|");
                String[] displayTitles = displayTitleValue.split("\\|");

                // Example: ids "a|b|-" with titles "A||C" give link a titled A, link b with no
                // title, and no third link, because a '-' id is skipped along with its title.
                for (int i = 0; i < recordIds.length; i++) {
                    String trimmedId = recordIds[i].trim();
                    if (trimmedId.isEmpty() || trimmedId.equals("-")) continue;

                    ObjectNode linkNode = linksArray.addObject();
                    linkNode.put("recordId", trimmedId);

                    // The length check covers title lists shorter than the id list, including when
                    // split drops trailing empty parts, so "A|" yields one title only.
                    if (i < displayTitles.length && !displayTitles[i].trim().isEmpty() &&
                            !displayTitles[i].trim().equals("-") &&
                            !displayTitles[i].trim().equalsIgnoreCase("null")) {
                        linkNode.put("displayTitle", displayTitles[i].trim());
                        System.out.println("✅ Setting DisplayTitle '" + displayTitles[i].trim() +
                                "' for linked asset: " + trimmedId + " in field: " + fieldName);
                    }
                    hasValidLinks = true;
                }

                // If every id was blank or '-', the field is left out entirely rather than sent
                // with an empty link list.
                if (hasValidLinks) {
                    addOrUpdate.add(fieldNode);
                    hasUpdates = true;
                    System.out.println("✅ Adding field: " + fieldName + " with " + recordIds.length + " linked asset(s)");
                }
            } else {
                valueNode.put("value", fieldValue);
                addOrUpdate.add(fieldNode);
                hasUpdates = true;
                System.out.println("✅ Adding field: " + fieldName + " with value: " + fieldValue);
            }
        }

        // A record with nothing to send still counts as applied once the GET has found it, and no
        // PUT is made.
        if (!hasUpdates) {
            System.out.println("ℹ️ No valid fields to update for record: " + recordId);
            return "Applied";
        }

        return sendUpdateRequest(aprimoToken, recordId, root, objectMapper);
    }

    /**
     * Only an exact 200 counts as existing. A 429 is thrown to the caller; any other status or
     * exception returns false.
     */
    private static boolean verifyRecordExists(String aprimoToken, String recordId) throws IOException {
        // The 429 is raised as an IOException whose message starts with "HTTP 429", so updateField
        // can return it as a string the retry loop recognizes.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(APRIMO_RECORD_URL + recordId);
            get.setHeader("Authorization", "Bearer " + aprimoToken);
            get.setHeader("Accept", "application/json");
            get.setHeader("API-VERSION", "1");

            try (CloseableHttpResponse response = client.execute(get)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 429) {
                    throw new IOException("HTTP 429 - Too Many Requests during verification");
                }
                return statusCode == 200;
            }
        } catch (Exception e) {
            // The 429 thrown inside the try lands in this same catch, so it is picked out by its
            // message and rethrown; String.valueOf keeps a null message from throwing here.
            if (String.valueOf(e.getMessage()).startsWith("HTTP 429")) throw e;
            System.err.println("⚠️ Error verifying record " + recordId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Any 2xx status counts as written. Other statuses and all exceptions come back as "Not
     * Applied: " strings instead of being thrown, so updateFieldWithRetry retries only the 429
     * string.
     */
    private static String sendUpdateRequest(String aprimoToken, String recordId,
                                            ObjectNode root, ObjectMapper objectMapper) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPut put = new HttpPut(APRIMO_RECORD_URL + recordId);
            put.setHeader("Authorization", "Bearer " + aprimoToken);
            put.setHeader("Content-Type", "application/json");
            put.setHeader("Accept", "application/json");
            put.setHeader("API-VERSION", "1");

            String json = objectMapper.writeValueAsString(root);
            System.out.println("📤 Sending update for record " + recordId);
            put.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = client.execute(put)) {
                int statusCode = response.getStatusLine().getStatusCode();
                String responseBody = response.getEntity() != null ?
                        EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "<no content>";

                if (statusCode >= 200 && statusCode < 300) {
                    return "Applied";
                } else if (statusCode == 429) {
                    System.err.println("❌ Rate limit exceeded (429) for record " + recordId);
                    return "Not Applied: HTTP 429 - Too Many Requests";
                } else {
                    System.err.println("❌ Update failed for record " + recordId +
                            " | HTTP " + statusCode + " | Response: " + responseBody);
                    // Long bodies are cut to their first 200 characters plus "...", so a
                    // 1,000-character error body adds 203 characters to the message.
                    return "Not Applied: HTTP " + statusCode + " - " +
                            (responseBody.length() > 200 ? responseBody.substring(0, 200) + "..." : responseBody);
                }
            }
        } catch (Exception e) {
            System.err.println("❌ Exception updating record " + recordId + ": " + e.getMessage());
            return "Not Applied: Exception - " + e.getMessage();
        }
    }

    /**
     * Caches one bearer token for all records; refreshToken is reached only through the
     * synchronized getValidToken, so its field writes happen under that lock.
     */
    private static class AprimoTokenManager {
        private String accessToken;
        private long expiryTimeMillis;
        private static final ObjectMapper mapper = new ObjectMapper();

        public synchronized String getValidToken() throws IOException, InterruptedException {
            // Refreshes two minutes early, so a token handed out always has at least 120 s left;
            // with expires_in 3600, the first call after 3480 seconds fetches a new one.
            if (accessToken == null || System.currentTimeMillis() > expiryTimeMillis - 120000) {
                refreshToken();
            }
            return accessToken;
        }

        /**
         * Tries up to 5 times and throws IOException if none returns 200. Between failed attempts
         * it waits 5, 10, 15 and 20 seconds. A 429 first adds its own backoff of 10 to 160
         * seconds, so five 429s in a row wait about six minutes in all.
         */
        private void refreshToken() throws IOException, InterruptedException {
            int maxRetries = 5;
            int retryCount = 0;
            long baseWaitTime = 5000;

            while (retryCount < maxRetries) {
                try {
                    try (CloseableHttpClient client = HttpClients.createDefault()) {
                        HttpPost post = new HttpPost(APRIMO_TOKEN_URL);
                        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        String body = "grant_type=client_credentials&client_id=" +
                                URLEncoder.encode(APRIMO_CLIENT_ID, StandardCharsets.UTF_8.name()) +
                                "&client_secret=" + URLEncoder.encode(APRIMO_CLIENT_SECRET, StandardCharsets.UTF_8.name()) +
                                "&scope=api";
                        post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));

                        RequestConfig config = RequestConfig.custom()
                                .setSocketTimeout(30000)
                                .setConnectTimeout(30000)
                                .setConnectionRequestTimeout(30000)
                                .build();
                        post.setConfig(config);

                        try (CloseableHttpResponse response = client.execute(post)) {
                            int statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode == 200) {
                                JsonNode json = mapper.readTree(EntityUtils.toString(response.getEntity()));
                                // If a 200 body lacks access_token or expires_in, json.get returns
                                // null and the call on it throws; the catch below counts that as a
                                // failed attempt.
                                accessToken = json.get("access_token").asText();
                                int expiresIn = json.get("expires_in").asInt();
                                // expires_in is in seconds; multiplying by 1000L keeps the product
                                // in long, so large values do not overflow int.
                                expiryTimeMillis = System.currentTimeMillis() + expiresIn * 1000L;
                                System.out.println("🔄 Token refreshed successfully");
                                return;
                            } else if (statusCode == 429) {
                                long delay = (long)(BASE_429_RETRY_DELAY * Math.pow(RETRY_BACKOFF_FACTOR, retryCount));
                                System.err.println("❌ Token refresh rate limited (429). Waiting " +
                                        (delay/1000) + " seconds...");
                                Thread.sleep(delay);
                            } else {
                                System.err.println("❌ Token refresh failed with HTTP " + statusCode);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ Token refresh attempt " + (retryCount + 1) + " failed: " + e.getMessage());
                }

                retryCount++;
                if (retryCount < maxRetries) {
                    long waitTime = baseWaitTime * retryCount;
                    System.out.println("⏳ Waiting " + (waitTime/1000) + " seconds before retry...");
                    Thread.sleep(waitTime);
                }
            }

            throw new IOException("❌ Failed to refresh Aprimo token after " + maxRetries + " attempts");
        }
    }
}
