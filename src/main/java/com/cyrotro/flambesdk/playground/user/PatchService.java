/*
 * Wraps one Service in a list so it serializes as a services array through Gson's exposed fields.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

public class PatchService {
    @Expose private List<Service> services;

    public PatchService(Service service) {
        this.services = Arrays.asList(service);
    }
}
