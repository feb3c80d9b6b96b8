package com.brabeza;

/**
 * One id of a row's id group
 */
public class IdItem {
    public int id;

    public IdItem(int id) {
        this.id = id;
    }
}
