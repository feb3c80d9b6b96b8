/*
 * Reads the first sheet of an .xlsx workbook into a SheetData. The header row maps each column
 * heading to a numeric column type kept in result.columnTypes, and each later non-blank row is
 * read cell by cell, according to its column's type, into a DataRow. Classification text is split
 * on commas into Category objects, which are shared through result.categoryMap and tied to rows by
 * Assignment entries. Once all rows are read, a second pass links rows to payment rows by
 * comparing entry indexes. The helpers read the result field, so column types exist only after
 * parseWorkbook has handled the header, and each call starts a new result.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelParser {
    /**
     * Output of the current parseWorkbook call; columnType and isBlankRow read its columnTypes, so
     * they return meaningful types only after the header row has been mapped.
     */
    private SheetData result;
    /**
     * Count of unrecognised headings given custom types from 13 upward; it also bounds how many
     * custom values are copied into each DataRow.
     */
    int extraColumnCount = 0;
    /**
     * Table of 26 strings built by the static block; entries serve as header names, message parts
     * and comparison text, picked by index.
     */
    private static final String[] strings;
    // Decodes the XOR-obfuscated string table
    static {
        String[] as = new String[26];
        for (int k = 0; k < as.length; k++) {
            String s = "";
            char[] cs = s.toCharArray();
            int j = 0;
            while (j < cs.length) {
                int nm;
                // The key depends on the character's position modulo 5, so keys repeat every five
                // characters; position 7 gives 7 % 5 = 2 and key 123, and position 4 falls to the
                // default 13.
                switch (j % 5)
                {
                    default:
                        nm = 13;
                        break;
                    case 0:
                        nm = 29;
                        break;
                    case 1:
                        nm = 15;
                        break;
                    case 2:
                        nm = 123;
                        break;
                    case 3:
                        nm = 112;
                        break;
                }

                // XOR with the same key both encodes and decodes, so each character is restored in
                // place before the array becomes a string.
                cs[j] = (char)(cs[j] ^ nm);
                j++;
            }
            as[k] = (new String(cs)).intern();
        }
        strings = as;
    }

    /**
     * Text cells are compared, lowercased, with table entry 25. Cells without a text value fall
     * back to a numeric test, so 2 gives true and 0 or -1 give false. A text cell that does not
     * match returns false without any numeric test, and any second failure also gives false.
     */
    private boolean isTruthy(XSSFCell cell) {
        try {
            String text = cell.getRichStringCellValue().getString();
            return text.toLowerCase().equals(strings[25]);
        }
        catch (Exception e1) {
            try {
                return cell.getNumericCellValue() > 0.0;
            }
            catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Columns absent from the map get -1, which the row loop treats as a column to skip; that
     * covers missing headings and unknown headings after the custom slots run out.
     */
    private int columnType(int col) {
        Integer value = result.columnTypes.get(col);
        if (null == value) {
            return -1;
        } else
            return value.intValue();
    }

    /**
     * Concatenates the text of cells whose column type is 0, 1, 3, 4 or 6 and calls the row blank
     * when the result trims to nothing. Cells in columns of any other type are not read, so a row
     * holding values only in those columns counts as blank. getLastCellNum returns -1 for a row
     * with no cells, so the loop does not run and the row is blank.
     */
    private boolean isBlankRow(XSSFRow aRow) {
        short i = 0;
        short cnt = aRow.getLastCellNum();
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < cnt; i++) {
            XSSFCell cell = aRow.getCell(i);
            switch (this.columnType(i)) {
                case 0 : {
                    try {
                        sb.append(readCellText(cell));
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                case 1 : {
                    try {
                        sb.append(readCellText(cell));
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                case 6 : {
                    try {
                        sb.append(readCellText(cell));
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                case 3 : {
                    try {
                        sb.append(readCellText(cell));
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                case 4 : {
                    try {
                        sb.append(readCellText(cell));
                    }
                    catch (Exception e) {
                    }
                    break;
                }
            }
        }
        return sb.toString().trim().length() > 0 ? false : true;
    }

    /**
     * Returns the text value, or else the numeric value truncated to a long, so 12.9 becomes "12"
     * and -3.5 becomes "-3"; it returns an empty string when both reads fail, including for a null
     * cell.
     */
    private String readCellText(XSSFCell aCell) {
        String result = "";
        try {
            result = aCell.getRichStringCellValue().getString();
        }
        catch (Exception e1) {
            try {
                result = Long.toString((long)aCell.getNumericCellValue());
            }
            catch (Exception e2) {
            }
        }
        return result;
    }

    // True when the candidate without its last extension equals the base
    private boolean matchesBaseName(String aBase, String aCandidate) {
        try {
            // For base "5", candidate "5.1" matches and "5.1.2" does not; a candidate with no dot
            // gives lastIndexOf -1, substring throws, and the result is false.
            return aBase.equals(aCandidate.substring(0, aCandidate.lastIndexOf('.')));
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws ImportException when the file cannot be opened or read as a workbook, or when a date,
     * quantity, amount, entry index, reason or group cell in a data row cannot be read. rowIdx
     * advances at the end of the loop body, so rows left by continue (blank rows and rows marked
     * failed) do not advance it, and later rows get the lower index in messages and defaults.
     */
    public SheetData parseWorkbook(String filePath) throws ImportException {
        int rowIdx = 0;
        // Category ids start at 1 and grow by one for each new distinct name in the order names
        // are first seen.
        int catId = 1;
        FileInputStream is;
        XSSFWorkbook workbook;
        XSSFSheet sheet;
        Iterator<?> rowIterator, subIterator, keyIterator;
        result = new SheetData();
        // Reset with the new result so that custom slots from an earlier call are not reused.
        this.extraColumnCount = 0;
        try {
            is = new FileInputStream(filePath);
            workbook = new XSSFWorkbook(is);
        }
        catch (IOException e) {
            // An IOException while opening or reading the file is wrapped with table entry 9 as
            // the message.
            throw new ImportException(e, strings[9]);
        }

        sheet = workbook.getSheetAt(0);
        // Keyed by entry index text and sorted, so the linking pass walks keys in string order; a
        // later row with the same entry index replaces the earlier one.
        TreeMap<String, DataRow> paymentMap = new TreeMap<>();
        rowIterator = sheet.rowIterator();
        while (rowIterator.hasNext()) {
            XSSFRow row = (XSSFRow)rowIterator.next();
            // For each row, iterate through each columns
            if (0 == rowIdx) {
                int j = 0;
                // Each heading is compared with the known names in turn and the first match sets
                // the type. A heading that matches none takes the next custom type while
                // customColumnNames has room, so the third unknown heading gets type 15 and its
                // name goes to index 2; later unknown headings get no type and their columns are
                // skipped.
                while (j < row.getLastCellNum()) { // Header record
                    XSSFCell cell = row.getCell(j);
                    if (null != cell) {
                        String colName = readCellText(cell);
                        if (colName.equals(strings[17])) {
                            result.columnTypes.put(j, 4);
                        } else if (colName.equals(strings[15])) {
                            result.columnTypes.put(j, 3);
                        } else if (colName.equals(strings[23])) {
                            result.columnTypes.put(j, 1);
                        } else if (colName.equals(strings[24])) {
                            result.columnTypes.put(j, 0);
                        } else if (colName.equals(strings[3])) {
                            result.columnTypes.put(j, 2);
                        } else if (colName.equals(strings[14])) {
                            result.columnTypes.put(j, 5);
                        } else if (colName.equals(strings[20])) {
                            result.columnTypes.put(j, 6);
                        } else if (colName.equals(strings[8])) {
                            result.columnTypes.put(j, 7);
                        } else if (colName.equals(strings[19])) {
                            result.columnTypes.put(j, 8);
                        } else if (colName.equals(strings[1])) {
                            result.columnTypes.put(j, 9);
                        } else if (colName.equals(strings[11])) {
                            result.columnTypes.put(j, 10);
                        } else if (colName.equals(strings[13])) {
                            result.columnTypes.put(j, 11);
                        } else if (colName.equals(strings[7])) {
                            result.columnTypes.put(j, 12);
                        } else if (colName.equals(strings[18])) {
                            result.columnTypes.put(j, 43);
                        } else if (colName.equals(strings[16])) {
                            result.columnTypes.put(j, 44);
                        } else if (this.extraColumnCount < result.customColumnNames.length) {
                            result.columnTypes.put(
                                j, 13 + this.extraColumnCount);
                            result.customColumnNames[this.extraColumnCount++] = colName;
                        }
                    }
                    j++;
                }
            } else {
                // Per-row defaults: quantity 1, entry index and invoice number taken from rowIdx,
                // flags false, and no group; a column that is missing or has a missing cell leaves
                // its default.
                String referenceStr = null;
                Date entryDateD = null;
                Date entryDateE = null;
                double priceDouble = 0.0;
                String classificationStr = null;
                String entryTypeStr = null;
                int amountCents = 0;
                int qtyInt = 1;
                String reasonStr = null;
                boolean isCredit = false;
                boolean isDebit = false;
                IdGroup groupTo = null;
                boolean failed = false;
                String[] extras = new String[30];
                // Starts each row from the shared default custom values so unfilled custom columns
                // keep them; defaultCustomValues needs at least 30 entries or arraycopy throws.
                System.arraycopy(
                    SheetData.defaultCustomValues, 0, extras, 0, extras.length);
                String entryIndex = Integer.toString(rowIdx);
                boolean paymentSent = false;
                int invoiceNumberInt = rowIdx;
                // Blank rows are skipped before any cell is read, so an empty trailing row cannot
                // raise an ImportException.
                if (this.isBlankRow(row)) {
                    continue;
                }
                short colIdx = 0;
                int cnt = row.getLastCellNum();
                while (colIdx < cnt) {
                    XSSFCell cell = row.getCell(colIdx);
                    int colType = this.columnType(colIdx);
                    // Untyped columns and missing cells are skipped, which leaves the matching
                    // variable at its default.
                    if ((-1 == colType) || (null == cell)) {
                        colIdx++;
                        continue;
                    }
                    // Only the invoice number case sets failed; it is cleared per cell so a later
                    // column starts clean.
                    failed = false;
                    switch (colType) {
                        case 1 : {
                            try {
                                // An unreadable date aborts the whole import. The message carries
                                // rowIdx + 1, so the first data row (rowIdx 1) is reported as 2,
                                // which is the sheet's row number when no earlier rows were
                                // skipped.
                                entryDateE = cell.getDateCellValue();
                            }
                            catch (Exception e) {
                                throw new ImportException(
                                    e, strings[12] + Integer.toString(rowIdx + 1) + strings[21]);
                            }
                            break;
                        }
                        case 7 : {
                            try {
                                // The cast truncates, so 2.7 becomes a quantity of 2.
                                qtyInt = (int)cell.getNumericCellValue();
                            }
                            catch (Exception e) {
                                throw new ImportException(
                                    e, strings[5] + Integer.toString(rowIdx + 1) + strings[21]);
                            }
                            break;
                        }
                        case 3 : {
                            try {
                                entryDateD = cell.getDateCellValue();
                            }
                            catch (Exception e) {
                                throw new ImportException(
                                    e, strings[10] + Integer.toString(rowIdx + 1) + strings[21]);
                            }
                            break;
                        }
                        case 4 : {
                            try {
                                referenceStr = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                referenceStr = "";
                            }
                            break;
                        }
                        case 2 : {
                            try {
                                classificationStr = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                classificationStr = "";
                            }
                            break;
                        }
                        case 0 : {
                            try {
                                // A price that is not numeric becomes 0, and a zero price later
                                // forces the row's credit flag to true.
                                priceDouble = cell.getNumericCellValue();
                            }
                            catch (Exception e) {
                                priceDouble = 0;
                            }
                            break;
                        }
                        case 6 : {
                            try {
                                // The amount becomes whole cents. Rounding matters here: 0.29 *
                                // 100 is 28.999999999999996 in double, which a plain cast would
                                // turn into 28, while Math.round gives 29.
                                amountCents = (int)Math.round(cell.getNumericCellValue() * 100.0);
                            }
                            catch (Exception e) {
                                throw new ImportException(e, strings[2] + Integer.toString(rowIdx + 1) + strings[21]);
                            }
                            break;
                        }
                        case 5 : {
                            try {
                                entryTypeStr = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                // A non-text type cell leaves the entry type null rather than
                                // empty, unlike reference and classification.
                                entryTypeStr = null;
                            }
                            break;
                        }
                        case 8 : {
                            try {
                                entryIndex = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                try {
                                    // BigDecimal's plain string avoids exponent form: 12345678901
                                    // read as a double prints as 1.2345678901E10 with
                                    // Double.toString but as 12345678901 here. When the plain text
                                    // ends with table entry 0, everything from the last dot on is
                                    // cut off.
                                    entryIndex = BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString();
                                    if (entryIndex.endsWith(strings[0])) {
                                        entryIndex = entryIndex.substring(0, entryIndex.lastIndexOf('.'));
                                    }
                                }
                                catch (Exception ee) {
                                    // The exception from the text read, not the numeric one, is
                                    // attached to the error.
                                    throw new ImportException(e, strings[4] + Integer.toString(rowIdx + 1) + strings[21]);
                                }
                            }
                            break;
                        }
                        case 43 : {
                            // Credit, payment-sent and debit flags all go through isTruthy, so
                            // they accept either matching text or a positive number.
                            isCredit = this.isTruthy(cell);
                            break;
                        }
                        case 10 : {
                            paymentSent = isTruthy(cell);
                            break;
                        }
                        case 44 : {
                            isDebit = isTruthy(cell);
                            break;
                        }
                        case 11 : {
                            try {
                                invoiceNumberInt = (int)cell.getNumericCellValue();
                            }
                            catch (Exception e) {
                                // An unreadable invoice number drops the row instead of aborting
                                // the import: the column loop stops, and the row is skipped below
                                // without being added.
                                failed = true;
                            }
                            break;
                        }
                        case 12 : {
                            try {
                                reasonStr = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                try {
                                    // Numeric reasons keep Double's text form, so 5 is stored as
                                    // "5.0".
                                    reasonStr = Double.toString(cell.getNumericCellValue());
                                }
                                catch (Exception ee) {
                                    throw new ImportException(
                                        e, strings[22] + Integer.toString(rowIdx + 1) + strings[21]);
                                }
                            }
                            break;
                        }
                        case 9 : {
                            String allGroups = "";
                            try {
                                allGroups = cell.getRichStringCellValue().getString();
                            }
                            catch (Exception e) {
                                try {
                                    // A numeric groups cell is turned into text; when that text
                                    // ends with table entry 0, its last two characters are cut off
                                    // before it is split.
                                    allGroups = Double.toString(cell.getNumericCellValue());
                                    if (allGroups.endsWith(strings[0])) {
                                        allGroups = allGroups.substring(0, allGroups.length() - 2);
                                    }
                                }
                                catch (Exception ee) {
                                    // ok
                                }
                            }
                            // A blank groups cell leaves the row without a group. Otherwise each
                            // comma-separated piece is trimmed and parsed as an int, so "3, 7"
                            // gives items 3 and 7, while "3,,7" has an empty piece whose parse
                            // fails and aborts the import.
                            if ((allGroups == null) || (allGroups.trim().length() <= 0) || (allGroups.equals(""))) {
                                groupTo = null;
                            } else {
                                groupTo = new IdGroup();
                                int start = 0;
                                int end = allGroups.indexOf(',');
                                while (end >= 0) {
                                    String strValue = allGroups.substring(start, end).trim();
                                    try {
                                        groupTo.add(new IdItem(Integer.parseInt(strValue)));
                                    }
                                    catch (NumberFormatException e) {
                                        throw new ImportException(e, strings[6] + Integer.toString(rowIdx + 1) + strings[21]);
                                    }
                                    start = end + 1;
                                    end = allGroups.indexOf(',', start);
                                }
                                // The text after the last comma, or the whole value if there is no
                                // comma, is the final item.
                                String strValue = allGroups.substring(start).trim();
                                try {
                                    groupTo.add(new IdItem(Integer.parseInt(strValue)));
                                }
                                catch (NumberFormatException e) {
                                    throw new ImportException(
                                        e, strings[6] + Integer.toString(rowIdx + 1) + strings[21]);
                                }
                            }
                            break;
                        }
                        case 13 :
                        case 14 :
                        case 15 :
                        case 16 :
                        case 17 :
                        case 18 :
                        case 19 :
                        case 20 :
                        case 21 :
                        case 22 :
                        case 23 :
                        case 24 :
                        case 25 :
                        case 26 :
                        case 27 :
                        case 28 :
                        case 29 :
                        case 30 :
                        case 31 :
                        case 32 :
                        case 33 :
                        case 34 :
                        case 35 :
                        case 36 :
                        case 37 :
                        case 38 :
                        case 39 :
                        case 40 :
                        case 41 :
                        case 42 : {
                            // Custom types map to extras slots by subtracting 13, so type 15 fills
                            // extras[2]; the 30 cases match the 30 slots of extras.
                            extras[colType - 13] = this.readCellText(cell);
                            break;
                        }
                        default :
                            break;
                    }
                    if (failed) {
                        // Stops reading further cells once the row is marked failed, so no later
                        // column can raise an error for it.
                        break;
                    }
                    colIdx++;
                }
                if (failed) {
                    continue;
                }
                // Built after every cell is read because the constructor needs the date, amount
                // and index fields together.
                DataRow dataRow = new DataRow(
                    rowIdx,
                    entryIndex,
                    referenceStr,
                    entryDateD,
                    entryDateE,
                    priceDouble,
                    entryTypeStr,
                    amountCents);
                // Every row with a non-empty entry index is registered as a possible payment,
                // including rows that will themselves look for a payment.
                if ((null != entryIndex) && (entryIndex.length() > 0)) {
                    paymentMap.put(entryIndex, dataRow);
                }
                dataRow.setQuantity(Integer.valueOf(qtyInt));
                if (null != groupTo) {
                    dataRow.setIdGroup(groupTo);
                }
                dataRow.setPaymentSent(paymentSent ? Boolean.TRUE : Boolean.FALSE);
                dataRow.setCredit(isCredit ? Boolean.TRUE : Boolean.FALSE);
                // A zero price makes the row a credit whatever the credit column said; otherwise
                // the value set just above is kept.
                dataRow.setCredit((priceDouble == 0.0 ? Boolean.TRUE : dataRow.getCredit()));
                dataRow.setDebit(isDebit ? Boolean.TRUE : Boolean.FALSE);
                dataRow.setInvoiceNumber(Integer.valueOf(invoiceNumberInt));
                if (null != reasonStr) {
                    dataRow.setReason(reasonStr);
                }
                int i = 0;
                // Only the custom columns found in the header are copied, matching the slots named
                // in customColumnNames.
                while (i < this.extraColumnCount) {
                    dataRow.setCustomValue(i, extras[i]);
                    i++;
                }
                result.rows.add(dataRow);
                // Categories are keyed by their trimmed name in categoryMap, so rows that share a
                // name share one Category. For example, "Food, Travel" on one row and "Travel" on
                // a later row create Food with id 1 and Travel with id 2, and the second row
                // reuses Travel.
                if ((null != classificationStr) && (classificationStr.length() > 0)) {
                    Category cat;
                    Assignment assignment;
                    int commaPos = classificationStr.indexOf(',');
                    // A value with no comma, or one whose first character is a comma (commaPos 0),
                    // is treated as a single name after trimming.
                    if (commaPos <= 0) {
                        classificationStr = classificationStr.trim();
                        if (classificationStr.length() > 0) {
                            if (!result.categoryMap.containsKey(classificationStr)) {
                                cat = new Category(catId++, classificationStr.trim());
                                result.categoryMap.put(classificationStr, cat);
                                result.categories.add(cat);
                            } else {
                                cat = result.categoryMap.get(classificationStr);
                            }
                            assignment = new Assignment(dataRow, cat);
                            result.assignments.add(assignment);
                        }
                    } else {
                        String strValue;
                        int start = 0;
                        int end = classificationStr.indexOf(',');
                        while (end >= 0) {
                            // Each comma-separated part is trimmed and gets its own Assignment, so
                            // "A, B" assigns the row to both A and B.
                            strValue = classificationStr.substring(start, end).trim();
                            if (!result.categoryMap.containsKey(strValue)) {
                                cat = new Category(catId++, strValue);
                                result.categoryMap.put(strValue, cat);
                                result.categories.add(cat);
                            } else {
                                cat = result.categoryMap.get(strValue);
                            }
                            assignment = new Assignment(dataRow, cat);
                            result.assignments.add(assignment);
                            start = end + 1;
                            end = classificationStr.indexOf(',', start);
                        }
                        strValue = classificationStr.substring(start).trim();
                        if (!result.categoryMap.containsKey(strValue)) {
                            cat = new Category(catId++, strValue);
                            result.categoryMap.put(strValue, cat);
                            result.categories.add(cat);
                        } else {
                            cat = result.categoryMap.get(strValue);
                        }
                        assignment = new Assignment(dataRow, cat);
                        result.assignments.add(assignment);
                    }
                }
            }
            rowIdx++;
        }
        // Payments are linked only after every row is read, because a row's payment may come later
        // in the sheet. Each row is checked against every key: a row with entry index "7" and keys
        // "7.1" and "7.2" gets setPayment for "7.1" and then for "7.2" in key order, while its own
        // key "7" has no dot and does not match.
        subIterator = result.rows.iterator();
        while (subIterator.hasNext()) {
            DataRow dataRow = (DataRow)subIterator.next();
            keyIterator = paymentMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                if (this.matchesBaseName(dataRow.entryIndex, key)) {
                    dataRow.setPayment(
                        paymentMap.get(key));
                }
            }
        }
        return result;
    }
}
