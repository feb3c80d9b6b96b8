package com.brabeza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a parser: what it read from the first sheet of a workbook
 */
public class SheetData {
    // values a custom column has in a row whose cell is missing
    public static String[] defaultCustomValues = new String[30];

    // column index to column type
    public Map<Integer, Integer> columnTypes = new HashMap<Integer, Integer>();
    // header names of the custom columns (types 13 to 42)
    public String[] customColumnNames = new String[30];
    public List<DataRow> rows = new ArrayList<DataRow>();
    public Map<String, Category> categoryMap = new HashMap<String, Category>();
    public List<Category> categories = new ArrayList<Category>();
    public List<Assignment> assignments = new ArrayList<Assignment>();
}
