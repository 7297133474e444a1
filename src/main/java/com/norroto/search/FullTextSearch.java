/*
 * Turns the files of a downloaded unit's folder into plain text and writes one full-text row per
 * file into an SQLite database. The three public entry points differ only in the extensions they
 * pick and in how they read text. Markup files have their tags blanked, and PDFs go through
 * PDFBox. All three hand off to index, which opens the database, creates the table on first use,
 * walks the folder and inserts the rows.
 */
package com.norroto.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norroto.NorrotoApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Stores the text of a unit's documents in the FTS4 table documents of the database search.db, so
 * that "content MATCH ?" finds them with their publication, unit and path.
 */
public class FullTextSearch {

    public static final String DATABASE_NAME = "search.db";

    /**
     * Lets each indexer pass its own way of turning a file into text; unlike
     * java.util.function.Function, it may throw IOException.
     */
    private interface TextReader {
        String read(File file) throws IOException;
    }

    public static void indexMaker(String folder, String publicationId, String downloadUnitId) throws IOException {
        index(folder, publicationId, downloadUnitId, new String[]{"htm", "html"}, FullTextSearch::readWithoutTags);
    }

    public static void indexEssia(String folder, String publicationId, String downloadUnitId) throws IOException {
        index(folder, publicationId, downloadUnitId, new String[]{"xml"}, FullTextSearch::readWithoutTags);
    }

    public static void indexPdf(String folder, String publicationId, String downloadUnitId) throws IOException {
        index(folder, publicationId, downloadUnitId, new String[]{"pdf"}, file -> {
            // Closing the loaded PDF through try-with-resources happens once its text has been
            // taken.
            try (PDDocument document = Loader.loadPDF(file)) {
                return new PDFTextStripper().getText(document);
            }
        });
    }

    private static String readWithoutTags(File file) throws IOException {
        // Each tag becomes a space rather than nothing, so "<b>alpha</b><i>beta</i>" gives " alpha
        // beta " and the two words stay separate tokens for MATCH.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ");
    }

    private static void index(String folder, String publicationId, String downloadUnitId, String[] extensions, TextReader textReader) throws IOException {
        try (SQLiteDatabase database = NorrotoApplication.getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null)) {
            // IF NOT EXISTS lets every call run this; only the first call on a new database
            // creates the table.
            database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS documents USING fts4(publicationId, downloadUnitId, path, content)");
            // The true flag makes listFiles descend into subfolders, so pages such as
            // pages/one.html are found too.
            for (File file : FileUtils.listFiles(new File(folder), extensions, true)) {
                // Rows are only added: indexing the same unit again leaves its earlier rows in
                // place. The path is the file's path as listed, so it starts with the folder
                // argument.
                database.execSQL("INSERT INTO documents (publicationId, downloadUnitId, path, content) VALUES (?, ?, ?, ?)",
                        new Object[]{publicationId, downloadUnitId, file.getPath(), textReader.read(file)});
            }
        }
    }
}
