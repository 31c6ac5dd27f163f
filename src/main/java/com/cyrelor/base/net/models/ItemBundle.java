package com.cyrelor.base.net.models;

import java.util.List;

/**
 * A bundle sold as one item; its contents come as sections.
 */
public class ItemBundle extends Item {
    public List<Category> sections;
}
