package com.brabeza;

/**
 * Thrown by the parsers when a workbook can't be opened or a cell holds data of the wrong kind
 */
public class ImportException extends Exception {

    public ImportException(Exception cause, String message) {
        super(message, cause);
    }
}
