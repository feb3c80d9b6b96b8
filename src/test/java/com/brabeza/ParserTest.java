/*
 * Tests the two parsers against workbooks written with Apache POI into a temporary folder.
 * writeBook builds the same sheet in either format, save writes and closes it, and assertBook
 * checks what SpreadsheetParser reads from .xls and ExcelParser from .xlsx. Each load test parses
 * one file twice with the same parser instance, so anything left over from the first call must not
 * change the second result. Other cases check that a missing file raises ImportException and that
 * a reference column placed after a custom column still decides which rows are kept.
 */
package com.brabeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The workbook is closed here, so callers must not use it after saving; the file sits in the
     * rule's folder, which JUnit removes after each test.
     */
    private String save(Workbook wb, String name) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        wb.close();
        return file.getPath();
    }

    // the empty-text header marks the reference column, the other two are custom columns;
    // the row between the two data rows has no reference and is skipped, while a number
    // in the reference cell keeps its row
    private String writeBook(Workbook wb, String name) throws IOException {
        Sheet sheet = wb.createSheet();
        Row heading = sheet.createRow(0);
        heading.createCell(0).setCellValue("");
        heading.createCell(1).setCellValue("Color");
        heading.createCell(2).setCellValue("Size");
        Row row = sheet.createRow(1);
        row.createCell(0).setCellValue("a.txt");
        row.createCell(1).setCellValue("red");
        // This is a numeric cell, and assertBook expects it back as the text "42" in the second
        // custom slot.
        row.createCell(2).setCellValue(42);
        sheet.createRow(2).createCell(1).setCellValue("blue");
        row = sheet.createRow(3);
        row.createCell(0).setCellValue("b");
        row.createCell(1).setCellValue("green");
        row.createCell(2).setCellValue("L");
        row = sheet.createRow(4);
        row.createCell(0).setCellValue(7);
        row.createCell(1).setCellValue("gray");
        return save(wb, name);
    }

    private void assertBook(SheetData data) {
        assertEquals("Color", data.customColumnNames[0]);
        assertEquals("Size", data.customColumnNames[1]);
        // Only two custom headers exist, so the third name slot stays null.
        assertNull(data.customColumnNames[2]);
        assertEquals(3, data.rows.size());
        DataRow first = data.rows.get(0);
        assertEquals("a.txt", first.reference);
        assertEquals("red", first.customValues[0]);
        assertEquals("42", first.customValues[1]);
        DataRow second = data.rows.get(1);
        assertEquals("b", second.reference);
        assertEquals("green", second.customValues[0]);
        assertEquals("L", second.customValues[1]);
        // The third kept row comes from the numeric reference 7 and has no Size cell; only its
        // Color value is checked.
        assertEquals("gray", data.rows.get(2).customValues[0]);
    }

    // the same parser reads the book twice and gives the same columns both times
    @Test
    public void loadFileReadsXls() throws Exception {
        SpreadsheetParser parser = new SpreadsheetParser();
        String path = writeBook(new HSSFWorkbook(), "book.xls");
        assertBook(parser.loadFile(path));
        assertBook(parser.loadFile(path));
    }

    @Test
    public void parseWorkbookReadsXlsx() throws Exception {
        ExcelParser parser = new ExcelParser();
        String path = writeBook(new XSSFWorkbook(), "book.xlsx");
        assertBook(parser.parseWorkbook(path));
        assertBook(parser.parseWorkbook(path));
    }

    @Test
    public void missingFileGivesImportException() {
        String missing = new File(folder.getRoot(), "missing").getPath();
        // Neither path is ever created, so both loads have to fail while opening the file and
        // report it as ImportException.
        assertThrows(ImportException.class, () -> new SpreadsheetParser().loadFile(missing + ".xls"));
        assertThrows(ImportException.class, () -> new ExcelParser().parseWorkbook(missing + ".xlsx"));
    }

    // a row is blank by its reference cell wherever that column stands, not by how many cells it has
    @Test
    public void xlsRowWithReferenceInLaterColumnIsRead() throws Exception {
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        Row heading = sheet.createRow(0);
        heading.createCell(0).setCellValue("Color");
        heading.createCell(1).setCellValue("");
        // The only cell sits at index 1, under the empty header, with nothing under Color; the row
        // must still be kept because its reference cell holds text.
        sheet.createRow(1).createCell(1).setCellValue("a.txt");
        SheetData data = new SpreadsheetParser().loadFile(save(wb, "later.xls"));
        assertEquals(1, data.rows.size());
        assertEquals("a.txt", data.rows.get(0).reference);
    }
}
