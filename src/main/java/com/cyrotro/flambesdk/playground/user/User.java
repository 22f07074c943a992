/*
 * Gson-mapped user profile that holds a name and the linked provider services, with a lookup by
 * Service equality.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class User {
    @Expose private String name;
    @Expose private List<Service> services = new ArrayList<Service>();

    public String getName() {
        return name;
    }

    /**
     * A linear scan using Service.equals, so personURL is ignored; an empty list or a null
     * argument returns false.
     */
    public boolean containsService(Service service) {
        for (Service s : services) {
            if (s.equals(service)) return true;
        }

        return false;
    }
}
