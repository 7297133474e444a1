/*
 * Drives the download queue end to end. Each test stores publications and units in Realm, serves
 * files from the portal and logs in. It then polls for results: Realm statuses, broadcasts, the
 * search database, the portal's request log and the decrypted files on disk. The queue runs on its
 * own thread, so checks go through waitFor or statusAfterDownload instead of reading state once.
 * setUp's refused login and tearDown's interrupts frame each test, so the queue starts with nobody
 * logged in and no queue thread outlives its test.
 */
package com.norroto.managers;

import static com.norroto.entity.DownloadUnit.Status.DOWNLOADED;
import static com.norroto.entity.DownloadUnit.Status.ERROR;
import static com.norroto.entity.DownloadUnit.Status.PAUSED;
import static com.norroto.entity.DownloadUnit.Status.PENDING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lumis.cryptoapi.Crypto;
import br.com.lumis.cryptoapi.DecryptInputStream;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.search.FullTextSearch;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import portal.PortalServer;

/**
 * Robolectric creates NorrotoApplication from the manifest for each test, and its onCreate starts
 * the queue; the portal stand-in serves the files of a temporary folder on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    /**
     * The login the portal accepts, with password "secret", and the requesting login on every unit
     * the tests expect downloaded.
     */
    private static final String USER = "alice";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Folder whose files the portal serves by file id; serve writes into it.
     */
    private File served;

    private PortalServer portal;

    @Before
    public void setUp() throws IOException {
        served = temporaryFolder.newFolder();
        // The portal must run before the login below, because that login is itself a request to
        // it, logged as "login nobody 401".
        portal = startPortal();
        // A refused login leaves nobody logged in, as in a new process.
        AuthenticationManager.login("nobody", "");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only this test's queue may take its units: every queue thread ends with its test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A join that times out after 100 ms leaves the thread alive, so the loop interrupts
            // it again until it has ended.
            while ("DownloadQueue".equals(thread.getName()) && thread.isAlive()) {
                thread.interrupt();
                thread.join(100);
            }
        }
        // Stopped last, once no queue thread is left to send it requests.
        portal.stop();
    }

    @Test
    public void startsWaitingThenDownloadsNewestPendingUnitOfLoggedInUser() throws Exception {
        // At least one "Login is NULL." log shows that the queue has started and found nobody
        // logged in before any unit exists.
        waitFor(() -> loginIsNullCount() > 0);
        // Large enough that the download sends more than one progress broadcast.
        byte[] bytes = serve("big.bin", random(3500000));
        serve("small.bin", random(100));
        serve("other.bin", random(100));
        // The dates make "newer" alice's most recent pending unit, although it is added second;
        // "bob" belongs to another login, so with alice logged in it must stay PENDING and its
        // file must never be written.
        add(new DownloadUnit("older", "older", "small.bin", 100, PENDING, USER, new Date(1)),
                new DownloadUnit("newer", "newer", "big.bin", bytes.length, PENDING, USER, new Date(2)),
                new DownloadUnit("bob", "bob", "other.bin", 100, PENDING, "bob", new Date(3)));
        // Logging in lets the queue leave its waiting state; the units are stored before this, so
        // it sees all three at once.
        assertTrue(AuthenticationManager.login(USER, "secret"));

        assertEquals(DOWNLOADED.toString(), statusAfterDownload("older"));
        assertEquals(DOWNLOADED.toString(), statusAfterDownload("newer"));
        // decrypt also asserts that the file is encrypted, so this checks both that the stored
        // copy is encrypted and that it holds the served bytes.
        assertArrayEquals(bytes, decrypt(new File(NorrotoContext.getFilePath("big.bin"))));
        assertEquals(PENDING.toString(), status("bob"));
        assertFalse(new File(NorrotoContext.getFilePath("other.bin")).exists());
        // The first refresh broadcast names "newer", so the unit with the later request date went
        // before "older".
        assertEquals("newer", broadcasts(PublicationDownloadManager.ACTION_REFRESH_PUBLICATION).get(0).getStringExtra("publicationId"));
        List<Double> percents = broadcasts(PublicationDownloadManager.ACTION_DOWNLOAD_PROGRESS).stream()
                .map(intent -> intent.getDoubleExtra("percent", 0)).collect(Collectors.toList());
        // The first percent must exceed 25 and each later one must be strictly higher; the whole
        // list is printed when an assertion fails.
        assertTrue(percents.toString(), percents.size() > 1 && percents.get(0) > 25);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.toString(), percents.get(i) > percents.get(i - 1));
        }
    }

    @Test
    public void makerZipUnitIsInflatedIndexedAndEncrypted() throws Exception {
        byte[] page = "<html><b>alpha</b></html>".getBytes(StandardCharsets.UTF_8);
        // Pages in a subfolder with both .html and .htm extensions, so the MAKER indexer must pick
        // up both while walking the folder.
        serve("maker.zip", zip("pages/one.html", page, "pages/two.htm", "<p>bravo</p>".getBytes(StandardCharsets.UTF_8)));
        serve("own.zip", zip("index.html", "<p>charlie</p>".getBytes(StandardCharsets.UTF_8)));
        // "m" is the publication's own unit, since its id equals the publicationId. It is newer,
        // so it is fetched first and ends DOWNLOADED, but "charlie" is never found, so it is not
        // indexed.
        add(new Publication("m", "MAKER"), new DownloadUnit("m", "m", "own.zip", 1, PENDING, USER, new Date(2)),
                new DownloadUnit("m1", "m", "maker.zip", 1, PENDING, USER, new Date(1)));
        AuthenticationManager.login(USER, "secret");

        assertEquals(DOWNLOADED.toString(), statusAfterDownload("m1"));
        // A zip unit is unpacked into a folder named by its file id, and each extracted file is
        // encrypted in place.
        assertArrayEquals(page, decrypt(new File(NorrotoContext.getFilePath("maker.zip"), "pages/one.html")));
        // Index rows carry the publication id and the unit id, here "m" and "m1".
        assertEquals(List.of("m m1"), found("alpha"));
        assertEquals(List.of("m m1"), found("bravo"));
        assertEquals(DOWNLOADED.toString(), status("m"));
        assertEquals(List.of(), found("charlie"));

        // Downloaded again, the unit's folder holds the new archive alone.
        byte[] newPage = "<p>golf</p>".getBytes(StandardCharsets.UTF_8);
        serve("maker.zip", zip("pages/one.html", newPage));
        // Setting the status back to PENDING is enough for the running queue to fetch the unit
        // again.
        PublicationDownloadManager.updateDownloadUnitStatus("m1", PENDING);
        assertEquals(DOWNLOADED.toString(), statusAfterDownload("m1"));
        assertArrayEquals(newPage, decrypt(new File(NorrotoContext.getFilePath("maker.zip"), "pages/one.html")));
        assertFalse(new File(NorrotoContext.getFilePath("maker.zip"), "pages/two.htm").exists());
    }

    @Test
    public void zipUnitsAreIndexedByTypeDecryptedAndKeptInsideTheirFolder() throws Exception {
        serve("essia.zip", zip("doc/a.xml", "<doc><t>delta</t></doc>".getBytes(StandardCharsets.UTF_8)));
        serve("pdf.zip", zip("a.pdf", pdf("echo")));
        serve("secret.zip", zip("x/page.html", "<p>foxtrot</p>".getBytes(StandardCharsets.UTF_8)));
        // The archive is encrypted before it is served, yet the unit ends DOWNLOADED and "foxtrot"
        // is indexed, so the queue must read an archive that arrives encrypted.
        new Crypto().encryptFolder(new File(served, "secret.zip"));
        // An entry named "../evil" would land beside the unit's folder if unpacked as named; the
        // test expects this unit to end ERROR and no file "evil" in the files folder.
        serve("evil.zip", zip("../evil", new byte[1]));
        addPublication("e", "ESSIA", "essia.zip");
        addPublication("d", "PDF", "pdf.zip");
        addPublication("s", "MAKER", "secret.zip");
        addPublication("v", "MAKER", "evil.zip");
        AuthenticationManager.login(USER, "secret");

        // Each call waits for its own unit, so the order in which the queue handles the four does
        // not matter.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED", "DOWNLOADED", "ERROR"), List.of(statusAfterDownload("e1"),
                statusAfterDownload("d1"), statusAfterDownload("s1"), statusAfterDownload("v1")));
        assertEquals(List.of("e e1"), found("delta"));
        // The PDF type goes through the PDF reader, which finds the word drawn by pdf().
        assertEquals(List.of("d d1"), found("echo"));
        assertEquals(List.of("s s1"), found("foxtrot"));
        assertFalse(new File(NorrotoContext.getFilePath("evil")).exists());
    }

    @Test
    public void pausedUnitKeepsItsPartAndResumesWithRange() throws Exception {
        byte[] bytes = serve("large.bin", random(4000000));
        // 50 while the test must catch the download running, and back to 0 before the resume.
        portal.pauseMillis = 50;
        // "p" is the publication's own unit and already DOWNLOADED, so only "p1" is fetched, yet
        // isDownloadingPublication("p") is true through p1.
        add(new DownloadUnit("p", "p", "own.bin", bytes.length, DOWNLOADED, USER, new Date(0)),
                new DownloadUnit("p1", "p", "large.bin", bytes.length, PENDING, USER, new Date(1)));
        AuthenticationManager.login(USER, "secret");

        // The size turns positive once bytes of p1 arrive; the second wait makes sure the download
        // is still growing before the pause.
        waitFor(() -> DownloadQueue.getCurrentDownloadSize() > 0);
        assertTrue(DownloadQueue.isDownloadingDownloadUnit("p1"));
        assertFalse(DownloadQueue.isDownloadingDownloadUnit("p"));
        assertTrue(DownloadQueue.isDownloadingPublication("p"));
        assertFalse(DownloadQueue.isDownloadingPublication("q"));
        long size = DownloadQueue.getCurrentDownloadSize();
        waitFor(() -> DownloadQueue.getCurrentDownloadSize() > size);
        // Status first, then cancel; after this the test expects the unit to stay PAUSED and its
        // partial file to remain on disk.
        PublicationDownloadManager.updateDownloadUnitStatus("p1", PAUSED);
        DownloadQueue.cancelCurrentDownload();

        waitFor(() -> !DownloadQueue.isDownloadingPublication("p"));
        assertEquals(PAUSED.toString(), status("p1"));
        try (Realm realm = Realm.getDefaultInstance()) {
            // getResumedFileSize takes a stored unit and reports the bytes already kept for it.
            assertTrue(DownloadQueue.getResumedFileSize(realm.where(DownloadUnit.class).equalTo("id", "p1").findFirst()) > 0);
        }
        portal.pauseMillis = 0;
        PublicationDownloadManager.updateDownloadUnitStatus("p1", PENDING);

        assertEquals(DOWNLOADED.toString(), statusAfterDownload("p1"));
        assertTrue(portal.requests.toString(), portal.requests.stream().anyMatch(request -> request.matches("download large.bin bytes=\\d+- 206")));
        assertArrayEquals(bytes, decrypt(new File(NorrotoContext.getFilePath("large.bin"))));
        // The publication's own unit is DOWNLOADED: half of the publication is there before this unit.
        assertTrue(broadcasts(PublicationDownloadManager.ACTION_DOWNLOAD_PROGRESS).get(0).getDoubleExtra("percentPublication", 0) > 50);
    }

    @Test
    public void expiredSessionLogsInAgainAndUnitIsDownloaded() throws Exception {
        byte[] bytes = serve("a.bin", random(1000));
        assertTrue(AuthenticationManager.login(USER, "secret"));
        // Restarting the portal drops the session the login made, so the queue's first download is
        // refused with 401 and it must log in again with the stored password.
        portal.stop();
        portal = startPortal();
        addPublication("a", "PDF", "a.bin");

        assertEquals(DOWNLOADED.toString(), statusAfterDownload("a1"));
        // A refused download, then a fresh login as alice that the test itself never asked for.
        assertEquals(List.of("download a.bin null 401", "login alice 200"), portal.requests.subList(0, 2));
        // The refused try left an empty part, so the next one asks for it from byte 0.
        assertTrue(portal.requests.get(2).matches("download a.bin (null 200|bytes=0- 206)"));
        assertArrayEquals(bytes, decrypt(new File(NorrotoContext.getFilePath("a.bin"))));
    }

    @Test
    public void wrongPasswordLeavesNobodyLoggedInAndNothingDownloaded() throws Exception {
        serve("a.bin", random(1000));
        assertTrue(AuthenticationManager.login(USER, "secret"));
        // A refused login clears the user, though alice was logged in a moment before.
        assertFalse(AuthenticationManager.login(USER, "wrong"));
        assertNull(NorrotoContext.getCurrentUserLogin());
        addPublication("a", "PDF", "a.bin");
        // Counted before the wait; a higher count shows the queue has gone round again with nobody
        // logged in.
        long waits = loginIsNullCount();

        waitFor(() -> loginIsNullCount() > waits);
        assertEquals(PENDING.toString(), status("a1"));
        // Only login requests reach the portal: with nobody logged in, no download is tried.
        assertEquals(List.of("login nobody 401", "login alice 200", "login alice 401"), portal.requests);
    }

    @Test
    public void failedUnitsAreErrorAndTheQueueGoesOn() throws Exception {
        byte[] bytes = serve("b.bin", random(1000));
        // In "f", "missing" is the newest and is not served, so it fails before "next", which must
        // still be downloaded. "x" is a publication's own unit in ERROR; its unit x1 is expected
        // to become ERROR without any download request.
        add(new DownloadUnit("f", "f", "own.bin", 1, DOWNLOADED, USER, new Date(0)),
                new DownloadUnit("missing", "f", "nothing.bin", 1, PENDING, USER, new Date(3)),
                new DownloadUnit("next", "f", "b.bin", 1000, PENDING, USER, new Date(1)),
                new DownloadUnit("x", "x", "own.bin", 1, ERROR, USER, new Date(0)),
                new DownloadUnit("x1", "x", "x.bin", 1, PENDING, USER, new Date(2)));
        AuthenticationManager.login(USER, "secret");

        assertEquals(DOWNLOADED.toString(), statusAfterDownload("next"));
        assertEquals(ERROR.toString(), statusAfterDownload("missing"));
        assertEquals(ERROR.toString(), statusAfterDownload("x1"));
        assertTrue(portal.requests.stream().noneMatch(request -> request.startsWith("download x.bin")));
        assertArrayEquals(bytes, decrypt(new File(NorrotoContext.getFilePath("b.bin"))));
    }

    @Test
    public void simpleDownloadStoresFileOrInflatedZip() throws Exception {
        byte[] bytes = serve("plain.bin", random(100));
        serve("pack.zip", zip("a/b.txt", bytes));
        AuthenticationManager.login(USER, "secret");

        // These calls return once done, so the files are checked at once; they are read as plain
        // bytes, unencrypted, and the unserved "unknown" leaves no file.
        DownloadQueue.simpleDownload("plain.bin");
        DownloadQueue.simpleDownload("pack.zip");
        DownloadQueue.simpleDownload("unknown");
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(new File(NorrotoContext.getFilePath("plain.bin"))));
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(new File(NorrotoContext.getFilePath("pack.zip"), "a/b.txt")));
        serve("pack.zip", zip("a/c.txt", bytes));
        DownloadQueue.simpleDownload("pack.zip");
        // Fetching the zip again leaves only c.txt in "a", so the old unpacked content is
        // replaced.
        assertArrayEquals(new String[]{"c.txt"}, new File(NorrotoContext.getFilePath("pack.zip"), "a").list());
        assertFalse(new File(NorrotoContext.getFilePath("unknown")).exists());
    }

    private PortalServer startPortal() throws IOException {
        // The portal listens on the port of the app's website_url string, so the app's requests
        // reach it.
        int port = URI.create(NorrotoApplication.getContext().getString(R.string.website_url)).getPort();
        return new PortalServer(port, served, Map.of(USER, "secret"));
    }

    /**
     * Returns the bytes so that a test can compare them with the stored file later.
     */
    private byte[] serve(String fileId, byte[] bytes) throws IOException {
        FileUtils.writeByteArrayToFile(new File(served, fileId), bytes);
        return bytes;
    }

    /**
     * A publication of the given type, its own unit DOWNLOADED, and its unit id + "1" PENDING.
     */
    private void addPublication(String id, String type, String fileId) {
        // The unit's size is the served file's length, so serve must run first; its date is now,
        // later than any fixed test date.
        add(new Publication(id, type), new DownloadUnit(id, id, "own.bin", 1, DOWNLOADED, USER, new Date(0)),
                new DownloadUnit(id + "1", id, fileId, new File(served, fileId).length(), PENDING, USER, new Date()));
    }

    private static void add(RealmObject... objects) {
        // All objects go in within one transaction, so the queue never sees a unit without its
        // publication.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (RealmObject object : objects) {
                realm.copyToRealm(object);
            }
            realm.commitTransaction();
        }
    }

    private static String status(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(DownloadUnit.class).equalTo("id", id).findFirst().getStatus();
        }
    }

    /**
     * The status once the queue is done with the unit: it encrypts after setting DOWNLOADED.
     */
    private static String statusAfterDownload(String id) throws InterruptedException {
        // A status other than PENDING alone is not enough; the unit must also no longer be the one
        // in progress.
        waitFor(() -> !status(id).equals(PENDING.toString()) && !DownloadQueue.isDownloadingDownloadUnit(id));
        return status(id);
    }

    private static long loginIsNullCount() {
        // Counts this exact message among the logs tagged with DownloadQueue's class name.
        return ShadowLog.getLogsForTag(DownloadQueue.class.getName()).stream().filter(log -> log.msg.equals("Login is NULL.")).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static List<Intent> broadcasts(String action) {
        // Copied so that removeIf works on a list of its own; index 0 is the first matching
        // broadcast sent.
        List<Intent> intents = new ArrayList<>(shadowOf((Application) NorrotoApplication.getContext()).getBroadcastIntents());
        intents.removeIf(intent -> !action.equals(intent.getAction()));
        return intents;
    }

    /**
     * "publicationId downloadUnitId" of each document whose text holds the word.
     */
    private static List<String> found(String word) {
        List<String> found = new ArrayList<>();
        try (SQLiteDatabase database = NorrotoApplication.getContext().openOrCreateDatabase(FullTextSearch.DATABASE_NAME, Context.MODE_PRIVATE, null);
             Cursor cursor = database.rawQuery("SELECT publicationId, downloadUnitId FROM documents WHERE content MATCH ?", new String[]{word})) {
            while (cursor.moveToNext()) {
                found.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return found;
    }

    private static byte[] decrypt(File file) throws IOException {
        // Fails unless Crypto reports the file encrypted, so every caller also checks that it was
        // encrypted.
        assertTrue(new Crypto().isEncrypted(file));
        try (InputStream inputStream = new DecryptInputStream(new FileInputStream(file), new Crypto())) {
            return inputStream.readAllBytes();
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run, so a failure repeats.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static byte[] zip(Object... namesAndBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and bytes, as in zip("a.txt", bytesA, "b.txt",
            // bytesB).
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zipOutputStream.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zipOutputStream.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] pdf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                // Helvetica is one of the standard 14 fonts, so no font file is embedded; the text
                // starts 50 points from the left and 700 up.
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            document.save(bytes);
        }
        return bytes.toByteArray();
    }
}
