package com.brabeza;

/**
 * Category named in a row's classification cell; the parser numbers them from 1
 */
public class Category {
    public int id;
    public String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
