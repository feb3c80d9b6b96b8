/*
 * Reads the first sheet of a binary workbook through Apache POI and builds a SheetData from it.
 * The first row that the row iterator returns is treated as a header: its labels are matched
 * against the static strings table and give each column a numeric type code, and unmatched labels
 * become custom columns. Later rows become DataRow objects. Their comma-separated classification
 * text produces Category and Assignment entries, and non-empty entry indexes are kept in a key
 * map. After all rows are read, each row is linked to the map rows whose key, cut at the last '.',
 * equals its own entry index. loadFile resets the shared fields result and customColumnCount, and
 * the helpers getColumnType and isRowBlank read result.columnTypes, which the header pass fills
 * first.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Parser class which reads binary Excel 97-2003 document
 *
 * Provide public method loadFile(file_string_path)
 */
public class SpreadsheetParser {
    /**
     * The SheetData being built by the current loadFile call. It is replaced at the start of each
     * call, and getColumnType reads its columnTypes map.
     */
    private SheetData result;
    /**
     * Number of custom column slots assigned from the header row. It also limits how many custom
     * values are copied into each DataRow.
     */
    int customColumnCount = 0;



    /**
     * Reads the cell as lowercased text and returns whether it equals strings[25]. A text cell
     * that does not match returns false without trying the number. A numeric read happens only
     * when the text read throws. Then a value above zero gives true: 2.0 gives true, while 0 and
     * -1 give false. Any other failure gives false.
     */
    private boolean isTrueCell(HSSFCell cell) {

        // a text cell is compared with the expected word first
        try {
            String result = cell.getRichStringCellValue().getString().toLowerCase();

            if (!result.equals(strings[25]))
                return false;
            else
                return true;
        } catch (Exception e) {    // not a string ..trying another
            try {
                // otherwise a positive numeric value counts as true
                if (cell.getNumericCellValue() > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e3) {
                return false;
            }
        }
    }

    /**
     * Returns the type code that the header row stored for this column, or -1 for a column the
     * header left unmapped.
     */
    private int getColumnType(int col) {
        Integer value = result.columnTypes.get(col);
        if (value == null)
            return -1;
        else
            return value.intValue();
    }

    // this checks if all cell which we consider "data cells" are empty
    private boolean isRowBlank(HSSFRow row) {
        // Only columns of types 0, 1, 3, 4 and 6 are concatenated. A row whose only content is in
        // other mapped columns, such as classification or custom columns, therefore counts as
        // blank. A null cell adds "" because getCellText catches the failure.
        int lastCellNum = row.getLastCellNum();
        StringBuffer sb = new StringBuffer();
        // HSSFRow.getLastCellNum is one past the last cell index, and -1 for a row with no cells.
        // In that case the loop never runs and the row is reported blank.
        for (short k = 0; k < lastCellNum; k++) {
            HSSFCell cell = row.getCell(k);
            int columnType = getColumnType(k);
            switch (columnType) {
                case 0:
                    try {
                        sb.append(getCellText(cell));
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    try {
                        sb.append(getCellText(cell));
                    } catch (Exception e) {
                    }
                    break;
                case 3:
                    try {
                        sb.append(getCellText(cell));
                    } catch (Exception e) {
                    }
                    break;
                case 4:
                    try {
                        sb.append(getCellText(cell));
                    } catch (Exception e) {
                    }
                    break;
                case 6:
                    try {
                        sb.append(getCellText(cell));
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        // Blank means the concatenated text is empty after trimming, so whitespace-only cells do
        // not keep a row.
        return sb.toString().trim().length() > 0 ? false : true;
    }

    // this method is for custom columns - it return string value of cell
    private String getCellText(HSSFCell cell) {
        // Tries the text value first. If that throws, it uses the numeric value truncated toward
        // zero, so 12.9 gives "12" and -3.7 gives "-3". If both reads throw, including for a null
        // cell, the result is "".
        String value = "";
        try {
            value = cell.getRichStringCellValue().getString();
        } catch (Exception e) {
            try {
                value = Long.toString((long) cell.getNumericCellValue());
            } catch (Exception e2) {
                value = "";
            }
        }
        return value;
    }

    /**
     * Compares base with candidate up to its last '.': base "7" matches "7.2", and base "7.2"
     * matches "7.2.1". A candidate without a dot makes substring(0, -1) throw, and a null base
     * throws on equals. Both cases give false.
     */
    private boolean isSameBaseName(String base, String candidate) {

        boolean isSame = false;
        try {
            int dotIndex = candidate.lastIndexOf('.');
            isSame = base.equals(candidate.substring(0, dotIndex));
        } catch (Exception e) {
            isSame = false;
        }
        return isSame;
    }

    /**
     * Function which is doing all job
     * it loads EXCEL file and extracting/converting all needed information to SheetData object
     * it also links each row to the rows whose key has its entry index as base name
     *
     * @param filePath - file name which is about to parse
     * @throws ImportException
     * @return result - SheetData result of parser
     */

    public SheetData loadFile(String filePath) throws ImportException {

        // k holds the first comma position in a classification, and j indexes custom columns.
        int k, j = 0;

        // Fresh result and custom count on every call, so values from an earlier file do not carry
        // over.
        result = new SheetData();
        customColumnCount = 0;

        HSSFWorkbook wb = null;
        try {
            // Any IOException from opening or reading the workbook is rethrown as ImportException
            // with the strings[21] message.
            POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(filePath));
            wb = new HSSFWorkbook(fs);
        } catch (IOException e) {
            throw new ImportException(e, strings[21]);
        }

        /*
            Starting file parsing from first row - assuming that there is heading row present
         */
        HSSFSheet sheet = wb.getSheetAt(0);
        // Next category id. It starts at 1 and grows by one for each new category name across the
        // whole file.
        int lastId = 1;
        // Value 0 means the header has not been read yet. Afterwards it counts processed data
        // rows, and it serves as row id, default entry index, default invoice number and, plus
        // one, as the row number in error messages. Skipped blank rows and dropped rows do not
        // advance it.
        int lastRowId = 0;

        // Entry index to DataRow, kept in sorted key order. A repeated index replaces the earlier
        // row.
        TreeMap<String, DataRow> paymentMap = new TreeMap<String, DataRow>();

        // rowIterator yields only rows present in the file, so fully absent rows never reach this
        // loop.
        Iterator rowIt = sheet.rowIterator();
        for (; rowIt.hasNext(); ) {
            // Per-row defaults are kept when a column is absent or its cell is null: price 0,
            // quantity 1, no dates, no group, and all flags false.
            Date entryDateD = null;
            Date entryDateE = null;
            double priceDouble = 0;
            int amountCents = 0;
            String classificationStr = null;
            String entryTypeStr = null;
            String referenceStr = null;
            int qtyInt = 1;
            String reasonStr = null;
            boolean isCredit = false;
            boolean isDebit = false;
            IdGroup groupTo = null;

            HSSFRow row = (HSSFRow) rowIt.next();

            // -----  checking if this is heading row ------
            if (lastRowId == 0) {
                // check and save column positions
                for (int i = 0; i < row.getLastCellNum(); i++) {

                    HSSFCell cell = row.getCell(i);
                    if (cell == null) {
                        continue;
                    }

                    // The first label that matches wins, and each matched label gets a fixed type
                    // code. A label matching none becomes custom type 13 + n while slots remain in
                    // customColumnNames. After that it stays unmapped (-1). Two columns with the
                    // same label get the same type, and the later column's value wins because
                    // cells are read left to right.
                    String cellValue = getCellText(cell);
                    if (cellValue.equals(strings[24])) {
                        result.columnTypes.put(i, 4);
                    } else if (cellValue.equals(strings[13])) {
                        result.columnTypes.put(i, 3);
                    } else if (cellValue.equals(strings[23])) {
                        result.columnTypes.put(i, 1);
                    } else if (cellValue.equals(strings[12])) {
                        result.columnTypes.put(i, 0);
                    } else if (cellValue.equals(strings[4])) {
                        result.columnTypes.put(i, 2);
                    } else if (cellValue.equals(strings[2])) {
                        result.columnTypes.put(i, 5);
                    } else if (cellValue.equals(strings[5])) {
                        result.columnTypes.put(i, 6);
                    } else if (cellValue.equals(strings[7])) {
                        result.columnTypes.put(i, 7);
                    } else if (cellValue.equals(strings[1])) {
                        result.columnTypes.put(i, 8);
                    } else if (cellValue.equals(strings[3])) {
                        result.columnTypes.put(i, 9);
                    } else if (cellValue.equals(strings[14])) {
                        result.columnTypes.put(i, 10);
                    } else if (cellValue.equals(strings[10])) {
                        result.columnTypes.put(i, 11);
                    } else if (cellValue.equals(strings[22])) {
                        result.columnTypes.put(i, 12);
                    } else if (cellValue.equals(strings[20])) {
                        result.columnTypes.put(i, 43);
                    } else if (cellValue.equals(strings[17])) {
                        result.columnTypes.put(i, 44);
                    } else if (customColumnCount < result.customColumnNames.length) {
                        // custom column
                        result.columnTypes.put(i, 13 + customColumnCount);
                        // The label is stored at the same slot index that the row's custom array
                        // and setCustomValue use.
                        result.customColumnNames[customColumnCount] = cellValue;
                        customColumnCount++;
                    }
                }
                // The header row is counted, so the first data row gets id 1.
                lastRowId++;
                continue;
            }

            // get each cell on this row and try to map it's correct column by column number
            String[] custom = new String[30];
            // There are 30 slots, one for each custom type 13 to 42. They start as the defaults,
            // so columns with empty cells keep the default value.
            System.arraycopy(SheetData.defaultCustomValues, 0, custom, 0, custom.length);

            // Defaults to the row id as text, for example "3" for the third data row. A type 8
            // cell overrides it.
            String entryIndex = Integer.toString(lastRowId);
            boolean paymentSent = false;
            // Without a type 11 column, the invoice number equals the row id.
            int invoiceNumberInt = lastRowId;
            // skip empty rows
            if (isRowBlank(row)) {
                // Blank rows are skipped before any cell is read and do not advance lastRowId.
                continue;
            }

            // Set only when the invoice-number cell is not numeric. The row is then dropped
            // silently instead of aborting the import.
            boolean isIllegalCellData = false;
            for (short i = 0; i < row.getLastCellNum(); i++) {
                HSSFCell cell = row.getCell(i);
                int columnType = getColumnType(i);
                // Unmapped columns and missing cells leave the defaults set above.
                if (columnType == -1 || cell == null) {
                    continue;
                }

                switch (columnType) {
                    case 0: {
                        try {
                            // A non-numeric price becomes 0, and a zero price later forces the
                            // credit flag to true.
                            priceDouble = cell.getNumericCellValue();
                        } catch (Exception e) {
                            priceDouble = 0;
                        }
                    }
                    break;
                    case 1: {
                        try {
                            // An unreadable date aborts the whole import. The message embeds
                            // lastRowId + 1 between strings[0] and strings[16].
                            entryDateE = cell.getDateCellValue();
                        } catch (Exception e) {
                            throw new ImportException(e, strings[0] + Integer.toString(lastRowId + 1) + strings[16]);
                        }
                    }
                    break;
                    case 2: {
                        try {
                            classificationStr = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            classificationStr = "";
                        }
                    }
                    break;
                    case 3: {
                        try {
                            entryDateD = cell.getDateCellValue();
                        } catch (Exception e) {
                            throw new ImportException(e, strings[11] + Integer.toString(lastRowId + 1) + strings[16]);
                        }
                    }
                    break;
                    case 4: {
                        try {
                            referenceStr = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            referenceStr = "";
                        }
                    }
                    break;
                    case 5: {
                        try {
                            entryTypeStr = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            entryTypeStr = null;
                        }
                    }
                    break;
                    case 6: {
                        try {
                            // Converted to whole cents with rounding: 19.99 gives 1999, and 12.345
                            // gives Math.round(1234.5) = 1235. The long result is narrowed to int.
                            amountCents = (int) Math.round(cell.getNumericCellValue() * 100.0);
                        } catch (Exception e) {
                            throw new ImportException(e, strings[19] + Integer.toString(lastRowId + 1) + strings[16]);
                        }
                    }
                    break;
                    case 7: {
                        try {
                            // Truncated toward zero, so 2.9 gives quantity 2.
                            qtyInt = (int) cell.getNumericCellValue();
                        } catch (Exception e) {
                            throw new ImportException(e, strings[8] + Integer.toString(lastRowId + 1) + strings[16]);
                        }
                    }
                    break;
                    case 8: {
                        try {
                            // Text is used as is. For a numeric cell, BigDecimal.toPlainString
                            // avoids exponent notation, so 1.0E7 becomes "10000000". Output ending
                            // with strings[9] is cut at its last '.'.
                            entryIndex = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            try {
                                entryIndex = BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString();   // we hope that string is a long number
                                if (entryIndex.endsWith(strings[9])) {
                                    entryIndex = entryIndex.substring(0, entryIndex.lastIndexOf('.'));  // taking non decimal part
                                }
                            } catch (Exception e2) {
                                throw new ImportException(e, strings[15] + Integer.toString(lastRowId + 1) + strings[16]);
                            }
                        }
                    }
                    break;
                    case 9: {
                        String allGroups = "";

                        // to handle numeric cells also ;)
                        try {
                            // Group ids may be typed as text or as a number. A number is rendered
                            // with Double.toString, and when the result ends with strings[9] its
                            // last two characters are dropped.
                            allGroups = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            try {
                                allGroups = Double.toString(cell.getNumericCellValue());
                                if (allGroups.endsWith(strings[9])) {
                                    allGroups = allGroups.substring(0, allGroups.length() - 2);
                                }
                            } catch (Exception e2) {
                            }
                        }

                        // Empty or whitespace-only text leaves the row without a group.
                        if (allGroups == null || allGroups.trim().length() <= 0 || allGroups.equals("")) {
                            groupTo = null;
                        } else {
                            groupTo = new IdGroup();

                            int offset = 0;
                            int nextOffset = 0;

                            // Splits on commas, trims each piece and parses it as an int: "3, 5,8"
                            // gives ids 3, 5 and 8. An empty piece, as in "3,,5" or a trailing
                            // comma, fails parseInt and aborts the import.
                            nextOffset = allGroups.indexOf(',');
                            while (nextOffset >= 0) {
                                String strId = allGroups.substring(offset, nextOffset).trim();
                                int intId;
                                try {
                                    intId = Integer.parseInt(strId);
                                } catch (NumberFormatException f) {
                                    throw new ImportException(f, strings[6] + Integer.toString(lastRowId + 1) + strings[16]);
                                }
                                groupTo.add(new IdItem(intId));
                                offset = nextOffset + 1;
                                nextOffset = allGroups.indexOf(',', offset);
                            }
                            String strId = allGroups.substring(offset).trim();
                            int intId;
                            try {
                                intId = Integer.parseInt(strId);
                            } catch (NumberFormatException f) {
                                throw new ImportException(f, strings[6] + Integer.toString(lastRowId + 1) + strings[16]);
                            }
                            groupTo.add(new IdItem(intId));
                        }
                    }
                    break;
                    case 10: {
                        // Read with the same text-or-positive-number rule as the credit and debit
                        // flags.
                        paymentSent = isTrueCell(cell);
                    }
                    break;
                    case 11: {
                        try {
                            // The number is truncated toward zero. A non-numeric cell marks the
                            // whole row to be dropped.
                            invoiceNumberInt = (int) cell.getNumericCellValue();
                        } catch (Exception e) {
                            isIllegalCellData = true;
                        }
                    }
                    break;
                    case 12: {
                        try {
                            // Numeric reasons are rendered with Double.toString, so 7 becomes
                            // "7.0".
                            reasonStr = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            try {
                                reasonStr = Double.toString(cell.getNumericCellValue());
                            } catch (Exception e2) {
                                throw new ImportException(e, strings[18] + Integer.toString(lastRowId + 1) + strings[16]);
                            }
                        }
                    }
                    break;

                    // processing custom columns (types 13 to 42)
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:

                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:

                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42: {
                        // Custom types 13 to 42 map to slots 0 to 29 in header order.
                        custom[columnType - 13] = getCellText(cell);
                    }
                    break;
                    case 43: {
                        isCredit = isTrueCell(cell);
                    }
                    break;
                    case 44: {
                        isDebit = isTrueCell(cell);
                    }
                    break;
                }
                if (isIllegalCellData) {
                    // Once the row is marked illegal, its remaining cells are not read.
                    break;
                }
            }
            if (isIllegalCellData) {
                continue;
            }

            // end of row processing

            DataRow dataRow = new DataRow(lastRowId, entryIndex, referenceStr, entryDateD, entryDateE, priceDouble, entryTypeStr, amountCents);

            // Only a non-empty index enters the key map. A later row with the same index replaces
            // the earlier entry.
            if (null != entryIndex && entryIndex.length() > 0) {
                paymentMap.put(entryIndex, dataRow);
            }

            // set extra properties
            dataRow.setQuantity(Integer.valueOf(qtyInt));
            // A row without a group column, or with an empty group cell, keeps the DataRow's own
            // group value.
            if (groupTo != null) {
                dataRow.setIdGroup(groupTo);
            }
            dataRow.setPaymentSent(Boolean.valueOf(paymentSent));
            dataRow.setCredit(Boolean.valueOf(isCredit));
            // A zero price forces credit to true whatever the credit column says. Otherwise the
            // value just set is kept.
            dataRow.setCredit((priceDouble == 0) ? Boolean.TRUE : dataRow.getCredit());
            dataRow.setDebit(Boolean.valueOf(isDebit));
            dataRow.setInvoiceNumber(Integer.valueOf(invoiceNumberInt));
            if (reasonStr != null) {
                dataRow.setReason(reasonStr);
            }

            // add custom columns to object
            for (j = 0; j < customColumnCount; j++) {
                // Only slots that the header assigned are copied, so unused slots stay unset on
                // the DataRow.
                dataRow.setCustomValue(j, custom[j]);
            }
            // The row is stored before categories are processed, so each Assignment refers to a
            // row already in result.rows.
            result.rows.add(dataRow);

            // process categories
            if (classificationStr != null && classificationStr.length() > 0) {
                k = classificationStr.indexOf(',');
                // The split branch runs only when a comma exists after position 0. Text such as
                // ",a" goes to the else branch and becomes one category named ",a".
                if (k > 0) {

                    int offset = 0;
                    int nextOffset = 0;

                    nextOffset = classificationStr.indexOf(',');
                    // Each comma-separated piece is trimmed and looked up by name. A new name gets
                    // the next lastId and is added to categoryMap and categories, and every piece
                    // gets an Assignment to this row. On the first row, "Food, Rent" creates Food
                    // with id 1 and Rent with id 2. An empty piece, as in "a,,b", becomes a
                    // category with an empty name.
                    while (nextOffset >= 0) {
                        String strId = classificationStr.substring(offset, nextOffset).trim();
                        boolean containsThisCategory = result.categoryMap.containsKey(strId);

                        Category category = null;
                        if (!containsThisCategory) {
                            category = new Category(lastId++, strId);
                            result.categoryMap.put(strId, category);
                            result.categories.add(category);
                        } else {
                            category = result.categoryMap.get(strId);
                        }

                        // linking category to data row
                        Assignment assignment = new Assignment(dataRow, category);
                        result.assignments.add(assignment);

                        // setting new offset in data to continue
                        offset = nextOffset + 1;
                        nextOffset = classificationStr.indexOf(',', offset);
                    }
                    // The piece after the last comma, which the loop does not reach.
                    String strId = classificationStr.substring(offset).trim();
                    boolean containsThisCategory = result.categoryMap.containsKey(strId);

                    Category category = null;
                    if (!containsThisCategory) {
                        category = new Category(lastId++, strId);
                        result.categoryMap.put(strId, category);
                        result.categories.add(category);
                    } else {
                        category = result.categoryMap.get(strId);
                    }

                    // linking category to data row
                    Assignment assignment = new Assignment(dataRow, category);
                    result.assignments.add(assignment);

                } else {

                    // No usable comma, so the whole trimmed text is one category. Text that is
                    // only whitespace creates nothing.
                    classificationStr = classificationStr.trim();
                    if (classificationStr.length() > 0) {
                        boolean containsTxt = result.categoryMap.containsKey(classificationStr);

                        Category category = null;
                        if (!containsTxt) {
                            category = new Category(lastId++, classificationStr.trim());
                            // The map key is the trimmed name, so the same name found through the
                            // split branch resolves to the same Category.
                            result.categoryMap.put(classificationStr, category);
                            result.categories.add(category);
                        } else {
                            category = result.categoryMap.get(classificationStr);
                        }

                        // linking category to data row
                        Assignment assignment = new Assignment(dataRow, category);
                        result.assignments.add(assignment);
                    }

                }
            }

            // Reached only by rows that were kept, so row ids stay consecutive.
            lastRowId++;
        }
        // link every row to the rows whose key has its entry index as base name
        for (DataRow r : result.rows) {
            // Every key is checked for every row. Each match calls setPayment again, so the last
            // matching key in the TreeMap's lexicographic order wins. For row "12" with keys
            // "12.1" and "12.2", the payment is the "12.2" row. Since "12.10" sorts before "12.2",
            // "12.2" would win over "12.10".
            Set<String> keys = paymentMap.keySet();
            for (String currKey : keys) {
                boolean same = isSameBaseName(r.entryIndex, currKey);
                if (same) {
                    r.setPayment(paymentMap.get(currKey));
                }
            }
        }


        // The same object stays in the result field until the next loadFile call.
        return result;
    }

    /**
     * Table of 26 strings holding header labels, message fragments and the match words used by the
     * parser. It is filled once by the static initializer below.
     */
    private final static String strings[];
    static {

        // Slots 0 to 25, filled in order by the state machine below.
        String buffer[] = new String[26];
        // s holds the next input string to transform, and state records which slot was filled
        // last. The initial -1 routes the first result to slot 0 through the default case.
        String s=""; int state=-1;

        // each string is XOR-decoded with a five-value key cycling over the character position
        decode:
        while(true)    {
            // Each pass of the outer loop copies the current input into a char array and
            // transforms it in place.
            char blk[]=s.toCharArray();
            int index=0, size=blk.length, point=0;

            while(true)    {
                // When every character has been processed, the text is interned and stored in slot
                // state + 1. Then s is reset for the next entry and state advances. State 24 fills
                // slot 25, publishes the array and leaves both loops through the labeled break.
                if (size <= point) {

                    s=new String(blk).intern();
                    switch(state) {
                        case 0:
                            buffer[1]=s;
                            s=""; state = 1;
                            break;
                        case 1:
                            buffer[2] = s;
                            s = ""; state = 2;
                            break;
                        case 2:
                            buffer[3] = s;
                            s = ""; state = 3;
                            break;
                        case 3:
                            buffer[4] = s;
                            s = ""; state = 4;
                            break;
                        case 4:
                            buffer[5] = s;
                            s = ""; state = 5;
                            break;
                        case 5:
                            buffer[6] = s;
                            s = ""; state = 6;
                            break;
                        case 6:
                            buffer[7] = s;
                            s = ""; state = 7;
                            break;
                        case 7:
                            buffer[8] = s;
                            s = ""; state = 8;
                            break;
                        case 8:
                            buffer[9] = s;
                            s = ""; state = 9;
                            break;
                        case 9:
                            buffer[10] = s;
                            s = ""; state = 10;
                            break;
                        case 10:
                            buffer[11] = s;
                            s = ""; state = 11;
                            break;
                        case 11:
                            buffer[12] = s;
                            s = ""; state = 12;
                            break;
                        case 12:
                            buffer[13] = s;
                            s = ""; state = 13;
                            break;
                        case 13:
                            buffer[14] = s;
                            s = ""; state = 14;
                            break;
                        case 14:
                            buffer[15] = s;
                            s = ""; state = 15;
                            break;
                        case 15:
                            buffer[16] = s;
                            s = ""; state = 16;
                            break;
                        case 16:
                            buffer[17] = s;
                            s = ""; state = 17;
                            break;
                        case 17:
                            buffer[18] = s;
                            s = ""; state = 18;
                            break;
                        case 18:
                            buffer[19] = s;
                            s = ""; state = 19;
                            break;
                        case 19:
                            buffer[20] = s;
                            s = ""; state = 20;
                            break;
                        case 20:
                            buffer[21] = s;
                            s = ""; state = 21;
                            break;
                        case 21:
                            buffer[22] = s;
                            s = ""; state = 22;
                            break;
                        case 22:
                            buffer[23] = s;
                            s = ""; state = 23;
                            break;
                        case 23:
                            buffer[24] = s;
                            s = ""; state = 24;
                            break;
                        case 24:
                            buffer[25] = s;
                            strings = buffer;
                            break decode;

                        default:
                            buffer[0] = s;
                            s = ""; state = 0;
                    }
                    // Leaves the inner loop so that the outer loop starts on the next string.
                    break;
                }
                // Each character is XORed with one of five key values chosen by its position
                // modulo 5. The key cycle repeats every five characters.
                for(; index < size; ++index) {

                    char ch=blk[index];

                    switch(index % 5) {
                        case 0: blk[index]=(char)(ch^114);
                            break;
                        case 1: blk[index]=(char)(ch^12);
                            break;
                        case 2: blk[index]=(char)(ch^22);
                            break;
                        case 3: blk[index]=(char)(ch^115);
                            break;
                        default: blk[index]=(char)(ch^59);
                    }
                }
                // Marks every character as processed, so the next inner pass takes the store
                // branch above.
                point = index;
                size = index;
            }
        }
    }
}
