/*
 * Gson target for the featured feed; the list starts empty, so a response with no items field
 * yields an empty list.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import java.util.ArrayList;
import java.util.List;

public class FeaturedItems {

    private List<Featureditem> items = new ArrayList<Featureditem>();

    public List<Featureditem> getItems() {
        return items;
    }

}
