package com.brabeza;

/**
 * Links a data row to one of its categories
 */
public class Assignment {
    public DataRow row;
    public Category category;

    public Assignment(DataRow row, Category category) {
        this.row = row;
        this.category = category;
    }
}
