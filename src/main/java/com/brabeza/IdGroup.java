package com.brabeza;

import java.util.ArrayList;

/**
 * The ids listed, comma separated, in a row's id group cell
 */
public class IdGroup extends ArrayList<IdItem> {
}
